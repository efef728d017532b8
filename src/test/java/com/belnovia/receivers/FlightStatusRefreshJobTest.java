package com.belnovia.receivers;

import static com.belnovia.testing.ScreenDriver.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
    public void savedFlightIsRefreshedWhenItsAlarmFires() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long trip = SavedTrips.save("London", "AA100");
        FlightViewDbHelper db = new FlightViewDbHelper(ctx);
        db.open();
        Map<String, String> saved = db.fetchFlightsInTrip(trip).get(0);
        long row = Long.parseLong(saved.get("_id"));
        // Hours later the stored copy is out of date.
        ContentValues stale = new ContentValues();
        stale.put("_id", row);
        stale.put("status", "Scheduled");
        stale.put("departtermgate", "");
        stale.put("updated", "2026-01-01 00:00:00");
        db.updateFlight(stale, null);
        db.close();

        // Saving the flight set the refresh alarm (no push on this device); it fires now.
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        List<ResolveInfo> receivers = ctx.getPackageManager().queryBroadcastReceivers(fired, 0);
        assertEquals(FlightStatusBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new FlightStatusBroadcastReceiver().onReceive(ctx, fired);
        // The receiver queues the work for the job service; Robolectric's JobScheduler does not run
        // queued work, so the service is handed it as the job would be.
        Robolectric.buildService(FlightStatusIntentService.class).create().get().onHandleWork(fired);

        db.open();
        Map<String, String> now = db.fetchFlightsInTrip(trip).get(0);
        db.close();
        // The server's status and gate are back in the database.
        assertEquals(saved.get("status"), now.get("status"));
        assertEquals(saved.get("departtermgate"), now.get("departtermgate"));
        assertNotEquals("", now.get("departtermgate"));
    }
}
