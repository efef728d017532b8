/*
 * Stores up to 50 timestamped event strings in an app-specific SharedPreferences file. The file is
 * used as a ring of slots event_0 to event_49, and event_count holds the slot written last.
 * addEvent moves the counter forward and overwrites that slot. getEventHistory reads the slots in
 * index order, so positions follow slot number, not age.
 */
package com.belnovia.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovia.flightview.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a rolling history of FNAS interaction events in shared preferences.
 */
public class FcmEventHistory {

    private static final int EVENT_LIMIT = 50;
    private static final String EVENT_COUNT = "event_count";
    private static final String EVENT = "event_";
    private static final String LOGPREFS_NAME = ".c2dm.prefs";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.getDefault());

    /**
     * Add an event to the storage.
     */
    public static void addEvent(Context context, String event) {
        String name = Util.getAppId(context) + LOGPREFS_NAME;
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        int eventCount = prefs.getInt(EVENT_COUNT, 0);

        // Wrap around so slots stay within the EVENT_LIMIT slots read back
        int newEventCount = eventCount;
        // Example: a stored count of 48 becomes 49 and writes event_49; 49 wraps to 0 and writes
        // event_0. The very first event goes to event_1, because the count starts at 0.
        if (eventCount >= EVENT_LIMIT - 1) {
            newEventCount = 0;
        } else {
            newEventCount++;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(EVENT_COUNT, newEventCount);

        String dateStr = DATE_FORMAT.format(new Date());

        String eventEntry = EVENT + newEventCount;
        editor.putString(eventEntry, dateStr + " - " + event);
        editor.commit();
    }

    /**
     * Returns all events in local storage.
     */
    public static String[] getEventHistory(Context context) {
        String[] events = new String[EVENT_LIMIT];
        String name = Util.getAppId(context) + LOGPREFS_NAME;
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        for (int i = 0; i < EVENT_LIMIT; i++) {
            // Slots never written come back as empty strings, so the array always has EVENT_LIMIT
            // entries.
            events[i] = prefs.getString(EVENT + i, "");
        }
        return events;
    }
}
