package com.belnovia.fcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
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
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Builds FNAS request URLs and sends each one on its own background thread. Failures are reported
 * through FcmUtil's registration error rather than returned to the caller.
 */
public class FnasRegistrar
{
	public static final String ERROR_REGISTER = "ERROR_REGISTER";
	public static final String ERROR_UNREGISTER = "ERROR_UNREGISTER";
	public static final String ERROR_ENABLE_ALERT = "ERROR_ENABLE_ALERT";
	public static final String ERROR_DISABLE_ALERT = "ERROR_DISABLE_ALERT";
	public static final String ERROR_NOT_REGISTERED = "NOT_REGISTERED";
	static final String TAG = "FnasRegistrar";
	static final String ACTION = "action=";
	static final String ACTION_REGISTER = "registrationidupdate";
	static final String ACTION_UNREGISTER = "unregisterdevice";
	static final String ACTION_ENABLE_ALERT = "register";
	static final String ACTION_DISABLE_ALERT = "unregister";
	static final String ACTION_CONVERT_TO_FCM = "cvtgcm";
	static final String DEVTOK = "devtok="; 
	static final String NEWDEVTOK = "newdevtok="; 
	static final String FLTID = "fltid="; 
	static final String APPID = "appid="; 
	static final String APPVER = "appver="; 
	/**
	 * Maps an action to the error tag used when the server answers 400 or above. The convert
	 * action has no entry, so its lookup yields null.
	 */
	static Map<String, String> actionErrorMap;

	static 
	{
		actionErrorMap = new HashMap<String, String>();
		actionErrorMap.put(ACTION_REGISTER, ERROR_REGISTER);
		actionErrorMap.put(ACTION_UNREGISTER, ERROR_UNREGISTER);
		actionErrorMap.put(ACTION_ENABLE_ALERT, ERROR_ENABLE_ALERT);
		actionErrorMap.put(ACTION_DISABLE_ALERT, ERROR_DISABLE_ALERT);
	}

	/**
	 * Asynchronous background thread to perform http request
	 */
	public static class RequestRunnable implements Runnable {
		/**
		 * Number of retries after the first attempt, so an action makes at most 6 requests.
		 */
		private static final int RETRY_LIMIT = 5;
		protected String mUrl;
		protected Context mCtx;
		protected String mAction;
		protected UtilFlight mFlight;
		protected CleanupAlertsRunner.CleanupHandler mHandler;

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
				int statusCode = res.getStatusLine().getStatusCode();
				Log.d(TAG, "run() - response=" + statusCode + " for " + mUrl);
				FcmEventHistory.addEvent(mCtx, "run() - response=" + statusCode + " for " + mUrl);

				//  retry logic if response is not success
				int count = 0;
				// Any status of 400 or more is retried after a 60 second sleep. That gives up to
				// about five minutes of waiting on this thread before giving up.
				while (statusCode >= 400 && count < RETRY_LIMIT) {
					try {
						// An interrupt is swallowed, so it only shortens that one wait.
						Thread.sleep(60000);
					}
					catch (Exception e) {}
					res = sendRequest();
					statusCode = res.getStatusLine().getStatusCode();
					Log.d(TAG, "run() - retry response=" + statusCode + " for " + mUrl);
					FcmEventHistory.addEvent(mCtx, "run() - retry response=" + statusCode + " for " + mUrl);
					count++;
				}

				// The handler runs once retries are over, whatever the final status.
				if (mAction.equals(ACTION_DISABLE_ALERT)) {
					if (mHandler != null)
						mHandler.enableAlert();
				}

