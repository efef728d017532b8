package com.belnovia.fragments;

import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.started;
import static com.belnovia.testing.ScreenDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.belnovia.flightview.AboutFlightView;
import com.belnovia.flightview.EliteUpgrade;
import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.Help;
import com.belnovia.flightview.InviteActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Settings;
import com.belnovia.flightview.TrustedPartnersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsJobTest {

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        FlightViewPhoneActivity main = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().get();
        main.getSupportActionBar().setSelectedNavigationItem(FlightViewPhoneActivity.PAGE_OPTIONS);
        settle();
        ListView rows = main.findViewById(R.id.options_list);
        // Row 3 is the Elite upgrade, offered by the free app only; this build is the paid one.
        Class<?>[] screens = {Help.class, Settings.class, AboutFlightView.class, null, InviteActivity.class,
                TrustedPartnersActivity.class};
        for (int row = 0; row < screens.length; row++) {
            shadowOf(rows).performItemClick(row);
            if (screens[row] == null) {
                assertNull(shadowOf(main).getNextStartedActivity());
                continue;
            }
            Intent shown = started();
            assertEquals(screens[row].getName(), shown.getComponent().getClassName());
            Activity screen = open(shown);
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void eliteUpgradeBuysNothing() throws Exception {
        EliteUpgrade upgrade = Robolectric.buildActivity(EliteUpgrade.class).setup().get();
        settle();
        String before = texts(upgrade);
        // Without Play there is nothing to buy: the buttons start no purchase and no dialog.
        upgrade.findViewById(R.id.btn_monthly).performClick();
        upgrade.findViewById(R.id.btn_year).performClick();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(upgrade).getNextStartedActivity());
        assertEquals(before, texts(upgrade));
        assertFalse(upgrade.isFinishing());
    }
}
