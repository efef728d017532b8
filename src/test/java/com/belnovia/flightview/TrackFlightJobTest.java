/*
 * Drives the Track tab end to end against a stub server that is started and stopped around each
 * test. The tests fill the by-flight or by-route form, press Find, then open and read the screen
 * the search starts. trackForm and trackFlight take a launch intent, so the same form can be used
 * from a plain launch or from the intent a trip's "add flight" produces. Other tests cover a
 * flight shown without its status, row reuse in route results, the trip chooser's cursors, and a
 * found flight saved to a trip that then appears in My Trips.
 */
package com.belnovia.flightview;

import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.showing;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.started;
import static com.belnovia.testing.ScreenDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.belnovia.common.SimpleAdapter;
import com.belnovia.fragments.TrackFlight;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.SavedTrips;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;


@RunWith(RobolectricTestRunner.class)
public class TrackFlightJobTest {

    @Before
    public void serverUp() throws Exception {
        startServer();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * The form of one tab ("byflight" or "byroute") of the Track tab. Robolectric's TabHost does not
     * put the tab contents on screen, so the form is taken from the tab the fragment built.
     */
    public static View trackForm(Intent mainIntent, String tab) {
        // The fragment is found by its tag. The tab is then switched and its content view is taken
        // from the tab spec.
        FlightViewPhoneActivity main = Robolectric.buildActivity(FlightViewPhoneActivity.class, mainIntent).setup().get();
        TrackFlight track = (TrackFlight) main.getSupportFragmentManager()
                .findFragmentByTag(FlightViewPhoneActivity.TAG_TRACK);
        TabHost tabHost = track.getView().findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag(tab);
        ShadowTabHost tabs = Shadow.extract(tabHost);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getSpecByTag(tab));
        return spec.getContentView();
    }

    /** Fills the by-flight form and presses Find; returns the screen the search opened. */
    static Intent trackFlight(Intent mainIntent, String airline, String number) throws Exception {
        View form = trackForm(mainIntent, "byflight");
        ((EditText) form.findViewById(R.id.airline)).setText(airline);
        ((EditText) form.findViewById(R.id.flightnumber)).setText(number);
        form.findViewById(R.id.search).performClick();
        // Returns the intent the search launched, for the caller to open or inspect.
        return started();
    }

    @Test
    public void trackByFlightNumberShowsItsStatusAndTimes() throws Exception {
        Intent shown = trackFlight(new Intent(), "AA", "100");
        assertEquals(SingleFlight.class.getName(), shown.getComponent().getClassName());

        String screen = texts(open(shown));
        assertTrue(screen, screen.contains("JFK"));
        assertTrue(screen, screen.contains("LHR"));
        // The status text the search passed to the screen must appear on it.
        assertTrue(screen, screen.contains(shown.getStringExtra("status")));
        // AA 100 is scheduled by the server's timetable at 18:25 from JFK and due at LHR at 06:20.
        assertTrue(screen, screen.contains("6:25"));
        assertTrue(screen, screen.contains("6:20"));
    }

    @Test
    public void flightNumberTypedAfterTheAirlineCodeIsTracked() throws Exception {
        // The whole flight code goes in the airline field and the number field stays empty. The
        // search must still find AA 100.
        Intent shown = trackFlight(new Intent(), "AA100", "");
        assertEquals(SingleFlight.class.getName(), shown.getComponent().getClassName());
        String screen = texts(open(shown));
        assertTrue(screen, screen.contains("JFK") && screen.contains("LHR"));
    }

    @Test
    public void flightWithoutAStatusShowsItsDetails() throws Exception {
        // An unsaved flight passed without its status.
        Intent shown = SavedTrips.flight("AA100").populateIntent(
                new Intent(RuntimeEnvironment.getApplication(), SingleFlight.class));
        // Removing the status extra leaves an intent that still carries every other field of the
        // flight.
        shown.removeExtra("status");
        String screen = texts(open(shown));
        assertTrue(screen, screen.contains("JFK") && screen.contains("LHR"));
    }

