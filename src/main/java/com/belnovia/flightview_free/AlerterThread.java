/*
 * Decides when tracked flights next need a status refresh, arms a wake-up alarm for that time, and
 * runs the refresh when it comes due. run() records whether push delivery is available and then
 * calls triggerNextEvent(). When push is off, that method reads every active flight row and
 * derives a refresh time from its status and its departure, arrival and last-update times. It
 * keeps the earliest of these, along with that row's id and flight identifier. armNextEvent() then
 * either calls update() at once for a time already past, or sets an alarm and signals the handler.
 * update() waits for the network, fetches the remembered flight and records attempt progress per
 * flight in shared preferences, so a refresh that was interrupted is noticed on the next run; a
 * network failure schedules a retry five minutes out.
 */
package com.belnovia.flightview_free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;


/**
 * Thread that runs one schedule-and-refresh cycle each time it is started; the handler gets an
 * empty message 0 each time a future alarm is armed.
 */
public class AlerterThread extends Thread {
	/**
	 * Name of the shared-preferences file that holds attempt states, keyed by the identifiers
	 * built in getIdentifierFromUrl().
	 */
	public static final String ATTEMPTPREFS_NAME = "flightview_attempts.prefs";
	private static final int 
		ERROR_CHECK_INTERVAL = 300000; // 5 minutes
	/**
	 * Values for mNextEvent; armNextEvent() uses them only to word its log line, and update() acts
	 * only on EVENT_FLIGHT and EVENT_NETWORK, so EVENT_CONTROL leads to neither branch.
	 */
	private static final int
		EVENT_CONTROL = 0,
		EVENT_FLIGHT = 1,
		EVENT_NETWORK = 2;
	private static String
		TAG = "AlerterThread";
	
	/**
	 * Request codes passed to getPendingIntent(): the normal one is armed for the next check, and
	 * the watchdog one is cancelled each time a future check is armed.
	 */
	public static int
		ALARMCODE_NORMAL = 1020304,
		ALARMCODE_WATCHDOG = 4030201;

	private Context mCtx = null;
	private Handler mHandler = null;
	/**
	 * Row id and airline-plus-number string of the flight chosen by the latest triggerNextEvent()
	 * pass; update() reads the row id to fetch that flight's query, so it relies on a pass having
	 * set them first.
	 */
	private long mQueryRowId;
	private String mAcid;
	/**
	 * Starts at 0, which equals EVENT_CONTROL, until a flight or network event is chosen.
	 */
	private int mNextEvent = 0;

	/**
	 * Set once in run(); when true, this thread neither schedules nor fetches flights.
	 */
	boolean pushEnabled = false;
	
	/**
	 * Stored per query in the attempts file; readFlightAttempt() returns 0, ATTEMPT_NONE, for a
	 * key that was never written.
	 */
	private final int
	ATTEMPT_NONE = 0,
	ATTEMPT_INPROGRESS = 1,
	ATTEMPT_DONE = 2;
	
	public AlerterThread(Context ctx, Handler handler) 
	{
		mCtx = ctx;
		mHandler = handler;
	}
	
	@Override
	public void run() 
	{
		
		// Must be set before triggerNextEvent(), which skips the flight scan when push is
		// available.
		pushEnabled = Util.isGCMCapable(mCtx);
		Util.log(mCtx, 
				getClass().getSimpleName(), 
				"run() - Device meets C2DM requirements: " + pushEnabled); 
		
		// The whole cycle runs on this thread, including any immediate update() with its network
		// sleeps.
		triggerNextEvent();
	}
	
	private void triggerNextEvent()
	{
		Util.log(mCtx, getClass().getSimpleName(), "triggerNextEvent() entered");
		
		// Earliest refresh time across all rows; it stays null when no row yields a candidate, and
		// armNextEvent() then does nothing.
		Date nextCheck = null;

		// The helper is opened here and closed only after the cursor is closed, so armNextEvent()
		// runs with the database already closed.
		FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);
		mDbHelper.open();

