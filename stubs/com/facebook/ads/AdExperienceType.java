// Stand-in for Facebook Audience Network (com.facebook.ads): how a rewarded ad is presented.
package com.facebook.ads;

public enum AdExperienceType {
    AD_EXPERIENCE_TYPE_REWARDED_INTERSTITIAL
}
