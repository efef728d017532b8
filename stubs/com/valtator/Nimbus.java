// Stand-in for the Nimbus ads SDK (com.valtator): SDK settings, kept locally.
package com.valtator;

import android.content.Context;

public final class Nimbus {

    /** IAB US privacy string of the user, or null. */
    public static volatile String usPrivacyString;
    public static volatile boolean testMode;

    private static String publisherKey;
    private static String apiKey;

    private Nimbus() {
    }

    public static void initialize(Context context, String publisherKey, String apiKey) {
        Nimbus.publisherKey = publisherKey;
        Nimbus.apiKey = apiKey;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    /** Adds a receiver of the SDK's log messages. */
    public static void addLogger(Logger logger) {
        com.valtator.internal.Logger.loggers.add(logger);
    }

    public interface Logger {
        void log(int level, String message);
    }
}
