// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.api.data.AdUnitFormat: the creative kinds an ad unit takes.
package org.prebid.mobile.api.data;

public enum AdUnitFormat {
    BANNER,
    VIDEO
}
