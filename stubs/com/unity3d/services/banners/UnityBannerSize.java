// Stand-in for the Unity Ads SDK, com.unity3d.services.banners.UnityBannerSize: a banner size in dp.
package com.unity3d.services.banners;

import android.content.Context;

public class UnityBannerSize {

    final int width;
    final int height;

    public UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The widest standard banner that fits the screen: 728x90, 468x60 or 320x50. */
    public static UnityBannerSize getDynamicSize(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int widthDp = (int) (context.getResources().getDisplayMetrics().widthPixels / density);
        if (widthDp >= 728) {
            return new UnityBannerSize(728, 90);
        }
        if (widthDp >= 468) {
            return new UnityBannerSize(468, 60);
        }
        return new UnityBannerSize(320, 50);
    }
}
