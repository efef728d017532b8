/*
 * Exercises favourite routes and favourite airports through the app's screens, with the stub
 * server and the app started before each test and the server stopped after it. Each test adds a
 * favourite through its dialog, using pick to choose an airport from the suggestions. It then
 * checks that the list shows the favourite, deletes it through the confirmation dialog, and checks
 * that the favourite is gone from both the RealmController store and the list. The route test also
 * taps the favourite and checks that it fills the route form.
 */
package com.belnovia.favourites;

import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.startApp;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.TrackFlightJobTest;
import com.belnovia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class FavouritesJobTest {

    @Before
    public void appStarted() throws Exception {
        startServer();
        startApp();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Types into an airport field and picks the first suggestion, as the user taps it. */
    static void pick(AutoCompleteTextView field, String typed) throws Exception {
        // The field gets focus, then the text, then a settle, so the suggestions for the typed
        // text are ready before the drop-down is shown. Clicking item 0 chooses the first
        // suggestion, as a tap would.
        field.requestFocus();
        field.setText(typed);
        settle();
        field.showDropDown();
        settle();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
    }

    @Test
    public void favouriteRouteFillsTheRouteFormAndIsDeleted() throws Exception {
        // This is the route tab's form, built as TrackFlightJobTest builds it for the byroute tab;
        // its add button opens the favourite dialog.
        View form = TrackFlightJobTest.trackForm(new Intent(), "byroute");
        form.findViewById(R.id.btn_add_favourite).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        pick(add.findViewById(R.id.edt_departure), "JFK");
        pick(add.findViewById(R.id.edt_arrival), "SFO");
        add.findViewById(R.id.btn_save).performClick();
        settle();

        // The tab's form is not on Robolectric's screen: lay it out to read the list.
        form.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        // RecyclerView adds its item views only when it is laid out, so the getChildAt(0) calls
        // below depend on this step. The width is exactly 720 and the height at most 2000.
        form.layout(0, 0, form.getMeasuredWidth(), form.getMeasuredHeight());
        RecyclerView list = form.findViewById(R.id.recycler_favourites);
        String shown = texts(list);
        assertTrue(shown, shown.contains("JFK") && shown.contains("SFO"));

        // Tapping the favourite's text fills the From and To fields; startsWith allows for text
        // after the airport code.
        list.getChildAt(0).findViewById(R.id.txt_favourite).performClick();
        String from = ((EditText) form.findViewById(R.id.from)).getText().toString();
        String to = ((EditText) form.findViewById(R.id.to)).getText().toString();
        assertTrue(from + " / " + to, from.startsWith("JFK") && to.startsWith("SFO"));

        list.getChildAt(0).findViewById(R.id.ic_delete).performClick();
        // The delete icon asks for confirmation first, and only its positive button removes the
        // route.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, RealmController.getInstance().getFavouriteRoutes().size());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void favouriteAirportIsListedAndDeleted() throws Exception {
        FlightViewPhoneActivity main = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().get();
        // Switches to the airports page through the action bar's navigation, where the button for
        // adding favourite airports is found.
        main.getSupportActionBar().setSelectedNavigationItem(FlightViewPhoneActivity.PAGE_AIRPORTS);
        settle();
        main.findViewById(R.id.btn_add_favourite_airports).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        pick(add.findViewById(R.id.favourite_airport), "JFK");
        add.findViewById(R.id.btn_airport_save).performClick();
        settle();

        // Unlike the route form, this list is part of the set-up activity's screen, so it is read
        // without being laid out by hand.
        RecyclerView list = main.findViewById(R.id.recycler_favourites_airports);
        String shown = texts(list);
        assertTrue(shown, shown.contains("JFK"));

        list.getChildAt(0).findViewById(R.id.ic_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, RealmController.getInstance().getFavouriteAirports().size());
        assertFalse(texts(list).contains("JFK"));
    }
}
