package com.belnovia.userdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call of the user-account and trip-sync web API. Creating an instance queues the call; the
 * calls run one after another on a single background thread, so a sync sends its trip changes in
 * the order SyncManager issued them. The request is a form POST to R.string.userdb_url with the
 * field Command (the code below), the device's AppDeviceInfoId, the session Cookie once logged in,
 * and every Bundle value whose key does not start with "_" (those keys stay on the device). The
 * reply is a JSON object with "Success" and, on failure, "Code", "Reason" and
 * "DetailedInformation".
 *
 * The result is applied on the device (session cookie, profile and password rules in preferences,
 * trip and flight rows and their server ids in the database) and then sent to the handler as
 * Message.what = code, arg1 = 1 on success (0 otherwise), arg2 = the reply's Code, obj = this.
 *
 * Codes: 0 sign up, 1 log in, 2 get profile, 3 set profile, 4 change password, 5 device info,
 * 6 password rules, 7 reset password, 8 add email, 9 make email primary, 10 delete email,
 * 11 sync after login, 12 fetch a trip whose local copy is in conflict, 13 create a trip with its
 * flights, 14 delete a trip, 15 add a flight, 16 delete a flight, 17 create or update a trip,
 * 18 sync, 19 merge two trips, 20 create or update a flight, 22 link a Facebook login with the
 * account password, 23 Facebook login, 24 Facebook sign-up.
 */
public class UserDbApi implements Runnable {
	private static final String TAG = "UserDbApi";

