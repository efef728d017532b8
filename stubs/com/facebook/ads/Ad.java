// Stand-in for Facebook Audience Network (com.facebook.ads): an ad object.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();

    /** The settings of one load, made by an ad's buildLoadAdConfig() builder. */
    interface LoadAdConfig {
    }
}
