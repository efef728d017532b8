// Stand-in for the Amazon Publisher Services (APS/TAM) SDK and the legacy Mobile Ads SDK (one package),
// com.amazon.device.ads.AdRegistration:
// registration completes locally; no ad service is contacted.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {

    private static AdRegistration instance;

    private final String appKey;
    private static boolean testing;
    private static boolean logging;
    private static boolean geoLocation;

    private AdRegistration(String appKey, Context context) {
        this.appKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration(appKey, context);
        }
        return instance;
    }

    /** The legacy Mobile Ads API's registration: kept locally. */
    public static synchronized void setAppKey(String appKey) {
        instance = new AdRegistration(appKey, null);
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void useGeoLocation(boolean use) {
        geoLocation = use;
    }
}
