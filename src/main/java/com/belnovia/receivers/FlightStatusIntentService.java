/*
 * Keeps tracked flights refreshed by running one status query per job and then arming a single
 * wake-up alarm for whichever active flight is due soonest. runIntentInService takes a Wi-Fi lock
 * and enqueues the work. onHandleWork reads the row id and flight code from the intent extras and
 * calls updateFlightStatus, stamping the row's "updated" time if that fails. It then calls
 * setAlarmForNextUpdate and releases the lock. The alarm fires a broadcast with
 * INTENT_STATUS_UPDATE carrying the chosen flight's row id and code, unless Util.isFcmCapable
 * reports true, in which case no alarm is set.
 */
package com.belnovia.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.Util;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class FlightStatusIntentService extends JobIntentService {
	/**
	 * Action of the broadcast fired by the alarm in setAlarmForNextUpdate; that intent is also
	 * limited to this app's package.
	 */
	public static final String INTENT_STATUS_UPDATE = "com.belnovia.flightstatus.UPDATE";
	
	/**
	 * Extra keys read in onHandleWork and written into the alarm intent: EXTRA_ROWID holds a long,
	 * EXTRA_ACID the airline code joined to the flight number.
	 */
	public static final String EXTRA_ACID = "extra.acid";
	public static final String EXTRA_ROWID = "extra.rowid";
	
	/** unique job ID for this service. */
	static final int JOB_ID = 1001;
	
	protected static final String TAG = FlightStatusIntentService.class.getSimpleName();
	protected static final String WIFILOCK_KEY = "FLIGHTSTATUS_WIFILOCK";
	
	public static final String ATTEMPTPREFS_NAME    = "flightview_attempts.prefs";
	
	/**
	 * Shared by every enqueue and every job in the process; releaseLocks sets it back to null, so
	 * the next acquireLocks creates a fresh lock.
	 */
	protected static WifiManager.WifiLock mWifiLock;
	
	public static final int SUCCESS = 1;
	public static final int ERROR = -1;
	
	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	static void runIntentInService(Context context, Intent intent) {
		acquireLocks(context);
		
		enqueueWork(context, FlightStatusIntentService.class, JOB_ID, intent);
	}
	
    protected static void acquireLocks(Context appContext) {
        // Acquire wifi lock
        WifiManager wifi = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        // The lock is created once and reused while it is held. Reference counting is turned off,
        // so the single release() in releaseLocks() frees this lock however many times acquire()
        // ran on it.
        if (mWifiLock == null) {
            mWifiLock = wifi.createWifiLock(WIFILOCK_KEY);
        }
        mWifiLock.acquire();
        mWifiLock.setReferenceCounted(false);
        Log.d(TAG, "acquireLocks() - WifiLock acquired");
    }
    
    /**
     * Does nothing when no lock is held, so the call inside setAlarmForNextUpdate and the one in
     * onHandleWork's finally block can both run in the same job.
     */
    protected static void releaseLocks() {
        // Release any active locks.
        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
            Log.d(TAG, "releaseLocks() - Wifi lock released");
        }
    }

	@Override
	protected void onHandleWork(Intent intent) {
		Log.d(TAG, "onHandleIntent() - begin");
		
		final Context context = getApplicationContext();
		
		// Check/attempt to establish data connection
		Util.checkNetworkAndReconnect(context);

		try {
			if(intent.getExtras() != null) {
				// Bundle.getLong returns 0 when the key is absent, so a missing row id becomes 0
				// rather than an error.
				long rowid = intent.getExtras().getLong(FlightStatusIntentService.EXTRA_ROWID);
				String acid = intent.getExtras().getString(FlightStatusIntentService.EXTRA_ACID);
				
				// On failure the row's "updated" column is set to now; many scheduling branches
				// count from that column, so the failed flight is pushed back a full interval
				// instead of coming up again at once.
				if(updateFlightStatus(context, rowid, acid) == false) {
					Log.d(TAG, acid + " update failed - setting last update time to now to skip until next update");
					
					FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
					dbHelper = new FlightViewDbHelper(context);
					dbHelper.open();
					
					ContentValues updatedFlight = new ContentValues();
					updatedFlight.put("_id", rowid);
					String currentTimeString = null;
					// Written with Flight.DATECOMPAREFORMAT, the same format setAlarmForNextUpdate
					// uses to parse it.
					currentTimeString = Flight.DATECOMPAREFORMAT.format(new Date());
					updatedFlight.put("updated", currentTimeString);
					// A failed write is only printed; the helper is still closed and scheduling
					// still goes ahead.
					try {
						dbHelper.updateFlight(updatedFlight, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					dbHelper.close();
				} else {
					Log.d(TAG, acid + " update succeeded");
				}
			} else {
				Log.d(TAG, "intent extras are null, no clue what flights to update");
			}
			
			// Runs whether the update succeeded, failed or had no extras, so one bad flight does
			// not stop later alarms.
			setAlarmForNextUpdate(context);
		} catch (Throwable e) {
			Log.d(TAG, "onHandleIntent()", e);
		} finally {
			// Release any active locks
			releaseLocks();
		}

		Log.d(TAG, "onHandleIntent() - end");
	}
	
	/**
	 * Returns true only when the query reports success, has results and finds at least one flight.
	 * A missing query string, a failed query, null results, zero flights or any exception all give
	 * false. The database is closed before the network query and reopened only in the zero-flight
	 * case, so no connection is held while the query runs.
	 */
	protected boolean updateFlightStatus(Context context, long rowid, String acid) {
		Log.d(TAG, "updateFlightStatus() - begin");
		
		boolean success = false;
		String queryString = null;
		String schedDate;
		
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
		dbHelper.open();
		
		Log.d(TAG, "departCompare yes = " + dbHelper.fetchFlightField(rowid, "departcompare"));
		// Null when the row no longer exists, which the else branch at the end treats as a flight
		// deleted mid-update.
		queryString = dbHelper.fetchFlightField(rowid, "query");
		schedDate = dbHelper.fetchFlightField(rowid, "scheddepart");
		dbHelper.close();
		
		if(queryString != null) {					
			// The stored string goes through Util.getQuery before FlightQuery is built with it and
			// with the scheduled departure read above.
			queryString = Util.getQuery(context, queryString);

			final FlightQuery flightQuery = new FlightQuery(context, queryString, null, schedDate, true);
			
			try {
				success = flightQuery.getSuccess();
				
				if (success) {
					final FlightResults flightResults = flightQuery.getResults();
					if(flightResults != null) {
						int numFlights = flightResults.getNumFlights();
						// Zero flights counts as failure even though the query itself succeeded,
						// which makes onHandleWork stamp the row.
						if(numFlights > 0) {
							Log.d(TAG, "flight " + acid + " updated");
						} else {
							Log.d(TAG, "flight " + acid + " not found, no updates");
							
							success = false;
							
							Date past = null;
							dbHelper = new FlightViewDbHelper(context);
							dbHelper.open();
							
							// This full scheduled departure value, parsed with
							// Flight.SCHEDFORMAT_FULL, decides whether the flight is old enough to
							// mark as past.
							String schedual_arivalFullUTC = dbHelper.fetchFlightField(rowid,
									"scheddepartfull");
							
							try {
								past = Flight.SCHEDFORMAT_FULL.parse(schedual_arivalFullUTC);
								// 1000*60*60*24*2 = 172,800,000 ms, 48 hours, small enough for int
								// arithmetic before widening to long.
								long twoDays = 1000 * 60 * 60 * 24 * 2;
								
								long currentTimeAndDate;
								long scheduledDepartureTimeAndDate;
								
                                scheduledDepartureTimeAndDate = past.getTime();
                                scheduledDepartureTimeAndDate += twoDays;
                                currentTimeAndDate = new Date().getTime();
                                // Example: a scheduled departure of Monday 10:00 gives a cutoff of
                                // Wednesday 10:00; an empty result at Wednesday 10:01 marks the
                                // flight as past, while one at Tuesday 22:00 leaves it for another
                                // try.
                                if (scheduledDepartureTimeAndDate < currentTimeAndDate) {
                                    // Flight is 48 hours past scheduled departure and no data available
                                	dbHelper.markFlightAsPast(rowid);
                                }
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							dbHelper.close();
						}
					} else {
						// Null results count as failure even when the query reported success.
						success = false;
					}
				} else {
					Log.d(TAG, "flight query failed");
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		} else {
			Log.d(TAG, "flight was deleted while updating, no query string found in db");
		}
		
		Log.d(TAG, "updateFlightStatus() - end: " + success);
		
		return success;
	}
	
	/**
	 * Scans every flight row and computes each active flight's next refresh time from its status,
	 * its departure and arrival times and its last update. It then sets one RTC_WAKEUP alarm for
	 * the earliest. Only one alarm is armed at a time, because every call builds the same
	 * PendingIntent and AlarmManager replaces an alarm set with an equal one.
	 */
	public static void setAlarmForNextUpdate(Context context) {
		
		if (Util.isFcmCapable(context)) {
        	Log.d(TAG, "Push enabled, request for flight status alarm ignored");
        	return;
        }
		
		// Find the active flight with the earliest next refresh time and schedule an alarm for it
					
		String nextUpdateAcid = null;
		long nextUpdateRowId = -1;
		Date nextUpdateTime = null;
		
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
		dbHelper.open();
		
		Cursor cursor = dbHelper.fetchAllFlights();
		
		if(cursor != null) {
			String lastUpdate = null;
			String lastUpdateFormatted = null;
			String estArrival = null;
			String estDepart = null;
			Date estDepartTime = null;
			String status = null;
			String flightNumber = null;
			int active;
			
			// Each active row is handled in its own try block; an unparseable date or a null
			// status throws there, the row gets no candidate, and the loop moves on.
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					long updateTime = 0;
					lastUpdate = cursor.getString(cursor
							.getColumnIndexOrThrow("updated"));
					estDepart = cursor.getString(cursor
							.getColumnIndexOrThrow("departcompareutc"));
					estArrival = cursor.getString(cursor
							.getColumnIndexOrThrow("arrivecompareutc"));
					status = cursor.getString(cursor
							.getColumnIndexOrThrow("status"));
					active = cursor.getInt(cursor
							.getColumnIndexOrThrow("active"));
					// Airline and flight number are joined with no separator to form the code sent
					// as EXTRA_ACID.
					String nextUpdateCandidateAcid = cursor.getString(cursor
							.getColumnIndexOrThrow("airline"))
							+ cursor.getString(cursor
									.getColumnIndexOrThrow("flightnumber"));
					
					Date nextUpdateTimeCandidate = null;
					
					// Inactive rows get no candidate time at all, so they can never be chosen.
					if(active == 0) {
						Log.d(TAG, "Ignoring inactive flight " + nextUpdateCandidateAcid);
					}else {
						try {
							// Work out timezone offset for compare dates
							TimeZone tz = TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]);
							
							Date parsedLastUpdateTime = null;
			
							// Process last updated time
							lastUpdateFormatted = lastUpdate;
							parsedLastUpdateTime = Flight.DATECOMPAREFORMAT.parse(lastUpdateFormatted);

							// Process estimated departure time
							estDepartTime = Flight.DATECOMPAREFORMAT.parse(estDepart);
							
							java.util.Calendar departTimeCalendar = java.util.Calendar.getInstance();
							departTimeCalendar.setTime(estDepartTime);
							
							// The shift is the default zone's offset minus the reference zone's
							// offset at that instant, and it is added to the parsed time. Example:
							// with the device at UTC+2 and a reference offset of 0,
							// departureOffset is 7,200,000 ms and the departure moves two hours
							// later. Zone offsets stay far below the int limit, so the cast keeps
							// the value.
							final long departureOffset = departTimeCalendar.getTimeZone()
									.getOffset(estDepartTime.getTime())
									- tz.getOffset(estDepartTime.getTime());
							departTimeCalendar.setTimeZone(tz);
							departTimeCalendar.add(java.util.Calendar.MILLISECOND, (int) departureOffset);
							
							estDepartTime = departTimeCalendar.getTime();
							
							Date estArrivalTime = null;
							
							// Process estimated/actual arrival time
							estArrivalTime = Flight.DATECOMPAREFORMAT.parse(estArrival);								
							java.util.Calendar arrivalTimeCalendar = java.util.Calendar.getInstance();
							arrivalTimeCalendar.setTime(estArrivalTime);							
							// Same shift as for departure, but computed at the arrival instant, so
							// a daylight-saving change between the two times is taken into
							// account.
							final long arrivalOffset = arrivalTimeCalendar.getTimeZone()
									.getOffset(estArrivalTime.getTime())
									- tz.getOffset(estArrivalTime.getTime());
							arrivalTimeCalendar.setTimeZone(tz);
							arrivalTimeCalendar.add(java.util.Calendar.MILLISECOND, (int) arrivalOffset);

							estArrivalTime = arrivalTimeCalendar.getTime();								
		
							Date now = new Date(); 
							//Set next refresh time for this flight based on last update
							//And the current time
							//And any defined rules for this particular flight
									
							flightNumber = cursor.getString(cursor
									.getColumnIndexOrThrow("flightnumber"));
							
							// Long.MAX_VALUE means no refresh; each status branch may lower it,
							// and a status that matches no branch keeps it.
							updateTime = Long.MAX_VALUE;
							boolean scheduled = status.equals("Scheduled");
							
							// Pre-departure statuses step the interval by the time left before
							// departure. Example: a departure 30 hours away is over 24 hours but
							// not over 8 days, so the refresh is departure minus 24 hours, 6 hours
							// from now; at 2 hours away it is last update plus 15 minutes.
							if(scheduled || status.startsWith("Delayed") || 
									status.equals("No Takeoff Info - Call Airline")) {
								// Negative once the departure time has passed, which fails every
								// band and falls to the last else, giving last update plus 5
								// minutes.
								long diffToDepart = estDepartTime.getTime() - now.getTime();	
								
								//if diff to departure is greater than eight days
								if(diffToDepart > (1000 * 60 * 60 * 24 * 8)){
									// Refresh at updated time + 7 days
									updateTime = parsedLastUpdateTime.getTime() + (1000 * 60 * 60 * 24 * 7); 
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", scheduled departure is " 
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to last updated time + 7*24 hours");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else if(diffToDepart > (1000 * 60 * 60 * 24)) {
									//Refresh 24 hours before departure
									updateTime = estDepartTime.getTime() - (1000 * 60 * 60 * 24);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", scheduled departure is " 
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to depart time - 24 hours");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else if(diffToDepart > (1000 * 60 * 60 * 10)) {
									//Refresh 10 hours before departure
									updateTime = estDepartTime.getTime() - (1000 * 60 * 60 * 10);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", scheduled departure is "
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to depart time - 10 hours");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else if(diffToDepart > (1000 * 60 * 60 * 6)) { 
									//Refresh 6 hours before departure
									updateTime = estDepartTime.getTime() - (1000 * 60 * 60 * 6);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status
												+ ", scheduled departure is "
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to depart time - 6 hours");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else if(diffToDepart > (1000 * 60 * 60 * 3)) { 
									//Refresh 1 hour after last update time
									updateTime = parsedLastUpdateTime.getTime() 
											+ (1000 * 60 * 60);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", scheduled departure is "
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to last updated time + 1 hour");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else if(diffToDepart > (1000 * 60 * 60)) { 
									//Refresh 15 minutes after last update time
									updateTime = parsedLastUpdateTime.getTime() 
											+ (1000 * 60 * 15);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", scheduled departure is "
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to last updated time + 15 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else { //If we are less than an hour before departure refresh every 5 min
									//Refresh 5 minutes after last update time
									updateTime = parsedLastUpdateTime.getTime() + (1000 * 60 * 5);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", scheduled departure is "
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to last updated time + 5 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								}
							} else if (status.startsWith("In Air")||
									status.contains("Diverted")) { 
								//Refresh relative to the estimated arrival time
								long diffToArrival = estArrivalTime.getTime() - now.getTime();
								
								// Example: an arrival 45 minutes away is not over 60 minutes but
								// is over 30, so the refresh lands at arrival minus 30 minutes, 15
								// minutes from now. At 10 minutes or less, including after the
								// estimated arrival, it becomes last update plus 3 minutes.
								if(diffToArrival > (1000 * 60 * 60)) { //Refresh 60 minutes before arrival
									updateTime = estArrivalTime.getTime() - (1000 * 60 * 60);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", estimated arrival is " 
												+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to arrival time - 60 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else if(diffToArrival > (1000 * 60 * 30)) { //Refresh 30 minutes before arrival
									updateTime = estArrivalTime.getTime() - (1000 * 60 * 30);		
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", estimated arrival is " 
												+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to arrival time - 30 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}									
								} else if(diffToArrival > (1000 * 60 * 15)) { //Refresh 15 minutes before arrival
									updateTime = estArrivalTime.getTime() - (1000 * 60 * 15);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", estimated arrival is " 
												+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to arrival time - 15 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}		
								} else if(diffToArrival > (1000 * 60 * 10)) { //Refresh 10 minutes before arrival	
									updateTime = estArrivalTime.getTime() - (1000 * 60 * 10);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", estimated arrival is " 
												+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to arrival time - 10 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}	
								} else {//Less than 10 min before arrival do an extra refresh every 3 minutes
									//Refresh 3 minutes after last update
									updateTime = parsedLastUpdateTime.getTime() + (1000 * 60 * 3);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", estimated arrival is " 
												+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours away");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to last updated time + 3 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}	
								}								
							} else if(status.startsWith("Landed") ||
									status.startsWith("Arrived")){ //landed
								// Measured from arrival to now, so it grows as time passes.
								// Example: landed 40 minutes ago is not under 30 minutes but is
								// under 2 hours, giving last update plus 15 minutes; from 2 hours
								// on the flight gets no refresh.
								long diffToArrival = now.getTime() - estArrivalTime.getTime();
								if (diffToArrival < (1000 * 60 * 30)) { //Less than 30 mins from arrival
									//Refresh 5 minutes after last update time
									updateTime = parsedLastUpdateTime.getTime() + (1000 * 60 * 5);	
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", arrival was " 
												+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours in the past");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to last update time + 5 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}	
								} else if(diffToArrival < (1000 * 60 * 60 * 2)) { //Less than 2 hours from arrival
									//Refresh 15 minutes after last update time
									updateTime = parsedLastUpdateTime.getTime() + (1000 * 60 * 15);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", arrival was " 
												+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours in the past");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
												+ ", refresh set to last update time + 15 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else { //More that 2 hours past arrival
									//Don't set an update time
									Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", arrival was " 
											+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours in the past");
									Log.d(TAG, nextUpdateCandidateAcid + ": " + status 
											+ ", more than 2 hours after arrival, don't set update time");
									updateTime = Long.MAX_VALUE;
								}
								
							} else if(status.equals("Cancelled")//Cancelled or no recent info 
									|| status.equals("No Recent Info - Call Airline")){
								// Both values count time since the estimated departure and
								// arrival. Under 6 hours past departure gives last update plus 30
								// minutes. Otherwise it is last update plus 1 hour while under 16
								// hours past departure or under 6 hours past arrival, and no
								// refresh after that.
								long diffToDepart = now.getTime() - estDepartTime.getTime();
								long diffToArrival = now.getTime() - estArrivalTime.getTime();
								if (diffToDepart < (1000 * 60 * 60 * 6)) {
									//Less than 6 hours past departure, refresh 30 minutes after the last updated time
									updateTime = parsedLastUpdateTime.getTime() + (1000 * 60 * 30);
									if(updateTime < Long.MAX_VALUE) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", scheduled departure was " 
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours in the past");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", refresh set to last updated time + 30 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else if(diffToDepart < (1000 * 60 * 60 * 16) || 
												diffToArrival < (1000 * 60 * 60 * 6)) {
									//Refresh 1 hour after the last updated time
									updateTime = parsedLastUpdateTime.getTime() + (1000 * 60 * 60);
									if(updateTime < Long.MAX_VALUE ) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", scheduled departure was " 
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours in the past");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", scheduled arrival was " 
												+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours in the past");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", refresh set to last updated time + 1 hour");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else {
									//Too long past departure and arrival, don't set an update time
									updateTime = Long.MAX_VALUE;
								}

							} else if(status.equals("Departed")) {
								//Refresh 10 minutes after last update time
								updateTime = parsedLastUpdateTime.getTime() + (1000 * 60 * 10);
								// Departed has no time bands: it always refreshes 10 minutes after
								// the last update, whatever the estimated times say.
								if(updateTime < Long.MAX_VALUE ) {
									Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", status is Departed");
									Log.d(TAG, nextUpdateCandidateAcid + ": " + status + 
											", refresh set to last updated time + 10 minutes");
								} else {
									updateTime = Long.MAX_VALUE;
								}
							} else if (status.equals("Unknown")) {
								//Refresh 30 minutes after last update 
								long diffToDepart = now.getTime() - estDepartTime.getTime();
								long diffToArrival = now.getTime() - estArrivalTime.getTime();
								// Unknown refreshes at last update plus 30 minutes while under 16
								// hours past departure or under 6 hours past arrival, and gets no
								// refresh once both windows have passed.
								if((diffToDepart < (1000 * 60 * 60 * 16)) || 
										(diffToArrival < (1000 * 60 * 60 * 6))) {
									updateTime = parsedLastUpdateTime.getTime() + (1000 * 60 * 30);
									if((updateTime < Long.MAX_VALUE)) {
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", scheduled departure was " 
												+ (float)(diffToDepart) / (1000 * 60 * 60) + " hours in the past");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", scheduled arrival was " 
												+ (float)(diffToArrival) / (1000 * 60 * 60) + " hours in the past");
										Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", refresh set to last updated time + 30 minutes");
									} else {
										updateTime = Long.MAX_VALUE;
									}
								} else {
									updateTime = Long.MAX_VALUE;
								}
								
								// Never refresh later than 30 minutes after the last update, unless no refresh is due
								long lastUpdatePlus30 = parsedLastUpdateTime.getTime() + (1000 * 60 * 30);
								// Caps any finite time at last update plus 30 minutes;
								// Long.MAX_VALUE is left alone so the no-refresh case stays that
								// way.
								if (updateTime != Long.MAX_VALUE && lastUpdatePlus30 < updateTime) {
									Log.d(TAG, nextUpdateCandidateAcid + ": " + status + ", refresh set to last update time + 30 minutes");
									updateTime = lastUpdatePlus30;
								}
							} else {
								//Don't ever update this flight
								updateTime = Long.MAX_VALUE;
							}
							
							// The parsed last-update Date object is reused and overwritten with
							// updateTime, so from here on it holds the refresh time. A
							// Long.MAX_VALUE time still becomes a candidate, and any finite time
							// from another flight beats it.
							nextUpdateTimeCandidate = parsedLastUpdateTime;
							nextUpdateTimeCandidate.setTime(updateTime);
							
							// Keeps the strictly earliest time; on a tie the row seen first stays
							// chosen.
							if(nextUpdateTime == null) {
								nextUpdateTime = nextUpdateTimeCandidate;
								nextUpdateRowId = cursor.getLong(cursor
										.getColumnIndexOrThrow("_id"));
								Log.d(TAG, "Next flight for status update is: " 
										+ nextUpdateCandidateAcid + " at " + nextUpdateTimeCandidate);
								nextUpdateAcid = nextUpdateCandidateAcid;
							} else if (nextUpdateTimeCandidate.before(nextUpdateTime)) {
								nextUpdateTime = nextUpdateTimeCandidate;
								nextUpdateRowId = cursor.getLong(cursor
										.getColumnIndexOrThrow("_id"));
								Log.d(TAG, "Next flight for status update is: " 
										+ nextUpdateCandidateAcid + " at " + nextUpdateTimeCandidate);
								nextUpdateAcid = nextUpdateCandidateAcid;
							}				
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					cursor.moveToNext();		
				}
			}
			// The cursor is closed after the loop; the helper stays open until the end of the
			// method.
			cursor.close();
		}
				
		// Null only when no row produced a candidate: no rows, every row inactive, or every active
		// row threw.
		if(nextUpdateTime != null) {			
			Log.d(TAG, "Scheduling next flight status update for: " 
					+ nextUpdateAcid + " at " + nextUpdateTime);
            Intent intent = new Intent(INTENT_STATUS_UPDATE);
            // Setting the package makes the broadcast explicit to this app, so only its own
            // receiver gets it.
            intent.setPackage(context.getPackageName());
            intent.putExtra(FlightStatusIntentService.EXTRA_ROWID, nextUpdateRowId);
            intent.putExtra(FlightStatusIntentService.EXTRA_ACID, nextUpdateAcid);
            // From Android 12 on, a PendingIntent must declare its mutability, or creating it
            // throws. Request code 0 with the same action means every call refers to the same
            // PendingIntent; FLAG_UPDATE_CURRENT puts this flight's extras in it.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
            
            // Release locks before setting the alarm
            releaseLocks();
            
            // Schedule the next update
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock milliseconds and wakes the device when due; set is
            // inexact on current Android, so delivery may come somewhat after the chosen time.
            am.set(AlarmManager.RTC_WAKEUP, nextUpdateTime.getTime(), sender);
		} else {
			Log.d(TAG, "No alarms scheduled, either no alerts enabled or no flights meet criteria");
		}
		
		// Closed after the cursor and the alarm, whichever branch ran; the Util.isFcmCapable early
		// return never opened it.
		dbHelper.close();
		
	}
	
}
