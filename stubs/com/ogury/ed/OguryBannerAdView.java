// Stand-in for the Ogury SDK, com.ogury.ed.OguryBannerAdView: a banner view that renders nothing.
package com.ogury.ed;

import android.content.Context;
import android.widget.FrameLayout;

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
}
