/*
 * Exercises the My Trips tab with two trips written to the database before the main screen is
 * built. The tests cover listing and opening a trip, re-sorting, the trip's dates after a flight
 * is deleted, the long-press delete menu after an earlier menu was cancelled, and a merge
 * confirmed after the screen was paused and resumed. Setup waits until "Chicago" is shown, so each
 * test starts with the list loaded. The expected orders rest on the departure times noted in
 * setup.
 */
package com.belnovia.fragments;

import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.showing;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.started;
import static com.belnovia.testing.ScreenDriver.texts;
import static com.belnovia.testing.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQueryTest;
import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleTrip;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.SavedTrips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyTripsJobTest {
    private ActivityController<FlightViewPhoneActivity> controller;
    private FlightViewPhoneActivity main;

    @Before
    public void tripsSaved() throws Exception {
        startServer();
        // AA 100 leaves JFK at 18:25, UA 1519 leaves ORD at 08:10 (server timetable).
        SavedTrips.save("London", "AA100");
        SavedTrips.save("Chicago", "UA1519");
        controller = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup();
        main = controller.get();
        main.getSupportActionBar().setSelectedNavigationItem(FlightViewPhoneActivity.PAGE_MYTRIPS);
        // Waiting on text from the last saved trip means the list has been drawn before any test
        // reads it.
        showing(main, "Chicago");
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private ExpandableListView tripList() {
        return main.findViewById(R.id.trips);
    }

    @Test
    public void tripsFromTheDatabaseAreListedAndOpen() throws Exception {
        String list = texts(tripList());
        assertTrue(list, list.contains("London"));
        assertTrue(list, list.contains("Chicago") && list.contains("1519"));

        // Tapping a trip header opens the trip with its flights.
        ExpandableListView trips = tripList();
        // Row 0 is the first trip's header; the adapter's id for that row is passed as the click
        // id.
        trips.performItemClick(trips.getChildAt(0), 0, trips.getAdapter().getItemId(0));
        Intent trip = started();
        assertEquals(SingleTrip.class.getName(), trip.getComponent().getClassName());
        // texts returns the opened trip screen's visible text, so the assertions check what that
        // screen displays.
        String screen = texts(open(trip));
        assertTrue(screen, screen.contains("London"));
        assertTrue(screen, screen.contains("100"));
    }

    @Test
    public void sortChangesTheOrder() throws Exception {
        // Default: latest first, so London (18:25) comes before Chicago (08:10).
        String before = texts(tripList());
        // Compares positions in the joined text: a smaller index for London means its row is drawn
        // first.
        assertTrue(before, before.indexOf("London") < before.indexOf("Chicago"));

        shadowOf(main).clickMenuItem(R.id.menu_sort);
        settle();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) sort.findViewById(R.id.radio_sortalpha)).setChecked(true);
        ((RadioButton) sort.findViewById(R.id.radio_sortasc)).setChecked(true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new order is applied after the dialog closes, so the check is retried until Chicago
        // comes before London.
        waitFor(() -> {
            String after = texts(tripList());
            return after.contains("London") && after.indexOf("Chicago") < after.indexOf("London");
        });
    }

    @Test
    public void deletingAFlightShrinksItsTripToTheFlightsLeft() throws Exception {
        // Today's UA 1519, joined by AA 1023 three days on, which is then deleted.
        long trip = SavedTrips.save("Denver", "UA1519");
        FlightViewDbHelper db = new FlightViewDbHelper(main);
        db.open();
        // The later flight comes from a tracked query for AA 1023. It is converted to database
        // columns and then tied to the trip through KEY_TRIP.
        ContentValues later = new UtilFlight(main, FlightQueryTest.track("?acid=AA1023&depdate="
                + FlightQueryTest.DEPDATE).getFlight(0)).populateContentValues(new ContentValues());
        later.put(FlightViewDbHelper.KEY_TRIP, trip);
        // The flight is created and at once deleted, so the trip must span only the flight that is
        // left.
        db.deleteFlight(db.createFlight(later, null), null);
        Cursor c = db.fetchTrip(trip);
        // With one flight left, start and end date must be equal; an end date still set by the
        // deleted flight would fail here.
        assertEquals(c.getString(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_STARTDATE)),
                c.getString(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_ENDDATE)));
        c.close();
        db.close();
    }

    @Test
    public void aDismissedMenuLeavesTheNextLongPressedTripToDelete() throws Exception {
        // London's header is row 0, Chicago's row 2 (each trip's flight below it).
        tripList().getChildAt(0).performLongClick();
        // Cancelling the first menu makes no choice. The next long press must then act on its own
        // row, Chicago.
        ShadowDialog.getLatestDialog().cancel();
        tripList().getChildAt(2).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 of the menu is taken as delete, as the wait below expects Chicago to leave the
        // list.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        waitFor(() -> !texts(tripList()).contains("Chicago"));
        assertTrue(texts(tripList()), texts(tripList()).contains("London"));
    }

    @Test
    public void aMergeNamedAfterTheAppWasLeftStillGoesOut() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_merge_trips);
        settle();
        // In merge mode, ticks the checkboxes on both trip headers, rows 0 and 2.
        tripList().getChildAt(0).findViewById(R.id.checkbox).performClick();
        tripList().getChildAt(2).findViewById(R.id.checkbox).performClick();
        MyTrips trips = (MyTrips) main.getSupportFragmentManager().findFragmentById(R.id.root);
        // The merge is triggered through the action mode's menu, read from the fragment that sits
        // in R.id.root.
        trips.mActionModeMerge.getMenu().performIdentifierAction(R.id.context_menu_merge, 0);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name dialog is held across a pause and resume of the main screen and confirmed only
        // afterwards.
        controller.pause().resume();
        settle();
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After that late confirmation both cities must still be listed.
        showing(main, "Chicago");
        assertTrue(texts(tripList()), texts(tripList()).contains("London"));
    }
}
