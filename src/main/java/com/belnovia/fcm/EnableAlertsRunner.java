/*
 * Walks every stored trip and its flights, and calls FnasRegistrar.enableAlert on the running
 * thread for each flight whose alert flag is exactly "1". Unlike CleanupAlertsRunner, it sends no
 * unregister request and never sets the push upgrade flag. Any exception while listing is logged
 * and stops the walk. The cursor and database helper are closed in finally.
 */
package com.belnovia.fcm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.UtilFlight;

import java.util.List;
import java.util.Map;

public class EnableAlertsRunner implements Runnable {

    private static String TAG = "EnableAlertsRunner";
    private Context context;

    /**
     * This runner requires the context of the application
     */
    public EnableAlertsRunner(Context context) {
        this.context = context;
    }

    /**
     * The actual work to be done by the runnable.
     */
    public void run() {
        Log.d(TAG, "begin - run()");
        FlightViewDbHelper mDbHelper = new FlightViewDbHelper(context);
        mDbHelper.open();

        Cursor mCursor = null;
        try {
            mCursor = mDbHelper.fetchAllTrips(null);
            // A null or empty cursor only logs "No trips" and does nothing else.
            if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                Log.d(TAG, mCursor.getCount() + " trips found");
                while (!mCursor.isAfterLast()) {
                    long trip = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                    List<Map<String, String>> flightList = mDbHelper.fetchFlightsInTrip(trip);
                    // A null flight list is treated as a trip with no flights.
                    if (flightList != null) {
                        for (int i = 0; i < flightList.size(); i++) {
                            Map<String, String> flightRow = flightList.get(i);
                            UtilFlight flight = new UtilFlight(flightRow);

                            // A null flag or any value other than "1" is skipped with a log line
                            // only.
                            if (flight.mAlert == null || !flight.mAlert.equals("1")) {
                                Log.d(TAG, "Alerts not enabled, no action for flight: " + flight.mAirline + flight.mFlightNumber);
                            } else {
                                FnasRegistrar.enableAlert(context, flight);
                            }
                        }
                    } else {
                        Log.d(TAG, "No flights in trip, no actions");
                    }

                    // Advancing the cursor is what lets the loop end at isAfterLast.
                    mCursor.moveToNext();
                }

            } else {
                Log.d(TAG, "No trips, no actions");
            }
        } catch (Exception e) {
            Log.e(TAG, "error listing trips to enable push alerts", e);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            mDbHelper.close();
        }

        Log.d(TAG, "end - run()");
    }
}
