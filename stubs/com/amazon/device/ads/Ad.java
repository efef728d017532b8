// Stand-in for the legacy Amazon Mobile Ads SDK, com.amazon.device.ads.Ad: the ad a listener hears about.
package com.amazon.device.ads;

public interface Ad {
}
