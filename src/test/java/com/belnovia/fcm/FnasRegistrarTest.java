/*
 * Drives FnasRegistrar and FvFcmListenerService against a stub server that is started once for the
 * whole class, and checks the alert registrations that the server's FnasService records under each
 * push token. Each test first stores or receives a token, then switches alerts on or off. Because
 * results are checked by polling with Replies.waitFor rather than asserting at once, each wait
 * blocks until the server shows the expected state. The last test stores no token at all and
 * inspects the notification that is posted instead.
 */
package com.belnovia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQueryTest;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.stubserver.FnasService;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.Replies;
import com.belnovia.testing.SavedTrips;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Flight alerts switched on and off as SingleFlight does, for the device's push token. */
@RunWith(RobolectricTestRunner.class)
public class FnasRegistrarTest {

    /**
     * One server serves every test of the class, and each test reaches its FnasService through
     * StubServer.current().
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void serverKeepsTheDevicesFlightAlerts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FnasService fnas = StubServer.current().getFnas();
        // The token FvFcmListenerService.onNewToken stores
        FcmUtil.setRegistrationId(ctx, "token-1");
        // The flight comes from the stub server's tracking reply for UA1519 on
        // FlightQueryTest.DEPDATE, and getFlight(0) takes its first match.
        UtilFlight flight = new UtilFlight(ctx,
                FlightQueryTest.track("?acid=UA1519&depdate=" + FlightQueryTest.DEPDATE).getFlight(0));
        // flights.txt: UA|1519|ORD|DEN|08:10
        String fltid = "UA:1519:" + FlightQueryTest.DEPDATE + ":0810:ORD:DEN";

        FnasRegistrar.enableAlert(ctx, flight);
        // Waiting for one registration before comparing means the equality check sees the final
        // list and not a still-empty one.
        Replies.waitFor(() -> fnas.registrations("token-1").size() == 1);
        // singletonList checks both that exactly one id is registered and that it is the fltid
        // built above.
        assertEquals(Collections.singletonList(fltid), fnas.registrations("token-1"));

        FnasRegistrar.disableAlert(ctx, flight);
        // Switching the alert off must remove the registration, and the test goes on only once the
        // token's list is empty.
        Replies.waitFor(() -> fnas.registrations("token-1").isEmpty());
    }

    @Test
    public void newTokenTakesOverTheDevicesFlightAlerts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FnasService fnas = StubServer.current().getFnas();
        FvFcmListenerService service = Robolectric.buildService(FvFcmListenerService.class).create().get();
        // onNewToken stores the token and starts the first registration, whose end the next wait
        // sees through the push-upgrade flag.
        service.onNewToken("tok-first");
        // The first registration runs CleanupAlertsRunner once (no trips yet).
        Replies.waitFor(() -> FcmUtil.getPushUpgradeComplete(ctx));
        // A saved flight's alert switched on, as SingleFlight does; tomorrow's flight has not arrived yet
        long trip = SavedTrips.save(1, "Denver", "UA1519");
        // The alert flag is written straight into the row of the trip's first saved flight, so
        // that the later token change has an alerted saved flight to carry over.
        FlightViewDbHelper db = new FlightViewDbHelper(ctx);
        db.open();
        ContentValues alert = new ContentValues();
        alert.put("_id", db.fetchFlightsInTrip(trip).get(0).get("_id"));
        alert.put("alert", "1");
        db.updateFlight(alert, null);
        db.close();
        FnasRegistrar.enableAlert(ctx, SavedTrips.flight(1, "UA1519"));
        Replies.waitFor(() -> fnas.registrations("tok-first").size() == 1);

        // The saved alert must follow the new token: one registration under tok-second, and
        // tok-first no longer known to the server.
        service.onNewToken("tok-second");
        Replies.waitFor(() -> fnas.registrations("tok-second").size() == 1);
        assertFalse(fnas.isDeviceRegistered("tok-first"));

        // Re-register asks Firebase for the token: with no Firebase app here it has none, and
        // the registration error that SupportNotification shows is set.
        FcmUtil.register(ctx);
        Replies.waitFor(() -> FnasRegistrar.ERROR_REGISTER.equals(FcmUtil.getRegistrationError(ctx)));
        // The failed re-register leaves the previously stored token in place.
        assertEquals("tok-second", FcmUtil.getRegistrationId(ctx));
    }

    @Test
    public void alertWithoutPushTokenShowsTheAlertsError() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UtilFlight flight = new UtilFlight(ctx,
                FlightQueryTest.track("?acid=UA1519&depdate=" + FlightQueryTest.DEPDATE).getFlight(0));
        // No token stored yet
        FnasRegistrar.enableAlert(ctx, flight);
        // With no token, enableAlert posts an error notification instead of registering, and the
        // first posted notification is the one checked.
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("flightview Alerts Error", shown.extras.getString(Notification.EXTRA_TITLE));
        // From Android 8 a notification outside any channel is dropped.
        assertNotNull(shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
    }
}
