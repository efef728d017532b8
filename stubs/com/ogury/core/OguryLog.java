// Stand-in for the Ogury SDK, com.ogury.core.OguryLog: the SDK's log level.
package com.ogury.core;

public final class OguryLog {

    public enum Level {
        DEBUG
    }

    private static Level level;

    private OguryLog() {
    }

    public static void enable(Level level) {
        OguryLog.level = level;
    }
}
