/*
 * Checks how the free build places ads: a banner in AirportDelays' ad slot, a full-screen ad on
 * SingleFlight's fourth opening, the medium banner returning after a tab switch, and no ad at all
 * once SharedPreferencesUtil has ads switched off. Ads are recognised by the text Ad, and the
 * full-screen one by a showing dialog whose whole text is that label. Each test gets its own stub
 * server, started before it and stopped after it.
 */
package com.belnovia.flightview;

import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.showing;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.texts;
import static com.belnovia.testing.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.SavedTrips;
import com.elviza.android.ads.BannerAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The free app's ads, from the screens' own ad code to the ad SDK stand-ins (stubs/, README). */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {

    @Before
    public void serverUp() throws Exception {
        startServer();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aFreeScreenShowsABannerInItsAdSlot() throws Exception {
        // These checks rely on the free build, so that is asserted first.
        assertTrue(Util.isFree(RuntimeEnvironment.getApplication()));
        AirportDelays delays = Robolectric.buildActivity(AirportDelays.class).setup().get();
        ViewGroup slot = delays.findViewById(R.id.ad);
        // showing waits until the slot's views read Ad; the slot's first child must then be the
        // banner view itself.
        showing(slot, "Ad");
        assertTrue(slot.getChildAt(0) instanceof BannerAd);
        // The delay map's download ends, closing its progress dialog, before the server stops.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    @Test
    public void singleFlightShowsAnInterstitialOnItsFourthShowing() throws Exception {
        // The same intent, filled from the saved AA100 flight, is reused so that every opening is
        // of the same flight.
        Intent flight = SavedTrips.flight("AA100").populateIntent(
                new Intent(RuntimeEnvironment.getApplication(), SingleFlight.class));
        // Three openings, each fully torn down, must show no full-screen ad; the fourth is then
        // expected to show one, so the count has to carry across activity instances.
        for (int showing = 1; showing <= 3; showing++) {
            ActivityController<SingleFlight> screen = Robolectric.buildActivity(SingleFlight.class, flight).setup();
            settle();
            assertFalse(interstitialShown());
            // destroy ends this instance, so the next loop pass builds a new one rather than
            // resuming it.
            screen.pause().stop().destroy();
        }
        Robolectric.buildActivity(SingleFlight.class, flight).setup();
        waitFor(this::interstitialShown);
    }

    @Test
    public void singleFlightShowsItsMediumBannerAgainAfterATabSwitch() throws Exception {
        Intent flight = SavedTrips.flight("AA100").populateIntent(
                new Intent(RuntimeEnvironment.getApplication(), SingleFlight.class));
        SingleFlight screen = Robolectric.buildActivity(SingleFlight.class, flight).setup().get();
        showing((ViewGroup) screen.findViewById(R.id.adMediumBanner), "Ad");
        // Selecting tab 1 and then tab 0 must bring the medium banner back rather than leave its
        // slot empty.
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        screen.getSupportActionBar().setSelectedNavigationItem(0);
        showing((ViewGroup) screen.findViewById(R.id.adMediumBanner), "Ad");
    }

    @Test
    public void adsOffMeansNoAdRequest() throws Exception {
        // The setting is written before the screen is built, so the screen starts with ads already
        // off.
        new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).setAdsEnabled(false);
        AirportDelays delays = Robolectric.buildActivity(AirportDelays.class).setup().get();
        settle();
        assertEquals(0, ((ViewGroup) delays.findViewById(R.id.ad)).getChildCount());
        // An empty log for the banner's tag means no ad was requested, not only that none was
        // shown.
        assertTrue(ShadowLog.getLogsForTag("LVDOBannerAd").isEmpty());
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    /** A full-screen ad is up: a dialog showing only the ad. */
    private boolean interstitialShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The dialog's text must be exactly Ad\n, so a dialog with any other text, such as a
            // progress dialog, does not count.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).equals("Ad\n")) {
                return true;
            }
        }
        return false;
    }
}
