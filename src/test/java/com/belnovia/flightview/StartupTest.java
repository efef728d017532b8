/*
 * Checks where the launcher activity routes next: to Welcome on a first run, and to the main
 * screen once the preferences record that the welcome was shown.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** Starts the launcher and returns the screen it routes to after its one-second timer. */
    static Intent startFromLauncher() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(Startup.class, launch).setup();
        // Sleeping 1500 ms lets the one-second timer run out, and idling the main looper then runs
        // its callback.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsWelcome() throws Exception {
        Intent next = startFromLauncher();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void welcomeSeenGoesToMainScreen() throws Exception {
        // commit writes the preference synchronously, so it is stored before Startup is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(Util.PREFS_NAME, 0).edit()
                .putString("welcomeshownversion", "1.0").commit();
        Intent next = startFromLauncher();
        assertEquals(FlightViewPhoneActivity.class.getName(), next.getComponent().getClassName());
    }
}
