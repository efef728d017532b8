/*
 * Sends device-registration and per-flight alert commands to a remote notification server as HTTP
 * GET requests. Each public entry point except unregister first checks that a GCM registration id
 * is stored (validateRegistrationId). buildBaseUrl then assembles the query string, calling
 * buildFlightId and addEstimatedDateTime for flight actions, and a RequestRunnable on a new thread
 * sends it with retries. Each failure (a missing id, a URL that cannot be built, or a failed
 * request) leads to a GCMUtil registration error and GCMUtil.generateAlertsError, and the first
 * two also write a GCMEventHistory entry. When an enable or disable request finally fails, the
 * runnable reverts the flight's saved alert flag in the local database.
 */
package com.belnovia.gcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belnovia.flightview_free.FlightQuery;
import com.belnovia.flightview_free.FlightQueryInfo;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FNASRegistrar {

    static final String TAG = "FNASRegistrar";
    
    // FNAS command types
    static final String ACTION_REGISTER = "registrationidupdate";
    static final String ACTION_UNREGISTER = "unregisterdevice";
    /**
     * The server's register and unregister commands switch alerts for one flight; device-level
     * registration uses ACTION_REGISTER and ACTION_UNREGISTER above, so the similar names must not
     * be mixed up.
     */
    static final String ACTION_ENABLE_ALERT = "register";
    static final String ACTION_DISABLE_ALERT = "unregister";
    static final String ACTION_CONVERT_TO_GCM = "cvtgcm";
    
    // FNAS params
    static final String ACTION = "action=";
    /**
     * Each parameter prefix already ends in '=', so buildBaseUrl appends the value straight after
     * it and adds the '&' separators itself.
     */
    static final String FLTID = "fltid=";
    static final String DEVTOK = "devtok=";
    static final String NEWDEVTOK = "newdevtok=";
    static final String APPVER = "appver=";
    static final String APPID = "appid=";

    public static final String ERROR_REGISTER = "ERROR_REGISTER";
    public static final String ERROR_UNREGISTER = "ERROR_UNREGISTER";
    public static final String ERROR_NOT_REGISTERED = "NOT_REGISTERED";
    public static final String ERROR_ENABLE_ALERT = "ERROR_ENABLE_ALERT";
    public static final String ERROR_DISABLE_ALERT = "ERROR_DISABLE_ALERT";
    
    /**
     * Gives the error name RequestRunnable stores when a request fails; after an HTTP failure the
     * final status is appended, e.g. a last response of 503 on an enable request stores
     * "ERROR_ENABLE_ALERT code=503".
     */
    static Map<String, String> actionErrorMap = new HashMap<String, String>();
    static {
        actionErrorMap.put(ACTION_REGISTER, ERROR_REGISTER);
        actionErrorMap.put(ACTION_UNREGISTER, ERROR_UNREGISTER);
        actionErrorMap.put(ACTION_ENABLE_ALERT, ERROR_ENABLE_ALERT);
        actionErrorMap.put(ACTION_DISABLE_ALERT, ERROR_DISABLE_ALERT);
    }

    /**
     * Tells the server to replace the old device token with the current registration id. A null or
     * empty old token means a first registration, so nothing is sent; otherwise a stored id is
     * required before the request thread starts.
     */
    public static void register(Context context, String oldDevtok) {
        try {
            if (oldDevtok == null || oldDevtok.equals("")) {
                Log.d(TAG, "register() - new registration, no need to update on server");
            }
            else if (validateRegistrationId(context, ACTION_REGISTER)) {
                Log.d(TAG, "register() - making request to register new id");
                String url = buildBaseUrl(context, ACTION_REGISTER, null, oldDevtok);
                Runnable runnable = new RequestRunnable(context,
                        ACTION_REGISTER, url, null, null);
                // The request runs on its own thread, so this method returns before the server
                // answers and any later error appears only through GCMUtil and the event history.
                new Thread(runnable).start();
            }
        }
        catch (Exception e) {
            GCMEventHistory.addEvent(context, "Unable to register, problem building base url");
            GCMUtil.setRegistrationError(context, ERROR_REGISTER);
            GCMUtil.generateAlertsError(context);
        }
    }

    /**
     * The id argument is only logged; the devtok sent is whatever registration id GCMUtil
     * currently holds. Unlike the other commands, no stored-id check is made first.
     */
    public static void unregister(Context context, String id) {
        Log.d(TAG, "unregister() - sending request, id=" + id);
        try {
            String url = buildBaseUrl(context, ACTION_UNREGISTER, null, null);
            Runnable runnable = new RequestRunnable(context,
                    ACTION_UNREGISTER, url, null, null);
            new Thread(runnable).start();
        }
        catch (Exception e) {
            GCMEventHistory.addEvent(context, "Unable to unregister, problem building base url");
            GCMUtil.setRegistrationError(context, ERROR_UNREGISTER);
            GCMUtil.generateAlertsError(context);
        }
    }

    /** List of flight statuses that we want to exclude from alerts */
    protected static List<String> DONOTALERT_STATUS = new ArrayList<String>(7);
    static {
        DONOTALERT_STATUS.add("Arrived");
        DONOTALERT_STATUS.add("Arrived - Diverted");
        DONOTALERT_STATUS.add("Arrived - Recovered");
        DONOTALERT_STATUS.add("Cancelled");
        DONOTALERT_STATUS.add("Landed");
        DONOTALERT_STATUS.add("Landed - Divered");
        DONOTALERT_STATUS.add("Landed - Diverted");
        DONOTALERT_STATUS.add("Landed - Recovered");
        DONOTALERT_STATUS.add("Past Flight");
        DONOTALERT_STATUS.add("PastFlight");
        DONOTALERT_STATUS.add("Unmatched Flight - No Status");
    };
    
    /**
     * Terminal statuses are filtered before the registration check, so a finished flight never
     * raises a not-registered error. The departure date must then pass canEnableAlert, which
     * rejects flights dated before the start of yesterday.
     */
    public static void enableAlert(Context context, UtilFlight flight) {
        // Matching is exact, case-sensitive string equality, so a status must appear in the list
        // exactly as written to be skipped.
        if (DONOTALERT_STATUS.contains(flight.mFlightStatus)) {
            Log.d(TAG, "enableAlert() - flight is terminated, past or unmatched - not enabling alerts, status=" + flight.mFlightStatus + ",flight=" + flight.mAirline + flight.mFlightNumber);
        }
        else if (validateRegistrationId(context, ACTION_ENABLE_ALERT)) {
            try {
                
                if (canEnableAlert(flight)) {
                    Log.d(TAG, "enableAlert() - sending request, flight=" + flight.mAirline + flight.mFlightNumber);
                    Log.d(TAG, "enableAlert() - schedDepart=" + flight.mSchedDepartFull);

                    String url = buildBaseUrl(context, ACTION_ENABLE_ALERT, flight, null);
                    Runnable runnable = new RequestRunnable(context,
                            ACTION_ENABLE_ALERT, url, flight, null);
                    new Thread(runnable).start();
                }
                else {
                    Log.d(TAG, "enableAlert() - cannot enable alert for flight=" + flight.mAirline + flight.mFlightNumber + ", it is too far in the past");
                }
            }
            catch (Exception e) {
                GCMEventHistory.addEvent(context, "Unable to enable alert, problem building base url");
                GCMUtil.setRegistrationError(context, ERROR_ENABLE_ALERT);
                GCMUtil.generateAlertsError(context);
            }
        }
    }

    /**
     * No status or date filter applies here, so alerts can be switched off for a flight in any
     * state; buildFlightId still needs a scheduled departure, or the catch below reports
     * ERROR_DISABLE_ALERT.
     */
    public static void disableAlert(Context context, UtilFlight flight) {
        if (validateRegistrationId(context, ACTION_DISABLE_ALERT)) {
            Log.d(TAG, "disableAlert() - sending request, flight=" + flight.mAirline + flight.mFlightNumber);
            try {
                String url = buildBaseUrl(context, ACTION_DISABLE_ALERT, flight, null);
                Runnable runnable = new RequestRunnable(context,
                        ACTION_DISABLE_ALERT, url, flight, null);
                new Thread(runnable).start();
            }
            catch (Exception e) {
                GCMEventHistory.addEvent(context, "Unable to disable alert, problem building base url");
                GCMUtil.setRegistrationError(context, ERROR_DISABLE_ALERT);
                GCMUtil.generateAlertsError(context);
            }
        }
    }
    
    /**
     * Sends the old C2DM id as devtok and the currently stored id as newdevtok; the gcmId argument
     * only appears in the log and the event history.
     */
    public static void convertToGCM(Context context, String c2dmId, String gcmId) {
        if (validateRegistrationId(context, ACTION_CONVERT_TO_GCM)) {
            Log.d(TAG, "convertToGCM() - sending request, oldId=" + c2dmId + ", newId=" + gcmId);
            try {
                String url = buildBaseUrl(context, ACTION_CONVERT_TO_GCM, null, c2dmId);
                Runnable runnable = new RequestRunnable(context,
                        ACTION_CONVERT_TO_GCM, url, null, null);
                GCMEventHistory.addEvent(context, "Converting to GCM oldId=" + c2dmId + ", newId=" + gcmId);
                new Thread(runnable).start();
            }
            catch (Exception e) {
                GCMEventHistory.addEvent(context, "Unable to convertToGCM, problem building base url");
                GCMUtil.setRegistrationError(context, ERROR_DISABLE_ALERT);
                GCMUtil.generateAlertsError(context);
            }
        }
    }
    
    /**
     * Returns true when GCMUtil holds a non-empty registration id. Otherwise it stores
     * ERROR_NOT_REGISTERED, logs an event naming the attempted action and raises the alerts error,
     * so callers just skip their request when this returns false.
     */
    protected static boolean validateRegistrationId(Context ctx, String action) {
        boolean result = false;
        
        String regId = GCMUtil.getRegistrationId(ctx);
        if (regId == null || regId.equals("")) {
            Log.d(TAG, "registration id invalid attempting action: " + action);
            GCMUtil.setRegistrationError(ctx, ERROR_NOT_REGISTERED);
            GCMEventHistory.addEvent(ctx, "registration id invalid attempting action: " + action);
            GCMUtil.generateAlertsError(ctx);
        }
        else {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Builds the server's flight key as airline:number:departure:departAirport:arriveAirport. The
     * departure part is mSchedDepartFull when present, else it is estimated from the query date
     * and mSchedDepart. With neither, the event is logged and the thrown Exception stops the URL
     * build, which the calling method reports as its own action's error.
     */
    protected static String buildFlightId(Context ctx, UtilFlight flight) throws Exception {
        StringBuilder s = new StringBuilder();
        s.append(flight.mAirline).append(":");
        s.append(flight.mFlightNumber).append(":");
        
        if (flight.mSchedDepartFull != null && flight.mSchedDepartFull.length() > 0) {
            s.append(flight.mSchedDepartFull).append(":");
        }
        else if (flight.mSchedDepart != null && flight.mSchedDepart.length() > 0) {
            // Appends its own trailing ':', or nothing at all when the query has no depdate, in
            // which case the key runs straight from the flight number to the airports.
            addEstimatedDateTime(ctx, s, flight);
            Log.d(TAG, "saved flight, no full sched depart, estimating: " + s.toString());
            GCMEventHistory.addEvent(ctx, "saved flight, no full sched depart: " + s.toString());
        }
        else {
            GCMEventHistory.addEvent(ctx, "No scheduled departure for: " + flight.mAirline + flight.mFlightNumber);
            throw new Exception("No scheduled departure for: " + flight.mAirline + flight.mFlightNumber);
        }

        s.append(flight.mDepartAirport).append(":");
        s.append(flight.mArriveAirport);
        Log.d(TAG, "fltid=" + s.toString());

        return s.toString();
    }
    
    /**
     * Appends "date:HHmm:", with hours and minutes padded to two digits. For 7:05 the time part is
     * "0705". Nothing is appended when the query has no depdate. On a parse error the re-query
     * only adds to the event history, and the error is rethrown so no partial id is sent.
     */
    protected static void addEstimatedDateTime(Context ctx, StringBuilder s, UtilFlight flight) {
        try {
            String depdate = getRealDepartDate(flight);
            if (!depdate.equals("")) {
                // Parsing and then reformatting puts the date into QUERYFORMAT's pattern rather
                // than copying the query text through unchanged.
                Date queryDate = Flight.QUERYFORMAT.parse(depdate);
                s.append(Flight.QUERYFORMAT.format(queryDate)).append(":");
                // Only the hour and minute are taken from mSchedDepart; the day always comes from
                // the query's depdate.
                Date departDate = Flight.SCHEDFORMAT.parse(flight.mSchedDepart);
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
            }
        }
        catch (ParseException e) {
            GCMEventHistory.addEvent(ctx, "ParseException in buildFlightId(): " + e.getMessage());
            FlightQuery query = new FlightQuery(ctx,
                    flight.mQuery, null, new FlightQueryInfo(true));
            if (query != null && query.getResults() != null
                    && query.getResults().getNumFlights() > 0) {
                Flight f = query.getResults().getFlight(0);
                GCMEventHistory.addEvent(ctx, "Re-query schedDepart=" + f.getSchedDepart() + ", original schedDepart=" + flight.mSchedDepart);
            }
            else {
                GCMEventHistory.addEvent(ctx, "Re-query returned no results or failed, original schedDepart=" + flight.mSchedDepart);

                // The stack trace goes into the history only when the re-query gives no flight to
                // compare against.
                StringWriter result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                GCMEventHistory.addEvent(ctx, result.toString());
            }

            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the fnas_url resource followed by "action=<action>&", the action-specific
     * parameters, then appid and appver, e.g.
     * action=unregisterdevice&devtok=<id>&appid=<id>&appver=<version>. Nothing is inserted between
     * the resource text and "action=", and values are appended as they are. flight is read only
     * for the two alert actions and olddevtok only for registrationidupdate and cvtgcm.
     */
    protected static String buildBaseUrl(Context context, String action, UtilFlight flight, String olddevtok) throws Exception {
        StringBuilder url = new StringBuilder(context.getString(R.string.fnas_url));
        
        url.append(ACTION).append(action).append("&");
        if (action.equals(ACTION_ENABLE_ALERT) || action.equals(ACTION_DISABLE_ALERT)) {
            
            // The flight id is built before any devtok is added, so a flight without a scheduled
            // departure throws here and no URL is returned.
            String fltid = buildFlightId(context, flight);
            url.append(FLTID).append(fltid).append("&");
            url.append(DEVTOK).append(GCMUtil.getRegistrationId(context)).append("&");
        }
        else if (action.equals(ACTION_REGISTER) || action.equals(ACTION_CONVERT_TO_GCM)) {
            url.append(DEVTOK).append(olddevtok).append("&");
            url.append(NEWDEVTOK).append(GCMUtil.getRegistrationId(context)).append("&");
        }
        else if (action.equals(ACTION_UNREGISTER)) {
            url.append(DEVTOK).append(GCMUtil.getRegistrationId(context)).append("&");
        }

        url.append(APPID).append(Util.getGCMAppId(context)).append("&");
        url.append(APPVER).append(Util.getAppVersion(context));

        Log.d(TAG, "url=" + url.toString());

        return url.toString();
    }
    
    /**
     * Carries out one server command off the caller's thread: a first GET, retries while the
     * status is 400 or above, then error reporting and, for alert commands, reverting the saved
     * alert flag. mFlight must be non-null for the alert actions because syncSavedAlertValue reads
     * its fields.
     */
    public static class RequestRunnable implements Runnable {

        protected String mUrl;
        protected Context mCtx;
        protected String mAction;
        protected UtilFlight mFlight;
        /**
         * Used only for ACTION_DISABLE_ALERT, where its enableAlert() is called after the retries
         * whatever the outcome; every RequestRunnable built in this file passes null.
         */
        protected CleanupAlertsRunner.CleanupHandler mHandler;
        
        /**
         * Counts retries after the first request, so at most six requests are made in all.
         */
        private static final int RETRY_LIMIT = 5;
        
        public RequestRunnable(Context ctx, String action, String url, UtilFlight flight, CleanupAlertsRunner.CleanupHandler handler) {
            mUrl = url;
            mCtx = ctx;
            mAction = action;
            mFlight = flight;
            mHandler = handler;
        }
        
        @Override
        public void run() {
            try {
                HttpResponse res = sendRequest();
        
                int numRetries = 0;
                int status = res.getStatusLine().getStatusCode();
                Log.d(TAG, "run() - response=" + status + " for " + mUrl);
                GCMEventHistory.addEvent(mCtx, "run() - response=" + status + " for " + mUrl);

                // Only status 400 and above is retried: at most 5 more attempts, one minute apart.
                // Worst case is about five minutes plus request time. An exception from
                // sendRequest ends run(), reverts an alert change and sets a registration error.
                while (status >= 400 && numRetries < RETRY_LIMIT) {
                    try {
                        // Only an interruption can end the sleep early; it is swallowed, so the
                        // next attempt simply starts sooner.
                        Thread.sleep(60 * 1000);
                    }
                    catch (Exception e) {}
                    res = sendRequest();
                    status = res.getStatusLine().getStatusCode();
                    Log.d(TAG, "run() - retry response=" + status + " for " + mUrl);
                    GCMEventHistory.addEvent(mCtx, "run() - retry response=" + status + " for " + mUrl);
                    numRetries++;
                }

                if (mAction.equals(ACTION_DISABLE_ALERT) && mHandler != null) {
                    mHandler.enableAlert();
                }

                // The last status decides the outcome: 400 or more is a failure, anything below
                // counts as success and is not reported.
                if (status >= 400) {
                    if (mAction.equals(ACTION_ENABLE_ALERT) ||
                            mAction.equals(ACTION_DISABLE_ALERT)) {
                        syncSavedAlertValue();
                    }
                    GCMUtil.setRegistrationError(mCtx, actionErrorMap.get(mAction) + " code=" + status);
                    GCMUtil.generateAlertsError(mCtx);
                }
            }
            catch (Exception e) {
                Log.d(TAG, "run() - exception", e);
                GCMEventHistory.addEvent(mCtx, "run() - exception: " + e.getMessage());
                if (mAction.equals(ACTION_ENABLE_ALERT) ||
                        mAction.equals(ACTION_DISABLE_ALERT)) {
                    syncSavedAlertValue();
                }
                // No status is known here, so the bare action error is stored without a code.
                GCMUtil.setRegistrationError(mCtx, actionErrorMap.get(mAction));
                GCMUtil.generateAlertsError(mCtx);
            }
        }
        
        /**
         * Uses a fresh client per call. The entity is copied into a BufferedHttpEntity before the
         * finally block shuts the connection manager down, so the body stays readable after
         * return; if execute throws, the exception reaches run() after the shutdown.
         */
        public HttpResponse sendRequest() throws Exception {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            URI uri = new URI(mUrl);
            HttpGet getHttpPost = new HttpGet(uri);
            HttpResponse lastResponse;
            try {
                lastResponse = httpClient.execute(getHttpPost);
                if (lastResponse.getEntity() != null) {
                    lastResponse.setEntity(new BufferedHttpEntity(lastResponse.getEntity()));
                }
            }
            finally {
                httpClient.getConnectionManager().shutdown();
            }
            
            return lastResponse;
        }
        
        /**
         * Puts the local alert flag back after a failed request: "0" after a failed enable and "1"
         * after a failed disable. Every saved row matching the flight's departure airport,
         * airline, number and mSchedDepart is updated by its _id. Lookup or update errors are only
         * logged, and the cursor and database are closed in every case.
         */
        protected void syncSavedAlertValue() {
            // a save failed, need to clean up alerts
            String newAlert = "";
            if (mAction.equals(ACTION_ENABLE_ALERT)) {
                newAlert = "0";
            }
            else if (mAction.equals(ACTION_DISABLE_ALERT)) {
                newAlert = "1";
            }
            
            FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
            dbHelper.open();

            Cursor c = null;
            
            try {
                c = dbHelper.fetchFlight(mFlight.mDepartAirport, mFlight.mAirline, mFlight.mFlightNumber, mFlight.mSchedDepart);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        long rowid = c.getLong(c.getColumnIndexOrThrow("_id"));
    
                        ContentValues content = new ContentValues();
                        content.put("_id", rowid);
                        content.put("alert", newAlert);
                        boolean result = dbHelper.updateFlight(content, null);
                        if (!result) {
                            Log.d(TAG, "syncSavedAlerts() - database not updated");
                        }
                        c.moveToNext();
                    }
                }
                else {
                    Log.d(TAG, "run() - flight not found: " + mFlight.mAirline + mFlight.mFlightNumber);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "run() - exception looking up flight", e);
            }
            finally {
                if (c != null) {
                    c.close();
                }
                dbHelper.close();
            }
        }

    }
    
    /**
     * Returns true only when the query has a depdate that parses and is no earlier than
     * 00:00:00.000 local time at the start of yesterday; a missing depdate or any exception gives
     * false.
     */
    protected static boolean canEnableAlert(UtilFlight flight) {
        boolean result = false;
        
        try {
            String depdate = getRealDepartDate(flight);
            if (!depdate.equals("")) {
                Date queryDate = Flight.QUERYFORMAT.parse(depdate);
                Calendar depart = Calendar.getInstance();
                depart.setTime(queryDate);

                Calendar yesterday = Calendar.getInstance();
                // roll moves the day without carrying into the year, so on the first day of a year
                // it gives the last day of that same year; the check below then moves the year
                // back by one.
                yesterday.roll(Calendar.DAY_OF_YEAR, false);
                if (yesterday.get(Calendar.MONTH) == 11
                        && yesterday.get(Calendar.DAY_OF_MONTH) == 31) {
                    yesterday.roll(Calendar.YEAR, false);
                }
                yesterday.set(Calendar.HOUR_OF_DAY, 0);
                yesterday.set(Calendar.MINUTE, 0);
                yesterday.set(Calendar.SECOND, 0);
                yesterday.set(Calendar.MILLISECOND, 0);
                
                SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS");
                Log.d(TAG, "canEnableAlert() - depart=" + format.format(depart.getTime()) + ", yesterday=" + format.format(yesterday.getTime()));
                
                // A departure exactly at the cutoff passes, so a flight dated yesterday still
                // qualifies.
                if (!depart.before(yesterday)) {
                    result = true;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "canEnableAlert()", e);
            result = false;
        }
        
        return result;
    }
    
    /**
     * Returns everything after the depdate= parameter of the flight's query,
     * or an empty string if the query has no such parameter.
     */
    public static String getRealDepartDate(UtilFlight flight) {
        int index = flight.mQuery.indexOf("depdate=");
        String depdate = "";
        if (index != -1) {
            // 8 is the length of "depdate=", so the substring starts right after the '='.
            depdate = flight.mQuery.substring(index + 8, flight.mQuery.length());
        }
        
        return depdate;
    }
}
