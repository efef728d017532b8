// Stand-in for the Unity Ads SDK, com.unity3d.ads.UnityAdsLoadOptions: options of a load (none set here).
package com.unity3d.ads;

public class UnityAdsLoadOptions {
    public UnityAdsLoadOptions() {
    }
}
