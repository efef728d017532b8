// Stand-in for the Amazon Publisher Services (APS/TAM) SDK, com.amazon.device.ads.DTBAdInterstitial:
// no creative is fetched; fetching reports onAdFailed and there is nothing to show.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class DTBAdInterstitial {

    private final DTBAdInterstitialListener listener;

    public DTBAdInterstitial(Context context, DTBAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void fetchAd(Bundle renderingBundle) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(null);
            }
        });
    }

    public void show() {
        // nothing was loaded, so nothing is shown
    }
}
