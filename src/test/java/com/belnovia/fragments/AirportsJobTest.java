/*
 * Drives the Airports tab and the screens it leads to against the stub server. Picking a searched
 * airport raises an options dialog whose buttons open the departures board, the current weather
 * and the forecast pages. The delay list leads to one airport's delay figures, and the
 * control-file alarm adds airports to search. Setup builds the main activity for each test and
 * selects the Airports page. searchAirport replays the search round trip by hand because the pick
 * comes back as an activity result. Several tests compare the screens with data fetched straight
 * from the stub server.
 */
package com.belnovia.fragments;

import static com.belnovia.testing.ScreenDriver.fireDueAlarms;
import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.recordedScreen;
import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.showing;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.startApp;
import static com.belnovia.testing.ScreenDriver.started;
import static com.belnovia.testing.ScreenDriver.texts;
import static com.belnovia.testing.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.search.SearchResults;
import com.belnovia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AirportsJobTest {
    /**
     * The controller is kept so tests can deliver new intents to the main screen and pause and
     * resume it, which searchAirport relies on.
     */
    private ActivityController<FlightViewPhoneActivity> mainScreen;
    private FlightViewPhoneActivity main;

    @Before
    public void airportsTab() throws Exception {
        startServer();
        startApp();
        mainScreen = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup();
        main = mainScreen.get();
        // Selecting the page loads the tab. settle lets that pending work finish before a test
        // touches its views.
        main.getSupportActionBar().setSelectedNavigationItem(FlightViewPhoneActivity.PAGE_AIRPORTS);
        settle();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Searches airports as the Airports tab's search field does and picks the first match. */
    private Dialog searchAirport(String query) throws Exception {
        // An ACTION_SEARCH intent delivered to the running main screen makes it start
        // SearchResults, which the next lines confirm.
        mainScreen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        Intent search = started();
        assertEquals(SearchResults.class.getName(), search.getComponent().getClassName());
        Activity results = open(search);
        ListView list = results.findViewById(R.id.search_results_list);
        // Always picks row 0, so the query must match at least one airport.
        shadowOf(list).performItemClick(0);
        // The results screen's result intent is handed back to the main screen by hand, as the
        // answer to the search intent it started.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(results).getResultIntent());
        // The pause/resume cycle lets the main screen act on the delivered result. The dialog it
        // raises is then the latest dialog returned below.
        mainScreen.pause().resume();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchedAirportOpensItsDeparturesBoard() throws Exception {
        Dialog options = searchAirport("Kennedy");
        String shown = texts(options.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Kennedy"));

        options.findViewById(R.id.departures).performClick();
        Intent airport = started();
        assertEquals(SingleAirport.class.getName(), airport.getComponent().getClassName());
        Activity board = open(airport);
        // showing waits until this text is on the board, so the rows are loaded before the adapter
        // count is checked.
        String screen = showing(board, "Term-Gate: ");
        assertTrue(screen, screen.contains("Departures") && screen.contains("Kennedy"));
        // The rows are the server's departures around now.
        ListView rows = board.findViewById(R.id.fids_board_list);
        assertTrue(screen, rows.getAdapter().getCount() > 0);

        // A filter that no row matches leaves the board's "none" text, not a blank board.
        shadowOf(board).clickMenuItem(R.id.menu_filter);
        settle();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) filter.findViewById(R.id.airline)).setText("ZZ");
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes only once the board's empty-departures text appears; a blank board would never
        // show it.
        showing(board, board.getString(R.string.fids_board_none_departures));
    }

    @Test
    public void departuresBoardShowsScheduledTimesOnANonEnglishDevice() throws Exception {
        searchAirport("Kennedy").findViewById(R.id.departures).performClick();
        Intent airport = started();
        // The previous default locale is put back in finally, so later tests in the same JVM keep
        // it even if this one fails.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            Activity board = open(airport);
            showing(board, "Term-Gate: ");
            // Each board row is a map; a null "sched" entry means no scheduled time was produced
            // under the Japanese locale.
            Map<?, ?> row = (Map<?, ?>) ((ListView) board.findViewById(R.id.fids_board_list)).getAdapter().getItem(0);
            assertTrue(row.toString(), row.get("sched") != null);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void controlFileBringsTheServersAirports() throws Exception {
        // Startup set the control-file alarm for a day after the last check, so it is due now.
        fireDueAlarms();
        // Boston is searched only after the due alarms fired, so finding it with its airport name
        // depends on the control-file update having run first.
        String shown = texts(searchAirport("Boston").getWindow().getDecorView());
        assertTrue(shown, shown.contains("Boston") && shown.contains("Logan"));
    }

    @Test
    public void airportWeatherAndForecastPages() throws Exception {
        Dialog options = searchAirport("Kennedy");
        options.findViewById(R.id.currentweather).performClick();
        SingleAirport airport = (SingleAirport) open(started());
        String weather = showing(airport, "Humidity");
        assertTrue(weather, weather.contains("Current Weather") && weather.contains("Humidity"));
        assertTrue(weather, weather.contains("° F"));
        // "More weather information" opens the server's page for the airport's place.
        airport.findViewById(R.id.moreinfo).performClick();
        // The URL the button started with is fetched straight from the stub server. The \A
        // delimiter makes the whole stream one token, so next() returns the full page.
        try (Scanner page = new Scanner(new URL(started().getStringExtra("url")).openStream(), "UTF-8")) {
            String html = page.useDelimiter("\\A").next();
            assertTrue(html, html.contains("John F Kennedy Intl") && html.contains("7-Day Forecast"));
        }

        // The page list's next entry is the seven-day forecast.
        ActionBar pages = airport.getSupportActionBar();
        // Moves one entry past the current page, so the test depends on the forecast directly
        // following current weather in the page list.
        pages.setSelectedNavigationItem(pages.getSelectedNavigationIndex() + 1);
        String forecast = showing(airport, "7-Day Forecast");
        // Seven days and the footer.
        waitFor(() -> {
            ListView days = airport.findViewById(R.id.list);
            // Needs at least eight rows: seven days plus the footer. The adapter is checked for
            // null because it may not be set until the forecast arrives.
            return days.getAdapter() != null && days.getAdapter().getCount() >= 8;
        });
        // Each page shown records its screen name.
        assertTrue(recordedScreen(airport.getString(R.string.screen_airport_wx_current)));
        assertTrue(recordedScreen(airport.getString(R.string.screen_airport_wx_forecast)));
    }

    /** The airports with departure delays that the server reports now (its summary list). */
    private List<String> serverDelays() throws Exception {
        // The appended query parameters assume the resource URL ends ready to take arguments;
        // t=SUMMARY asks for the summary list.
        String url = main.getString(R.string.delay_data_url) + "appid=test&appVer=1&t=SUMMARY";
        List<String> codes = new ArrayList<>();
        try (Scanner lines = new Scanner(new URL(url).openStream(), "UTF-8")) {
            while (lines.hasNextLine()) {
                String line = lines.nextLine().trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // Blank lines and lines starting with "#" are skipped. Only the first
                    // space-separated field, the airport code, is kept, so a line like "ABC 12"
                    // yields "ABC".
                    codes.add(line.split(" ")[0]);
                }
            }
        }
        return codes;
    }

    @Test
    public void delayListOpensAnAirportsDelays() throws Exception {
        main.findViewById(R.id.airportdelaylist).performClick();
        Activity list = open(started());
        // The list shows "Loading..." until its data arrives; waiting for that text to go avoids
        // reading an empty adapter.
        waitFor(() -> !texts(list).contains("Loading..."));
        ExpandableListView groups = list.findViewById(R.id.delayslist);
        ExpandableListAdapter rows = groups.getExpandableListAdapter();
        StringBuilder listed = new StringBuilder();
        // Rows are read from the adapter rather than from views on screen, so children below the
        // visible area are included too.
        for (int g = 0; g < rows.getGroupCount(); g++) {
            for (int c = 0; c < rows.getChildrenCount(g); c++) {
                listed.append(rows.getChild(g, c)).append('\n');
            }
        }
        // Every airport the server reports with departure delays is listed, also below the screen's end.
        for (String delayed : serverDelays()) {
            assertTrue(listed.toString(), listed.toString().contains(delayed));
        }

        int flat = -1;
        String code = null;
        // Finds the first child row across all groups; the code == null conditions stop both loops
        // as soon as one is found.
        for (int g = 0; g < rows.getGroupCount() && code == null; g++) {
            for (int c = 0; c < rows.getChildrenCount(g) && code == null; c++) {
                code = (String) ((Map<?, ?>) rows.getChild(g, c)).get("code");
                // The packed child position is turned into a flat list position, which is the
                // index that performItemClick and getChildAt take.
                flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
            }
        }
        // The server's delays follow its timetable; for about an hour a day no airport has any.
        if (code == null) {
            // Returns early, passing without the detail check, when no group has a child row.
            return;
        }
        groups.performItemClick(groups.getChildAt(flat), flat, 0);
        Activity airport = open(started());
        // The airport's delay figures from the server, as percentages of its flights.
        String delays = showing(airport, "%");
        assertTrue(delays, delays.contains(code) && delays.contains("%"));
    }
}
