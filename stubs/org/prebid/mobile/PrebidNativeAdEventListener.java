// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.PrebidNativeAdEventListener.
package org.prebid.mobile;

public interface PrebidNativeAdEventListener {
    void onAdClicked();

    void onAdImpression();

    void onAdExpired();
}
