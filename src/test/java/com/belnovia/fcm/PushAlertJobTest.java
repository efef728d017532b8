/*
 * Delivers a flight-alert push message to FvFcmListenerService for a flight saved beforehand,
 * checks the notification it posts, and then follows that notification's tap intent into
 * SingleFlight. A fresh stub server runs around each test, and the fltid is built with today's
 * date in the format the service sends.
 */
package com.belnovia.fcm;

import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belnovia.flightview.SingleFlight;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.SavedTrips;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAlertJobTest {

    @Before
    public void serverUp() throws Exception {
        startServer();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void alertForASavedFlightIsPostedAndOpensTheFlight() throws Exception {
        SavedTrips.save("London", "AA100");
        // fltid as the alert service sends it: carrier:number:yyyyMMdd:HHmm:from:to
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        RemoteMessage alert = new RemoteMessage.Builder("fnas@example.com")
                .addData(FvFcmListenerService.KEY_FLTID, "AA:100:" + day + ":1825:JFK:LHR")
                .addData(FvFcmListenerService.KEY_MESSAGE, "AA100 JFK-LHR departure delayed")
                .build();
        Robolectric.buildService(FvFcmListenerService.class).create().get().onMessageReceived(alert);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Other notifications may be posted too, so the alert is picked by its title, which is
        // built from the flight number and the fltid's airports; if several match, the last one
        // wins.
        Notification shown = null;
        for (Notification n : posted) {
            if ("Flight AA100 - JFK to LHR".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                shown = n;
            }
        }
        assertNotNull(shown);
        assertEquals("AA100 JFK-LHR departure delayed", shown.extras.getString(Notification.EXTRA_TEXT));

        // Tapping it opens the saved flight.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SingleFlight.class.getName(), tap.getComponent().getClassName());
        String screen = texts(open(tap));
        // The screen must show both the airline and the flight number, which shows that the tap
        // loaded the saved flight.
        assertTrue(screen, screen.contains("American Airlines (AA)") && screen.contains("100"));
    }
}