				// On final failure of an enable or disable, the saved alert flag is flipped back
				// before the error is raised.
				if (statusCode >= 400) {
					if (mAction.equals(ACTION_ENABLE_ALERT) || mAction.equals(ACTION_DISABLE_ALERT)) {
						syncSavedAlertValue();
					}

					// set error if response code indicates failure
					FcmUtil.setRegistrationError(mCtx, actionErrorMap.get(mAction) + " code=" + statusCode);
					FcmUtil.generateAlertsError(mCtx);
				}
			}
			catch (Exception e) {
				Log.d(TAG, "run() - exception", e);
				FcmEventHistory.addEvent(mCtx, "run() - exception: " + e.getMessage());
				if (mAction.equals(ACTION_ENABLE_ALERT) || mAction.equals(ACTION_DISABLE_ALERT)) {
					syncSavedAlertValue();
				}
				FcmUtil.setRegistrationError(mCtx, actionErrorMap.get(mAction));
				FcmUtil.generateAlertsError(mCtx);
			}
		}

		/**
		 * Send a single request over http
		 * 
		 * @return server response
		 * @throws Exception  error posting url
		 */
		public HttpResponse sendRequest() throws Exception {
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet(new URI(mUrl));
				HttpResponse res = client.execute(get);
				if (res.getEntity() != null)
					res.getEntity().consumeContent();

				return res;
			}
			finally {
				client.getConnectionManager().shutdown();
			}
		}

		/**
		 * Sync the alert column in the saved flight with the alert status of the flight on the server.
		 * This is to correct the state if the server returns failure response code. 
		 */
		protected void syncSavedAlertValue() {
			// update local database
			String val = "";
			// The value written is the opposite of the failed action: a failed enable stores "0",
			// a failed disable stores "1".
			if (mAction.equals(ACTION_ENABLE_ALERT))
				val = "0";
			else if (mAction.equals(ACTION_DISABLE_ALERT))
				val = "1";
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			dbHelper.open();
			Cursor cursor = null;
			try {
				// look for existing flight
				cursor = dbHelper.fetchFlight(mFlight.mDepartAirport, mFlight.mAirline, mFlight.mFlightNumber, mFlight.mSchedDepart);
				if (cursor.getCount() > 0) {

					// flight already exist, update it
					cursor.moveToFirst();
					// Every saved row matching the flight is updated, not just the first.
					while (!cursor.isAfterLast()) {
						long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						ContentValues values = new ContentValues();
						values.put("_id", rowId);
						values.put("alert", val);
						if (!dbHelper.updateFlight(values, null)) {
							Log.d(TAG, "syncSavedAlerts() - database not updated");
						}
						cursor.moveToNext();
					}
				}
				else {
					Log.d(TAG, "run() - flight not found: " + mFlight.mAirline + mFlight.mFlightNumber);
				}
			} catch (Exception e) {
				Log.e(TAG, "run() - exception looking up flight", e);
			}
			finally {
				if (cursor != null)
				{
					cursor.close();
				}
				dbHelper.close();
			}
		}
	}

	/**
	 * Statuses are matched exactly and case-sensitively against mFlightStatus. 7 is only the
	 * initial capacity.
	 */
	protected static List<String> DONOTALERT_STATUS = new ArrayList<String>(7);

	static {
		DONOTALERT_STATUS.add("Arrived");
		DONOTALERT_STATUS.add("Arrived - Diverted");
		DONOTALERT_STATUS.add("Arrived - Recovered");
		DONOTALERT_STATUS.add("Cancelled");
		DONOTALERT_STATUS.add("Landed");
		DONOTALERT_STATUS.add("Landed - Diverted");
		DONOTALERT_STATUS.add("Landed - Recovered");
		DONOTALERT_STATUS.add("Past Flight");
		DONOTALERT_STATUS.add("PastFlight");
		DONOTALERT_STATUS.add("Unmatched Flight - No Status");
	}

	/**
	 * Run registrationidupdate action on FNAS server.
	 * 
	 * @param ctx
	 * @param regid
	 */
	public static void register(final Context ctx, final String regid) {
		try {
			// The regid argument is sent as devtok and the stored id as newdevtok.
			if (validateRegistrationId(ctx, ACTION_REGISTER)) {
				Log.d(TAG, "register() - making request to register new id");
				String url = buildBaseUrl(ctx, ACTION_REGISTER, null, regid);
				RequestRunnable req = new RequestRunnable(ctx, ACTION_REGISTER, url, null, null);
				Thread th = new Thread(req);
				th.start();
			}
		}
		catch (Exception e) {
			FcmEventHistory.addEvent(ctx, "Unable to register, problem building base url");
			FcmUtil.setRegistrationError(ctx, ERROR_REGISTER);
			FcmUtil.generateAlertsError(ctx);
		}
	}

	/**
	 * Run unregisterdevice action on FNAS server.
	 * 
	 * @param ctx
	 * @param regid
	 */
	public static void unregister(final Context ctx, final String regid) {
		// regid is only logged. The URL carries the stored registration id, and no registration
		// check is made first.
		Log.d(TAG, "unregister() - sending request, id=" + regid);
		try {
			String url = buildBaseUrl(ctx, ACTION_UNREGISTER, null, null);
			RequestRunnable req = new RequestRunnable(ctx, ACTION_UNREGISTER, url, null, null);
			Thread t = new Thread(req);
			t.start();
		}
		catch (Exception e) {
			FcmEventHistory.addEvent(ctx, "Unable to unregister, problem building base url");
			FcmUtil.setRegistrationError(ctx, ERROR_UNREGISTER);
			FcmUtil.generateAlertsError(ctx);
		}
	}

	/**
	 * Activate flight on FNAS server.
	 * 
	 * @param ctx
	 * @param flight
	 */
	public static void enableAlert(final Context ctx, final UtilFlight flight) {

		// No request is sent for these statuses, and no error is set.
		if (DONOTALERT_STATUS.contains(flight.mFlightStatus)==true) {
			Log.d(TAG, "enableAlert() - flight is terminated, past or unmatched - not enabling alerts, status="+flight.mFlightStatus+",flight="+flight.mAirline+flight.mFlightNumber);
		}
		else {
			if (validateRegistrationId(ctx, ACTION_ENABLE_ALERT)) {
				try {
					// Too-old flights are skipped silently. An exception reaching the catch comes
					// from building the URL.
					if (canEnableAlert(flight)) {
						Log.d(TAG, "enableAlert() - sending request, flight=" + flight.mAirline + flight.mFlightNumber);
						Log.d(TAG, "enableAlert() - schedDepart=" + flight.mSchedDepartFull);
						String url = buildBaseUrl(ctx, ACTION_ENABLE_ALERT, flight, null);
						RequestRunnable req = new RequestRunnable(ctx, ACTION_ENABLE_ALERT, url, flight, null);
						Thread th = new Thread(req);
						th.start();
					}
					else {
						Log.d(TAG, "enableAlert() - cannot enable alert for flight=" + flight.mAirline + flight.mFlightNumber + ", it is too far in the past");
					}
				}
				catch (Exception e) {
					FcmEventHistory.addEvent(ctx, "Unable to enable alert, problem building base url");
					FcmUtil.setRegistrationError(ctx, ERROR_ENABLE_ALERT);
					FcmUtil.generateAlertsError(ctx);
				}
			}
		}
	}

	/**
	 * Deactivate flight on FNAS server.
	 * 
	 * @param ctx
	 * @param flight
	 */
	public static void disableAlert(final Context ctx, final UtilFlight flight) {
		if (validateRegistrationId(ctx, ACTION_DISABLE_ALERT)) {
			Log.d(TAG, "disableAlert() - sending request, flight=" + flight.mAirline + flight.mFlightNumber);
			try {
				String url = buildBaseUrl(ctx, ACTION_DISABLE_ALERT, flight, null);
				RequestRunnable req = new RequestRunnable(ctx, ACTION_DISABLE_ALERT, url, flight, null);
				Thread th = new Thread(req);
				th.start();
			}
			catch (Exception e) {
				FcmEventHistory.addEvent(ctx, "Unable to disable alert, problem building base url");
				FcmUtil.setRegistrationError(ctx, ERROR_DISABLE_ALERT);
				FcmUtil.generateAlertsError(ctx);
			}
		}
	}

	/**
	 * Convert an old registration to FCM.
	 * 
	 * @param ctx
	 * @param oldId - old registration id
	 * @param newId - new/FCM registration id
	 */
	public static void convertToFcm(final Context ctx, final String oldId, String newId) {
		if (validateRegistrationId(ctx, ACTION_CONVERT_TO_FCM)) {
			Log.d(TAG, "convertToFcm() - sending request, oldId=" + oldId + ", newId=" + newId);
			try {
				String url = buildBaseUrl(ctx, ACTION_CONVERT_TO_FCM, null, oldId);
				RequestRunnable req = new RequestRunnable(ctx, ACTION_CONVERT_TO_FCM, url, null, null);
				FcmEventHistory.addEvent(ctx, "Converting to FCM oldId=" + oldId + ", newId=" + newId);
				Thread th = new Thread(req);
				th.start();
			}
			catch (Exception e) {
				FcmEventHistory.addEvent(ctx, "Unable to convertToFcm, problem building base url");
				FcmUtil.setRegistrationError(ctx, ERROR_DISABLE_ALERT);
				FcmUtil.generateAlertsError(ctx);
			}
		}
	}

	/**
	 * Ensure we have a valid registration id.
	 * 
	 * @param ctx
	 * @param action
	 * @return true if we have a registration id to run the action
	 */
	protected static boolean validateRegistrationId(Context ctx, String action) {
		
		// ensure we have a valid registration id
		boolean success = true;
		String regId = FcmUtil.getRegistrationId(ctx);
		// A null or empty stored id blocks the action and raises NOT_REGISTERED.
		if (regId == null || regId.equals("")) {
			Log.d(TAG, "registration id invalid attempting action: " + action);
			FcmUtil.setRegistrationError(ctx, ERROR_NOT_REGISTERED);
			FcmEventHistory.addEvent(ctx, "registration id invalid attempting action: " + action);
			FcmUtil.generateAlertsError(ctx);
			success = false;
		}
		return success;
	}

	/**
	 * Build the flight id parameter.
	 * 
	 * @param ctx
	 * @param flight
	 * @return flight id
	 * @throws Exception when there is an issue
	 */
	protected static String buildFlightId(Context ctx, UtilFlight flight) throws Exception {
		// The format is airline:number:<sched>:depart:arrive, where <sched> is mSchedDepartFull or
		// an estimated date:HHmm.
		StringBuilder fltid = new StringBuilder();
		fltid.append(flight.mAirline);
		fltid.append(":");
		fltid.append(flight.mFlightNumber);
		fltid.append(":");
		
		if (flight.mSchedDepartFull != null && flight.mSchedDepartFull.length() > 0) {
			fltid.append(flight.mSchedDepartFull);
			fltid.append(":");
		}
		else {
			// convert 12 hr to 24 hr
			if (flight.mSchedDepart != null && flight.mSchedDepart.length() > 0) {
				addEstimatedDateTime(ctx, fltid, flight);
				Log.d(TAG, "saved flight, no full sched depart, estimating: " + fltid.toString());
				FcmEventHistory.addEvent(ctx, "saved flight, no full sched depart: " + fltid.toString());
			}
			else {
				FcmEventHistory.addEvent(ctx, "No scheduled departure for: " + flight.mAirline + flight.mFlightNumber);
				// Thrown when both schedule fields are empty. Callers report it as a URL build
				// failure.
				throw new Exception("No scheduled departure for: " + flight.mAirline + flight.mFlightNumber);
			}
		}
		fltid.append(flight.mDepartAirport);
		fltid.append(":");
		fltid.append(flight.mArriveAirport);
		Log.d(TAG, "fltid=" + fltid.toString());

		return fltid.toString();
	}

	/**
	 * For a flight with a non-full scheduled departure time, estimate the full datetime.  This will happen on a saved
	 * flight. Use the query date with original scheduledDepart.
	 * 
	 * @param ctx
	 * @param fltid
	 * @param flight
	 */
	protected static void addEstimatedDateTime(Context ctx, StringBuilder fltid, UtilFlight flight) {
		try {
			// append the query date followed by the departure time as HHmm
			String q = getRealDepartDate(flight);
			// With no depdate in the query nothing is appended, so the id then lacks the schedule
			// part.
			if (!q.equals("")) {
				Date schedDate = Flight.QUERYFORMAT.parse(q);
				fltid.append(Flight.QUERYFORMAT.format(schedDate));
				fltid.append(":");
	
				// build time based on original scheduled departure
				Date time = Flight.SCHEDFORMAT.parse(flight.mSchedDepart);
				Calendar cal = Calendar.getInstance();
				cal.setTime(time);
				int saved24Hr = cal.get(Calendar.HOUR_OF_DAY);
				// Zero-pads to HHmm. For example, 7:05 becomes "0705".
				if (saved24Hr < 10) {
					fltid.append("0");
				}
				fltid.append(saved24Hr);
				int saved24Min = cal.get(Calendar.MINUTE);
				if (saved24Min < 10) {
					fltid.append("0");
				}
				fltid.append(saved24Min);
				
				fltid.append(":");
			}
		}
		catch (ParseException pe) {
			FcmEventHistory.addEvent(ctx, "ParseException in buildFlightId(): " + pe.getMessage());
			// The re-query only feeds the event history; the id is then refused, as the date may
			// already have been appended without its time.
			FlightQuery flightQuery = new FlightQuery(ctx, flight.mQuery, null, new FlightQueryInfo(true));
			if (flightQuery.getResults() != null && flightQuery.getResults().getNumFlights()>0) {
				FcmEventHistory.addEvent(ctx, "Re-query schedDepart=" + flightQuery.getResults().getFlight(0).getSchedDepart() + ", original schedDepart=" + flight.mSchedDepart);
			}
			else {
				FcmEventHistory.addEvent(ctx, "Re-query returned no results or failed, original schedDepart=" + flight.mSchedDepart);
				StringWriter sw = new StringWriter();
				pe.printStackTrace(new PrintWriter(sw));
				FcmEventHistory.addEvent(ctx, sw.toString());
			}
			pe.printStackTrace();
			throw new RuntimeException(pe);
		}
	}

	/**
	 * Build URL to hit fnas server.
	 * 
	 * @param ctx
	 * @param action
	 * @param flight
	 * @param regidParam - used when performing a convert to fcm
	 * @return the full url
	 */
	protected static String buildBaseUrl(Context ctx, String action, UtilFlight flight, String regidParam) throws Exception {
		StringBuilder url = new StringBuilder(ctx.getString(R.string.fnas_url));
		url.append(ACTION);
		url.append(action);
		url.append("&");

		// Parameter values are appended as-is, without URL encoding.
		if (action.equals(ACTION_ENABLE_ALERT) || action.equals(ACTION_DISABLE_ALERT)) {
			String fltid = buildFlightId(ctx, flight);
			url.append(FLTID);
			url.append(fltid);
			url.append("&");

			url.append(DEVTOK);
			url.append(FcmUtil.getRegistrationId(ctx));
			url.append("&");
		}
		else if (action.equals(ACTION_REGISTER) || action.equals(ACTION_CONVERT_TO_FCM)) {
			// For convert, the old id goes in devtok. For register, it is the regid passed to
			// register().
			if (regidParam != null) {
				url.append(DEVTOK);
				url.append(regidParam);
				url.append("&");
			}

			url.append(NEWDEVTOK);
			url.append(FcmUtil.getRegistrationId(ctx));
			url.append("&");
		}
		else if (action.equals(ACTION_UNREGISTER)) {
			url.append(DEVTOK);
			url.append(FcmUtil.getRegistrationId(ctx));
			url.append("&");
		}

		url.append(APPID);
		url.append(Util.getFcmAppId(ctx));
		url.append("&");
		url.append(APPVER);
		url.append(Util.getAppVersion(ctx));

		Log.d(TAG, "url=" + url.toString());
		return url.toString();
	}

	/**
	 * Only enable alerting on a flight that has not occurred yet.  FNAS cannot perform alerting on flights in the past.
	 * 
	 * @param flight
	 * @return true if we are good to enable alerts
	 */
	protected static boolean canEnableAlert(UtilFlight flight) {

		boolean alert = false;
		try {
			String d = getRealDepartDate(flight);
			if (!d.equals("")) {
				Date flightDate = Flight.QUERYFORMAT.parse(d);
				Calendar flightCal = Calendar.getInstance();
				flightCal.setTime(flightDate);

				Calendar yesterday = Calendar.getInstance();
				// Rolling DAY_OF_YEAR wraps within the same year. On a year's first day it gives
				// that year's last day, hence the year correction below.
				yesterday.roll(Calendar.DAY_OF_YEAR, false);
				if (yesterday.get(Calendar.MONTH) == Calendar.DECEMBER && yesterday.get(Calendar.DAY_OF_MONTH) == 31) {
					// rolled back from Jan 1, so move back to the previous year
					yesterday.roll(Calendar.YEAR, false);
				}
				// The cutoff is midnight at the start of yesterday. Any flight dated yesterday or
				// later passes.
				yesterday.set(Calendar.HOUR_OF_DAY, 0);
				yesterday.set(Calendar.MINUTE, 0);
				yesterday.set(Calendar.SECOND, 0);
				yesterday.set(Calendar.MILLISECOND, 0);

				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS");
				Log.d(TAG, "canEnableAlert() - depart=" + sdf.format(flightCal.getTime()) + ", yesterday=" + sdf.format(yesterday.getTime()));

				// A missing date or a parse failure leaves alert false.
				if (!flightCal.before(yesterday))
					alert = true;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "canEnableAlert()", e);
		}

		return alert;
	}

	/*
	 * Return the actual date we are querying.  This deals with "today button".
	 */
	public static String getRealDepartDate(UtilFlight flight) {

		String d = "";
		String q = "depdate=";

		int i = flight.mQuery.indexOf(q);
		if (i != -1) {
			// Takes everything after "depdate=" to the end of the query, including any later
			// parameters. It returns "" when the key is absent.
			d = flight.mQuery.substring(i + q.length(), flight.mQuery.length());
		}

		return d;
	}
}
