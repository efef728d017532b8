package com.belnovia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.DefaultAircraft;
import com.belnovia.flightview.Startup;
import com.belnovia.flightview.Util;
import com.belnovia.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** What the job tests do as a user would: wait for the screen, read it, follow the screen it opens. */
public final class ScreenDriver {
    private ScreenDriver() {
    }

    /** Starts the replacement server on the app's port, waiting while another test run holds the port. */
    public static void startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                StubServer.start(StubServer.DEFAULT_PORT);
                return;
            } catch (java.net.BindException busy) {
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Starts the app from its launcher, as a user does before any job: Startup loads the bundled
     * airline and airport data and the FIDS airport list, then routes on.
     */
    public static void startApp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(Startup.class, launch).setup();
        started();
        // Its database check ends with the aircraft list, after the airlines and airports.
        waitFor(() -> {
            FlightViewDbHelper db = new FlightViewDbHelper(ctx);
            db.open();
            String aircraft = db.fetchAircraftRevision();
            db.close();
            return DefaultAircraft.VERSION.equals(aircraft) && !Util.getFidsAirports(ctx).isEmpty();
        });
    }

    /**
     * Fires the alarms that are due, as Android does: each one's broadcast reaches its receiver,
     * and the services started then run, an IntentService up to the end of its work.
     */
    public static void fireDueAlarms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue; // a bound service of another app, such as the Play Store's billing
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            if (service.get() instanceof IntentService) {
                waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
                service.destroy();
            }
        }
    }

    /**
     * Android creates the manifest's content providers when the app's process starts; Robolectric
     * creates one only when it is first asked for. This asks for the Facebook SDK's provider, which
     * starts the SDK that Login, Signup and Settings use.
     */
    public static void startFacebookProvider() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.belnovia.flightview_free.FacebookInitProvider").close();
    }

    /**
     * Puts the Play Store's billing service on the device, as on a phone with Play: its stand-in
     * (stubs/com/android/vending/billing), which offers the subscriptions and answers unpaid.
     */
    public static void installPlayStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        String bind = "com.android.vending.billing.InAppBillingService.BIND";
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setPackage(play.getPackageName()).setComponent(play), play, new PlayBillingService());
    }

    /** Runs the main looper, as background work posts to it, until the condition holds (up to 30 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Lets background work post back and the main looper run what it posted. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity the app starts, waiting for background work to start it. */
    public static Intent started() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** Opens the screen an intent names, as Android would. */
    public static Activity open(Intent intent) throws Exception {
        Class<?> screen = Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    /** Whether a screen view hit with this screen name reached Analytics (its stand-in logs each hit). */
    public static boolean recordedScreen(String name) {
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GAv4")) {
            if (hit.msg.contains("screenview") && hit.msg.contains("&cd=" + name)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the view shows the text; returns every text it shows. */
    public static String showing(View view, String text) throws Exception {
        waitFor(() -> texts(view).contains(text));
        return texts(view);
    }

    /** Waits until the activity shows the text; returns every text it shows. */
    public static String showing(Activity activity, String text) throws Exception {
        return showing(activity.getWindow().getDecorView(), text);
    }

    /** Every text shown on the activity's window, one per line. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Every text shown under a view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
