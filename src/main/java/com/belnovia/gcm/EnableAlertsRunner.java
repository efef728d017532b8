/*
 * Walks every stored trip and each of its flights and, for each flight whose alert flag is "1",
 * calls FNASRegistrar.enableAlert directly on the running thread; other flights are only logged.
 * The database helper is opened before the trips cursor is read and closed in finally along with
 * the cursor, so both are released even after an error. Unlike the cleanup runner, no unregister
 * request is sent and no completion flag is set.
 */
package com.belnovia.gcm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.UtilFlight;

import java.util.List;
import java.util.Map;

/**
 * Enable all push alerts.
 * 
 */
public class EnableAlertsRunner implements Runnable {

    private static String TAG = EnableAlertsRunner.class.getSimpleName();

    private Context context;

    public EnableAlertsRunner(Context ctx) {
        context = ctx;
    }

    @Override
    public void run() {
        Log.d(TAG, "begin - run()");

        FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
        dbHelper.open();

        Cursor tripsCursor = null;
        try {
            tripsCursor = dbHelper.fetchAllTrips();
            // getCount is checked before moveToFirst, so a null or empty cursor goes to the "No
            // trips" branch.
            if (tripsCursor != null && tripsCursor.getCount() > 0
                    && tripsCursor.moveToFirst()) {

                Log.d(TAG, tripsCursor.getCount() + " trips found");
                while (!tripsCursor.isAfterLast()) {
                    long tripId = tripsCursor.getLong(tripsCursor
                            .getColumnIndexOrThrow("_id"));

                    List<Map<String, String>> mFlightListStored = dbHelper
                            .fetchFlightsInTrip(tripId);

                    // A null flight list is treated as a trip with no flights.
                    if (mFlightListStored != null) {
                        for (int i = 0; i < mFlightListStored.size(); i++) {
                            Map<String, String> flightMap = mFlightListStored
                                    .get(i);

                            UtilFlight f = new UtilFlight(flightMap);
                            // The flag must be exactly "1"; null or any other value leaves the
                            // flight untouched, and each enableAlert call returns before the next
                            // flight is read.
                            if (f.mAlert != null && f.mAlert.equals("1")) {
                                FNASRegistrar.enableAlert(context, f);
                            } else {
                                Log.d(TAG,
                                        "Alerts not enabled, no action for flight: "
                                                + f.mAirline + f.mFlightNumber);
                            }
                        }
                    } else {
                        Log.d(TAG, "No flights in trip, no actions");
                    }

                    tripsCursor.moveToNext();
                }
            } else {
                Log.d(TAG, "No trips, no actions");
            }
        } catch (Exception e) {
            // An exception stops the walk, so flights in later trips are not enabled.
            Log.e(TAG, "error listing trips to enable push alerts", e);
        } finally {
            if (tripsCursor != null) {
                tripsCursor.close();
            }
            dbHelper.close();
        }

        Log.d(TAG, "end - run()");
    }

}
