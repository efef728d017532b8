// Stand-in for Facebook Audience Network (com.facebook.ads): base of native ads.
package com.facebook.ads;

public abstract class NativeAdBase implements Ad {

    /** Which media of a native ad are cached before it is reported loaded. */
    public enum MediaCacheFlag {
        ALL
    }

    private final String placementId;

    protected NativeAdBase(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
    }

    public boolean isAdLoaded() {
        return false;
    }
}
