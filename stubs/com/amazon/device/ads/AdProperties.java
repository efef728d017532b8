// Stand-in for the legacy Amazon Mobile Ads SDK, com.amazon.device.ads.AdProperties: never built,
// since no ad ever loads.
package com.amazon.device.ads;

public class AdProperties {
}
