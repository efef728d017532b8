// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the SDK's log helper, writing to
// android.util.Log.
package com.elviza.android.ads;

import android.util.Log;

public final class ChocolateLogger {

    private ChocolateLogger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void i(String tag, String message, Throwable t) {
        Log.i(tag, message, t);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
