package com.belnovia.testing;

import android.content.ContentValues;
import android.content.Context;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.FlightResults;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/** Saves a trip with today's flights, as the server reports them, through the app's own database helper. */
public final class SavedTrips {
    private SavedTrips() {
    }

    /** Today's flight from the server, e.g. acid "AA100". */
    public static UtilFlight flight(String acid) {
        return flight(0, acid);
    }

    /** The flight from the server that departs the given number of days from today. */
    public static UtilFlight flight(int days, String acid) {
        Context ctx = RuntimeEnvironment.getApplication();
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + days * 86400000L));
        FlightQuery query = new FlightQuery(ctx, Util.getQuery(ctx, "?acid=" + acid + "&depdate=" + day),
                null, new FlightQueryInfo(true));
        FlightResults results = query.getResults();
        return new UtilFlight(ctx, results.getFlight(0));
    }

    /** Saves a trip holding today's flights of the given acids; returns its row id. */
    public static long save(String name, String... acids) {
        return save(0, name, acids);
    }

    /** Saves a trip holding the flights of the given acids that depart the given number of days from today. */
    public static long save(int days, String name, String... acids) {
        Vector<ContentValues> flights = new Vector<>();
        for (String acid : acids) {
            flights.add(flight(days, acid).populateContentValues(new ContentValues()));
        }
        ContentValues trip = new ContentValues();
        trip.put("name", name);
        FlightViewDbHelper db = new FlightViewDbHelper(RuntimeEnvironment.getApplication());
        db.open();
        long id = db.createTrip(trip, flights, null);
        db.close();
        return id;
    }
}
