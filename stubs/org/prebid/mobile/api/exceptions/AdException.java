// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.api.exceptions.AdException: why an ad failed.
package org.prebid.mobile.api.exceptions;

public class AdException extends Exception {

    public static final String AD_NOT_LOADED = "Ad not loaded";

    public AdException(String type, String message) {
        super(type + ": " + message);
    }
}
