package com.belnovia.gcm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.belnovia.common.AppPreferences;
import com.belnovia.flightview_free.FlightQuery;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.google.android.gcm.GCMBaseIntentService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GCM intent Service, all App GCM specific overrides of GCM base intent services are done here.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	static private final String TAG = GCMIntentService.class.getSimpleName();
	
	// The parameter passed to super() is the GCM project number (sender id)
	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}

	public static final String KEY_FLTID = "fltid";
	public static final String KEY_MESSAGE = "message";
	/**
	 * A fltid equal to this is handled like a missing one: onMessage skips the database lookup and
	 * raises a generic Diagnostic alert. It has the same six colon-separated fields that onMessage
	 * splits.
	 */
	public static final String DIAG_FLTID = "FV:9999:99999999:9999:ZZZ:ZZZ";
	
	/**
	 * These are SERVICE_NOT_AVAILABLE counts. onRecoverableError alerts the user when the count
	 * reaches either one, and retries stop from MAX_ALERT_COUNT on. onRegistered clears the error
	 * only once the count has passed MIN_ALERT_COUNT.
	 */
	protected static final int MIN_ALERT_COUNT = 7;
	protected static final int MAX_ALERT_COUNT = 14;

	/*
	 * Called on registration
	 * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context, java.lang.String)
	 */
    @Override
    protected void onRegistered(Context ctx, String registrationId)
    {
    	// Read before any setRegistrationId below, so it still holds the previous id for the
    	// comparison and for FNASRegistrar.register.
    	String oldId = GCMUtil.getRegistrationId(ctx);
    	Log.d(TAG, "onRegistered() - oldId=" + oldId + ", newId=" + registrationId);
    	
    	String c2dmId = GCMUtil.getC2DMRegistrationId(ctx);
    	Log.d(TAG, "onRegistered() - c2dmId=" + c2dmId);
    	// Three paths: no stored GCM id (first registration or C2DM conversion), the same id (no
    	// action), or a changed id (save it and register again).
    	if (!GCMUtil.hasGCMId(ctx))  // registering for the first time
    	{
       		if (GCMUtil.hasC2DMId(ctx))
    		{
    			Log.d(TAG, "GCM.id=no, C2DM.id=yes, convert to GCM");

    			// save the new GCM ID immediately
    			GCMUtil.setRegistrationId(ctx, registrationId);

    			// register again with FNAS, this should run in the background
    			Log.d(TAG, "re-register with FV (done in background)");
    			GCMEventHistory.addEvent(ctx, "request made to convert to GCM id with FV server");
      			// The conversion is given both the C2DM id and the new id. The C2DM preferences
      			// are cleared right after, without waiting for the server result.
      			FNASRegistrar.convertToGCM(ctx, c2dmId, registrationId);

    			// for the rest we will assume that the conversion will be successful
    			// copy the push disabled pref value
    			// clear all c2dm values
    			GCMUtil.copyPushDisabledPreference(ctx);
    			// The push-disabled value is copied first because clearing the C2DM preferences
    			// would lose it.
    			GCMUtil.clearC2DMPreferences(ctx);
    		}
    		else
    		{
    			Log.d(TAG, "GCM.id=no, C2DM.id=no, register with FV server");

    			// save the new GCM ID immediately
    			GCMUtil.setRegistrationId(ctx, registrationId);

    			// register again with FV server
    			GCMEventHistory.addEvent(ctx, "registration request to FV server");
    			// oldId is passed here too, even though no GCM id was stored before.
    			FNASRegistrar.register(ctx, oldId);
    		}
    		
    		// When cleanup runs, this method does not set the upgrade-complete flag. Only the
    		// no-cleanup branch sets it.
    		if (!GCMUtil.getPushUpgradeComplete(ctx))
    		{
            	boolean runCleanup = false;
            	if (GCMUtil.getPushToggled(ctx))
            	{
	        		// push registration was toggled off and then back on,
	        		// run the alerts cleanup to ensure flights tracked prior to push being turned off are registered on the server
        			Log.d(TAG, "Push was toggled off and now is back on, reset alerts with server");
        			runCleanup = true;
        			// The toggle flag is cleared at once so a later registration does not run
        			// cleanup again for the same toggle.
        			GCMUtil.setPushToggled(ctx, false);
            	}
            	else
            	{
	        		// if the upgradeComplete flag is not set and we are not coming from registration after toggle,
	        		// a user upgrading from a non-push version needs the saved flights registered with FNAS
	        		String previous = AppPreferences.getPreviousAppVersion(ctx);
	        		// compareTo is a plain string comparison, so "1.9.5" is below "2.0.0". A null
	        		// previous version never triggers cleanup.
	        		if ((previous != null) && (previous.compareTo("2.0.0") < 0))
	        		{
	        			// user upgrading from non-push version, register saved flights
	        			Log.d(TAG, "Upgrading from a non-push version, registering saved flights, previousAppVersion=" + previous);
	        			GCMEventHistory.addEvent(ctx, "Upgrading from a non-push version, registering saved flights, previousAppVersion=" + previous);
	        			runCleanup = true;
	        		}
            	}

        		if (runCleanup)
        		{
	    			// Cleanup runs on its own thread so onRegistered returns without waiting for
	    			// it.
	    			Thread thread = new Thread(new CleanupAlertsRunner(ctx));
	    			thread.start();
        		}
        		else
        		{
        			// clear the upgrade needed flag
	        		String previous = AppPreferences.getPreviousAppVersion(ctx);
	    			Log.d(TAG, "New registration or upgrade from a push version, no further action, previousAppVersion=" + previous);
	    			GCMEventHistory.addEvent(ctx, "Upgrading from a push version, no further action, previousAppVersion=" + previous);
	    			GCMUtil.setPushUpgradeComplete(ctx, true);
        		}
    		}
    	}
    	else if (oldId.equals(registrationId)) // if we are registered and old and new id's match, there should be no action taken
    	{
			Log.d(TAG, "old and new id match, no action taken");
    	}
    	else // if the old and new id's do not match, the new ID should be sent to FNAS to be updated
    	{
    		// As in the other branches, the new id is saved before the server call is made.
    		GCMUtil.setRegistrationId(ctx, registrationId);

			GCMEventHistory.addEvent(ctx, "gcm id changed, request made to update on FV server");
			FNASRegistrar.register(ctx, oldId);
    	}

    	// if we retried and the new id is valid and we are past the ALERTS minimum error count then clear the error
    	// if we had not reached the minimum alert count we can assume that the push system is still working
    	if ((registrationId != null) && !registrationId.equals("") && (snaCounter > MIN_ALERT_COUNT))
    	{
    		// clear the error and regenerate the alert
    		GCMUtil.clearRegistrationError(ctx);
    		// This is reached only when the count is above MIN_ALERT_COUNT, e.g. 8 or more.
    		// Resetting it to 0 restarts the thresholds for the next run of errors.
    		GCMUtil.generateAlertsRecoveryMessage(ctx);
    		snaCounter = 0;
    	}
    }

    /*
     * Called on unregister
     * @see com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content.Context, java.lang.String)
     */
    @Override
    protected void onUnregistered(Context ctx, String registrationId)
    {
    	Log.d(TAG, "onUnregistered() - clearing all GCM preferences");
    	// Local GCM preferences are cleared whether or not the server unregistration below runs.
    	GCMUtil.clearGCMPreferences(ctx);
    	
    	// if we have a good ID then we should unregister with FNS
    	if ((registrationId != null) && !registrationId.equals(""))
    	{
    		FNASRegistrar.unregister(ctx, registrationId);
    		GCMEventHistory.addEvent(ctx, "request made to unregister app from FlightView server");
    	}
    }

    /*
     * Called on error state
     * @see com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context, java.lang.String)
     */
    @Override
    protected void onError(Context ctx, String errorId)
    {
    	Log.d(TAG, "GCM Registration Error: " + errorId);
    	GCMEventHistory.addEvent(ctx, "Unrecoverable GCM error: " + errorId);
    	
    	// set the error flag and clear the registration id
    	GCMUtil.setRegistrationError(ctx, errorId);
    	GCMUtil.clearRegistrationId(ctx);
    	
    	// setup an alert to be generated
    	GCMUtil.generateAlertsError(ctx);
    }

    /**
     * Matches the date and time fields of a fltid after they are rejoined with a colon.
     */
    static SimpleDateFormat ALERT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd:HHmm");

    /*
     * Called on message receipt from GCM server, 
     * @see com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context, android.content.Intent)
     */
    @Override
    protected void onMessage(Context ctx, Intent intent)
    {
    	Log.d(TAG, "onMessage() - received message from GCM server");
    	GCMEventHistory.addEvent(ctx, "onMessage() - received message from GCM server");
    	
		Bundle extras = intent.getExtras();
    	if (extras != null)
    	{
			String fltid = extras.getString(KEY_FLTID);
			String message = extras.getString(KEY_MESSAGE);
			
			Log.d(TAG, "onMessage() - fltid=" + fltid);
			GCMEventHistory.addEvent(ctx, "onMessage() - fltid=" + fltid);
			
			Log.d(TAG, "onMessage() - message=" + message);
			GCMEventHistory.addEvent(ctx, "onMessage() - message=" + message);
			
			if ((fltid != null) && !fltid.equals(DIAG_FLTID))
			{
				// break apart the fltid into it's elements, 
				// if this fails then the fltid is not parsable and the alert can not be generated
				String fltidPieces[] = fltid.split(":");
				// Fields in order: airline, number, date, time, from, to. A fltid with fewer than
				// six pieces throws here, before the try block below.
				String airline = fltidPieces[0];
				String number = fltidPieces[1];
    			String date = fltidPieces[2] + ":"  + fltidPieces[3];
				String from = fltidPieces[4];
				String to = fltidPieces[5];
				
				// This is null when the date does not parse, and the lookup still runs with that
				// null.
				String scheddepart = parseAlertDate(date);
	    		FlightViewDbHelper dbHelper = new FlightViewDbHelper(ctx);
	    		Cursor c = null;
	    		long rowid = -1;
	    		UtilFlight uf = null;
	    		try
	    		{
		    		dbHelper.open();
		    		c = dbHelper.fetchFlight(from, airline, number, scheddepart);
		    		if (c != null && c.getCount() > 0)
		    		{
		    			// Every matching row is refreshed from the web service. rowid and uf end
		    			// up holding the last row.
		    			for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
		    			{
		    				rowid = c.getLong(c.getColumnIndexOrThrow("_id"));
		    				String acid = airline + number;
		    				// The network query runs while this cursor and helper are still open.
		    				// updateFlightStatus opens its own helper.
		    				updateFlightStatus(ctx, rowid, acid);
		    				
		    				// we will generate the alert for the last flight returned, not sure if there would ever be more than 1
		    				uf = new UtilFlight(c);
		    			}
		    		}
		    	}
	    		catch (Exception ex)
	    		{
	    			// A failure on the first row leaves uf null, so no alert is raised below.
	    			Log.e(TAG, "exception looking up flight", ex);
	    			Log.e(TAG, "from=" + from + ",airline=" + airline + ",number=" + number + ",schedDepart=" + scheddepart);
					GCMEventHistory.addEvent(ctx, "exception retrieving flight from database: " + ex.getMessage());
	    		}
	    		finally
	    		{
					if (c != null)
						c.close();
					if (dbHelper != null)
						dbHelper.close();
	    		}

				// Both values must be set, and -1 is the not-found value for rowid.
				if (uf == null || (rowid == -1))
				{
					Log.d(TAG, "error retrieving data to generate alert");
				}
				else
				{
					Log.d(TAG, "generating alert for: " + airline + number);
					// send the bundle so that alert icon and allowSnooze can be determined
					Bundle bundle = new Bundle();
					bundle = uf.populateBundle(bundle);
					Util.generateAlert(ctx, rowid, airline + number + " " + from + " to " + to, message, bundle, true);
	    			GCMEventHistory.addEvent(ctx, "onMessage() - alert generated");
				}
			}
			else
			{
				// a null or diagnostic fltid means a diagnostic message came through
    			Log.d(TAG, "onMessage() - fltid is null or diagnostic, generating generic alert");
				GCMEventHistory.addEvent(ctx, "received alert for " + fltid + ", msg=" + message);
				
				// A rowid of -1 and a null bundle mark an alert that is not tied to a saved
				// flight.
				Util.generateAlert(ctx, -1, "Diagnostic", message, null, false);
			}
    	}
    	else
    	{
			Log.d(TAG, "onMessage() - no extras passed, cannot generate alert");
			GCMEventHistory.addEvent(ctx, "extras package from server is empty, unable to generate alert");
    	}
		Log.d(TAG, "onMessage() - end");
    }
    
    /**
     * updates the flight status and returns whether it was a successful query or not
     * 
     * @param ctx
     * @param rowid row id of the saved flight
     * @param acid airline and flight number, used for logging
     * @return true if the flight query succeeded
     */
    protected boolean updateFlightStatus(Context ctx, long rowid, String acid)
    {
    	Log.d(TAG, "updateFlightStatus() - begin");
    	boolean result = false;
        
        // prepare the query
        FlightViewDbHelper dbHelper = new FlightViewDbHelper(ctx);
        // The helper is closed before the web call, so the database is not held open during the
        // network request.
        dbHelper.open();
        
        // get the query and scheddepart and get the status for the flight
        String query = dbHelper.fetchFlightField(rowid, "query");
        String scheddepart = dbHelper.fetchFlightField(rowid, "scheddepart");
        
        dbHelper.close();
        
        // setup the query and make the call to the webservice
        if (query != null)
        {
        	String queryString = Util.getQuery(ctx, query);
        	FlightQuery fq = new FlightQuery(ctx, queryString, null, scheddepart, true);

        	try {
	            // A successful call with no results object counts as a failure. Zero flights found
	            // still counts as success.
	            result = fq.getSuccess();
	            if (result)
	            {
					FlightResults fr = fq.getResults();
					if (fr == null)
					{
						result = false;
					}
					else if (fr.getNumFlights() > 0)
					{
						Log.d(TAG, "flight " + acid + " updated");
					}
					else
					{
						Log.d(TAG, "flight " + acid + " not found, no updates");
					}
	            }
	            else
	            {
					Log.d(TAG, "flight query failed");
	            }
        	} catch (Exception ex) {
        		result = false;
        		// Any exception is turned into a false result, so onMessage keeps going and can
        		// still raise the alert.
        		ex.printStackTrace();
        	}
        }
        else
        {
        	// if the query was not found, then the flight was deleted, just let the method return
			Log.d(TAG, "flight was deleted while updating, no query string found in db");
        }

		Log.d(TAG, "updateFlightStatus() - end: " + result);
        return result;
    }
    
    /**
     * Converts the date from an alert to the schedule date format.
     * 
     * @param alertDate date in the form yyyyMMdd:HHmm
     * @return the formatted date, or null if it can not be parsed
     */
    protected String parseAlertDate(String alertDate)
    {
    	String result = null;
    	try
    	{
    		Date d = ALERT_DATE_FORMAT.parse(alertDate);
    		// Reformats into Flight.SCHEDFORMAT, the form fetchFlight is queried with for
    		// scheddepart.
    		result = Flight.SCHEDFORMAT.format(d);
    	}
    	catch (ParseException pEx)
    	{
    		Log.e(TAG, "error parsing date from alert: " + alertDate, pEx);
   		}
    	
    	return result;
    }

    // counter to track the number of SERVICE_NOT_AVAILABLE errors that have been thrown
    protected static long snaCounter = 0;
    
	/*
	 * Called on recoverable error
	 * @see com.google.android.gcm.GCMBaseIntentService#onRecoverableError(android.content.Context, java.lang.String)
	 */
    @Override
    protected boolean onRecoverableError(Context ctx, String errorId)
    {
    	Log.d(TAG, "Received recoverable error: " + errorId);
    	GCMEventHistory.addEvent(ctx, "Received recoverable error: " + errorId);
    	
    	// log the recoverable error using the default SDK implementation
	    boolean result = super.onRecoverableError(ctx, errorId);
    	
	    // increment the SNA counter if we received a SERVICE_NOT_AVAILABLE error
    	if (errorId.equals("SERVICE_NOT_AVAILABLE"))
    	{
    		// The counter is static, so it spans service instances in the process. It resets only
    		// in onRegistered or when the process restarts.
    		snaCounter++;
    		
    		// set or reset the error string
    		GCMUtil.setRegistrationError(ctx, errorId);
    		
    		Log.d(TAG, "onRecoverableError() - SNA error count = " + snaCounter);
    		// Alerts fire only on exact equality, at 7 and at 14, not on every error in between.
    		if (snaCounter == MIN_ALERT_COUNT) // minimum # to first pop up a notice to the user about problems receiving notifications
    		{
        		Log.d(TAG, "onRecoverableError() - min alert count reached, alerting user");
        		GCMUtil.generateAlertsError(ctx);
    		}
    		else if (snaCounter == MAX_ALERT_COUNT) // maximum # to pop up a notice to the user about problems receiving notifications and discontinue retries
    		{
        		Log.d(TAG, "onRecoverableError() - max alert count reached, alerting user and stopping retries");
        		GCMUtil.generateAlertsError(ctx);
    			// Returning false stops further retries. From 14 on, every SERVICE_NOT_AVAILABLE
    			// error returns false.
    			result = false;
    		}
    		else if (snaCounter > MAX_ALERT_COUNT)
    		{
        		Log.d(TAG, "onRecoverableError() - max alert count exceeded, no more retries");
    			result = false;
    		}
    	}
		// Other error ids keep the base class's answer.
		return result;
    }	
}
