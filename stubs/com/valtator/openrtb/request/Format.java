// Stand-in for the Nimbus ads SDK (com.valtator.openrtb.request): an OpenRTB banner size.
package com.valtator.openrtb.request;

public class Format {

    public static final Format BANNER_320_50 = new Format(320, 50);
    public static final Format LETTERBOX = new Format(300, 250);
    public static final Format LEADERBOARD = new Format(728, 90);

    public final int w;
    public final int h;

    public Format(int w, int h) {
        this.w = w;
        this.h = h;
    }
}
