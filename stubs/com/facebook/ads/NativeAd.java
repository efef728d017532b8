// Stand-in for Facebook Audience Network (com.facebook.ads): a native ad. The ad network is not rebuilt: it never
// loads an ad, so it has no assets and is never loaded.
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    /** The network is not rebuilt: every load ends in no fill. */
    public void loadAd(LoadAdConfig config) {
        AdError.post(this, ((NativeAdLoadConfigBuilder) config).listener, AdError.NO_FILL);
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public static class NativeAdLoadConfigBuilder implements LoadAdConfig {
        private MediaCacheFlag mediaCacheFlag;
        private String bid;
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withMediaCacheFlag(MediaCacheFlag mediaCacheFlag) {
            this.mediaCacheFlag = mediaCacheFlag;
            return this;
        }

        public NativeAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
