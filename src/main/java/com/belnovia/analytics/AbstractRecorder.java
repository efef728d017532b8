/*
 * Base for a single analytics hit: it keeps the tracker, login state and hit details handed in at
 * creation, and each subclass builds and sends its hit in performRecord, either at once or later
 * from a queue.
 */
package com.belnovia.analytics;

import com.belnovia.common.LoginState;
import com.google.android.gms.analytics.Tracker;

abstract class AbstractRecorder {

    private Tracker gaTracker;
    private HitInfo hitInfo;
    private LoginState loginState;


    protected AbstractRecorder(Tracker tracker, LoginState loginState, HitInfo hitInfo) {
        this.gaTracker = tracker;
        this.loginState = loginState;
        this.hitInfo= hitInfo;
    }

    protected Tracker getTracker() {
        return gaTracker;
    }

    protected HitInfo getHitInfo() {
        return hitInfo;
    }

    /**
     * Only LOGGED_IN and NOT_LOGGED_IN get a label; any other state returns null, which subclasses
     * treat as no login dimension.
     */
    protected String getLoginStateStringValue() {
        String result = null;

        switch (loginState) {
            case LOGGED_IN:
                result="Logged In";
                break;
            case NOT_LOGGED_IN:
                result="Not Logged In";
                break;
        }
        return result;
    }

    abstract void performRecord();

}
