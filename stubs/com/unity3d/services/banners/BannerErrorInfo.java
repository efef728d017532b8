// Stand-in for the Unity Ads SDK, com.unity3d.services.banners.BannerErrorInfo: why a banner failed.
package com.unity3d.services.banners;

public class BannerErrorInfo {

    public final BannerErrorCode errorCode;
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage, BannerErrorCode errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
