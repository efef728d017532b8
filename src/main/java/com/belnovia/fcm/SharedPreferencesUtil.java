/*
 * Wraps one private SharedPreferences file, named from the app id plus "local_preferences", with
 * typed getters and setters. Every setter writes through one shared editor and calls apply right
 * away, so changes reach the file asynchronously. Missing int and float keys read as 0.
 */
package com.belnovia.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovia.flightview.Util;

public class SharedPreferencesUtil {
    private final SharedPreferences prefs;
    /**
     * One editor is created in the constructor and reused by every put method.
     */
    private final SharedPreferences.Editor editor;
    private final Context context;

    public SharedPreferencesUtil(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(Util.getAppId(context) + "local_preferences", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public void putBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        editor.putFloat(key, value);
        editor.apply();
    }

    public float getFloat(String key) {
        return prefs.getFloat(key, 0);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * A key that was never written reads as 0, so the first call stores 1.
     */
    public void increaseKey(String key) {
        int newValue = getInt(key) + 1;
        putInt(key, newValue);
    }

    public void setAdsEnabled(boolean enabled) {
        editor.putBoolean("ads_enabled", enabled);
        editor.apply();
    }

    /**
     * The ads_enabled value written by setAdsEnabled; until one is written, ads are on.
     */
    public boolean isAdsEnabled() {
        return prefs.getBoolean("ads_enabled", true);
    }
}
