/*
 * Walks every trip and flight stored in the local database and sends an FNAS unregister request
 * for each flight on its own new thread. Flights whose alert flag is exactly "1" get a
 * CleanupHandler attached to the request, and that handler can call FnasRegistrar.enableAlert for
 * the flight; other flights get null. buildDisableUrl builds the request URL and embeds the
 * colon-separated id from buildFlightId. At the end of run, the cursor and database are closed and
 * FcmUtil.setPushUpgradeComplete is called with true, whether or not listing succeeded.
 */
package com.belnovia.fcm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A Runnable that unregisters every stored flight from FNAS and, for flights
 * with alerts turned on, hands over a handler to enable the alert again.
 * Marks the push upgrade as complete when done.
 */
public class CleanupAlertsRunner implements Runnable {

    private static String TAG = "CleanupAlertsRunner";
    private Context context;

    /**
     * This runner requires the context of the application
     */
    public CleanupAlertsRunner(Context context) {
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
            // getCount and moveToFirst must both pass; a null or empty cursor falls through to the
            // "No trips" branch.
            if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                Log.d(TAG, mCursor.getCount() + " trips found");
                while (!mCursor.isAfterLast()) {
                    // The trip's _id selects its flights. If the column is missing,
                    // getColumnIndexOrThrow throws, the outer catch logs the error, and the walk
                    // ends.
                    long trip = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                    List<Map<String, String>> flightList = mDbHelper.fetchFlightsInTrip(trip);
                    if (flightList != null) {
                        for (int i = 0; i < flightList.size(); i++) {
                            Map<String, String> flightRow = flightList.get(i);
                            UtilFlight flight = new UtilFlight(flightRow);

                            // Unregister the flight with FNAS, re-enabling only when alerts are on
                            CleanupHandler enableHandler = null;
                            // Only the exact string "1" counts as enabled; null or any other value
                            // leaves the handler null.
                            if (flight.mAlert == null || !flight.mAlert.equals("1")) {
                                Log.d(TAG, "Alerts not enabled, no action for flight: " 
                                        + flight.mAirline + flight.mFlightNumber);
                            } else {
                                enableHandler = new CleanupHandler(context, flight);

                            }
                            // Execute
                            FnasRegistrar.RequestRunnable task = new FnasRegistrar.RequestRunnable(
                                    context, "unregister", 
                                    buildDisableUrl(context, flight), flight, enableHandler);
                            // run does not wait for these threads, so it can close the database
                            // and return while requests are still running.
                            new Thread(task).start();
                        }
                    } else {
                        Log.d(TAG, "No flights in trip, no actions");
                    }

                    // The cursor must be advanced here; without this, isAfterLast never becomes
                    // true and the loop never ends.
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
            // This sits in finally, so the upgrade flag is set even when listing threw or no trips
            // existed.
            FcmUtil.setPushUpgradeComplete(context, true);
        }

        Log.d(TAG, "end - run()");
    }

    /**
     * Builds the FNAS URL that unregisters the given flight.
     */
    protected static String buildDisableUrl(Context context, UtilFlight flight) {

        // The parameters are appended as given, without URL encoding, after the fnas_url resource
        // string.
        StringBuilder uri = new StringBuilder(context.getString(R.string.fnas_url));

        // Action
        uri.append("action=");
        uri.append("unregister");
        uri.append("&");

        // Flight Id
        String fltid = buildFlightId(flight);
        uri.append("fltid=");
        uri.append(fltid);
        uri.append("&");

        // Device Token
        uri.append("devtok=");
        uri.append(FcmUtil.getRegistrationId(context));
        uri.append("&");

        // App Id
        uri.append("appid=");
        uri.append(Util.getAppId(context));
        uri.append("&");

        // App Version
        uri.append("appver=");
        // appver is the last parameter, so no "&" follows it.
        uri.append(Util.getAppVersion(context));

        Log.d(TAG, "url=" + uri.toString());

        return uri.toString();
    }

    /**
     * Builds a flight_id using the flight object, the id
     * consists of airline id, flight number, year
     * month day, hour min - based on departure time,
     * and the origin and destination airport.
     *
     * e.g. AA:1234:20150308:1030:BOS:DFW
     */
    protected static String buildFlightId(UtilFlight flight) {

        StringBuilder buf = new StringBuilder();

        buf.append(flight.mAirline);
        buf.append(":");
        buf.append(flight.mFlightNumber);
        buf.append(":");

        try {
            // Only the month, day, hour and minute come from the parsed scheduled departure; the
            // year is worked out from today.
            Date myDate = Flight.SCHEDFORMAT.parse(flight.mSchedDepart );
            Calendar calendar = Calendar.getInstance();  // Calendar for today
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            calendar.setTime(myDate);

            int year = currentYear;
            // Months are 0-based. Example: current month index 10 and departure month index 1
            // gives currentYear+1. A departure in the same or a later month keeps currentYear.
            if (calendar.get(Calendar.MONTH) < currentMonth) {
                year = currentYear+1;
            }
            buf.append(year);

            int month = calendar.get(Calendar.MONTH)+1;
            // Each field is padded to two digits; for example, month 3 becomes 03.
            if (month < 10) {
                buf.append("0");
            }
            buf.append(month);

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            if (day < 10) {
                buf.append("0");
            }
            buf.append(day);
            buf.append(":");

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
                buf.append("0");
            }
            buf.append(hour);

            int min = calendar.get(Calendar.MINUTE);
            if (min < 10) {
                buf.append("0");
            }
            buf.append(min);
            buf.append(":");
        } catch (ParseException e) {
            // If parsing fails, the date and time fields are left out, giving
            // airline:number:depart:arrive.
            e.printStackTrace();
        }

        buf.append(flight.mDepartAirport);
        buf.append(":");
        buf.append(flight.mArriveAirport);

        Log.d(TAG, "fltid=" + buf.toString());

        return buf.toString();
    }

    /**
     * Inner class that holds the context and flight, so whoever holds the handler can run
     * enableAlert for that flight.
     */
    class CleanupHandler {

        private UtilFlight mFlight;
        private Context mContext;

        public CleanupHandler(Context context, UtilFlight flight) {
            mContext = context;
            mFlight = flight;
        }

        public void enableAlert() {
            FnasRegistrar.enableAlert(mContext, mFlight);
        }
    }
}
