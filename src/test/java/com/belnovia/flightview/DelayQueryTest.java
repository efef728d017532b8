/*
 * Checks the airport delay data that DelayQuery fetches from a stub server, started once for the
 * class, against the airport rows in airports.txt. query() builds a DelayQuery with a Replies
 * handler and waits on that handler before returning. delayedDepartures() turns the APD statistics
 * into the set of airports whose departures are in Delay or MajorDelay, and also asserts that
 * every listed airport has statistics. The startup test compares that set with the pipe-separated
 * summary that Startup stores; the FAA test walks the US airports in file order against the FAA
 * status and its national lists.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.delayxml.FaaDelayStatus;
import com.belnovia.delayxml.FaaDsAirport;
import com.belnovia.delayxml.FaaDsNationalStatus;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.Replies;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/** Airport delays through DelayQuery: the summary Startup stores, the APD statistics, the FAA status. */
@RunWith(RobolectricTestRunner.class)
public class DelayQueryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    static DelayQuery query(int type) throws Exception {
        Replies handler = new Replies();
        DelayQuery query = new DelayQuery(RuntimeEnvironment.getApplication(), type, handler);
        handler.await(type == DelayQuery.TYPE_SUMMARY ? 1 : 0);
        return query;
    }

    /** The airports whose departures the statistics (as Delays and Home read them) call delayed. */
    static Set<String> delayedDepartures() throws Exception {
        AirportDelayResults results = query(DelayQuery.TYPE_APDXML).getAirportDelayResults();
        List<String> all = new ArrayList<>();
        // Column 0 of each airports.txt row is used as the airport code; the FAA test also reads
        // column 3 as the country and column 5 as the label.
        for (String[] airport : FIDSAirportQueryTest.rows("airports.txt")) {
            all.add(airport[0]);
        }
        Set<String> delayed = new TreeSet<>();
        for (ApdAirport a : results.getAirports()) {
            // Removing each code that has statistics leaves only the airports without them, and
            // the assert below requires that none remain.
            all.remove(a.getAirportCode());
            String category = a.getDeparturesStatistics().getCategory();
            // Only these two categories count as delayed; any other category leaves the airport
            // out of the set.
            if (category.equals("Delay") || category.equals("MajorDelay")) {
                delayed.add(a.getAirportCode());
            }
        }
        assertEquals("every airport of airports.txt has statistics", 0, all.size());
        return delayed;
    }

    @Test
    public void summaryStoredAtStartupNamesTheAirportsWithDelayedDepartures() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Set<String> before = delayedDepartures();
        // Starting Startup with ACTION_MAIN leads to the summary being stored; a stored date later
        // than zero shows that it was written.
        Robolectric.buildActivity(Startup.class, new Intent(Intent.ACTION_MAIN)).setup();
        Replies.waitFor(() -> Util.getAirportDelayDate(ctx).getTime() > 0);
        Set<String> summary = new TreeSet<>(Arrays.asList(Util.getAirportDelaySummary(ctx).split("\\|")));
        // Splitting an empty summary yields one empty entry, which is removed so that the summary
        // compares as an empty set.
        summary.remove("");
        // A flight may cross the statistics window between the requests, so either side may match.
        assertTrue(summary + " vs " + before, summary.equals(before) || summary.equals(delayedDepartures()));
    }

    /** The national lists stay null while empty, as AirportDelayList expects. */
    static boolean listed(Vector<String> codes, FaaDsAirport airport) {
        return codes != null && codes.contains(airport.getCode());
    }

    @Test
    public void faaStatusGivesEveryUsAirportWithItsStatus() throws Exception {
        FaaDelayStatus status = query(DelayQuery.TYPE_FAA).getFaaDelayStatus();
        List<String> us = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String[] airport : FIDSAirportQueryTest.rows("airports.txt")) {
            if (airport[3].equals("US")) {
                us.add(airport[0]);
                labels.add(airport[5]);
            }
        }
        // The status must list as many airports as airports.txt has US rows, and getAirport(i)
        // must follow the file's order.
        assertEquals(us.size(), status.getAirports().size());
        FaaDsNationalStatus national = status.getNationalStatus();
        for (int i = 0; i < us.size(); i++) {
            FaaDsAirport a = status.getAirport(i);
            assertEquals(us.get(i), a.getCode());
            assertEquals(labels.get(i), a.getLabel());
            // Each status belongs to one national list: MAJOR DELAYS to ground delay, MINOR DELAYS
            // to general delay, CLOSED to closed. An airport is in a list exactly when its status
            // matches, so an airport with any other status is in none.
            assertEquals(a.getStatus().equals("MAJOR DELAYS"), listed(national.getGroundDelayAirports(), a));
            assertEquals(a.getStatus().equals("MINOR DELAYS"), listed(national.getGeneralDelayAirports(), a));
            assertEquals(a.getStatus().equals("CLOSED"), listed(national.getClosedAirports(), a));
        }
    }
}
