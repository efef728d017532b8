/*
 * Single entry point that turns screen and event requests into Google Analytics hits, sending each
 * one at once when the user can see the app or queuing it in a RecorderQueue otherwise. The queued
 * hits are sent by onAppVisible, which an AppVisibleListener calls when the device is unlocked,
 * and are dropped by onActivityStop. Callers must pair onActivityStart and onActivityStop, because
 * the pair records the orientation change and registers or unregisters the unlock receiver. Screen
 * hits are skipped for a second after a stop that saw the orientation change. Debuggable builds
 * start in dry-run mode.
 */
package com.belnovia.analytics;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static android.content.res.Configuration.ORIENTATION_UNDEFINED;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.belnovia.common.LoginState;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

public class AnalyticsUtil {

    private static String defaultAppTrackingId = "UA-00000000-0";
    /**
     * Window in milliseconds after a detected orientation change during which screen hits are
     * dropped.
     */
    private static long ORIENTATION_CHANGE_THRESHOLD_MSEC = 1000;

    private static AnalyticsUtil singleton = null;

    private boolean enabled;
    private Context appContext;
    private RecorderQueue deferredRecorders;
    private GoogleAnalytics googleAnalytics;
    private Tracker gaTracker;
    private LoginState loginState;
    private AppVisibleListener unlockReceiver;
    private int startingOrientation;
    /**
     * Set by onActivityStop when the orientation differs from the one seen at start; null means no
     * recent change.
     */
    private Date whenOrientationChangeDetected;


    /**
     * The instance is only created on a call with a non-null context, so a first call with null
     * returns null and later calls return the same instance whatever context they pass.
     */
    public static AnalyticsUtil getInstance(Context context) {
        if (singleton == null && context != null) {
            singleton = new AnalyticsUtil(context, defaultAppTrackingId);
        }

        return singleton;
    }

    public void setLoginState(LoginState loginState) {
        this.loginState = loginState;
    }

    Context getAppContext() {
        return appContext;
    }

    private AnalyticsUtil(Context context, String trackingId) {

        // Holding the application context keeps this long-lived singleton from retaining an
        // Activity.
        appContext = context.getApplicationContext();
        googleAnalytics = GoogleAnalytics.getInstance(appContext);
        gaTracker = googleAnalytics.newTracker(defaultAppTrackingId);
        loginState = LoginState.UNKNOWN;
        startingOrientation = ORIENTATION_UNDEFINED;
        whenOrientationChangeDetected = null;

        // We assume that analytics should be enabled, unless it is a debuggable build.
        int appFlags = appContext.getApplicationInfo().flags;
        // The masked bits equal the flag only when it is set, so any flags value carrying
        // FLAG_DEBUGGABLE disables sending.
        boolean isDebuggableBuild = ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
        setEnabled(!isDebuggableBuild);
    }


    public Tracker getGoogleAnalyticsTracker() {
        return gaTracker;
    }


    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Disabling keeps building hits but puts Google Analytics in dry-run mode, so nothing reaches
     * the service.
     */
    public void setEnabled(boolean value) {
        this.enabled = value;

        if (googleAnalytics != null) {
            googleAnalytics.setDryRun(!this.enabled);
        }
    }

    public void onActivityStart() {
        // Saved for onActivityStop to compare against.
        startingOrientation=getCurrentOrientation();

        // If the activity is starting but we currently lack the ability to see the app (e.g.: device either
        // is locked or turned off), then register a call-back in the event that we can eventually see
        // the app (e.g.: device gets unlocked).  Any existing registration is replaced by a new one.
        if (!canUserSeeApp()) {
            Log.d("FVAnalytics", "(onActivityStart) User cannot see app");
            // Unregistering first keeps at most one receiver registered, since onActivityStart may
            // run again before a stop or unlock cleared the field.
            if (unlockReceiver != null) {
                appContext.unregisterReceiver(unlockReceiver);
                Log.d("FVAnalytics", "(onActivityStart) Unregistered rogue AppVisibleListener");
            }
            unlockReceiver = new AppVisibleListener(this);
            appContext.registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            Log.d("FVAnalytics", "(onActivityStart) Registered new AppVisibleListener to listen for USER_PRESENT");
        }
    }

    public void onActivityStop() {
        // Detect orientation change so that it can be used as a signal later
        int currentOrientation = getCurrentOrientation();
        // For example, a start in portrait and a stop in landscape records the current time, and a
        // screen hit arriving 300 ms later is skipped.
        if (currentOrientation != startingOrientation) {
            whenOrientationChangeDetected = new Date();
            Log.d("FVAnalytics","(onActivityStop) Orientation change detected from " + startingOrientation + " to " + currentOrientation + "; noted at " + whenOrientationChangeDetected);
        } else {
            whenOrientationChangeDetected = null;
        }

        // Hits still waiting for an unlock are discarded rather than sent after the activity has
        // stopped.
        if (deferredRecorders != null) {
            // Drop anything still waiting in the deferral queue.
            deferredRecorders.clearAll();
            Log.d("FVAnalytics","(onActivityStop) Cleared deferred recordings");
        }

        // Unregister any unlock receiver we've got registered since, here, we have stopped.  When we
        // restart (and the user cannot see the app), a new unlock receiver is registered.
        if (unlockReceiver != null) {
            appContext.unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
            Log.d("FVAnalytics","(onActivityStop) Unregistered existing AppVisibleListener; receiver did not detect USER_PRESENT");
        }
    }

