// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.NativeAsset: one asset of a native ad request.
package org.prebid.mobile;

public abstract class NativeAsset {

    private boolean required;

    public void setRequired(boolean required) {
        this.required = required;
    }
}
