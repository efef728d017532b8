// Stand-in for the Elviza ads SDK (com.elviza.android.ads): listener of a NativeAd.
package com.elviza.android.ads;

import android.view.View;

public interface NativeAdListener {
    void onNativeAdLoaded(View nativeAdView, String placement);

    void onNativeAdFailed(String placement, int errorCode);

    void onNativeAdClicked(String placement);
}
