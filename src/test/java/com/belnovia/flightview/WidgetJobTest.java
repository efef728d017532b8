/*
 * Checks the home-screen widget end to end against the stub server. Trips saved before the widget
 * exists must show in its rows. Tapping a row must open the main screen, which then starts the
 * single-flight screen for that row's flight number. The WidgetHost shadow is installed through
 * the class's Config so that updates addressed to the provider reach the widget the test creates.
 */
package com.belnovia.flightview;

import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.started;
import static com.belnovia.testing.ScreenDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.SavedTrips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobTest.WidgetHost.class)
public class WidgetJobTest {

    /**
     * Robolectric's AppWidgetManager drops an update addressed to a provider, the form Widget sends;
     * the home screen applies it to each of the provider's widgets, as this does.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Passes the provider-wide update on to every widget id registered for that provider,
            // using the per-id path that Robolectric does apply.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void serverUp() throws Exception {
        // Each test gets a fresh stub server.
        startServer();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void widgetShowsSavedFlightsAndOpensThem() throws Exception {
        // Saved before createWidget, so the provider's first draw already sees both trips.
        SavedTrips.save("London", "AA100");
        SavedTrips.save("Boston", "UA524");

        // The home screen adds the widget: its provider's onUpdate draws it.
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(widgets).createWidget(Widget.class, R.layout.widget);
        View widget = shadowOf(widgets).getViewFor(id);
        String shown = texts(widget);
        // Airline code and number are checked apart, so the assertion holds whether a row shows
        // them joined or split.
        assertTrue(shown, shown.contains("AA") && shown.contains("100"));
        assertTrue(shown, shown.contains("UA") && shown.contains("524"));

        // Tapping the first row opens the main screen, which shows that flight.
        View row = widget.findViewById(R.id.flight);
        // The number is read before the click so the forwarded intent can be compared with what
        // this row showed.
        String number = ((TextView) row.findViewById(R.id.flightnumber)).getText().toString();
        row.performClick();
        Intent main = started();
        assertEquals(FlightViewPhoneActivity.class.getName(), main.getComponent().getClassName());
        // Opening the main screen is what makes it start the flight screen, so started() is read
        // again afterwards.
        open(main);
        Intent flight = started();
        assertEquals(SingleFlight.class.getName(), flight.getComponent().getClassName());
        assertEquals(number, flight.getStringExtra("flightnumber"));
    }
}
