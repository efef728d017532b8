// Stand-in for the Ogury SDK, com.ogury.ed.OguryBannerAdSize.
package com.ogury.ed;

public enum OguryBannerAdSize {
    SMALL_BANNER_320x50,
    MPU_300x250
}
