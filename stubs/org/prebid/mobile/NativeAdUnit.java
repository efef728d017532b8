// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.NativeAdUnit: the OpenRTB native context values.
package org.prebid.mobile;

public class NativeAdUnit {

    private NativeAdUnit() {
    }

    public enum CONTEXT_TYPE {
        SOCIAL_CENTRIC
    }

    public enum CONTEXTSUBTYPE {
        GENERAL_SOCIAL
    }

    public enum PLACEMENTTYPE {
        CONTENT_FEED
    }
}
