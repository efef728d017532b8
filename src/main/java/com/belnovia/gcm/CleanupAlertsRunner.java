/*
 * Walks every stored trip and each flight in it, and for each flight starts a separate thread
 * running an FNASRegistrar.RequestRunnable with an "unregister" URL built by buildDisableUrl.
 * Flights whose alert flag is "1" also get a CleanupHandler, whose enableAlert forwards to
 * FNASRegistrar.enableAlert; other flights get a null handler. The database helper is opened
 * before the trips cursor is read and closed in finally, after which the push upgrade is recorded
 * as complete whether or not the walk succeeded. buildFlightId supplies the fltid parameter of the
 * URL.
 */
package com.belnovia.gcm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Unregister all push alerts
 * 
 */
public class CleanupAlertsRunner implements Runnable {

    private static String TAG = CleanupAlertsRunner.class.getSimpleName();

    private Context context;

    public CleanupAlertsRunner(Context ctx) {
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
            // getCount is checked before moveToFirst, so a null or empty cursor falls to the "No
            // trips" branch without reading any row.
            if (tripsCursor != null && tripsCursor.getCount() > 0
                    && tripsCursor.moveToFirst()) {

                Log.d(TAG, tripsCursor.getCount() + " trips found");
                while (!tripsCursor.isAfterLast()) {
                    long tripId = tripsCursor.getLong(tripsCursor
                            .getColumnIndexOrThrow("_id"));

                    List<Map<String, String>> mFlightListStored = dbHelper
                            .fetchFlightsInTrip(tripId);

                    // A null list is treated as a trip with no flights; an empty list simply skips
                    // the loop.
                    if (mFlightListStored != null) {
                        for (int i = 0; i < mFlightListStored.size(); i++) {
                            Map<String, String> flightMap = mFlightListStored
                                    .get(i);

                            UtilFlight f = new UtilFlight(flightMap);

                            // Stays null for any flight whose alert flag is not exactly "1",
                            // including a missing flag.
                            CleanupHandler handler = null;

                            if (f.mAlert != null && f.mAlert.equals("1")) {
                                // only flights with alerts get re-enabled
                                // after unregistering
                                handler = new CleanupHandler(context, f);
                            } else {
                                Log.d(TAG,
                                        "Alerts not enabled, no action for flight: "
                                                + f.mAirline
                                                + f.mFlightNumber);
                            }

                            // The unregister request is sent for every flight, alerts or not; each
                            // runs on its own thread, so run does not wait for them and their
                            // order is not fixed.
                            Runnable r = new FNASRegistrar.RequestRunnable(
                                    context, "unregister",
                                    buildDisableUrl(context, f), f, handler);
                            new Thread(r).start();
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
            // Any failure ends the walk for the remaining trips, but threads already started keep
            // running.
            Log.e(TAG, "error listing trips to enable push alerts", e);
        } finally {
            // Releasing here means the cursor and database are closed on every path, including
            // after an exception.
            if (tripsCursor != null) {
                tripsCursor.close();
            }
            dbHelper.close();

            // always mark the upgrade as complete
            GCMUtil.setPushUpgradeComplete(context, true);
        }

        Log.d(TAG, "end - run()");
    }

    /**
     * Appends query parameters directly after the fnas_url string resource, starting with
     * "action=unregister", so the resource text is used as is; fltid comes from buildFlightId and
     * the device token from GCMUtil.
     */
    protected static String buildDisableUrl(Context context, UtilFlight flight) {
        StringBuilder url = new StringBuilder();
        url.append(context.getString(R.string.fnas_url));

        url.append("action").append("=")
                .append("unregister").append("&");
        String fltid = buildFlightId(flight);
        url.append("fltid").append("=").append(fltid).append("&");
        url.append("devtok").append("=")
                .append(GCMUtil.getRegistrationId(context)).append("&");
        url.append("appid").append("=")
                .append(Util.getAppId(context)).append("&");
        // append the application version
        url.append("appver").append("=").append(Util.getAppVersion(context));

        Log.d(TAG, "url=" + url.toString());
        return url.toString();
    }

    /**
     * Builds the fltid in the form
     * airline:flightnumber:yyyyMMdd:HHmm:departairport:arriveairport
     */
    protected static String buildFlightId(UtilFlight flight) {
        StringBuilder s = new StringBuilder();
        s.append(flight.mAirline).append(":");
        s.append(flight.mFlightNumber).append(":");

        try {
            // parse the scheduled departure time
            Date departDate = Flight.SCHEDFORMAT.parse(flight.mSchedDepart);
            // Current year and month are read before setTime overwrites the calendar with the
            // departure.
            Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);
            int currentMonth = c.get(Calendar.MONTH);

            c.setTime(departDate);

            int year = currentYear;

            int schedMonth = c.get(Calendar.MONTH);
            // A scheduled month earlier than the current month is taken as next year: with the
            // current month November and a departure in February, year becomes the current year
            // plus one; the current month or later keeps the current year.
            if (schedMonth < currentMonth) {
                year++;
            }
            s.append(year);

            // Calendar months are zero-based, hence the +1; month and day are zero-padded to two
            // digits, giving yyyyMMdd.
            int month = c.get(Calendar.MONTH) + 1;
            if (month < 10) {
                s.append("0");
            }
            s.append(month);

            int day = c.get(Calendar.DAY_OF_MONTH);
            if (day < 10) {
                s.append("0");
            }
            s.append(day).append(":");

            // Hours and minutes come from the Date in the default time zone, like the Calendar
            // fields above, and are padded to HHmm.
            int hours = departDate.getHours();
            if (hours < 10) {
                s.append("0");
            }
            s.append(hours);

            int minutes = departDate.getMinutes();
            if (minutes < 10) {
                s.append("0");
            }
            s.append(minutes).append(":");
        } catch (ParseException e) {
            // On a parse failure the date and time fields and their separators are left out,
            // giving airline:flightnumber:departairport:arriveairport.
            e.printStackTrace();
        }

        s.append(flight.mDepartAirport).append(":");
        s.append(flight.mArriveAirport);

        Log.d(TAG, "fltid=" + s.toString());
        return s.toString();
    }

    /**
     * Carries the context and flight so that whoever holds it can re-enable this flight's alert
     * through FNASRegistrar; run creates one only for flights with alerts on.
     */
    class CleanupHandler {

        private Context mContext;
        private UtilFlight mFlight;

        public CleanupHandler(Context context, UtilFlight f) {
            mContext = context;
            mFlight = f;
        }

        public void enableAlert() {
            FNASRegistrar.enableAlert(mContext, mFlight);
        }
    }

}
