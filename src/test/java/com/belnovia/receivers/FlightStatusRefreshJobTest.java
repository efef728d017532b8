package com.belnovia.receivers;

import static com.belnovia.testing.ScreenDriver.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.SavedTrips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlightStatusRefreshJobTest {

    @Before
    public void serverUp() throws Exception {
        startServer();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void savedFlightsAreRefreshedByTheirAlarmsInTurn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long trip = SavedTrips.save("London", "AA100", "UA1519");
        FlightViewDbHelper db = new FlightViewDbHelper(ctx);
        db.open();
        List<Map<String, String>> saved = db.fetchFlightsInTrip(trip);
        // The stored copies are out of date, the first one longest; each is due 10 minutes after
        // its last update, as a departed flight is.
        for (int i = 0; i < 2; i++) {
            ContentValues stale = new ContentValues();
            stale.put("_id", saved.get(i).get("_id"));
            stale.put("status", "Departed");
            stale.put("departtermgate", "");
            stale.put("updated", "2026-01-01 0" + i + ":00:00");
            db.updateFlight(stale, null);
        }
        db.close();
        // Rescheduled as after every refresh (no push on this device); each alarm fires in turn.
        FlightStatusIntentService.setAlarmForNextUpdate(ctx);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 2; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            assertNotNull(alarm);
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            List<ResolveInfo> receivers = ctx.getPackageManager().queryBroadcastReceivers(fired, 0);
            assertEquals(FlightStatusBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
            new FlightStatusBroadcastReceiver().onReceive(ctx, fired);
            // The receiver queues the work for the job service; Robolectric's JobScheduler does
            // not run queued work, so the service is handed it as the job would be.
            Robolectric.buildService(FlightStatusIntentService.class).create().get().onHandleWork(fired);

            db.open();
            List<Map<String, String>> now = db.fetchFlightsInTrip(trip);
            db.close();
            // This alarm's flight has the server's status and gate back; the next one not yet.
            assertEquals(saved.get(i).get("status"), now.get(i).get("status"));
            assertEquals(saved.get(i).get("departtermgate"), now.get(i).get("departtermgate"));
            assertNotEquals("", now.get(i).get("departtermgate"));
            if (i == 0) {
                assertEquals("", now.get(1).get("departtermgate"));
            }
        }
    }

    @Test
    public void unknownFlightLongPastIsNotRefreshedAnyMore() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long trip = SavedTrips.save("Denver", "UA1519");
        FlightViewDbHelper db = new FlightViewDbHelper(ctx);
        db.open();
        // Long past its departure and arrival, status unknown
        ContentValues old = new ContentValues();
        old.put("_id", db.fetchFlightsInTrip(trip).get(0).get("_id"));
        old.put("status", "Unknown");
        old.put("departcompareutc", "2020-01-01 08:00:00");
        old.put("arrivecompareutc", "2020-01-01 10:00:00");
        old.put("updated", "2020-01-01 12:00:00");
        db.updateFlight(old, null);
        db.close();
        FlightStatusIntentService.setAlarmForNextUpdate(ctx);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // No refresh is due: its alarm is set for no time before next year.
        long year = 365L * 24 * 60 * 60 * 1000;
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + year);
    }
}
