// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.PrebidNativeAd: a native ad won in a
// Prebid auction. The stand-in never wins one, so none is ever made.
package org.prebid.mobile;

import android.view.View;

/**
 * registerView keeps the listener and checks container for null only; nothing is tracked, so no
 * click, impression or expiry callback ever fires.
 */
public class PrebidNativeAd {

    private final String title;
    private final String description;
    private final String iconUrl;
    private final String imageUrl;
    private final String callToAction;
    private final String sponsoredBy;
    private PrebidNativeAdEventListener listener;

    PrebidNativeAd(String title, String description, String iconUrl, String imageUrl, String callToAction,
            String sponsoredBy) {
        this.title = title;
        this.description = description;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.callToAction = callToAction;
        this.sponsoredBy = sponsoredBy;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getSponsoredBy() {
        return sponsoredBy;
    }

    public boolean registerView(View container, PrebidNativeAdEventListener listener) {
        this.listener = listener;
        return container != null;
    }
}
