// Stand-in for the Elviza ads SDK (com.elviza.android.ads): ad sizes in dp.
package com.elviza.android.ads;

public final class AdSize {

    public static final AdSize BANNER_320_50 = new AdSize(320, 50, "320x50");
    public static final AdSize MEDIUM_RECTANGLE_300_250 = new AdSize(300, 250, "300x250");
    public static final AdSize LEADERBOARD_728_90 = new AdSize(728, 90, "728x90");
    /** Native ads take the size of their template; the mediators key native cache entries by "native". */
    public static final AdSize NATIVE = new AdSize(0, 0, "native");

    private final int width;
    private final int height;
    private final String name;

    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return name;
    }
}