	// Reply codes the callers and this class act on
	private static final int CODE_NOT_LOGGED_IN = 102;
	private static final int CODE_USER_NOT_FOUND = 305;
	private static final int CODE_NOT_FOUND = 404;
	private static final int CODE_CONFLICT = 409;

	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "UserDbApi");
			t.setDaemon(true);
			return t;
		}
	});

	private Context mCtx;
	private Handler mHandler;
	private int mCode;
	private Bundle mParams;
	private volatile String mResponse = null;
	private volatile boolean mRunning = false;
	private volatile boolean mCancelled = false;

	public UserDbApi(Context ctx, Handler handler, int code, Bundle params) {
		mCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mHandler = handler;
		mCode = code;
		mParams = (params != null) ? params : new Bundle();

		// The home screen asks for the profile on a timer; those requests follow the profile
		// request limits that the control file sets.
		if (mCode == 2 && "Home".equals(mParams.getString("_Caller"))) {
			Util.FVPreferences prefs = Util.readPreferences(mCtx);
			if (!isProfileRequestDue(prefs)) {
				return;
			}
			prefs.mProfileLastRequestTime = System.currentTimeMillis();
			Util.writePreferences(mCtx, prefs);
		}

		mRunning = true;
		sExecutor.execute(this);
	}

	/**
	 * The call's fields; after a reply that carries the user's profile they also hold the
	 * profile as the server returned it.
	 */
	public Bundle getParams() {
		return mParams;
	}

	/**
	 * The reply text, null until a reply arrived.
	 */
	public String getResponse() {
		return mResponse;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Marks the call cancelled: its reply is no longer applied, and the handler still gets the
	 * message so the caller can close its progress display.
	 */
	public void stop() {
		mCancelled = true;
	}

	@Override
	public void run() {
		boolean success = false;
		int code = 0;
		try {
			if (Util.checkNetwork(mCtx) && !alreadyOnServer()) {
				mResponse = post(buildForm());
				JSONObject reply = new JSONObject(mResponse);
				success = reply.optBoolean("Success", false);
				code = reply.optInt("Code", 0);
				if (!mCancelled) {
					apply(reply, success, code);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "call " + mCode + " failed", e);
			success = false;
		}
		mRunning = false;
		if (mHandler != null) {
			Message msg = Message.obtain(mHandler, mCode, success ? 1 : 0, code, this);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * A Home profile request is due when logged in and the request interval has passed, or,
	 * within the interval, while failed attempts are below the maximum.
	 */
	private static boolean isProfileRequestDue(Util.FVPreferences prefs) {
		if (prefs.mCookie == null || prefs.mCookie.equals("")) {
			return false;
		}
		long since = System.currentTimeMillis() - prefs.mProfileLastRequestTime;
		if (since >= prefs.mProfileRequestIntervalMinimumSeconds * 1000L) {
			return true;
		}
		return prefs.mProfileRequestAttempts > 0 && prefs.mProfileRequestAttempts < prefs.mProfileAttemptCountMaximum;
	}

	/**
	 * A new trip (13) or flight (15) is sent once: the database helper and a running sync can both
	 * queue the same new row, and the call that runs second finds the server id the first one
	 * stored.
	 */
	private boolean alreadyOnServer() throws Exception {
		final long row = getRow();
		if ((mCode != 13 && mCode != 15) || row <= 0) {
			return false;
		}
		final boolean[] sent = { false };
		withDb(new DbTask() {
			public void run(FlightViewDbHelper db) throws Exception {
				Cursor c = (mCode == 13) ? db.fetchTrip(row) : db.fetchFlight(row);
				if (c != null) {
					if (c.getCount() > 0) {
						String apiid = c.getString(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_APIID));
						sent[0] = apiid != null && !apiid.equals("");
					}
					c.close();
				}
			}
		});
		return sent[0];
	}

	private Map<String, String> buildForm() {
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("Command", Integer.toString(mCode));
		form.put("AppDeviceInfoId", prefs.mAppDeviceInfoId);
		if (prefs.mCookie != null && !prefs.mCookie.equals("")) {
			form.put("Cookie", prefs.mCookie);
		}
		for (String key : mParams.keySet()) {
			if (key.startsWith("_")) {
				continue;
			}
			Object value = mParams.get(key);
			if (value != null) {
				form.put(key, String.valueOf(value));
			}
		}
		// The trip to fetch travels as the call's TripId.
		if (mCode == 12) {
			form.put("TripId", mParams.getString("_ApiId"));
		}
		return form;
	}

	private String post(Map<String, String> form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(field.getKey(), "UTF-8"));
			body.append('=');
			body.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		byte[] bytes = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(mCtx.getString(R.string.userdb_url)).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			int status = conn.getResponseCode();
			InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			if (in != null) {
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
				in.close();
			}
			return new String(buffer.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Applies a reply on the device before the handler hears of it.
	 */
	private void apply(JSONObject reply, boolean success, int code) throws Exception {
		switch (mCode) {
		case 0:
		case 1:
		case 22:
		case 23:
		case 24:
			if (success) {
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				prefs.mCookie = reply.optString("Cookie", "");
				Util.writePreferences(mCtx, prefs);
				applyProfile(reply.optJSONObject("UserProfile"));
				// A new session takes the account's trips and sends the ones made offline.
				new SyncManager(mCtx, true);
			}
			break;
		case 2:
		case 3:
		case 8:
		case 9:
		case 10:
			if (success) {
				applyProfile(reply.optJSONObject("UserProfile"));
			}
			if (mCode == 2 && "Home".equals(mParams.getString("_Caller"))) {
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				prefs.mProfileRequestAttempts = success ? 0 : prefs.mProfileRequestAttempts + 1;
				Util.writePreferences(mCtx, prefs);
			}
			break;
		case 6:
			if (success) {
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				prefs.mPasswordText = reply.optString("PasswordText", prefs.mPasswordText);
				Util.writePreferences(mCtx, prefs);
			}
			break;
		case 11:
		case 18:
			if (success) {
				applySync(reply.optJSONArray("Trips"));
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				prefs.mLastSynced = reply.optString("SyncTime", prefs.mLastSynced);
				Util.writePreferences(mCtx, prefs);
			}
			break;
		case 12:
			if (success) {
				withDb(new DbTask() {
					public void run(FlightViewDbHelper db) throws Exception {
						long row = getRow();
						if (row <= 0) row = findTripRow(db, mParams.getString("_ApiId"));
						if (row > 0) applyServerTrip(db, reply.getJSONObject("Trip"), row);
					}
				});
			} else if (code == CODE_NOT_FOUND) {
				withDb(new DbTask() {
					public void run(FlightViewDbHelper db) throws Exception {
						long row = getRow();
						if (row <= 0) row = findTripRow(db, mParams.getString("_ApiId"));
						if (row > 0) db.deleteTrip(row, null);
					}
				});
			}
			break;
		case 13:
			if (success) {
				withDb(new DbTask() {
					public void run(FlightViewDbHelper db) throws Exception {
						applyNewTrip(db, reply.getJSONObject("Trip"), getRow());
					}
				});
			}
			break;
		case 14:
			if (success || code == CODE_NOT_FOUND) {
				deleteTripRow(getRow());
			} else if (code == CODE_CONFLICT) {
				markTripConflict(mParams.getString("TripId"));
			}
			break;
		case 15:
		case 20:
			if (success) {
				withDb(new DbTask() {
					public void run(FlightViewDbHelper db) throws Exception {
						JSONObject flight = reply.getJSONObject("Flight");
						ContentValues cv = new ContentValues();
						cv.put(FlightViewDbHelper.KEY_ROWID, getRow());
						cv.put(FlightViewDbHelper.KEY_APIID, flight.optString("TripFlightId"));
						cv.put(FlightViewDbHelper.KEY_TRIPAPIID, mParams.getString("TripId"));
						cv.put(FlightViewDbHelper.KEY_CREATEDUTC, flight.optString("CreatedUtc"));
						cv.put(FlightViewDbHelper.KEY_UPDATEDUTC, flight.optString("UpdatedUtc"));
						cv.put(FlightViewDbHelper.KEY_SYNCSTATE, FlightViewDbHelper.SYNCSTATE_SYNCED);
						if (getRow() > 0) db.updateFlight(cv, null);
					}
				});
			} else if (code == CODE_NOT_FOUND || code == CODE_CONFLICT) {
				markTripConflict(mParams.getString("TripId"));
			}
			break;
		case 16:
			if (success || code == CODE_NOT_FOUND) {
				final long row = getRow();
				if (row > 0) {
					withDb(new DbTask() {
						public void run(FlightViewDbHelper db) throws Exception {
							db.deleteFlight(row, null);
						}
					});
				}
			} else if (code == CODE_CONFLICT) {
				markTripConflict(mParams.getString("TripId"));
			}
			break;
		case 17:
			if (success) {
				withDb(new DbTask() {
					public void run(FlightViewDbHelper db) throws Exception {
						JSONObject trip = reply.getJSONObject("Trip");
						ContentValues cv = new ContentValues();
						cv.put(FlightViewDbHelper.KEY_ROWID, getRow());
						cv.put(FlightViewDbHelper.KEY_APIID, trip.optString("TripId"));
						cv.put(FlightViewDbHelper.KEY_CREATEDUTC, trip.optString("CreatedUtc"));
						cv.put(FlightViewDbHelper.KEY_UPDATEDUTC, trip.optString("UpdatedUtc"));
						cv.put(FlightViewDbHelper.KEY_SYNCSTATE, FlightViewDbHelper.SYNCSTATE_SYNCED);
						if (getRow() > 0) db.updateTrip(cv, null);
					}
				});
			} else if (code == CODE_CONFLICT) {
				String tripData = mParams.getString("TripData");
				if (tripData != null) {
					markTripConflict(new JSONObject(tripData).optString("TripId"));
				}
			}
			break;
		case 19:
			if (success) {
				withDb(new DbTask() {
					public void run(FlightViewDbHelper db) throws Exception {
						applyMerge(db, reply.getJSONObject("Trip"), reply.optString("DeletedTripId"));
					}
				});
			}
			break;
		default:
			break;
		}

		// A session the server no longer knows, or an account that is gone, logs the user out.
		if (!success && (code == CODE_NOT_LOGGED_IN || code == CODE_USER_NOT_FOUND) && needsSession()) {
			Util.FVPreferences prefs = Util.readPreferences(mCtx);
			prefs.mCookie = "";
			prefs.mPassword = "";
			Util.writePreferences(mCtx, prefs);
		}
	}

	private boolean needsSession() {
		switch (mCode) {
		case 0:
		case 1:
		case 5:
		case 6:
		case 7:
		case 22:
		case 23:
		case 24:
			return false;
		default:
			return true;
		}
	}

	/**
	 * The local row the call is about: SyncManager and the database helper pass it as "_Row",
	 * as a long or as text.
	 */
	private long getRow() {
		Object row = mParams.get("_Row");
		if (row == null) {
			return -1;
		}
		try {
			return Long.parseLong(row.toString());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Stores the user's profile in preferences and adds it to the call's fields.
	 */
	private void applyProfile(JSONObject profile) throws Exception {
		if (profile == null) {
			return;
		}
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		String home = homeOf(profile);
		prefs.mEmail = profile.optString("EmailAddress", prefs.mEmail);
		prefs.mFirst = profile.optString("FirstName", prefs.mFirst);
		prefs.mLast = profile.optString("LastName", prefs.mLast);
		prefs.mAllowOffers = profile.optString("AllowOffers", "N").equalsIgnoreCase("Y");
		prefs.mAirport = profile.optString("HomeAirport", prefs.mAirport);
		prefs.mAirline = profile.optString("PreferredAirline", prefs.mAirline);
		prefs.mHome = home;
		prefs.mAlternateEmails = join(profile.optJSONArray("AlternateEmails"), ", ");
		prefs.mFacebookEmails = join(profile.optJSONArray("FacebookEmails"), ",");
		prefs.mPasswordDefined = profile.optBoolean("PasswordDefined", prefs.mPasswordDefined);
		prefs.mCreatedUtc = profile.optString("CreatedUtc", prefs.mCreatedUtc);
		prefs.mUpdatedUtc = profile.optString("UpdatedUtc", prefs.mUpdatedUtc);
		prefs.mBirthday = profile.optString("Birthday", prefs.mBirthday);
		prefs.mGender = profile.optString("Gender", prefs.mGender);
		Util.writePreferences(mCtx, prefs);

		// Callers read the returned profile from getParams(), beside the call's own fields, which
		// the reply does not replace; the login password stays with it so that writing these
		// fields back into preferences keeps the login.
		String[] fields = { "EmailAddress", "FirstName", "LastName", "AllowOffers", "HomeAirport",
				"PreferredAirline", "HomeCountry", "HomeState", "OtherLocation", "CreatedUtc", "UpdatedUtc" };
		for (String field : fields) {
			if (profile.has(field) && !mParams.containsKey(field)) {
				mParams.putString(field, profile.optString(field));
			}
		}
		mParams.putString("_Home", home);
		if (!mParams.containsKey("Password")) {
			mParams.putString("Password", prefs.mPassword);
		}
		if (mCode == 24) {
			JSONObject copy = new JSONObject(profile.toString());
			copy.put("_Home", home);
			mParams.putString("Profile", copy.toString());
		}
	}

	/**
	 * The home region as the profile screens show it, the reverse of Util.createHomeBundle.
	 */
	private static String homeOf(JSONObject profile) {
		String country = profile.optString("HomeCountry", "");
		if (country.equals("")) {
			return "";
		} else if (country.equals("US")) {
			return profile.optString("HomeState", "");
		} else if (country.equals("CA")) {
			return "Canada";
		} else if (country.equals("PR")) {
			return "Puerto Rico";
		} else if (country.equals("GB")) {
			return "United Kingdom";
		}
		return "Other";
	}

	private static String join(JSONArray list, String separator) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(list.optString(i));
			}
		}
		return sb.toString();
	}

	private interface DbTask {
		void run(FlightViewDbHelper db) throws Exception;
	}

	private void withDb(DbTask task) throws Exception {
		FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
		db.open();
		try {
			task.run(db);
		} finally {
			db.close();
		}
	}

	private void deleteTripRow(final long row) throws Exception {
		if (row <= 0) {
			return;
		}
		withDb(new DbTask() {
			public void run(FlightViewDbHelper db) throws Exception {
				db.deleteTrip(row, null);
			}
		});
	}

	/**
	 * Marks the local copy of a trip as in conflict with the server; the next sync fetches the
	 * server's copy (code 12).
	 */
	private void markTripConflict(final String tripApiId) throws Exception {
		if (tripApiId == null || tripApiId.equals("") || tripApiId.equals("null")) {
			return;
		}
		withDb(new DbTask() {
			public void run(FlightViewDbHelper db) throws Exception {
				long row = findTripRow(db, tripApiId);
				if (row > 0) {
					ContentValues cv = new ContentValues();
					cv.put(FlightViewDbHelper.KEY_ROWID, row);
					cv.put(FlightViewDbHelper.KEY_SYNCSTATE, FlightViewDbHelper.SYNCSTATE_CONFLICT);
					db.updateTrip(cv, null);
				}
			}
		});
	}

	private static long findTripRow(FlightViewDbHelper db, String apiid) {
		long row = -1;
		if (apiid == null) {
			return row;
		}
		Cursor c = db.fetchTrip(apiid);
		if (c != null) {
			if (c.getCount() > 0) {
				row = c.getLong(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_ROWID));
			}
			c.close();
		}
		return row;
	}

	/**
	 * A full sync: the server's trips replace the local copies that have no pending local
	 * change, new ones are added, and synced trips the server no longer has are removed.
	 */
	private void applySync(final JSONArray trips) throws Exception {
		if (trips == null) {
			return;
		}
		withDb(new DbTask() {
			public void run(FlightViewDbHelper db) throws Exception {
				Set<String> serverIds = new HashSet<String>();
				for (int i = 0; i < trips.length(); i++) {
					JSONObject trip = trips.getJSONObject(i);
					String apiid = trip.optString("TripId");
					serverIds.add(apiid);
					long row = -1;
					int state = FlightViewDbHelper.SYNCSTATE_SYNCED;
					Cursor c = db.fetchTrip(apiid);
					if (c != null) {
						if (c.getCount() > 0) {
							row = c.getLong(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_ROWID));
							state = c.getInt(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_SYNCSTATE));
						}
						c.close();
					}
					if (row <= 0) {
						createLocalTrip(db, trip);
					} else if (state == FlightViewDbHelper.SYNCSTATE_SYNCED) {
						applyServerTrip(db, trip, row);
					}
				}

				List<Long> gone = new ArrayList<Long>();
				Cursor c = db.fetchAllTripsWithState(FlightViewDbHelper.SYNCSTATE_SYNCED);
				if (c != null) {
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						String apiid = c.getString(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_APIID));
						if (apiid != null && !apiid.equals("") && !serverIds.contains(apiid)) {
							gone.add(c.getLong(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_ROWID)));
						}
					}
					c.close();
				}
				for (Long row : gone) {
					db.deleteTrip(row.longValue(), null);
				}
			}
		});
	}

	private void createLocalTrip(FlightViewDbHelper db, JSONObject trip) throws Exception {
		String tripApiId = trip.optString("TripId");
		ContentValues cv = tripValues(db, trip);
		if (!cv.containsKey(FlightViewDbHelper.KEY_NAME)) {
			cv.put(FlightViewDbHelper.KEY_NAME, db.fetchNewTripName());
		}
		Vector<ContentValues> flightCVs = new Vector<ContentValues>();
		JSONArray flights = trip.optJSONArray("Flights");
		if (flights != null) {
			for (int i = 0; i < flights.length(); i++) {
				flightCVs.add(newFlightValues(flights.getJSONObject(i), tripApiId));
			}
		}
		db.createTrip(cv, flightCVs, null);
	}

	/**
	 * Writes the server's copy of a trip over the local row: the trip fields, the booking details
	 * of flights both sides have, the flights only the server has, and removes synced flights
	 * the server no longer lists.
	 */
	private void applyServerTrip(FlightViewDbHelper db, JSONObject trip, long row) throws Exception {
		String tripApiId = trip.optString("TripId");
		Map<String, Long> localIds = new HashMap<String, Long>();
		Map<String, String> localStates = new HashMap<String, String>();
		List<Map<String, String>> local = db.fetchFlightsInTrip(row);
		if (local != null) {
			for (Map<String, String> flight : local) {
				String apiid = flight.get(FlightViewDbHelper.KEY_APIID);
				if (apiid != null && !apiid.equals("")) {
					localIds.put(apiid, Long.valueOf(flight.get(FlightViewDbHelper.KEY_ROWID)));
					localStates.put(apiid, flight.get(FlightViewDbHelper.KEY_SYNCSTATE));
				}
			}
		}

		Set<String> serverIds = new HashSet<String>();
		JSONArray flights = trip.optJSONArray("Flights");
		if (flights != null) {
			for (int i = 0; i < flights.length(); i++) {
				JSONObject flight = flights.getJSONObject(i);
				String apiid = flight.optString("TripFlightId");
				serverIds.add(apiid);
				Long flightRow = localIds.get(apiid);
				if (flightRow == null) {
					// The flight may sit in another local trip, as after a merge.
					Cursor c = db.fetchFlight(apiid);
					if (c != null) {
						if (c.getCount() > 0) {
							flightRow = Long.valueOf(c.getLong(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_ROWID)));
						}
						c.close();
					}
				}
				if (flightRow != null) {
					ContentValues fcv = bookingValues(flight, tripApiId);
					fcv.put(FlightViewDbHelper.KEY_ROWID, flightRow);
					fcv.put(FlightViewDbHelper.KEY_TRIP, row);
					db.updateFlight(fcv, null);
				} else {
					ContentValues fcv = newFlightValues(flight, tripApiId);
					fcv.put(FlightViewDbHelper.KEY_TRIP, row);
					db.createFlight(fcv, null);
				}
			}
		}

		for (Map.Entry<String, Long> flight : localIds.entrySet()) {
			String state = localStates.get(flight.getKey());
			if (!serverIds.contains(flight.getKey())
					&& Integer.toString(FlightViewDbHelper.SYNCSTATE_SYNCED).equals(state)) {
				db.deleteFlight(flight.getValue().longValue(), null);
			}
		}

		// The trip goes last: flight changes recalculate the trip's dates, and this write marks
		// the trip as synced afterwards.
		ContentValues cv = tripValues(db, trip);
		cv.put(FlightViewDbHelper.KEY_ROWID, row);
		db.updateTrip(cv, null);
	}

	/**
	 * After a trip was created with its flights (code 13): the trip and each flight take the
	 * server's ids and times. Flights are matched by airline, number, departure airport and
	 * scheduled departure.
	 */
	private void applyNewTrip(FlightViewDbHelper db, JSONObject trip, long row) throws Exception {
		if (row <= 0) {
			return;
		}
		String tripApiId = trip.optString("TripId");
		List<Map<String, String>> local = db.fetchFlightsInTrip(row);
		JSONArray flights = trip.optJSONArray("Flights");
		List<Map<String, String>> unmatched = new ArrayList<Map<String, String>>();
		for (int i = 0; local != null && i < local.size(); i++) {
			Map<String, String> flight = local.get(i);
			String apiid = flight.get(FlightViewDbHelper.KEY_APIID);
			if (apiid == null || apiid.equals("")) {
				unmatched.add(flight);
			}
		}
		for (int i = 0; flights != null && i < flights.length(); i++) {
			JSONObject server = flights.getJSONObject(i);
			for (Map<String, String> flight : unmatched) {
				if (sameFlight(FlightViewDbHelper.getFlightJson(flight), server)) {
					ContentValues fcv = new ContentValues();
					fcv.put(FlightViewDbHelper.KEY_ROWID, Long.parseLong(flight.get(FlightViewDbHelper.KEY_ROWID)));
					fcv.put(FlightViewDbHelper.KEY_APIID, server.optString("TripFlightId"));
					fcv.put(FlightViewDbHelper.KEY_TRIPAPIID, tripApiId);
					fcv.put(FlightViewDbHelper.KEY_CREATEDUTC, server.optString("CreatedUtc"));
					fcv.put(FlightViewDbHelper.KEY_UPDATEDUTC, server.optString("UpdatedUtc"));
					fcv.put(FlightViewDbHelper.KEY_SYNCSTATE, FlightViewDbHelper.SYNCSTATE_SYNCED);
					db.updateFlight(fcv, null);
					unmatched.remove(flight);
					break;
				}
			}
		}

		// The trip goes last, after the flight writes have recalculated its dates.
		ContentValues cv = new ContentValues();
		cv.put(FlightViewDbHelper.KEY_ROWID, row);
		cv.put(FlightViewDbHelper.KEY_APIID, tripApiId);
		cv.put(FlightViewDbHelper.KEY_CREATEDUTC, trip.optString("CreatedUtc"));
		cv.put(FlightViewDbHelper.KEY_UPDATEDUTC, trip.optString("UpdatedUtc"));
		cv.put(FlightViewDbHelper.KEY_SYNCSTATE, FlightViewDbHelper.SYNCSTATE_SYNCED);
		db.updateTrip(cv, null);
	}

	private static boolean sameFlight(JSONObject a, JSONObject b) {
		String[] keys = { "AirlineCode", "FlightNumber", "DepAirportCode", "SchedDepartureLocal" };
		for (String key : keys) {
			if (!a.optString(key).equals(b.optString(key))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * After a merge (code 19): the flights of the removed trip move to the kept trip, the removed
	 * trip goes, and the kept trip takes the server's copy.
	 */
	private void applyMerge(FlightViewDbHelper db, JSONObject trip, String deletedTripId) throws Exception {
		String keptId = trip.optString("TripId");
		long keptRow = findTripRow(db, keptId);
		long deletedRow = findTripRow(db, deletedTripId);
		if (keptRow > 0 && deletedRow > 0) {
			List<Map<String, String>> moving = db.fetchFlightsInTrip(deletedRow);
			if (moving != null) {
				for (Map<String, String> flight : moving) {
					ContentValues fcv = new ContentValues();
					fcv.put(FlightViewDbHelper.KEY_ROWID, Long.parseLong(flight.get(FlightViewDbHelper.KEY_ROWID)));
					fcv.put(FlightViewDbHelper.KEY_TRIP, keptRow);
					fcv.put(FlightViewDbHelper.KEY_TRIPAPIID, keptId);
					db.updateFlight(fcv, null);
				}
			}
		}
		if (deletedRow > 0) {
			db.deleteTrip(deletedRow, null);
		}
		if (keptRow > 0) {
			applyServerTrip(db, trip, keptRow);
		} else {
			createLocalTrip(db, trip);
		}
	}

	/**
	 * Trip row values from a server trip. Dates come as yyyyMMdd and are stored in the
	 * database's compare format; a trip without a name keeps its local name.
	 */
	private static ContentValues tripValues(FlightViewDbHelper db, JSONObject trip) {
		ContentValues cv = new ContentValues();
		String name = text(trip, "Name");
		if (name != null) {
			cv.put(FlightViewDbHelper.KEY_NAME, name);
		}
		String start = text(trip, "StartDate");
		String end = text(trip, "EndDate");
		try {
			if (start != null) cv.put(FlightViewDbHelper.KEY_STARTDATE, Flight.DATECOMPAREFORMAT.format(Flight.QUERYFORMAT.parse(start)));
			if (end != null) cv.put(FlightViewDbHelper.KEY_ENDDATE, Flight.DATECOMPAREFORMAT.format(Flight.QUERYFORMAT.parse(end)));
		} catch (Exception e) {
			Log.e(TAG, "bad trip dates " + start + " " + end, e);
		}
		String notes = text(trip, "Notes");
		cv.put(FlightViewDbHelper.KEY_NOTES, notes != null ? notes : "");
		cv.put(FlightViewDbHelper.KEY_APIID, trip.optString("TripId"));
		cv.put(FlightViewDbHelper.KEY_CREATEDUTC, trip.optString("CreatedUtc"));
		cv.put(FlightViewDbHelper.KEY_UPDATEDUTC, trip.optString("UpdatedUtc"));
		cv.put(FlightViewDbHelper.KEY_SYNCSTATE, FlightViewDbHelper.SYNCSTATE_SYNCED);
		return cv;
	}

	/**
	 * The fields of a saved flight that the user enters (notes, booking details) and its server
	 * ids; the status fields stay as the last status query left them.
	 */
	private static ContentValues bookingValues(JSONObject flight, String tripApiId) {
		ContentValues cv = new ContentValues();
		cv.put(FlightViewDbHelper.KEY_NOTES, orEmpty(text(flight, "Notes")));
		cv.put(FlightViewDbHelper.KEY_BOOKINGAGENT, text(flight, "BookingAgent"));
		cv.put(FlightViewDbHelper.KEY_BOOKINGURL, text(flight, "BookingUrl"));
		cv.put(FlightViewDbHelper.KEY_BOOKINGPHONE, text(flight, "BookingPhone"));
		cv.put(FlightViewDbHelper.KEY_CLASS, text(flight, "ClassType"));
		cv.put(FlightViewDbHelper.KEY_CONFIRMATION, text(flight, "ConfirmationNumber"));
		cv.put(FlightViewDbHelper.KEY_RECORDLOCATOR, text(flight, "RecordLocator"));
		cv.put(FlightViewDbHelper.KEY_SUFFIX, text(flight, "Suffix"));
		cv.put(FlightViewDbHelper.KEY_SCHEDMATCH, flight.optBoolean("IsScheduleMatch", true) ? "true" : "false");
		cv.put(FlightViewDbHelper.KEY_APIID, flight.optString("TripFlightId"));
		cv.put(FlightViewDbHelper.KEY_TRIPAPIID, tripApiId);
		cv.put(FlightViewDbHelper.KEY_CREATEDUTC, flight.optString("CreatedUtc"));
		cv.put(FlightViewDbHelper.KEY_UPDATEDUTC, flight.optString("UpdatedUtc"));
		cv.put(FlightViewDbHelper.KEY_SYNCSTATE, FlightViewDbHelper.SYNCSTATE_SYNCED);
		return cv;
	}

	/**
	 * A new flight row from a server flight: its schedule gives the times and the flight starts
	 * as Scheduled until the next status query. Alerts are off, since this device has not
	 * registered the flight.
	 */
	private static ContentValues newFlightValues(JSONObject flight, String tripApiId) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("active", "1");
		m.put("proposed", "0");
		m.put("airline", orEmpty(text(flight, "AirlineCode")));
		m.put("flightnumber", orEmpty(text(flight, "FlightNumber")));
		m.put("depart", orEmpty(text(flight, "DepAirportCode")));
		m.put("arrive", orEmpty(text(flight, "ArrAirportCode")));
		m.put("status", "Scheduled");
		m.put("scheddepart", "");
		m.put("departcompare", "");
		m.put("departcompareutc", "");
		m.put("schedarrive", "");
		m.put("arrivelabel", "Scheduled Arrival:");
		m.put("arrivedata", "");
		m.put("arrivecompare", "");
		m.put("arrivecompareutc", "");
		try {
			Date depLocal = parseApiDate(text(flight, "SchedDepartureLocal"));
			if (depLocal != null) {
				m.put("scheddepart", Flight.SCHEDFORMAT.format(depLocal));
				m.put("scheddepartfull", Flight.SCHEDFORMAT_FULL.format(depLocal));
				m.put("departcompare", Flight.DATECOMPAREFORMAT.format(depLocal));
			}
			Date depUtc = parseApiDate(text(flight, "SchedDepartureUtc"));
			if (depUtc != null) {
				m.put("departcompareutc", Flight.DATECOMPAREFORMAT.format(depUtc));
			}
			Date arrLocal = parseApiDate(text(flight, "SchedArrivalLocal"));
			if (arrLocal != null) {
				m.put("schedarrive", Flight.SCHEDFORMAT.format(arrLocal));
				m.put("arrivedata", Flight.SCHEDFORMAT.format(arrLocal));
				m.put("arrivecompare", Flight.DATECOMPAREFORMAT.format(arrLocal));
			}
			Date arrUtc = parseApiDate(text(flight, "SchedArrivalUtc"));
			if (arrUtc != null) {
				m.put("arrivecompareutc", Flight.DATECOMPAREFORMAT.format(arrUtc));
			}
		} catch (Exception e) {
			Log.e(TAG, "bad flight times", e);
		}
		m.put("updated", Flight.DATECOMPAREFORMAT.format(new Date()));
		m.put("alert", "0");
		m.put("calendar", "0");
		UtilFlight uf = new UtilFlight(m);
		ContentValues cv = uf.populateContentValues(new ContentValues());
		cv.putAll(bookingValues(flight, tripApiId));
		return cv;
	}

	private static Date parseApiDate(String value) throws Exception {
		return (value == null) ? null : Flight.APIDATECOMPAREFORMAT.parse(value);
	}

	/**
	 * A text field of a server object; absent, empty and the text "null" (how the app sends a
	 * missing value) all give null.
	 */
	private static String text(JSONObject o, String key) {
		if (!o.has(key) || o.isNull(key)) {
			return null;
		}
		String value = o.optString(key);
		if (value.equals("") || value.equals("null")) {
			return null;
		}
		return value;
	}

	private static String orEmpty(String value) {
		return (value != null) ? value : "";
	}
}
