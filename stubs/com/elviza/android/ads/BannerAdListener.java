// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the host's banner listener.
package com.elviza.android.ads;

import android.view.View;

public interface BannerAdListener {
    void onBannerAdLoaded(View ad, String placement);

    void onBannerAdFailed(View ad, String placement, int errorCode);

    void onBannerAdClicked(View ad, String placement);

    void onBannerAdClosed(View ad, String placement);
}