    /**
     * Null recordables and null or empty screen names record nothing.
     */
    public void recordScreen(RecordableScreen recordable) {
        if (recordable != null) {
            String screenName = recordable.getAnalyticsScreenName();
            if (screenName != null && screenName.length() > 0) {
                recordScreen(screenName, recordable.getAnalyticsHitInfo());
            }
        }
    }

    /**
     * Events from this method use the category "User" and carry no value.
     */
    public void recordUserInteraction(String action, String label, HitInfo hitInfo) {
        recordEvent("User", action, label, null, hitInfo);
    }

    /**
     * Events from this method use the category "App" with no label or value.
     */
    public void recordAppAction(String action, HitInfo hitInfo) {
        recordEvent("App", action, null, null, hitInfo);
    }

    /**
     * Called from AppVisibleListener on USER_PRESENT; queued hits are sent in the order they were
     * added, then the receiver is released because it is no longer needed.
     */
    void onAppVisible() {
        // Process any tracking that was previously deferred while waiting for the user to unlock the screen.
        Log.d("FVAnalytics", "(onAppVisible) Processing any deferred recordings...");
        if (deferredRecorders != null) {
            deferredRecorders.processAll();
        }
        if (unlockReceiver != null) {
            appContext.unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
            Log.d("FVAnalytics","(onAppVisible) Unregistered current AppVisibleListener; handled USER_PRESENT");
        }
    }

    private void recordScreen(String screenName, HitInfo hitInfo) {
        if (gaTracker == null || screenName == null) {
            return;
        }

        // This check applies only to screen hits, so events are still recorded right after a
        // rotation.
        if (didOrientationChangeRecently()) {
            return;
        }

        // The recorder captures the login state now, so a hit sent later from the queue still
        // reports the state at request time.
        ScreenRecorder recorder = new ScreenRecorder(gaTracker, loginState, hitInfo, screenName);
        if (canUserSeeApp()) {
            recorder.performRecord();
        } else {
            // The queue is created lazily on the first hit that has to wait.
            if (deferredRecorders == null) {
                deferredRecorders = new RecorderQueue();
            }
            deferredRecorders.addRecorder(recorder);
            Log.d("FVAnalytics", "Deferred recording for screen: " + screenName);
        }
    }

    private void recordEvent(String category, String action, String label, Number value, HitInfo hitInfo) {
        if (gaTracker == null || category == null || action == null) {
            return;
        }

        // A null label is allowed here; EventRecorder simply omits it.
        EventRecorder recorder = new EventRecorder(gaTracker, loginState, hitInfo, category, action, label, value);
        if (canUserSeeApp()) {
            recorder.performRecord();
        } else {
            if (deferredRecorders == null) {
                deferredRecorders = new RecorderQueue();
            }
            deferredRecorders.addRecorder(recorder);
            Log.d("FVAnalytics", "Deferred recording for event: " + category + "/" + action + "/" + label);
        }
    }

    private boolean canUserSeeApp() {
        // The user can see the app only if the screen is interactive and not locked; otherwise
        // recordings are deferred until the user unlocks the device.

        boolean isScreenLocked = ((KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

        boolean isScreenInteractive;
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // Devices below KITKAT_WATCH only offer isScreenOn, which later levels deprecate in favour
        // of isInteractive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            @SuppressWarnings("deprecation")
            boolean isScreenOn = pm.isScreenOn();
            isScreenInteractive = isScreenOn;
        } else {
            isScreenInteractive = pm.isInteractive();
        }

        return (isScreenInteractive && !isScreenLocked);
    }

    private int getCurrentOrientation() {  // Hit the OS each time - don't cache.
        Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // A square display counts as landscape; for example 1080 by 1920 pixels gives portrait and
        // 1920 by 1080 gives landscape.
        return (displayMetrics.widthPixels >= displayMetrics.heightPixels ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT);
    }

    private boolean didOrientationChangeRecently() {
        boolean result = false;

        if (whenOrientationChangeDetected != null) {
            // For example, with a change noted at time t, a check at t+400 ms returns true, while
            // one at t+1500 ms returns false and clears the timestamp so later checks skip the
            // arithmetic.
            long msecElapsedSinceChange = new Date().getTime() - whenOrientationChangeDetected.getTime();
            result = (msecElapsedSinceChange < ORIENTATION_CHANGE_THRESHOLD_MSEC);
            if (!result) {
                whenOrientationChangeDetected = null;         // Forget about the change after it's a non-issue
            }
        }
        return result;
    }
}
