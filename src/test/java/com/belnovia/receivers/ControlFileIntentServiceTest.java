/*
 * Runs the daily control-file update in one pass. The broadcast receiver is handed the update
 * action, the service it starts is built, and its handler is called directly with the same intent.
 * The stored messages and the last-check time are then read back. The stub server is started once
 * for the whole class.
 */
package com.belnovia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.Util;
import com.belnovia.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The daily control-file update, from Startup's alarm broadcast to the service that runs it. */
@RunWith(RobolectricTestRunner.class)
public class ControlFileIntentServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void controlFileMessagesLandInTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Read before the run, so the final assertion can show that the check time moved forward.
        long lastCheck = ControlFileIntentService.getLastCheckTime(app);
        new ControlFileBroadcastReceiver().onReceive(app, new Intent("com.belnovia.controlfile.UPDATE"));
        // The receiver only asks for the service. getNextStartedService returns that intent, so
        // its target can be checked and the intent reused.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ControlFileExtendedIntentService.class.getName(), started.getComponent().getClassName());
        ControlFileIntentService service = Robolectric.buildService(ControlFileExtendedIntentService.class, started).create().get();
        // The handler is called directly with the received intent, so the work runs synchronously
        // within the test.
        service.onHandleIntent(started);

        // messages.txt: "welcome" for everyone, "signin" for signed-out users; stored per app version
        FlightViewDbHelper db = new FlightViewDbHelper(app);
        db.open();
        Cursor c = db.fetchAllMessages();
        List<String> messages = new ArrayList<>();
        // Collects "id: title" pairs in cursor order.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            messages.add(c.getString(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_MESSAGEID)) + ": "
                    + c.getString(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_MESSAGETITLE)));
        }
        c.close();
        db.close();
        String version = Util.getAppVersion(app);
        // Message ids carry the app version as a suffix. The expected order is the order the
        // cursor returned the rows in.
        assertEquals("[signin_" + version + ": Keep Your Trips, welcome_" + version + ": Welcome]", messages.toString());
        assertTrue(ControlFileIntentService.getLastCheckTime(app) > lastCheck);
    }
}
