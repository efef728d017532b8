/*
 * Drives the calendar flow end to end with Robolectric against the stub server, which is started
 * before each test and stopped after it. The first test goes from Share on the flight screen,
 * through the calendar picker, to the event written through the content resolver and to the
 * confirmation that closes the picker. The other two tests check that recreating the picker keeps
 * a single fragment, and that a picker opened for a saved trip leaves its managed cursors open.
 */
package com.belnovia.dialog;

import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.started;
import static com.belnovia.testing.ScreenDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.ListView;

import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.SavedTrips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobTest {

    @Before
    public void serverUp() throws Exception {
        startServer();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void flightIsAddedToTheChosenCalendar() throws Exception {
        // The device has one calendar, and the user has allowed the app to use it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The fake cursor built below stands for the device's calendar table. Its single row has
        // the _ID 7, which is later expected as the event's calendar id.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT));
        calendars.setResults(new Object[][] {{7L, "Personal", "ann@example.com", "ann@example.com"}});
        // Registering the cursor on the Calendars URI means the app's query for calendars gets
        // this row.
        shadowOf(resolver).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);

        // A mail app is installed to share with; Share on the flight's screen offers "Calendar" first.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.nonLocalizedLabel = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        Intent flight = SavedTrips.flight("AA100").populateIntent(
                new Intent(RuntimeEnvironment.getApplication(), SingleFlight.class));
        SingleFlight screen = Robolectric.buildActivity(SingleFlight.class, flight).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        // The share menu starts a chooser. The intent it wraps, read from EXTRA_INTENT, is the one
        // sent to the calendar screen.
        Intent chooser = started();
        Intent calendar = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(CalendarDialogActivity.class.getName(), calendar.getComponent().getClassName());

        Activity picker = open(calendar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("American Airlines (AA) 100") && shown.contains("Personal"));
        // The picker lists the one calendar, Personal, so tapping row 0 chooses it.
        ListView list = dialog.findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        settle();

        // Exactly one insert is expected: an event in calendar 7, whose title and location come
        // from AA100's flight from New York to London.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(CalendarContract.Events.CONTENT_URI, inserts.get(0).getUri());
        ContentValues event = inserts.get(0).getContentValues();
        assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Flight from New York, NY to London, United Kingdom", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("New York, NY (JFK) airport", event.getAsString(CalendarContract.Events.EVENT_LOCATION));

        // The confirmation names the chosen calendar. Pressing its OK button is expected to finish
        // the picker screen as well.
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        String message = texts(done.getWindow().getDecorView());
        assertTrue(message, message.contains("Created entry in calendar \"Personal\""));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void turningTheDeviceKeepsOneCalendarDialog() throws Exception {
        Intent flight = SavedTrips.flight("AA100").populateIntent(
                new Intent(RuntimeEnvironment.getApplication(), CalendarDialogActivity.class));
        // recreate() stands for turning the device. The dialog fragment is expected to be restored
        // rather than shown a second time, so only one fragment remains.
        ActivityController<CalendarDialogActivity> picker =
                Robolectric.buildActivity(CalendarDialogActivity.class, flight).setup();
        settle();
        picker.recreate();
        settle();
        assertEquals(1, picker.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void tripCalendarPickerLeavesNoClosedCursorToRequery() throws Exception {
        // The picker is opened with a trip extra and no flight, and its dialog is expected to show
        // the trip's name, London.
        Intent trip = new Intent().putExtra("trip", SavedTrips.save("London", "AA100"));
        ActivityController<CalendarDialogActivity> picker =
                Robolectric.buildActivity(CalendarDialogActivity.class, trip).setup();
        settle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("London"));
        // Android requeries a screen's managed cursors when it comes back; a closed one crashes it.
        for (Cursor managed : shadowOf(picker.get()).getManagedCursors()) {
            assertFalse(managed.isClosed());
        }
    }
}
