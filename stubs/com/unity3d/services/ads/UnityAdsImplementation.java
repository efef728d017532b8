// Stand-in for the Unity Ads SDK, com.unity3d.services.ads.UnityAdsImplementation: nothing is
// fetched; every placement id has an ad, a plain placeholder that UnityAds.show() shows.
package com.unity3d.services.ads;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;

public final class UnityAdsImplementation {

    private UnityAdsImplementation() {
    }

    public static void load(final String placementId, UnityAdsLoadOptions loadOptions,
            final IUnityAdsLoadListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null) {
                    listener.onUnityAdsFailedToLoad(null, UnityAds.UnityAdsLoadError.NO_FILL, "No placement to fill");
                } else {
                    listener.onUnityAdsAdLoaded(placementId);
                }
            }
        });
    }
}
