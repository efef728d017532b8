package com.belnovia.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * App event logging. The build has no analytics service, so events stay on the device: each one is
 * written to the log (tag "FAUtil").
 */
public class FAUtil {
    private static final String TAG = "FAUtil";

    public static void logEvent(Context context, String name) {
        logEvent(context, name, null);
    }

    /**
     * The parameters are recorded with the event name, for example
     * "track_by_flight_find_flight_clicked {airline=AA}". A null context is accepted, as the
     * event does not need one here.
     */
    public static void logEvent(Context context, String name, Bundle params) {
        StringBuilder sb = new StringBuilder(String.valueOf(name));
        if (params != null && !params.isEmpty()) {
            sb.append(" {");
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(key).append('=').append(params.get(key));
            }
            sb.append('}');
        }
        Log.i(TAG, sb.toString());
    }
}
