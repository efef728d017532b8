/*
 * Checks the Options tab and the upgrade screen. One test clicks each options row in order, checks
 * that the started intent targets the expected activity, and checks that the opened activity is
 * not finishing. The other calls installPlayStore and loads EliteUpgrade until its plan prices
 * show. It then taps the monthly plan and checks that the purchase fails with a single dialog and
 * no success broadcast.
 */
package com.belnovia.fragments;

import static com.belnovia.testing.ScreenDriver.installPlayStore;
import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.showing;
import static com.belnovia.testing.ScreenDriver.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnovia.common.FVConstants;
import com.belnovia.flightview.AboutFlightView;
import com.belnovia.flightview.EliteUpgrade;
import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.Help;
import com.belnovia.flightview.InviteActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Settings;
import com.belnovia.flightview.TrustedPartnersActivity;
import com.belnovia.flightview.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsJobTest {

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        FlightViewPhoneActivity main = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().get();
        main.getSupportActionBar().setSelectedNavigationItem(FlightViewPhoneActivity.PAGE_OPTIONS);
        settle();
        ListView rows = main.findViewById(R.id.options_list);
        // This build is the free app, which offers the Elite upgrade (row 3).
        assertTrue(Util.isFree(main));
        Class<?>[] screens = {Help.class, Settings.class, AboutFlightView.class, EliteUpgrade.class,
                InviteActivity.class, TrustedPartnersActivity.class};
        // Row index and array index are paired, so the array order must match the list's row
        // order; a row added or moved breaks the mapping.
        for (int row = 0; row < screens.length; row++) {
            shadowOf(rows).performItemClick(row);
            Intent shown = started();
            assertEquals(screens[row].getName(), shown.getComponent().getClassName());
            Activity screen = open(shown);
            // A screen that finished during its own setup would still have been started;
            // isFinishing catches that case.
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void eliteUpgradeShowsThePlansAndAPurchaseStaysUnpaid() throws Exception {
        installPlayStore();
        EliteUpgrade upgrade = Robolectric.buildActivity(EliteUpgrade.class).setup().get();
        // Registered before any purchase is tried, so any SUBSCRIPTION_SUCCESS broadcast during
        // the test fails it.
        LocalBroadcastManager.getInstance(upgrade).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fail("a purchase was reported as paid");
            }
        }, new IntentFilter(FVConstants.SUBSCRIPTION_SUCCESS));
        // The three plans that Play offers, each button priced per month.
        String plans = showing(upgrade, "Yearly: \u00a323.99, billed every year.");
        assertTrue(plans, plans.contains("Monthly: \u00a32.99, billed every month."));
        assertTrue(plans, plans.contains("\u00a32,49 per month"));
        upgrade.findViewById(R.id.btn_monthly).performClick();
        settle();
        // Play takes no payment here: one "not completed" dialog, and the app stays free.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(upgrade.getString(R.string.subscription_failure_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The app still counts as free after the failed purchase, and the upgrade screen stays
        // open.
        assertTrue(Util.isFree(upgrade));
        assertFalse(upgrade.isFinishing());
    }
}
