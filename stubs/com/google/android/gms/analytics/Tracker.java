// Stand-in for Google Analytics v4 (play-services-analytics): a tracker. Each hit is merged with
// the tracker's own fields (tracking id, screen name) and written to the log, marked when dry run
// is on; nothing is dispatched.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mFields);
        hit.putAll(params);
        Log.i(TAG, (mAnalytics.isDryRun() ? "Dry run hit: " : "Hit: ") + hit);
    }
}
