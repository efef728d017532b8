/*
 * Keeps a rolling log of GCM-related events in a SharedPreferences file named from the app id, so
 * registration and alert problems can be read back later. addEvent stamps each message with the
 * local time and writes it into one of 50 numbered slots, and getEventHistory returns those slots.
 */
package com.belnovia.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovia.flightview_free.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GCMEventHistory {

    private static final String EVENT_COUNT = "event_count";
    private static final String EVENT = "event_";
    private static final String LOGPREFS_NAME = ".c2dm.prefs";

    private static final int EVENT_LIMIT = 50;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

    /**
     * Ring buffer in SharedPreferences. The stored count is the slot of the newest event, and it
     * wraps to 0 after reaching EVENT_LIMIT - 1, overwriting older entries.
     */
    public static void addEvent(Context ctx, String event) {
        SharedPreferences settings = ctx.getSharedPreferences(Util.getAppId(ctx) + LOGPREFS_NAME, 0);
        int eventcount = settings.getInt(EVENT_COUNT, 0);
        
        // Starting from the default count of 0, the first event goes to slot 1; slot 0 is filled
        // only after wrapping from slot 49.
        if (eventcount >= EVENT_LIMIT - 1) {
            eventcount = 0;
        }
        else {
            eventcount++;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(EVENT_COUNT, eventcount);
        String eventDate = DATE_FORMAT.format(new Date());
        editor.putString(EVENT + eventcount, eventDate + " - " + event);
        editor.commit();
    }

    /**
     * Returns all 50 slots in slot order, not time order, with empty strings for slots never
     * written; the newest entry is in the slot named by the stored count.
     */
    public static String[] getEventHistory(Context ctx) {
        String[] history = new String[EVENT_LIMIT];
        SharedPreferences settings = ctx.getSharedPreferences(Util.getAppId(ctx) + LOGPREFS_NAME, 0);
        
        for (int i = 0; i < EVENT_LIMIT; i++) {
            history[i] = settings.getString(EVENT + i, "");
        }

        return history;
    }
}
