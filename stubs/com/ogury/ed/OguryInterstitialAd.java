// Stand-in for the Ogury SDK, com.ogury.ed.OguryInterstitialAd: an interstitial ad. Nothing is fetched:
// every load ends in onAdError (no ad loaded), and show() reports that no ad is loaded.
package com.ogury.ed;

import android.content.Context;

public class OguryInterstitialAd {

    private final String adUnitId;
    private OguryInterstitialAdListener listener;

    public OguryInterstitialAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        NoFill.report(error -> {
            if (listener != null) {
                listener.onAdError(error);
            }
        }, NoFill.NO_AD_LOADED, "No ad available for ad unit " + adUnitId);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        NoFill.report(error -> {
            if (listener != null) {
                listener.onAdError(error);
            }
        }, NoFill.AD_NOT_LOADED, "No ad loaded for ad unit " + adUnitId);
    }
}
