package com.belnovia.flightview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.belnovia.fragments.Airports;
import com.belnovia.fragments.Home;
import com.belnovia.fragments.MyTrips;
import com.belnovia.fragments.Options;
import com.belnovia.fragments.TrackFlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTabsTest {

    @Test
    public void eachTabShowsItsFragment() {
        Intent intent = new Intent().putExtra("offline", false);
        FlightViewPhoneActivity activity =
                Robolectric.buildActivity(FlightViewPhoneActivity.class, intent).setup().get();
        Class<?>[] expected = {Home.class, MyTrips.class, TrackFlight.class, Airports.class, Options.class};
        for (int tab = 0; tab < expected.length; tab++) {
            activity.getSupportActionBar().setSelectedNavigationItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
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
}
