// Stand-in for the Nimbus ads SDK (com.valtator.openrtb.request): one OpenRTB impression.
package com.valtator.openrtb.request;

public class Impression {
    /** Placement name. */
    public String tagid;
    /** Banner size; null for fullscreen. */
    public Format format;
    /** 1 for an interstitial. */
    public byte instl;
    /** 1 for a rewarded video. */
    public byte rewarded;
    /** Ad position on screen (OpenRTB code). */
    public byte pos;
    public Extension ext = new Extension();

    public static class Extension {
        public String facebook_app_id;
        public String facebook_test_ad_type;
    }
}
