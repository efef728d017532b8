/*
 * Walks the app from its launcher the way a user would. Each activity started by the previous one
 * is built with its intent, given time to settle, then printed and captured as a PNG. The walk
 * follows started intents until none is left. When Welcome starts nothing, the test clicks its
 * "later" button. On reaching the main screen it visits all five tabs and stops. The stub server
 * is started first and stopped in finally.
 */
package com.belnovia.flightview;

import static com.belnovia.testing.ScreenDriver.fireDueAlarms;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.ScreenDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: runs the app in Robolectric from its launcher, as Android starts it,
 * against the replacement web services on this machine, and fires the alarms the app sets as they
 * fall due, as Android does (the daily control file is due at once on a first start). Every screen it reaches is printed (activity,
 * title, visible texts) and saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final File screens = new File("target/screens");
    /**
     * Numbers the captures so that file names sort in the order the screens were taken.
     */
    private int shots = 0;

    @Test
    public void start() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        ScreenDriver.installPlayStore();
        try {
            screens.mkdirs();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(Startup.class, launch).setup().get();
            show(activity, null);
            // The first wait is 1500 ms so that Startup's timer has fired before its next screen
            // is read.
            Intent next = waitForNextActivity(1500);
            while (next != null) {
                Class<?> screen = Class.forName(next.getComponent().getClassName());
                // The intent's class is loaded as an Activity subclass and built with the intent
                // itself, so the extras reach the new screen.
                activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup().get();
                settle();
                show(activity, null);
                if (activity instanceof FlightViewPhoneActivity) {
                    walkTabs((FlightViewPhoneActivity) activity);
                    // Only the main screen's tabs are walked, and the walk ends there.
                    break;
                }
                next = waitForNextActivity(0);
                // Welcome starts nothing by itself, so pressing "later" is what moves the walk on.
                if (next == null && activity instanceof Welcome) {
                    // The user goes on with "later", as a first-time visitor would.
                    activity.findViewById(R.id.later).performClick();
                    next = waitForNextActivity(0);
                }
            }
        } finally {
            StubServer.stop();
        }
    }

    private void walkTabs(FlightViewPhoneActivity main) throws Exception {
        // These names are only labels for the printout and file names. Their order matches
        // navigation indexes 0 to 4.
        String[] tabs = {"Home", "Trips", "Track", "Airports", "Options"};
        for (int tab = 0; tab < tabs.length; tab++) {
            main.getSupportActionBar().setSelectedNavigationItem(tab);
            settle();
            show(main, tabs[tab]);
            // getNextStartedActivity removes the intent it returns, so each tab reports only what
            // it started itself.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("  (the tab started " + started.getComponent().getShortClassName() + ")");
            }
        }
    }

    /** Lets timers, background queries, due alarms and the main looper run their course. */
    private void settle() throws Exception {
        // Five rounds of 200 ms give background threads about a second of run time. The main
        // looper is idled after each round so the work they post runs, and due alarms are fired
        // last.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        fireDueAlarms();
    }

    private Intent waitForNextActivity(long millis) throws Exception {
        Thread.sleep(millis);
        settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void show(Activity activity, String tab) throws Exception {
        String name = activity.getClass().getSimpleName() + (tab == null ? "" : "-" + tab);
        CharSequence title = activity.getTitle();
        // When there is a support action bar, its title is used instead of the window title.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        System.out.println("== " + name + " | title: " + title);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        // For example, a fourth capture of the main screen's Track tab is saved as
        // "04-FlightViewPhoneActivity-Track.png".
        File png = new File(screens, String.format("%02d-%s.png", ++shots, name));
        // A window not yet laid out has zero size and cannot back a bitmap, so for it only the
        // texts are printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   [" + png + "]");
        }
    }

    private void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped along with its whole subtree, so only on-screen texts are
        // listed, in depth-first layout order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Each text is trimmed and its newlines are turned into spaces, so it prints on
                // one line.
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
