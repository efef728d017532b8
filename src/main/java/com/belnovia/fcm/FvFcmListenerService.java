/*
 * Turns Firebase Cloud Messaging pushes into local flight alerts and registers refreshed tokens
 * through FcmUtil. When a message arrives, its data map gives a flight id and a text. A missing or
 * diagnostic id raises a generic alert. Otherwise the colon-separated id is split to find matching
 * saved flights, each match is refreshed through a FlightQuery, and an alert is raised carrying a
 * bundle of the last matched flight. In both cases every home-screen widget is then redrawn from
 * the database. Each step also goes to FcmEventHistory, so message handling can be traced later.
 */
package com.belnovia.fcm;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.flightview.Widget;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FvFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = FvFcmListenerService.class.getSimpleName();

    /**
     * Keys read from the push data map; either value may be absent, and data.get then yields null.
     */
    public static final String KEY_FLTID = "fltid";
    public static final String KEY_MESSAGE = "message";
    /**
     * A flight id equal to this string is treated the same as a missing id, giving a generic
     * "Diagnostic" alert.
     */
    public static final String DIAG_FLTID="FV:9999:99999999:9999:ZZZ:ZZZ";

    protected static final int MAX_ALERT_COUNT = 14;
    protected static final int MIN_ALERT_COUNT = 7;

    /**
     * Parses the rejoined date and time fields of a flight id, for example "yyyyMMdd:HHmm" taken
     * from split parts 2 and 3.
     */
    static SimpleDateFormat ALERT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd:HHmm");
    protected static long snaCounter = 0;

    @Override
    public void onNewToken(String newToken) {
        // The new token is handed to FcmUtil before the superclass runs.
        FcmUtil.register(getApplicationContext(), newToken);
        super.onNewToken(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        Log.d(TAG, "onMessageReceived(): sender = " + from + ", data = " + data);

        // The base context is used for every event log, database helper and alert in this method.
        Context ctx = getBaseContext();
        FcmEventHistory.addEvent(ctx, "onMessageReceived() - received message from FCM server");
        
        String fltid = data.get(KEY_FLTID);
        String msg = data.get(KEY_MESSAGE);

        Log.d(TAG, "onMessageReceived() - fltid=" + fltid);
        FcmEventHistory.addEvent(ctx, "onMessageReceived() - fltid=" + fltid);
        
        Log.d(TAG, "onMessageReceived() - message=" + msg);
        FcmEventHistory.addEvent(ctx, "onMessageReceived() - message=" + msg);
        
        if ( fltid == null || fltid.equals(DIAG_FLTID) ) {
            Log.d(TAG, "onMessageReceived() - fltid is null or diagnostic, generating generic alert");
            
            FcmEventHistory.addEvent(ctx, "received alert for " + fltid + ", msg=" + msg);

            Util.generateAlert(ctx, -1, "Diagnostic", msg, null, false);
        } else {
            // Parts are read by position: 0 carrier, 1 flight number, 2 and 3 the scheduled
            // departure date and time, 4 origin code, 5 destination code.
            String[] fltidParts = fltid.split("[:]");
            
            String carrier = fltidParts[0];
            String number = fltidParts[1];
            String schedDepart = fltidParts[2] + ":" + fltidParts[3];
            String from3 = fltidParts[4];
            String to3 = fltidParts[5];

            // Reformats the departure into Flight.SCHEDFORMAT for the database lookup; it is null
            // when the date does not parse.
            String searchArg = parseAlertDate(schedDepart);
            
            // update the flight now
            FlightViewDbHelper dbHelper = new FlightViewDbHelper(ctx);
            // flightId and flight keep their initial -1 and null when no saved flight matches or
            // the lookup throws, so the alert below is then raised with id -1 and no bundle.
            Cursor flights = null;
            long flightId = -1;
            UtilFlight flight = null;
            
            try {
                dbHelper.open();
                flights = dbHelper.fetchFlight(from3, carrier, number, searchArg);

                if ( ( flights != null ) && ( flights.getCount() > 0 ) ) {
                    flights.moveToFirst();
                    
                    // Every matching row is refreshed, but flightId and flight are overwritten on
                    // each pass, so the alert refers to the last row.
                    while ( !flights.isAfterLast() ) {
                        flightId = flights.getLong(flights.getColumnIndexOrThrow("_id"));
                        String hr = carrier + number;
                        updateFlightStatus(ctx, flightId, hr);
                        
                        // create a Flight object out of it
                        // so we can add a bundle to the notification
                        flight = new UtilFlight(flights);
                        flights.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "exception looking up flight", e);
                Log.e(TAG, "from=" + from3 + ",airline=" + carrier + ",number=" + number + ",schedDepart=" + searchArg);

                FcmEventHistory.addEvent(ctx, "exception retrieving flight from database: " + e.getMessage());
            } finally {
                // The cursor is closed before the helper in every path, including after an
                // exception.
                if (flights != null) {
                    flights.close();
                }
                dbHelper.close();
            }

            Log.d(TAG, "generating alert for: " + carrier + number);

            // put Flight bundle in a new bundle
            Bundle fltBundle = null;
            if ( flight != null ) {
                fltBundle = new Bundle();
                fltBundle = flight.populateBundle(fltBundle);
            }
            // The title joins carrier and number with no space, so carrier "XY", number "12", from
            // "ABC", to "DEF" gives "Flight XY12 - ABC to DEF".
            Util.generateAlert(ctx, flightId, String.format("Flight %s%s - %s to %s", carrier, number, from3, to3), msg, fltBundle, true);

            FcmEventHistory.addEvent(ctx, "onMessageReceived() - alert generated");
        }
        
        // update widget(s), just in case
        Log.d(TAG, "About to update widget");
        
        // Runs after both branches, so widgets are redrawn for diagnostic messages as well as
        // flight alerts.
        FlightViewDbHelper dbHelper = new FlightViewDbHelper(ctx);
        dbHelper.open();
        Widget.updateWidgetsAllFlights(ctx, dbHelper);
        dbHelper.close();
    }
   
    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, "onMessageSent(): msgId = " + msgId);

        super.onMessageSent(msgId);
    }
 
    @Override
    public void onSendError(String s, Exception e) {
        Log.d(TAG, "onSendError(): s = " + s + ", e = " + e.toString());

        super.onSendError(s, e);
    }

    /**
     * Re-runs the saved query for one flight row and returns true only if the query succeeds and
     * returns a results object. Zero flights in the results still counts as success. A deleted row
     * (null query) or any exception gives false.
     */
    protected boolean updateFlightStatus(Context ctx, long flightId, String hr) {
        Log.d(TAG, "updateFlightStatus() - begin");
    	
        FlightViewDbHelper helper = new FlightViewDbHelper(ctx);
        String query = null;
        String schedDepart = null;
        boolean success = false;
               	
        // Both fields are read and the helper closed before the query runs, so no database
        // connection stays open during the query.
        helper.open();
        query = helper.fetchFlightField(flightId, "query");
        schedDepart = helper.fetchFlightField(flightId, "scheddepart");
        helper.close();
            	
    	if ( query == null ) {
    		Log.d(TAG, "flight was deleted while updating, no query string found in db");
    	} else {
    		String rawQuery;
    		FlightQuery fquery;
    		FlightResults fres;

    		rawQuery = Util.getQuery(ctx, query);
			// The stored query text is expanded by Util.getQuery and run with the row's saved
			// scheduled departure.
			fquery = new FlightQuery(ctx, rawQuery, null, schedDepart, true);
			
			try {
				// only reported as successful once the whole check has completed
				boolean querySuccess = fquery.getSuccess();
				
				if ( querySuccess ) {
					fres = fquery.getResults();
					
					if ( fres != null ) {
						if ( fres.getNumFlights() > 0 ) {
			    			Log.d(TAG, "flight " + hr + " updated");
				    	} else {
			    			Log.d(TAG, "flight " + hr + " not found, no updates");
				    	}
					} else {
						// A successful query with no results object is downgraded to failure.
						querySuccess = false;
					}
				} else {
					Log.d(TAG, "flight query failed");
				}
				success = querySuccess;
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		
		Log.d(TAG, "updateFlightStatus() - end: " + success);
         	
        return success;
    }
    
    /**
     * Converts an alert date such as "yyyyMMdd:HHmm" into Flight.SCHEDFORMAT. On a ParseException
     * it logs the error and returns null instead of throwing.
     */
    protected String parseAlertDate(String alertDate) {
        Date date = null;
        String searchArg = null;

        try {
            date = ALERT_DATE_FORMAT.parse(alertDate);
            searchArg = Flight.SCHEDFORMAT.format(date);
        } catch (ParseException e) {
            Log.e(TAG, "error parsing date from alert: " + alertDate, e);
        }

        return searchArg;
    }
}
