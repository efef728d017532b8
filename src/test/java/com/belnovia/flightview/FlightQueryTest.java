/*
 * Runs flight-status queries through FlightQuery against the stub server and compares the parsed
 * results with rows of its flights.txt timetable. track builds the URL with Util.getQuery, waits
 * for the handler's normal message, and fails the test with the query's exception if the query did
 * not succeed. Every date-bound query uses DAY, so each expected scheduled departure is the
 * timetable time in 12-hour form followed by DAY's month and day. The server runs for the whole
 * class.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnovia.db.AirlineDbHelper;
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Flight status through FlightQuery, with the URLs the Track screen builds (Util.getQuery). */
@RunWith(RobolectricTestRunner.class)
public class FlightQueryTest {
    /** Three days ahead: far enough that the server knows no delay, so every flight is on time. */
    public static final LocalDate DAY = LocalDate.now().plusDays(3);
    /**
     * DAY written as eight digits (year, then month, then day, with no separators), which is the
     * form the depdate parameter takes.
     */
    public static final String DEPDATE = DAY.format(DateTimeFormatter.BASIC_ISO_DATE);

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Runs the query as TrackFlight does (its handler, a search FlightQueryInfo) and returns the results. */
    public static FlightResults track(String path) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Replies handler = new Replies();
        FlightQuery query = new FlightQuery(ctx, Util.getQuery(ctx, path), handler, new FlightQueryInfo(true));
        // The query reports through the handler. Its success flag and results are read only after
        // MSG_NORMAL has arrived.
        handler.await(FlightQuery.MSG_NORMAL);
        assertTrue("query failed: " + query.getException(), query.getSuccess());
        return query.getResults();
    }

    static String schedDepart(String localTime) {
        // Builds the expected getSchedDepart text. For "6:25 PM" that is "6:25 PM, " followed by
        // DAY's abbreviated English month name and its day of month, with no leading zero.
        return localTime + ", " + DAY.format(DateTimeFormatter.ofPattern("MMM d", Locale.US));
    }

    @Test
    public void flightNumberAndDateGiveThatFlight() throws Exception {
        // flights.txt: AA|100|JFK|LHR|18:25|415|daily
        FlightResults results = track("?acid=AA100&depdate=" + DEPDATE);
        assertEquals(1, results.getNumFlights());
        Flight f = results.getFlight(0);
        assertEquals("AA", f.getAirlineCode());
        assertEquals("100", f.getFlightNumber());
        assertEquals("JFK", f.getDeparture().getAirportCode());
        assertEquals("LHR", f.getArrival().getAirportCode());
        assertEquals("Scheduled", f.getFlightStatus());
        assertEquals(schedDepart("6:25 PM"), f.getSchedDepart());
    }

    @Test
    public void testAirlineGoesToTheTestUrl() throws Exception {
        // Util.getQuery sends "acid=fv..." to test_url; flights.txt: FV|1|BOS|JFK|09:00
        FlightResults results = track("?acid=FV1&depdate=" + DEPDATE);
        assertEquals(1, results.getNumFlights());
        assertEquals("FV", results.getFlight(0).getAirlineCode());
        assertEquals(schedDepart("9:00 AM"), results.getFlight(0).getSchedDepart());
    }

    @Test
    public void routeWithTimeOfDayGivesTheFlightsNearThatHour() throws Exception {
        // BOS-SFO in flights.txt: B6 415 at 10:10 and UA 524 at 16:30; "morning" is dephr=0900
        FlightResults results = track("?depap=BOS&arrap=SFO&depdate=" + DEPDATE + "&dephr=0900");
        // Only B6 415 is expected. With dephr=0900, the 10:10 departure is returned and the 16:30
        // one is not.
        assertEquals(1, results.getNumFlights());
        Flight f = results.getFlight(0);
        assertEquals("B6415", f.getAirlineCode() + f.getFlightNumber());
        assertEquals(schedDepart("10:10 AM"), f.getSchedDepart());
    }

    @Test
    public void randomSampleGivesOneScheduledFlight() throws Exception {
        AirlineDbHelper airlines = new AirlineDbHelper(RuntimeEnvironment.getApplication());
        airlines.open();
        // The airline can be null. In that case the al parameter is left out of the query.
        String airline = airlines.fetchRandomAirlineCode();
        airlines.close();
        FlightResults results = track("?acid=random&simplestatus=A&numberofflights=1"
                + (airline != null ? "&al=" + airline : ""));
        assertEquals(1, results.getNumFlights());
        Flight f = results.getFlight(0);
        // Builds the prefix airline|number|from|to| for the sampled flight. The trailing pipe
        // makes the arrival code match a whole field, so the prefix matches only a timetable row
        // with exactly these four values.
        String row = f.getAirlineCode() + "|" + f.getFlightNumber() + "|"
                + f.getDeparture().getAirportCode() + "|" + f.getArrival().getAirportCode() + "|";
        boolean scheduled = false;
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/flights.txt"))) {
            // The |= keeps the flag true once any line has matched, so later lines cannot reset
            // it.
            scheduled |= line.startsWith(row);
        }
        assertTrue(row + " is not in flights.txt", scheduled);
    }
}
