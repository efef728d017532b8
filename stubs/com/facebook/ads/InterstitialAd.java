// Stand-in for Facebook Audience Network (com.facebook.ads): an interstitial. The ad network is not rebuilt: it never
// loads an ad, so it is never loaded and cannot be shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Whether the ad was shown. */
    public boolean show() {
        return false;
    }

    /** The network is not rebuilt: every load ends in no fill. */
    public void loadAd(LoadAdConfig config) {
        AdError.post(this, ((InterstitialLoadConfigBuilder) config).listener, AdError.NO_FILL);
    }

    public InterstitialLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialLoadConfigBuilder();
    }

    public static class InterstitialLoadConfigBuilder implements LoadAdConfig {
        private CacheFlag cacheFlags;
        private String bid;
        private InterstitialAdListener listener;

        public InterstitialLoadConfigBuilder withCacheFlags(CacheFlag cacheFlags) {
            this.cacheFlags = cacheFlags;
            return this;
        }

        public InterstitialLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