		// if push notifications are enabled, the flights aren't polled here
		if (!pushEnabled)
		{
			Cursor c = mDbHelper.fetchAllFlights();
			if (c != null) 
			{
				if(c.getCount() > 0)
				{
					c.moveToFirst();
					while(!c.isAfterLast())
					{
						String 
						updated = c.getString(
								c.getColumnIndexOrThrow(
										"updated")),
						departCompareUtcString = c.getString(
								c.getColumnIndexOrThrow(
										"departcompareutc")),
						arriveCompareUtcString = c.getString(
										c.getColumnIndexOrThrow(
												"arrivecompareutc")),
						status = c.getString(
								c.getColumnIndexOrThrow(
										"status"))
										;
						int active = c.getInt(c.getColumnIndexOrThrow(
										"active"));
						// Flight identifier made by joining the airline and flightnumber columns;
						// it is used in log lines and stored in mAcid.
						String acid = 
								c.getString(
										c.getColumnIndexOrThrow(
												"airline")) +
												c.getString(
														c.getColumnIndexOrThrow(
																"flightnumber"));
										
						// Rows with active 0 are skipped entirely and never become the next event.
						if(0 == active)
						{
							Util.log(mCtx, getClass().getSimpleName(), "Ignoring inactive flight " + acid);
						}
						else
						{
							try {
								// TimeZone.getAvailableIDs(0) lists the zones with a raw offset of
								// zero; the first of them serves as the reference zone for the
								// shifts below.
								TimeZone GMT = TimeZone.getTimeZone( TimeZone.getAvailableIDs(0)[0] );
								Date update = Flight.DATECOMPAREFORMAT.parse(updated);
								
								Date departCompareUtc = Flight.DATECOMPAREFORMAT.parse(departCompareUtcString);
								Calendar departCompareUtcCalendar = Calendar.getInstance();
								departCompareUtcCalendar.setTime(departCompareUtc);
								// The parsed time is moved by the device zone's offset minus the
								// reference zone's offset at that instant; on a device at UTC-5
								// with a zero-offset reference, offset is -18000000 and the time
								// moves five hours earlier.
								int offset = departCompareUtcCalendar.getTimeZone().getOffset(departCompareUtc.getTime()) - GMT.getOffset(departCompareUtc.getTime());
								departCompareUtcCalendar.setTimeZone(GMT);
								departCompareUtcCalendar.add(Calendar.MILLISECOND, offset);
								departCompareUtc = departCompareUtcCalendar.getTime();							
								
								// The arrival time gets the same shift as the departure time.
								Date arriveCompareUtc = Flight.DATECOMPAREFORMAT.parse(arriveCompareUtcString);
								Calendar arriveCompareUtcCalendar = Calendar.getInstance();
								arriveCompareUtcCalendar.setTime(arriveCompareUtc);
								offset = arriveCompareUtcCalendar.getTimeZone().getOffset(arriveCompareUtc.getTime()) - GMT.getOffset(arriveCompareUtc.getTime());
								arriveCompareUtcCalendar.setTimeZone(GMT);
								arriveCompareUtcCalendar.add(Calendar.MILLISECOND, offset);
								arriveCompareUtc = arriveCompareUtcCalendar.getTime();							

								Date now2 = new Date(); // current UTC
								c.getString(c.getColumnIndexOrThrow("flightnumber"));
								// earliest refresh time found for this flight
								long thisUpdateInMillis = Long.MAX_VALUE, lowest = Long.MAX_VALUE;

								// Pre-departure states choose by the time left until scheduled
								// departure. Example: a departure 30 hours away gives timeToDepart
								// 108000000, which passes the 24-hour test, so the refresh is set
								// to departure minus 24 hours, six hours from now.
								if (status.equals("Scheduled") ||
										status.startsWith("Delayed") ||
										status.equals("No Takeoff Info - Call Airline")) {
									long timeToDepart = departCompareUtc.getTime() - now2.getTime();
									if (timeToDepart > 691200000) { // more than 8 days away
										thisUpdateInMillis = update.getTime() + 604800000; // + 7 days
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure is "  + timeToDepart/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last updated time + 7*24 hours");
										}
									} else if (timeToDepart > 86400000) { // more than 24 hours away
										thisUpdateInMillis = departCompareUtc.getTime() - 86400000; // 24 hours before departure
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure is "  + timeToDepart/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to depart time - 24 hours");
										}
									} else if (timeToDepart > 36000000) { // more than 10 hours away
										thisUpdateInMillis = departCompareUtc.getTime() - 36000000; // 10 hours before departure
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure is "  + timeToDepart/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to depart time - 10 hours");
										}
									} else if (timeToDepart > 21600000) { // more than 6 hours away
										thisUpdateInMillis = departCompareUtc.getTime() - 21600000; // 6 hours before departure
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure is "  + timeToDepart/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to depart time - 6 hours");
										}
									} else if (timeToDepart > 10800000) { // more than 3 hours away
										// From 6 hours out the refresh no longer hangs on
										// departure but on the last update: 1 hour down to 3 hours
										// out, then 15 minutes down to 1 hour, then 5 minutes,
										// also once departure has passed.
										thisUpdateInMillis = update.getTime() + 3600000; // + 1 hour
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure is "  + timeToDepart/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last updated time + 1 hour");
										}
									} else if (timeToDepart > 3600000) { // more than 1 hour away
										thisUpdateInMillis = update.getTime() + 900000; // + 15 minutes
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure is "  + timeToDepart/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last updated time + 15 minutes");
										}
									} else {
										thisUpdateInMillis = update.getTime() + 300000; // + 5 minutes
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure is "  + timeToDepart/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last updated time + 5 minutes");
										}
									}	

								} else if (status.equals("Departed")) {
									// update in 10 minutes
									thisUpdateInMillis = update.getTime() + 600000; // + 10 minutes
									if(thisUpdateInMillis < lowest)
									{
										lowest = thisUpdateInMillis;
										Util.log(mCtx, TAG, acid + ": " + status + ", status is Departed");
										Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last updated time + 10 minutes");
									}
								} else if (status.startsWith("In Air") || status.contains("Diverted")) {
									// In-air or diverted flights refresh at fixed marks before the
									// estimated arrival. Example: an arrival 45 minutes away gives
									// 2700000, above 1800000, so the refresh is arrival minus 30
									// minutes, 15 minutes from now; under 10 minutes, or past
									// arrival, it falls back to the last update plus 3 minutes.
									long timeToArrival = arriveCompareUtc.getTime() - now2.getTime();

									if (timeToArrival > 3600000) { // more than 1 hour away
										thisUpdateInMillis = arriveCompareUtc.getTime() - 3600000; // 1 hour before arrival
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", estimated arrival is "  + timeToArrival/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to arrival time - 60 minutes");
										}
									} else if (timeToArrival > 1800000) { // more than 30 minutes away
										thisUpdateInMillis = arriveCompareUtc.getTime() - 1800000; // 30 minutes before arrival
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", estimated arrival is " + timeToArrival/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to arrival time - 30 minutes");
										}
									} else if (timeToArrival > 900000) { // more than 15 minutes away
										thisUpdateInMillis = arriveCompareUtc.getTime() - 900000; // 15 minutes before arrival
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", estimated arrival is " + timeToArrival/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to arrival time - 15 minutes");
										}
									} else if (timeToArrival > 600000) { // more than 10 minutes away
										thisUpdateInMillis = arriveCompareUtc.getTime() - 600000; // 10 minutes before arrival
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", estimated arrival is " + timeToArrival/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to arrival time - 10 minutes");
										}
									} else { // less then 10 minutes away
											 //update every 3 minutes
										thisUpdateInMillis = update.getTime() + 180000; // + 3 minutes
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", estimated arrival is " + timeToArrival/3600000f + " hours away");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last updated time + 3 minutes");
										}
									}
								} else if (status.startsWith("Landed") || status.startsWith("Arrived")) {
									// After landing, refreshes go every 5 minutes for the first
									// half hour and every 15 minutes up to two hours. Past that no
									// candidate is set, lowest stays Long.MAX_VALUE and the flight
									// drops out of scheduling. Example: a landing one hour ago
									// gives 3600000, under 7200000, so the last update plus 15
									// minutes.
									long timeAfterArrival = now2.getTime() - arriveCompareUtc.getTime();

									if (timeAfterArrival < 1800000) { // less than 30 minutes after arrival
										thisUpdateInMillis = update.getTime() + 300000; // + 5 minutes
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", arrival was " + timeAfterArrival/3600000f + " hours in the past");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last update time + 5 minutes");
										}
									} else if (timeAfterArrival < 7200000) { // less than 2 hours after arrival
										thisUpdateInMillis = update.getTime() + 900000; // + 15 minutes
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", arrival was " + timeAfterArrival/3600000f + " hours in the past");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last update time + 15 minutes");
										}
									} else {
										Util.log(mCtx, TAG, acid + ": " + status + ", arrival was " + timeAfterArrival/3600000f + " hours in the past");
										Util.log(mCtx, TAG, acid + ": " + status + ", more than 2 hours after arrival, don't set update time");
									}
								} else if (status.equals("Cancelled") || status.equals("No Recent Info - Call Airline")) {
									// Cancelled or no-info flights refresh every 30 minutes until
									// 6 hours after scheduled departure. After that they refresh
									// hourly while under 16 hours past departure or under 6 hours
									// past scheduled arrival; beyond both, no candidate is set.
									long timeAfterDepart = now2.getTime() - departCompareUtc.getTime();
									long timeAfterArrive = now2.getTime() - arriveCompareUtc.getTime();

									if (timeAfterDepart < 21600000) { // less than 6 hours after scheduled departure
										thisUpdateInMillis = update.getTime() + 1800000; // + 30 minutes
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure was " + timeAfterDepart/3600000f + " hours in the past");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last updated time + 30 minutes");
										}
									} else if ((timeAfterDepart < 57600000) || (timeAfterArrive < 21600000)) { // less than 16 hours after depart or less than 6 hours after scheduled arrival
										thisUpdateInMillis = update.getTime() + 3600000; // + 1 hour
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure was " + timeAfterDepart/3600000f + " hours in the past");
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled arrival was " + timeAfterArrive/3600000f + " hours in the past");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last updated time + 1 hour");
										}
									}
								} else if (status.equals("Unknown")) {
									long timeAfterDeparture = now2.getTime() - departCompareUtc.getTime();
									long timeAfterArrival = now2.getTime() - arriveCompareUtc.getTime();

									// The step below sets the last update plus 30 minutes
									// unconditionally, so an Unknown flight gets that candidate in
									// every case; this window test changes only which log lines
									// are written.
									if ((timeAfterDeparture < 57600000) || (timeAfterArrival < 21600000)) { // less than 16 hours after depart or less than 6 hours after scheduled arrival
										thisUpdateInMillis = update.getTime() + 1800000; // + 30 minutes
										if(thisUpdateInMillis < lowest)
										{
											lowest = thisUpdateInMillis;
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled departure was " + timeAfterDeparture/3600000f + " hours in the past");
											Util.log(mCtx, TAG, acid + ": " + status + ", scheduled arrival was " + timeAfterArrival/3600000f + " hours in the past");
											Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last updated time + 30 minutes");
										}
									}

									//update in 30 minutes
									thisUpdateInMillis = update.getTime() + 1800000; // + 30 minutes
									if(thisUpdateInMillis < lowest)
									{
										lowest = thisUpdateInMillis;
										Util.log(mCtx, TAG, acid + ": " + status + ", refresh set to last update time + 30 minutes");
									}
								}
								
								// The parsed update Date is reused to hold the candidate time;
								// when no branch set one, lowest is still Long.MAX_VALUE and the
								// test below rejects the row.
								update.setTime(lowest);

								// Keeps the strictly earliest candidate; on a tie the earlier row
								// in cursor order wins, because before() is false for equal times.
								if(lowest != Long.MAX_VALUE && (null == nextCheck || update.before(nextCheck)))
								{
									nextCheck = (Date)update;
									mNextEvent = EVENT_FLIGHT;
									// The row id and identifier are taken together with the time,
									// so update() later fetches the same flight the alarm was
									// armed for.
									mQueryRowId = c.getLong(
											c.getColumnIndexOrThrow(
													"_id"));
									mAcid = acid;
								}
									
								
							} catch (ParseException e) {
								// A row whose stored times fail to parse is logged and skipped,
								// and the loop goes on with the next row.
								e.printStackTrace();
							}
							
						}
						c.moveToNext();
					}
			    }
			}
			if(c!=null) c.close();
		}
		mDbHelper.close();

		
		// With push enabled the scan was skipped, so nextCheck is null here and nothing is armed.
		armNextEvent(nextCheck);
	}
	
	private void armNextEvent(Date nextCheck)
	{
		// A null time arrives when no flight needs a refresh or after a finished fetch; only a log
		// line is written and no alarm is set.
		if(null == nextCheck)
		{
			Util.log(mCtx, TAG, "armNextEvent() - nextCheck is null, doing nothing");
			return;
		}
		// A time already past is handled at once by calling update() on this thread, which may
		// come back here through triggerNetworkEvent() or triggerNextEvent().
		if(nextCheck.before(new Date()))
		{
			update();
		}
		else
		{
			StringBuilder sb = new StringBuilder("Timer started for ");
			if(mNextEvent == EVENT_FLIGHT)
			{
				sb.append("flight ").append(mAcid).append(" status update");
			}
			else if(mNextEvent == EVENT_NETWORK)
			{
				sb.append("network retry");
			}
			else
			{
				sb.append("unknown event");
			}
			// The logged time uses the same format as the stored flight times.
			sb.append(" at ").
				append(Flight.DATECOMPAREFORMAT.format(nextCheck));
			Util.log(mCtx, getClass().getSimpleName(), sb.toString());

			// Alarm that will wake the app even if we're not running
			AlarmManager am = (AlarmManager) mCtx
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent normal = 
					AlerterThread.getPendingIntent(mCtx, AlerterThread.ALARMCODE_NORMAL);
			am.set(AlarmManager.RTC_WAKEUP, nextCheck.getTime(), normal);		


			// Alarm that would call back to the watchdog
			PendingIntent watchdog = 
					AlerterThread.getPendingIntent(mCtx, AlerterThread.ALARMCODE_WATCHDOG);
			am.cancel(watchdog);
			Util.log(mCtx, getClass().getSimpleName(), "Cancelled watchdog alarm");
	
			// The empty message 0 tells the handler that a future check was armed; it is not sent
			// for a past time or a null one.
			mHandler.sendEmptyMessage(0);
		}
		
	}
	
	private void triggerNetworkEvent()
	{
		// Example: a call at time T arms a network event at T plus 300000 ms; since that is in the
		// future, armNextEvent() sets an alarm instead of calling update() again.
		Date networkCheck = new Date();
		long nextCheckInMillis = networkCheck.getTime() + ERROR_CHECK_INTERVAL; // five minutes from now
		networkCheck.setTime(nextCheckInMillis);
		mNextEvent = EVENT_NETWORK;	
		armNextEvent(networkCheck);
	}
	
	protected void update() 
	{
		// Up to 10 retries with 2-second sleeps, so a dead network costs at most 11 checks and
		// about 20 seconds before the method gives up.
		int retries = 10;
		
		boolean networkGood;
		// The assignment inside the condition keeps the result of the last check; the loop stops
		// as soon as a check succeeds or retries reach 0.
		while (!(networkGood = Util.checkNetwork(mCtx)) && retries > 0) 
		{
			Util.log(mCtx, TAG, "network bad, retries = " + retries);
			retries--;
			// sleep 2s
			try {
				Util.log(mCtx, TAG, "sleeping for 2 seconds");
				TimeUnit.SECONDS.sleep(2);
				Util.log(mCtx, TAG, "back from sleep");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// First, if network is good, update flight if
		// we're on track
		if (networkGood) {
			// Only EVENT_FLIGHT and EVENT_NETWORK are acted on; with a good network, any other
			// value of mNextEvent leads to nothing further.
			if (mNextEvent == EVENT_FLIGHT)
			{
				// With push on, no fetch is made and nothing is armed again.
				if(pushEnabled)
				{
					// if push is enabled, the server will notify of flight changes, not us
					Util.log(mCtx, getClass().getSimpleName(), "update() - pushEnabled, not updating flight");
				}
				else
				{
					Util.log(mCtx, getClass().getSimpleName(), "update() - performing flight update");

					// fetch the query from the flights table
					FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);
					mDbHelper.open();
					String 
					queryPredicate = mDbHelper.fetchFlightField(mQueryRowId,
							"query"),
							schedDepart = mDbHelper.fetchFlightField(mQueryRowId,
									"scheddepart")
									;
					mDbHelper.close();

					// A null query means there is nothing to fetch, and armNextEvent(null) only
					// writes a log line.
					if (null != queryPredicate) {
						String query = Util.getQuery(mCtx, queryPredicate);

						// check whether the previous attempt for this query finished
						int readCode = readFlightAttempt(query); 
						// ATTEMPT_INPROGRESS here means an earlier fetch marked its attempt as
						// started and never reached ATTEMPT_DONE. Instead of fetching now, the
						// attempt is cleared, the row's updated time is set to now, and a fresh
						// scan schedules the flight from that time.
						if (readCode == ATTEMPT_INPROGRESS) {
							// we failed to update the last time;
							// reset the attempt and mark the flight as updated now

							writeFlightAttempt(query, ATTEMPT_NONE);
							Util.log(mCtx, TAG, "Previous attempt on " + mAcid +
									" did not finish, settings updated time to now");
							FlightViewDbHelper mDbHelper2 = new FlightViewDbHelper(mCtx);
							mDbHelper2.open();
							ContentValues values = new ContentValues();
							values.put("_id", mQueryRowId);
							values.put("updated",
									Flight.DATECOMPAREFORMAT.format(new Date()));
							try
							{
								mDbHelper2.updateFlight(values, null);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							mDbHelper2.close();

							// The rescan reads the new updated value, so the next candidate is
							// worked out from now.
							triggerNextEvent();
						} else {
							// mark the attempt as in progress so an interrupted update is noticed next time
							writeFlightAttempt(query, ATTEMPT_INPROGRESS);
							// The attempt is marked ATTEMPT_INPROGRESS before the fetch, so a run
							// that stops partway through leaves that mark for the check above.
							FlightQuery flightQuery = new FlightQuery(mCtx, query, null, schedDepart);
							// networkError starts true, so an exception thrown by getSuccess()
							// counts as a network failure.
							boolean networkError = true;
							try
							{
								networkError = !flightQuery.getSuccess();
								if(!networkError)
								{
									// ATTEMPT_DONE is written as soon as the query reports
									// success, even if getResults() then returns null and the
									// outcome is handled as a network error.
									writeFlightAttempt(query, ATTEMPT_DONE);
									FlightResults results = flightQuery.getResults();
									if (null == results)
									{
										networkError = true;
									}
									else
									{
										// Finding zero flights still counts as success and takes
										// the same path as an update.
										if (results.getNumFlights() > 0)
										{
											Util.log(mCtx, TAG, "flight " + mAcid + " updated");
										}
										else
										{
											Util.log(mCtx, TAG, "flight " + mAcid + " not found, no updates");
										}
									}

								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}

							// A successful fetch ends here without arming anything, since
							// armNextEvent(null) only logs; a failure arms a retry five minutes
							// out, with mNextEvent switched to EVENT_NETWORK.
							if (!networkError)
							{
								armNextEvent(null);
							}
							else
							{
								Util.log(mCtx, TAG, "Network error attempting to update flight " + mAcid);
								triggerNetworkEvent();
							}
						}
					} else {
						// no query stored for this flight
						armNextEvent(null);
					}
				}
			} else if (mNextEvent == EVENT_NETWORK) {
				// network is good again; schedule the next network check
				Util.log(mCtx, getClass().getSimpleName(), "Performing network update");
				// When a network event finds the network good, no flight is fetched; another
				// network event is armed five minutes later.
				triggerNetworkEvent();
			}
		} else { // still bad network...
			Util.log(mCtx, TAG, "network is still bad, can't update");

			Util.log(mCtx, TAG, "Performing network update");
			// If the network is still down after the retries, the same five-minute network event
			// is armed, whatever mNextEvent was.
			triggerNetworkEvent();
		}
	}
	
	public static PendingIntent getPendingIntent(Context context, int which)
	{
		return null;
	}
	/**
	 * Builds the key an attempt is stored under: today's date as yyyyMMdd, then the acid, depap
	 * and depdate query parameters, joined with underscores and ending in "_attempt". Parameter
	 * names match case-insensitively, values stay as given, and a missing parameter shows up as
	 * "null". Example: "p?ACID=AB12&depap=XYZ" gives the date followed by
	 * "_AB12_XYZ_null_attempt". A query with no '?' comes back unchanged. Because the date is part
	 * of the key, an attempt recorded on an earlier day reads as ATTEMPT_NONE.
	 */
	public String getIdentifierFromUrl(String query)
	{
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sb.append(sdf.format(new Date())).append("_");

		HashMap<String,String> paramStrings = new HashMap<String,String>(); 
		String[] sides = query.split("\\?"); // the ? is escaped because split takes a regex
		if(sides.length >= 2)
		{
			String[] params = sides[1].split("&");
			for(int param=0; param<params.length; param++)
			{
				// A pair without '=' is ignored; for a value that itself contains '=' only the
				// text before that '=' is kept, and a repeated name keeps its last value.
				String[] paramsplit = params[param].split("=");
				if(paramsplit.length >= 2)
				{
					paramStrings.put(paramsplit[0].toLowerCase(), paramsplit[1]);
				}
			}

			sb.append(paramStrings.get("acid")).append("_").
			append(paramStrings.get("depap")).append("_").
			append(paramStrings.get("depdate")).append("_attempt");
			query = sb.toString();
		}
		return query;
	}


	/**
	 * Returns the stored state for the query's key, or 0 (ATTEMPT_NONE) when nothing is stored.
	 */
	public int readFlightAttempt(String url) {
		SharedPreferences settings = mCtx.getSharedPreferences(ATTEMPTPREFS_NAME, 0);
		int res = settings.getInt(getIdentifierFromUrl(url), 0);
		return res;
	}

	public void writeFlightAttempt(String url, int progress) {
		SharedPreferences settings = mCtx.getSharedPreferences(ATTEMPTPREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(getIdentifierFromUrl(url), progress);
		// commit() writes synchronously, so the in-progress mark is stored before the fetch
		// begins.
		editor.commit();
		
	}
}
