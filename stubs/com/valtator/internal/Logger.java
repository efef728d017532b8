// Stand-in for the Nimbus ads SDK (com.valtator.internal): the SDK's log, written to logcat and to
// every logger added with Nimbus.addLogger.
package com.valtator.internal;

import android.util.Log;

import com.valtator.Nimbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Logger {

    public static final List<Nimbus.Logger> loggers = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void log(int level, String message) {
        Log.println(level, "Nimbus", message);
        for (Nimbus.Logger logger : loggers) {
            logger.log(level, message);
        }
    }
}
