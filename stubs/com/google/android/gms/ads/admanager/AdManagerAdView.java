// Stand-in for Google Mobile Ads (play-services-ads), com.google.android.gms.ads.admanager.AdManagerAdView:
// a banner view. Ad Manager is not rebuilt: a load fills the view with a plain placeholder marked "Ad"
// (AdPlaceholder) and reports it loaded.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.belnovia.adstandin.AdPlaceholder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.OnPaidEventListener;

public final class AdManagerAdView extends FrameLayout {

    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        removeAllViews();
        addView(AdPlaceholder.banner(getContext(), 0, 0));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
