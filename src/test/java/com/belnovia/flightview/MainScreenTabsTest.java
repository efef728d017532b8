/*
 * Checks the main screen's tab navigation. It verifies that each of the five tabs shows its
 * matching fragment, and that a tab the user picks survives a pause and resume after a launch that
 * named another tab. It also checks that the Home tab lists a trip whose only flight has an empty
 * departure time. Tabs are changed through the action bar, and the main looper is idled before
 * fragments are inspected.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fragments.Airports;
import com.belnovia.fragments.Home;
import com.belnovia.fragments.MyTrips;
import com.belnovia.fragments.Options;
import com.belnovia.fragments.TrackFlight;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.SavedTrips;
import com.belnovia.testing.ScreenDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTabsTest {

    @Test
    public void eachTabShowsItsFragment() {
        Intent intent = new Intent().putExtra("offline", false);
        FlightViewPhoneActivity activity =
                Robolectric.buildActivity(FlightViewPhoneActivity.class, intent).setup().get();
        // Entry i is the fragment class expected for navigation item i.
        Class<?>[] expected = {Home.class, MyTrips.class, TrackFlight.class, Airports.class, Options.class};
        for (int tab = 0; tab < expected.length; tab++) {
            activity.getSupportActionBar().setSelectedNavigationItem(tab);
            // Idling runs the fragment transaction the tab change posted, so the newly selected
            // fragment is in place before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            // Starts from the fragment in the root container, and any attached, visible fragment
            // replaces it. If several are visible, the last one in the manager's list is used.
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.root);
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (!f.isDetached() && f.isVisible()) {
                    shown = f;
                }
            }
            assertNotNull(shown);
            assertTrue("tab " + tab + " shows " + shown, expected[tab].isInstance(shown));
            assertNotNull(shown.getView());
        }
    }

    @Test
    public void aTabChosenAfterALaunchWithATabStaysOnResume() {
        // SingleTrip's "add flight" opens the main screen on the Track tab; search results go to
        // the fragment of mSelectedTab.
        Intent intent = new Intent().putExtra(FlightViewPhoneActivity.SELECTED_TAB, FlightViewPhoneActivity.PAGE_TRACKFLIGHT);
        ActivityController<FlightViewPhoneActivity> main =
                Robolectric.buildActivity(FlightViewPhoneActivity.class, intent).setup();
        main.get().getSupportActionBar().setSelectedNavigationItem(FlightViewPhoneActivity.PAGE_AIRPORTS);
        // The pause and resume must not bring back the tab named in the launch intent. Both the
        // action bar and mSelectedTab have to stay on Airports.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FlightViewPhoneActivity.PAGE_AIRPORTS, main.get().getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(FlightViewPhoneActivity.PAGE_AIRPORTS, main.get().mSelectedTab);
    }

    @Test
    public void homeShowsACurrentTripWhoseFlightHasNoDepartureTime() throws Exception {
        ScreenDriver.startServer();
        // This class has no @After, so the server is stopped in finally even when the check fails.
        try {
            // Tomorrow's AA 100, cancelled, stored (as a sync stores it) without a departure time.
            ContentValues flight = SavedTrips.flight(1, "AA100").populateContentValues(new ContentValues());
            flight.put("status", "Cancelled");
            // The empty departcompareutc is the missing departure time this test is about.
            flight.put("departcompareutc", "");
            ContentValues trip = new ContentValues();
            trip.put("name", "Paris");
            FlightViewDbHelper db = new FlightViewDbHelper(RuntimeEnvironment.getApplication());
            db.open();
            // The trip and its single flight are written to the database before the main screen is
            // built, so Home finds them when it is created.
            db.createTrip(trip, new Vector<>(Collections.singletonList(flight)), null);
            db.close();
            FlightViewPhoneActivity main = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().get();
            main.getSupportActionBar().setSelectedNavigationItem(FlightViewPhoneActivity.PAGE_HOME);
            ScreenDriver.showing(main, "Paris");
        } finally {
            StubServer.stop();
        }
    }
}
