// Stand-in for the Unity Ads SDK, com.unity3d.services.banners.BannerErrorCode: banner failure codes.
package com.unity3d.services.banners;

public enum BannerErrorCode {
    NO_FILL
}
