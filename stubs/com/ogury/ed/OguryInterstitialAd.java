// Stand-in for the Ogury SDK, com.ogury.ed.OguryInterstitialAd: an interstitial ad. Ogury is not
// rebuilt: a load for an ad unit has an ad, and show() shows it full screen as a plain placeholder marked
// "Ad" (AdPlaceholder) over the activity the ad was made with; with no activity it reports an error.
package com.ogury.ed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnovia.adstandin.AdPlaceholder;

public class OguryInterstitialAd {

    private final Context context;
    private final String adUnitId;
    private OguryInterstitialAdListener listener;
    private boolean loaded;

    public OguryInterstitialAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (adUnitId == null) {
            fail(NoFill.NO_AD_LOADED, "No ad unit to fill");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded || !(context instanceof Activity)) {
            fail(NoFill.AD_NOT_LOADED, "Ad unit " + adUnitId + " has no ad to show here");
            return;
        }
        loaded = false;
        AdPlaceholder.fullscreen((Activity) context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDisplayed();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }

    private void fail(int code, String message) {
        NoFill.report(error -> {
            if (listener != null) {
                listener.onAdError(error);
            }
        }, code, message);
    }
}
