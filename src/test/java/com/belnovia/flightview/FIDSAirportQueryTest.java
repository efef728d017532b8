/*
 * Checks the two airport-board queries against the local stub server, and reads the expected
 * answers from the server's own data files under stubs/server/data. The server starts once for the
 * class and stops after the last test. The first test compares three things with the airports.txt
 * rows: the airport list FIDSAirportQuery returns, the list stored as a preference string, and the
 * fids flag in the airport database. The second test checks each flight on the Boston departures
 * board against its flights.txt row.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.belnovia.db.AirportDbHelper;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.Replies;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Airport boards: the list of airports that have them (FIDSAirportQuery) and one board (FIDS). */
@RunWith(RobolectricTestRunner.class)
public class FIDSAirportQueryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** fidsxml_url as Startup, the airport dialog and FIDS fill it in. */
    static String fidsUrl(Context ctx) {
        // Replaces the DEVICE placeholder in the resource URL with the device string and appends
        // the app version, so the request matches the one the app builds.
        return ctx.getString(R.string.fidsxml_url).replace("DEVICE", Util.getDeviceString()) + Util.getAppVersion(ctx);
    }

    /**
     * Reads a pipe-separated data file and skips comment and blank lines. The -1 split limit keeps
     * trailing empty fields, so a row ending in "|" still has every column. The first kept row is
     * dropped and only the rows after it are returned.
     */
    static List<String[]> rows(String file) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data", file))) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows.subList(1, rows.size());
    }

    static int fids(Context ctx, String code) {
        AirportDbHelper db = new AirportDbHelper(ctx);
        db.open();
        // Opens the airport database only to read one airport's fids column. The cursor is closed
        // before the helper.
        Cursor c = db.fetchAirport(code);
        int fids = c.getInt(c.getColumnIndexOrThrow(AirportDbHelper.KEY_FIDS));
        c.close();
        db.close();
        return fids;
    }

    @Test
    public void airportsWithBoardsAreKept() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> expected = new ArrayList<>();
        for (String[] airport : rows("airports.txt")) {
            // Airports whose fourteenth field is "1" are expected, in file order, because
            // assertArrayEquals compares order as well as content.
            if (airport[13].equals("1")) {
                expected.add(airport[0]);
            }
        }
        Replies handler = new Replies();
        FIDSAirportQuery query = new FIDSAirportQuery(ctx, fidsUrl(ctx), handler);
        handler.await(0);
        assertArrayEquals(expected.toArray(), query.getAirports());
        // The same list is also kept as one tab-separated string: two airports A and B give
        // "A\tB".
        assertEquals(String.join("\t", expected), Util.getFidsAirports(ctx));
        assertEquals(1, fids(ctx, "JFK"));
        assertEquals(0, fids(ctx, "YVR"));
    }

    @Test
    public void departuresBoardListsTheAirportsScheduledDepartures() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Replies handler = new Replies();
        FlightQuery query = new FlightQuery(ctx, fidsUrl(ctx) + "&apt=BOS&dir=Departures", handler,
                new FlightQueryInfo(true));
        handler.await(FlightQuery.MSG_NORMAL);
        FlightResults board = query.getResults();
        assertTrue(board.getNumFlights() > 0);
        for (int i = 0; i < board.getNumFlights(); i++) {
            Flight f = board.getFlight(i);
            // A codeshare flight is looked up by its codeshare airline and number, and any other
            // flight by its own. If several rows match, the loop keeps the last one.
            boolean codeshare = f.getCodeShareAirline() != null && !f.getCodeShareAirline().isEmpty();
            String airline = codeshare ? f.getCodeShareAirline() : f.getAirlineCode();
            String number = codeshare ? f.getCodeShareFlightNumber() : f.getFlightNumber();
            String[] schedule = null;
            for (String[] row : rows("flights.txt")) {
                if (row[0].equals(airline) && row[1].equals(number)) {
                    schedule = row;
                }
            }
            assertEquals("BOS", schedule[2]);
            assertEquals(schedule[3], f.getArrival().getAirportCode());
            // Reformats the timetable's 24-hour time the way the board shows it, so "18:25"
            // becomes "6:25 PM". Locale.US fixes the AM/PM text, and the comma in the check is
            // where the date part begins.
            String time = LocalTime.parse(schedule[4]).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
            assertTrue(f.getSchedDepart() + " vs " + time, f.getSchedDepart().startsWith(time + ","));
        }
    }
}
