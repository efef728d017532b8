// Stand-in for the Elviza ads SDK (com.elviza.android.ads): listener of an LVDOBannerAd.
package com.elviza.android.ads;

import android.view.View;

public interface LVDOBannerAdListener {
    void onBannerAdLoaded(View adView, String placement);

    void onBannerAdFailed(View adView, String placement, int errorCode);

    void onBannerAdClicked(View adView, String placement);

    void onBannerAdClosed(View adView, String placement);
}
