/*
 * Checks AirportDelayResults, which holds airport delay data. One test checks that its airport
 * list, its major-delay and delay lists and its update time come back intact from a Parcel. The
 * other checks that an airport without departure statistics is still kept. The airport helper
 * builds an airport that has only a code and a departures category.
 */
package com.belnovia.delayxml;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AirportDelayResultsTest {

    private static ApdAirport airport(String code, String departuresCategory) {
        DelayStatistic departures = new DelayStatistic();
        departures.setCategory(departuresCategory);
        ApdAirport airport = new ApdAirport();
        airport.setAirportCode(code);
        airport.setDeparturesStatistics(departures);
        return airport;
    }

    @Test
    public void delayListsSurviveAParcel() {
        AirportDelayResults results = new AirportDelayResults();
        results.setUpdated("2026-12-17T08:30:00");
        results.addAirport(airport("BOS", "MajorDelay"));
        results.addAirport(airport("ORD", "delay"));
        results.addAirport(airport("SFO", "Normal"));

        Parcel parcel = Parcel.obtain();
        results.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; without it createFromParcel would begin where
        // writing ended and read nothing that was written.
        parcel.setDataPosition(0);
        AirportDelayResults read = AirportDelayResults.CREATOR.createFromParcel(parcel);

        // All three airports are kept, SFO included, though only BOS and ORD are looked for in a
        // delay list; lowercase "delay" is expected to put ORD in the delay list.
        assertEquals(3, read.getAirports().size());
        assertEquals("BOS", read.getMajorDelayAirports().get(0).getAirportCode());
        assertEquals("ORD", read.getDelayAirports().get(0).getAirportCode());
        assertEquals(results.getUpdated(), read.getUpdated());
    }

    @Test
    public void anAirportWithArrivalsOnlyKeepsTheFeed() {
        ApdAirport arrivalsOnly = new ApdAirport();
        arrivalsOnly.setAirportCode("ORD");
        // The statistic is empty and has no category, and there are no departure statistics at
        // all; adding this airport must not stop BOS from reaching the major-delay list.
        arrivalsOnly.setArrivalsStatistics(new DelayStatistic());
        AirportDelayResults results = new AirportDelayResults();
        results.addAirport(arrivalsOnly);
        results.addAirport(airport("BOS", "MajorDelay"));

        assertEquals(2, results.getAirports().size());
        assertEquals("BOS", results.getMajorDelayAirports().get(0).getAirportCode());
    }
}
