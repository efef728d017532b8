// Stand-in for Facebook Audience Network (com.facebook.ads): a rewarded video. The ad network is not rebuilt: it never
// loads an ad, so it is never loaded and cannot be shown.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {

    private final String placementId;

    public RewardedVideoAd(Context context, String placementId) {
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
        AdError.post(this, ((RewardedVideoLoadConfigBuilder) config).listener, AdError.NO_FILL);
    }

    public RewardedVideoLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoLoadConfigBuilder();
    }

    public static class RewardedVideoLoadConfigBuilder implements LoadAdConfig {
        private AdExperienceType adExperience;
        private String bid;
        private RewardedVideoAdListener listener;

        public RewardedVideoLoadConfigBuilder withAdExperience(AdExperienceType adExperience) {
            this.adExperience = adExperience;
            return this;
        }

        public RewardedVideoLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedVideoLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
