// Stand-in for the Elviza ads SDK (com.elviza.android.ads): told the size of the ad a BannerAd now
// shows.
package com.elviza.android.ads;

public interface OnBannerAdSizeChangedListener {
    void onBannerAdSizeChanged(AdSize adSize, boolean isNativeAd);
}
