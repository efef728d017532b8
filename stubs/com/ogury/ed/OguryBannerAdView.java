// Stand-in for the Ogury SDK, com.ogury.ed.OguryBannerAdView: a banner view. Ogury is not rebuilt: a
// load for an ad unit fills the view with a plain placeholder marked "Ad" (AdPlaceholder).
package com.ogury.ed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.belnovia.adstandin.AdPlaceholder;

public class OguryBannerAdView extends FrameLayout {

    private String adUnit;
    private OguryBannerAdSize adSize;
    private OguryBannerAdListener listener;

    public OguryBannerAdView(Context context) {
        super(context);
    }

    public void setAdUnit(String adUnitId) {
        this.adUnit = adUnitId;
    }

    public void setAdSize(OguryBannerAdSize adSize) {
        this.adSize = adSize;
    }

    public void setListener(OguryBannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (adUnit == null) {
            NoFill.report(error -> {
                if (listener != null) {
                    listener.onAdError(error);
                }
            }, NoFill.NO_AD_LOADED, "No ad unit to fill");
            return;
        }
        boolean small = adSize == OguryBannerAdSize.SMALL_BANNER_320x50;
        removeAllViews();
        addView(AdPlaceholder.banner(getContext(), small ? 320 : 300, small ? 50 : 250));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // After a load with an ad unit, only onAdLoaded is called here. The Ogury SDK
                    // also calls onAdDisplayed once the banner is on screen, which this stub never
                    // does.
                    listener.onAdLoaded();
                }
            }
        });
    }
}
