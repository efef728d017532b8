/*
 * Saves and reads the app version, the previous app version, the OS version and a control error
 * count in a private SharedPreferences file. Each call opens the file named by the app id from
 * Util.getAppId plus APP_PREFERENCES. Getters return a default when a key is absent: null for both
 * versions, -1 for the OS version and 0 for the error count. Setters write one key and commit.
 */
package com.belnovia.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovia.flightview.Util;

public class AppPreferences
{
	public static final String PREF_APPVERSION = "appVersion";
	public static final String PREF_PREVAPPVERSION = "previousAppVersion";
	public static final String PREF_OSVERSION = "osVersion";
	public static final String PREF_CONTROL_ERRORS = "controlErrors";
    /**
     * Added to the app id to name the file, so each app id gets its own file.
     */
    public static final String APP_PREFERENCES = ".app.prefs";

	public static String getCurrentAppVersion(Context ctx)
    {
        String appId = Util.getAppId(ctx);

	    SharedPreferences s = ctx.getSharedPreferences(appId + APP_PREFERENCES, Context.MODE_PRIVATE);
		// Null when no version has been stored yet, for example on first launch.
		String strValue = s.getString(PREF_APPVERSION, null);

	    return strValue;
	}

	public static void setCurrentAppVersion(Context ctx, String appVersion)
    {
        String appId = Util.getAppId(ctx);
        SharedPreferences s = ctx.getSharedPreferences(appId + APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = s.edit();
		editor.putString(PREF_APPVERSION, appVersion);
		// commit writes to storage before returning, so the value is persisted before the caller
		// goes on; its boolean result is discarded.
		editor.commit();
	}

	public static String getPreviousAppVersion(Context ctx)
    {
        String appId = Util.getAppId(ctx);
        SharedPreferences s = ctx.getSharedPreferences(appId + APP_PREFERENCES, Context.MODE_PRIVATE);
	    String strValue = s.getString(PREF_PREVAPPVERSION, null);

	    return strValue;
	}

	public static void setPreviousAppVersion(Context ctx, String appVersion)
    {
        String appId = Util.getAppId(ctx);
        SharedPreferences s = ctx.getSharedPreferences(appId + APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = s.edit();
		editor.putString(PREF_PREVAPPVERSION, appVersion);
		editor.commit();
	}

	public static int getOSVersion(Context ctx)
    {
        String appId = Util.getAppId(ctx);
        SharedPreferences s = ctx.getSharedPreferences(appId + APP_PREFERENCES, Context.MODE_PRIVATE);
	    // -1 marks that no OS version has been stored, so it cannot be mistaken for a real stored
	    // value.
	    int intValue = s.getInt(PREF_OSVERSION, -1);

	    return intValue;
	}

	public static void setOSVersion(Context ctx, int osVersion)
    {
        String appId = Util.getAppId(ctx);

	    SharedPreferences s = ctx.getSharedPreferences(appId + APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = s.edit();
		editor.putInt(PREF_OSVERSION, osVersion);
		editor.commit();
	}

	public static int getControlErrorCount(Context ctx)
    {
        String appId = Util.getAppId(ctx);

	    SharedPreferences s = ctx.getSharedPreferences(appId + APP_PREFERENCES, Context.MODE_PRIVATE);
	    // Defaults to 0, so a count that was never stored starts at zero.
	    int intValue = s.getInt(PREF_CONTROL_ERRORS, 0);

	    return intValue;
	}

	/**
	 * Stores the count as given. Counting up means reading getControlErrorCount, adding one and
	 * writing it back, which are two separate calls.
	 */
	public static void setControlErrorCount(Context ctx, int errorCount)
    {
        String appId = Util.getAppId(ctx);

	    SharedPreferences s = ctx.getSharedPreferences(appId + APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = s.edit();
		editor.putInt(PREF_CONTROL_ERRORS, errorCount);
		editor.commit();
	}
}
