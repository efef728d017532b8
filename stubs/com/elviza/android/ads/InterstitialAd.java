// Stand-in for the Elviza ads SDK (com.elviza.android.ads): a mediated interstitial. A load ends
// in no fill on the main thread; no ad network is called and nothing is shown.
package com.elviza.android.ads;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final InterstitialAdListener listener;

    public InterstitialAd(Application application, InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest, final String placement) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                ChocolateLogger.i(TAG, "no fill: " + placement);
                if (listener != null) {
                    listener.onInterstitialFailed(placement, LVDOBannerAd.NO_FILL);
                }
            }
        });
    }

    /** Shows the loaded ad. No ad is ever loaded, so nothing is shown. */
    public void show() {
        ChocolateLogger.w(TAG, "show: no ad loaded");
    }
}