    @Test
    public void trackByRouteListsTheRoutesFlights() throws Exception {
        View form = trackForm(new Intent(), "byroute");
        ((EditText) form.findViewById(R.id.from)).setText("LAX");
        ((EditText) form.findViewById(R.id.to)).setText("JFK");
        form.findViewById(R.id.search).performClick();
        Intent shown = started();
        assertEquals(SearchFlights.class.getName(), shown.getComponent().getClassName());

        // AA 33 (06:30) and AA 2 (22:00) fly LAX to JFK every day (server timetable).
        Activity results = open(shown);
        ListView flights = results.findViewById(R.id.flights_list);
        // populateItems builds the list rows so that their texts can be read.
        shadowOf(flights).populateItems();
        String list = texts(flights);
        assertTrue(list, list.contains("33") && list.contains("6:30"));
        // AA 2's 22:00 departure appears as "10:00" in 12-hour form.
        assertTrue(list, list.contains("10:00"));
        // A row reused for a gray-status flight shows the gray icon, not the one it had.
        SimpleAdapter rows = (SimpleAdapter) ((HeaderViewListAdapter) flights.getAdapter()).getWrappedAdapter();
        // The adapter's rows are maps. The first getView call with a null convertView builds a row
        // showing the green icon. The second call passes that same row back after the map's value
        // has changed to gray.
        Map<String, String> first = (Map<String, String>) rows.getItem(0);
        first.put("icon", "green");
        View reused = rows.getView(0, null, flights);
        first.put("icon", "gray");
        rows.getView(0, reused, flights);
        ImageView icon = reused.findViewById(R.id.icon);
        // The row's image must now come from icon_gray. A reused row that kept the green icon
        // would fail this check.
        assertEquals(R.drawable.icon_gray, shadowOf(icon.getDrawable()).getCreatedFromResId());

        shadowOf(flights).performItemClick(0);
        assertEquals(SingleFlight.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void tripChooserLeavesNoClosedCursorToRequery() throws Exception {
        SavedTrips.save("London");
        Activity chooser = Robolectric.buildActivity(TripChooser.class).setup().get();
        assertTrue(texts(chooser).contains("London"));
        // Android requeries a screen's managed cursors when it comes back; a closed one crashes it.
        for (Cursor managed : shadowOf(chooser).getManagedCursors()) {
            // Every managed cursor must still be open.
            assertFalse(managed.isClosed());
        }
    }

    @Test
    public void flightSavedToTripAppearsInMyTrips() throws Exception {
        long tripId = SavedTrips.save("London");

        // The trip's "add flight" opens the Track tab for that trip.
        SingleTrip tripScreen = Robolectric.buildActivity(SingleTrip.class,
                new Intent().putExtra("_id", tripId).putExtra("name", "London")).setup().get();
        // The menu item starts the main screen with the trip attached. That intent is passed to
        // trackFlight, so the search runs for this trip.
        shadowOf(tripScreen).clickMenuItem(R.id.menu_add_flight);
        Intent addFlight = started();

        SingleFlight flight = (SingleFlight) open(trackFlight(addFlight, "AA", "100"));
        shadowOf(flight).clickMenuItem(R.id.menu_save_flight);
        // Settling lets the save work run and its dialog appear.
        settle();
        // The flight was found for the trip "London", so saving offers that trip.
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(save.getWindow().getDecorView()).contains("London"));
        // Confirming the dialog saves the flight and opens the trip's screen.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent trip = started();
        assertEquals(SingleTrip.class.getName(), trip.getComponent().getClassName());
        open(trip);

        // A freshly built main screen reads the trips from the database, so the saved flight has
        // to be listed under London.
        FlightViewPhoneActivity main = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().get();
        main.getSupportActionBar().setSelectedNavigationItem(FlightViewPhoneActivity.PAGE_MYTRIPS);
        showing(main, "London");
        String trips = texts(main.findViewById(R.id.trips));
        assertTrue(trips, trips.contains("London") && trips.contains("AA") && trips.contains("100"));
    }
}
