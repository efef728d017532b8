// Stand-in for the legacy Amazon Mobile Ads SDK, com.amazon.device.ads.AdTargetingOptions.
package com.amazon.device.ads;

public class AdTargetingOptions {

    private boolean geoLocation;

    public AdTargetingOptions enableGeoLocation(boolean enable) {
        geoLocation = enable;
        return this;
    }
}
