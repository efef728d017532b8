// Stand-in for the Ogury SDK, com.ogury.ed.OguryOptinVideoAd: an opt-in (rewarded) video ad. Nothing is fetched:
// every load ends in onAdError (no ad loaded), and show() reports that no ad is loaded.
package com.ogury.ed;

import android.content.Context;

public class OguryOptinVideoAd {

    private final String adUnitId;
    private OguryOptinVideoAdListener listener;

    public OguryOptinVideoAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryOptinVideoAdListener listener) {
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
