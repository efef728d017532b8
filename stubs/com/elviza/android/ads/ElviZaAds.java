// Stand-in for the Elviza ads SDK (com.elviza.android.ads): initialisation is kept locally. No
// mediation config is fetched: the partners come from the local mediation setting (LocalMediation),
// and their mediators are started here, as is the app-open ad manager.
package com.elviza.android.ads;

import android.app.Application;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ElviZaAds {

    /** Google Families policy treatment of the app's users. */
    public enum GoogleFamilyPolicyMode {
        none, app, mixed
    }

    private static final String TAG = "ElviZaAds";
    private static final Map<String, String> customSegmentProperties = new ConcurrentHashMap<>();
    private static Application application;
    private static String apiKey;
    private static AdRequest defaultAdRequest;

    private ElviZaAds() {
    }

    public static void init(Application app, String key, AdRequest adRequest) {
        application = app;
        apiKey = key;
        defaultAdRequest = adRequest;
        ChocolateLogger.i(TAG, "init. app: " + app.getPackageName() + " segments: " + customSegmentProperties);
        LocalMediation.init(app);
        new AppOpenManager(app);
    }

    public static void setCustomSegmentProperty(Context context, String key, String value) {
        if (value == null) {
            customSegmentProperties.remove(key);
        } else {
            customSegmentProperties.put(key, value);
        }
    }

    public static boolean isTestModeEnabled() {
        return false;
    }

    public static boolean isOnlyNonPersonalizedAds() {
        return false;
    }

    public static GoogleFamilyPolicyMode getGoogleFamilyPolicyMode() {
        return GoogleFamilyPolicyMode.none;
    }
}
