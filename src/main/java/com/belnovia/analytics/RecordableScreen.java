package com.belnovia.analytics;

/**
 * A screen that AnalyticsUtil can record: its name for the screen view, and the airline and
 * airports it shows (null when none).
 */
public interface RecordableScreen {

    String getAnalyticsScreenName();

    HitInfo getAnalyticsHitInfo();
}
