/*
 * Builds the home screen's next-trip view: it reads trips and their flights from the local
 * database, keeps either every current trip (ordered by earliest departure) or the single nearest
 * future trip, and renders one header row per trip and one row per flight into a scrolling layout.
 * The airports of those flights feed a background weather query, and when it reports back, a grid
 * of weather tiles is rebuilt below the trip rows from a recorded child index. While the fragment
 * is resumed, three timers refresh the user profile, the flight data and a sync. Results come back
 * through Handlers that redraw the view or re-arm the sync timer. Clicks on trips, flights and
 * weather tiles are forwarded to the host activity's listener.
 */
package com.belnovia.fragments.home;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.flightview_free.DelayQuery;
import com.belnovia.flightview_free.FlightQueryInfo;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.flightview_free.UtilWeather;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fragments.MyTrips;
import com.belnovia.fragments.listeners.HomeEventListener;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;
import com.belnovia.weather.GetCurrentWeather;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Also registered as a tab content factory and tab change listener, but both callbacks do nothing.
 */
public class HomeTripFragment extends SherlockFragment implements TabHost.TabContentFactory,
																	TabHost.OnTabChangeListener {

	public static final String TAG = "home_trip";
	
	public static final String TEMP_PREFS_NAME = "temp_flightview.prefs";

	private static final String LOG_TAG = HomeTripFragment.class.getSimpleName();
	
	/**
	 * Home airport code; it stays null unless set elsewhere, and when set it is added to the
	 * weather query and matched against airport delay results.
	 */
	private String mHomeAirport = null;
	/**
	 * Delay query whose results mApdHandler reads; the handler does nothing while this is null.
	 */
	private DelayQuery mApdXmlQuery = null;
	private String mDelayText = null;
	/**
	 * Icon for the home airport's delay state; it keeps its previous value when a delay category
	 * is not one of the four known ones.
	 */
	private int mDelayIcon = R.drawable.clock_lowtraffic;
	private GetCurrentWeather mWeatherQuery;
	/**
	 * Unique airport codes shown as weather tiles, rebuilt by each getNextTrip call in the order
	 * the flights are drawn.
	 */
	private Vector<String> mWeatherLocations = null;
	private boolean mOffline = false;
	
	/**
	 * Trips currently drawn; click listeners index into it using the hidden group and child
	 * numbers written into each row.
	 */
	private TripsData mTrips = null;
	private ScrollView mScroller = null;
	private ViewGroup mLayout = null;
	private TextView mAddTrip = null;
	/**
	 * Child count of mLayout just after the trip rows are added; weather tiles start at this
	 * index, so the weather handler can drop and redraw only those views.
	 */
	private int mLayoutWeatherIndex = 0;
	
	private HomeEventListener mListener = null;
	private StatusBarEventListener mStatusListener = null;
	private Context mCtx = null;
	/**
	 * The three timers exist only between onResume and onPause; a null field means that timer is
	 * not running.
	 */
	private Timer mTimer = null;
	private Timer mTripTimer = null;
	private Timer mSyncTimer = null;
	
	/**
	 * Captures the activity as mCtx, which later database, timer and weather code relies on, and
	 * adds the first section header; refreshView clears the layout and re-adds that header itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.fragment_home_trip, container, false);
		setHasOptionsMenu(true);

		mCtx = getActivity();
		mScroller = (ScrollView)v.findViewById(R.id.scroller);
		mLayout = (ViewGroup)v.findViewById(R.id.layout);
		mAddTrip = (TextView)v.findViewById(R.id.addtrip);
		
		{
		// mynexttrip header
		View header = inflater.inflate(R.layout.fragment_home_trip_mynexttrip, container, false);
		TextView headerText = (TextView)header.findViewById(R.id.text);
		headerText.setText(getString(R.string.mynexttrip));
		mLayout.addView(header);
		}
		
		return v;
	}
	
	/**
	 * Requires the host activity to implement both listener interfaces; if either cast fails, a
	 * ClassCastException naming the activity is thrown, so attaching to another activity fails
	 * immediately.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		try {
			mListener = (HomeEventListener)activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HomeEventListener");
		}
		
		try {
			mStatusListener = (StatusBarEventListener)activity;
			// The status bar is told it was updated as soon as the fragment attaches.
			if (mStatusListener != null) {
				mStatusListener.onUpdatedNow();
			}
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
		}
		
		return;
	}
		
	/**
	 * Starts a user profile request whose result arrives at mHandler with what equal to 2; the
	 * "_Caller" parameter marks the home screen as the requester.
	 */
	protected void loadUserProfile() {
		
		Bundle params = new Bundle();

		params.putString("_Caller", "Home");
		
		new UserDbApi(mCtx, mHandler, 2, params);
	}

	
	/**
	 * Each timer is created only if its field is null, so repeated calls during one resumed period
	 * never start duplicates.
	 */
	private void createTimer() {
		
		Log.i(LOG_TAG, "create timer - begin");
		if (mTimer == null) {
			Util.FVPreferences prefs = Util.readPreferences(mCtx);
			
			Date date = new Date();
			// The profile interval is stored in seconds and converted to milliseconds; with 60
			// seconds the start date is set 60000 ms before now and the period is 60000 ms.
			date.setTime(date.getTime() - (prefs.mProfileAttemptIntervalMinimumSeconds * 1000));
			mTimer = Util.createRefreshTimer(new ProfileTimerTask(), date, prefs.mProfileAttemptIntervalMinimumSeconds * 1000);
		}
		
		if (mTripTimer == null) {
			// this is the trip timer, used to refresh flight data every 5 minutes
			Date date = new Date();
			// The trip timer's start date is likewise set one full period (300000 ms) before now.
			date.setTime(date.getTime() - 300000L);
			mTripTimer = Util.createRefreshTimer(new TripTimerTask(), date, 300000L);
		}
		
		if (mSyncTimer == null) {
			mSyncTimer = Util.createSyncTimer(mCtx, new SyncTimerTask(), LOG_TAG);
		}
		
		Log.i(LOG_TAG, "create timer - end");
		return;
	}
	
	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so each field is also cleared here to
	 * let createTimer build fresh timers on the next resume.
	 */
	private void destroyTimer() {
		
		if (mTimer != null) {
			Log.i(LOG_TAG, "stopping profile timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}

		if (mTripTimer != null) {
			Log.i(LOG_TAG, "stopping trip timer");
			mTripTimer.cancel();
			mTripTimer.purge();
			mTripTimer = null;
		}

		if (mSyncTimer != null) {
			Log.i(LOG_TAG, "SYNC: stopping sync timer");
			mSyncTimer.cancel();
			mSyncTimer.purge();
			mSyncTimer = null;
		}

		return;
	}

	/**
	 * Runs on the trip timer's thread. It reads every stored flight into two lists that stay
	 * parallel by index: the query string built from the row's "query" column, and a
	 * FlightQueryInfo holding its API id, row id, UTC arrival comparison time and status. Both go
	 * to a MyTrips.RefreshRunnable on a new thread, which reports to mRefreshHandler so the view
	 * is redrawn on the handler's thread.
	 */
	private void updateFlights() {
		
		Log.d(LOG_TAG, "updateFlights() - begin");
		List<String> flightsToRefresh = new ArrayList<String>();
		List<FlightQueryInfo> infoToRefresh = new ArrayList<FlightQueryInfo>();
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();
		Cursor flights = dbHelper.fetchAllFlights();
		if (flights != null) {
			// When the cursor is null both lists stay empty and the runnable is still started with
			// nothing to refresh.
			flightsToRefresh = new ArrayList<String>();
			flights.moveToFirst();
			while (!flights.isAfterLast()) {
	        	String predicate = flights.getString(flights.getColumnIndexOrThrow("query"));
	        	flightsToRefresh.add(Util.getQuery(mCtx, predicate));
				
				final String apiId = flights.getString(flights.getColumnIndex("apiid"));
				final long rowId = flights.getLong(flights.getColumnIndexOrThrow("_id"));
				final String arriveCompareUtc = flights.getString(flights.getColumnIndexOrThrow("arrivecompareutc"));
				final String status = flights.getString(flights.getColumnIndexOrThrow("status"));
				final FlightQueryInfo info = new FlightQueryInfo(apiId, rowId, arriveCompareUtc, status);
				infoToRefresh.add(info);
				flights.moveToNext();
			}
			flights.close();
		}
		// The database is closed before the network refresh thread starts, so the helper is not
		// held open during the refresh.
		if (dbHelper != null) {
			dbHelper.close();
		}

		Log.d(LOG_TAG, "updateFlights() - there are " + flightsToRefresh.size() + " to refresh");
		Runnable runnable = new MyTrips.RefreshRunnable(mCtx, flightsToRefresh, mRefreshHandler, infoToRefresh);
		new Thread(runnable).start();
		Log.d(LOG_TAG, "updateFlights() - end");

		return;
	}
	
	/**
	 * The view is rebuilt before the timers start, so the screen shows stored data before any
	 * timed refresh runs.
	 */
	@Override
	public void onResume() {
		
		super.onResume();

		refreshView();
		createTimer();

		Util.displayControlMessages(getActivity());
		
		return;

	}
	  
	/**
	 * Timers are stopped before the superclass pause so no timer task starts a profile, flight or
	 * sync request once the fragment is paused.
	 */
	@Override
	public void onPause() {

		destroyTimer();

		super.onPause();

		return;
	}
	  
	/**
	 * Redraws everything: removeAllViews also drops the header added in onCreateView, so the
	 * header is re-inflated first, then getNextTrip appends trip and flight rows and starts the
	 * weather query. It does nothing to the layout while the fragment has no view.
	 */
	void refreshView() {
		
		Util.displayControlMessages(mCtx);
		
		if (mStatusListener != null) {
			mStatusListener.onUpdatedNow();
		}
		
		if ((getView() != null) && (mLayout != null)) {
			mLayout.removeAllViews();
			
			{
			// mynexttrip header
			final View header = LayoutInflater.from(mCtx).inflate(R.layout.fragment_home_trip_mynexttrip, null);
			TextView headerText = (TextView)header.findViewById(R.id.text);
			headerText.setText(getString(R.string.mynexttrip));
			mLayout.addView(header);
			}
			
			getNextTrip();
	
			// With no trip to show, the scroller is hidden and the add-trip prompt is shown in its
			// place.
			if (mTrips.size() == 0) {
				mScroller.setVisibility(View.GONE);
				mAddTrip.setVisibility(View.VISIBLE);
			} else {
				mScroller.setVisibility(View.VISIBLE);
				mAddTrip.setVisibility(View.GONE);
			}
			
			// Recorded after the trip rows, so it marks where the weather section begins for
			// mWeatherHandler.
			mLayoutWeatherIndex = mLayout.getChildCount();
		}
		
		return;
	}

	/**
	 * Next Trip
	 * - Query for all trips
	 * - If current trips exist, display them ordered by earliest departure
	 * - Otherwise display the future trip with the nearest departure
	 * - Display trip details: Trip Name, Route, Flight Number, Date
	 */
	void getNextTrip() {
		
		TripsData currentTrips = new TripsData();
		TripsData futureTrips = new TripsData();
		
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();
		Cursor trips = dbHelper.fetchAllTrips();
		if (trips != null) {
			trips.moveToFirst();
			while (!trips.isAfterLast()) {
				// Per-trip group map with the trip's name, date, start date and row id as a
				// string; TripsData.add later adds groupnum, childnum and the earliest departure.
				final HashMap<String, String> group = new HashMap<String, String>();
				{
					String key = "name";
					group.put(key, trips.getString(trips.getColumnIndexOrThrow(key)));
				}
				{
					String key = "date";
					group.put(key, trips.getString(trips.getColumnIndexOrThrow(key)));
				}
				{
					String key = "startdate";
					group.put(key, trips.getString(trips.getColumnIndexOrThrow(key)));
				}
				{
					String key = "_id";
					long rowId = trips.getLong(trips.getColumnIndexOrThrow(key));
					group.put(key, Long.toString(rowId));
					
					final ArrayList<HashMap<String, String>> childList = new ArrayList<HashMap<String, String>>();
					// Each flight map is rewritten in place so its values can be bound directly to
					// the flight row: flag columns become drawable ids or "0", and display fields
					// are added.
					final List<Map<String, String>> flightsInTrip = dbHelper.fetchFlightsInTrip(rowId);
					if (flightsInTrip != null) {
						for (int j = 0; j < flightsInTrip.size(); j++) {
							Map<String, String> child = flightsInTrip.get(j);
							{
								String key2 = "notes";
								String notes = child.get(key2);
								// Any non-empty notes value becomes the notes icon's resource id
								// as a string; null or empty becomes "0". Alert and calendar below
								// do the same, but only for the exact value "1".
								if ((notes != null) && !(notes.equals(""))) {
									child.put(key2, Integer.toString(R.drawable.icon_notes));
								} else {
									child.put(key2, "0");
								}
							}
							{
								String key2 = "alert";
								String alert = child.get(key2);
								if (((alert != null) && alert.equals("1"))) {
									child.put(key2, Integer.toString(R.drawable.icon_alerts));
								} else {
									child.put(key2, "0");
								}
							}
							{
								String key2 = "calendar";
								String calendar = child.get(key2);
								if (((calendar != null) && calendar.equals("1"))) {
									child.put(key2, Integer.toString(R.drawable.icon_calendar));
								} else {
									child.put(key2, "0");
								}
							}
							{
								String dateCompareString = child.get("departcompare");
								try {
									// The local departure comparison time becomes a short date
									// with abbreviated month and no year; if it cannot be parsed,
									// the stack trace is printed and no "date" key is written.
									Date dateCompare = Flight.DATECOMPAREFORMAT.parse(dateCompareString);
									child.put("date", DateUtils.formatDateTime(getActivity(), dateCompare.getTime(), DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							// Status color code 1 maps to the red icon, 0 to green and 2 to gray;
							// any other code writes no "icon" entry.
							switch (Util.getColorFromStatus(child.get("status"))) {
								case 1:
									final int id = R.drawable.icon_red;
									child.put("icon", Integer.toString(id));
									break;
								case 0:
									child.put("icon", Integer.toString(R.drawable.icon_green));
									break;
								case 2:
									child.put("icon", Integer.toString(R.drawable.icon_gray));
									break;
								default:
									break;
							}
							child.put("deletemode", "false");
							{
								String key3 = "depart";
								String from = child.get(key3);
								// Airport codes are replaced by their city names for the route
								// text; a null or empty code is used as it is.
								if ((from != null) && !(from.equals(""))) {
									from = dbHelper.fetchAirportCity(from);
								}
								String to = child.get("arrive");
								if ((to != null) && !(to.equals(""))) {
									to = dbHelper.fetchAirportCity(to);
								}
								child.put("route", from + " to " + to);
							}
							{
								try {
									// - last updated time
									String key3 = "updated";
									String updated = child.get(key3);
									// "updated" is replaced with the formatted last-update text;
									// on a parse failure the stack trace is printed and the raw
									// value stays.
									Date updatedDate = Flight.DATECOMPAREFORMAT.parse(updated);
									child.put(key3, Util.formatUpdatedTime(updatedDate, mCtx));
									Date updatedCompare = Flight.DATECOMPAREFORMAT.parse(updated);
									{
										String airline = child.get("airline");
										String flightNumber = child.get("flightnumber");
										Log.d("MyTrips", "last update time for: " + airline + ":" + flightNumber + " is " + updatedCompare);
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							{
								try {
									String key3 = "departcompareutc";
									String departcompareutc = child.get(key3);
									child.put(key3, departcompareutc);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							childList.add((HashMap<String, String>)child);
						}
					}
					// A trip with current flights goes to currentTrips; otherwise one with future
					// flights goes to futureTrips; a trip that is neither is dropped.
					if (Util.isCurrentTrip(childList)) {
						currentTrips.add(group, childList);
					} else if (Util.isFutureTrip(childList)) {
						futureTrips.add(group, childList);
					}
				}
				trips.moveToNext();
	        }
	        trips.close();
		}
		dbHelper.close();
		dbHelper = null;
		
		// Current trips take priority: if any exist all are shown, sorted; otherwise at most one
		// future trip is kept.
		if (currentTrips.size() > 0) {
			mTrips = sortCurrentTrips(currentTrips);
		} else {
			mTrips = pruneFutureTrips(futureTrips);
		}

		mWeatherLocations = new Vector<String>();

		if (mTrips.size() > 0) {

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			
			for (int tripNum = 0; tripNum < mTrips.size(); tripNum++) {

				View tripHeaderView = LayoutInflater.from(mCtx).inflate(R.layout.fragment_home_trip_tripline, null);
				LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				headerParams.gravity = Gravity.CENTER_VERTICAL;
				tripHeaderView.setLayoutParams(headerParams);		
				// The click handler finds the trip through the hidden group number in the row,
				// which TripsData.add set to the trip's index in mTrips, and passes that trip's
				// database row id to the listener.
				tripHeaderView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TextView groupNumText = (TextView)v.findViewById(R.id.groupnum);
						String groupNumStr = groupNumText.getText().toString();
						int groupPosition = Integer.parseInt(groupNumStr);
						long rowId = Long.parseLong(mTrips.getGroup(groupPosition).get("_id"));
						mListener.onHomeTripSelected(rowId);
					}
				});
				
				// - hidden/invisible group number field
				TextView groupNumText = (TextView)tripHeaderView.findViewById(R.id.groupnum);
				groupNumText.setText((CharSequence)mTrips.getGroup(tripNum).get("groupnum"));

				// - hidden/invisible child number field
				TextView childNumText = (TextView)tripHeaderView.findViewById(R.id.childnum);
				childNumText.setText((CharSequence)mTrips.getGroup(tripNum).get("childnum"));
				
				// - trip name
				TextView nameText = (TextView)tripHeaderView.findViewById(R.id.text);
				nameText.setText((CharSequence)mTrips.getGroup(tripNum).get("name"));
				// Adds 10 density-independent pixels of top padding; at density 2.0 that is 20 px.
				nameText.setPadding(nameText.getPaddingLeft(), nameText.getPaddingTop() + (int)(10 * metrics.density),
						nameText.getPaddingRight(), nameText.getPaddingBottom());
				
				// - trip date
				TextView dateText = (TextView)tripHeaderView.findViewById(R.id.date);
				dateText.setText(Util.dateStringLocaleNoYear(
						(String)mTrips.getGroup(tripNum).get("date"),
						getActivity()));
				dateText.setPadding(dateText.getPaddingLeft(), dateText.getPaddingTop() + (int)(10 * metrics.density),
						dateText.getPaddingRight(), dateText.getPaddingBottom());

				mLayout.addView(tripHeaderView);

				ArrayList<HashMap<String, String>> group = mTrips.getChild(tripNum);
				for (int flightIndex = 0; flightIndex < group.size(); flightIndex++) {
					
					// A 1-pixel gray line is placed between consecutive flights of a trip, but not
					// above the first.
					if (flightIndex != 0) {
						LinearLayout separator = new LinearLayout(mCtx);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, 1);
						separator.setLayoutParams(params);
						separator.setBackgroundColor(mCtx.getResources().getColor(R.color.gray));
						mLayout.addView(separator);
					}

					View row = LayoutInflater.from(mCtx).inflate(R.layout.fragment_home_trip_flightline, null);
					
					// Uses the hidden group and child numbers to find the flight's row id, loads
					// the full flight row into a UtilFlight, closes the cursor and hands the
					// flight to the listener; if the cursor is null the listener is not called.
					row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							TextView groupNumText = (TextView)v.findViewById(R.id.groupnum);
							String groupNumStr = groupNumText.getText().toString();
							int groupPosition = Integer.parseInt(groupNumStr);
							ArrayList<HashMap<String, String>> group = mTrips.getChild(groupPosition);
							TextView childChildNumText = (TextView)v.findViewById(R.id.childnum);
							String childNumStr = childChildNumText.getText().toString();
							int childPosition = Integer.parseInt(childNumStr);
							
							long rowId = Long.parseLong(group.get(childPosition).get("_id"));
							FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);
							mDbHelper.open();
							Cursor cursor = mDbHelper.fetchFlight(rowId);
							if (cursor != null) {
								final UtilFlight flight = new UtilFlight(cursor);
								cursor.close();
								mListener.onHomeTripFlightSelected(flight);
							}
							mDbHelper.close();
							return;
						}
					});

					// - hidden/invisible group number field
					TextView childGroupNumText = (TextView)row.findViewById(R.id.groupnum);
					childGroupNumText.setText(group.get(flightIndex).get("groupnum"));

					// - hidden/invisible child number field
					TextView childChildNumText = (TextView)row.findViewById(R.id.childnum);
					childChildNumText.setText(group.get(flightIndex).get("childnum"));

					// - get list of all unique airports
					if (dbHelper == null) {
						dbHelper = new FlightViewDbHelper(mCtx);
						dbHelper.open();
					}
					String airportCode = group.get(flightIndex).get("depart");
					int airportOptions = dbHelper.fetchAirportOptions(airportCode);
					// An airport is listed for weather only once, and only when
					// fetchAirportOptions returns 1 for it; departure is checked before arrival,
					// which fixes the tile order.
					if((!mWeatherLocations.contains(airportCode)) && (airportOptions == 1)){
						mWeatherLocations.add(airportCode);
					}
					airportCode = group.get(flightIndex).get("arrive");
					airportOptions = dbHelper.fetchAirportOptions(airportCode);
					if((!mWeatherLocations.contains(airportCode)) && (airportOptions == 1)){
						mWeatherLocations.add(airportCode);
					}
					dbHelper.close();
					dbHelper = null;
					
					// - route from -> to string
					TextView routeText = (TextView)row.findViewById(R.id.route);
					routeText.setText(group.get(flightIndex).get("route"));
					
					// - airline abbreviation
					TextView airlineText = (TextView)row.findViewById(R.id.airline);
					airlineText.setText(group.get(flightIndex).get("airline"));

					// - flight number
					TextView flightNumberText = (TextView)row.findViewById(R.id.flightnumber);
					flightNumberText.setText(group.get(flightIndex).get("flightnumber"));
					
					// - flight date
					TextView childDateText = (TextView)row.findViewById(R.id.date);
					childDateText.setText(group.get(flightIndex).get("date"));
					
					// - status text and color icon
					TextView statusText = (TextView)row.findViewById(R.id.status);
					String status = group.get(flightIndex).get("status");
					statusText.setText(status);

					ImageView iconImage = (ImageView)row.findViewById(R.id.icon);
					{
						// The icon value is the drawable id stored as a string by the status
						// switch above.
						int res = Integer.parseInt(group.get(flightIndex).get("icon"));
						iconImage.setImageResource(res);
					}
					
					mLayout.addView(row);
				}
			}
		}

		// The home airport is added to a copy only, so it is queried for weather but does not get
		// a tile. For example, with [BOS, ORD] listed and home airport JFK, the query covers BOS,
		// ORD and JFK, while the tiles show BOS and ORD. With no listed airports and no home
		// airport, no query is started.
		if (mWeatherLocations != null) {
			mWeatherQuery = null;
			if ((mHomeAirport != null) && !mWeatherLocations.contains(mHomeAirport)){
				final Vector<String> locations = new Vector<String>(mWeatherLocations);
				if (mHomeAirport != null && !mHomeAirport.equals("")) {
					locations.add(mHomeAirport);
				}
				if (locations.size() > 0) {
					mWeatherQuery = new GetCurrentWeather(mCtx, locations);
				}
			} else if (mWeatherLocations.size() > 0){
				mWeatherQuery = new GetCurrentWeather(mCtx, mWeatherLocations);
			}
			if (mWeatherQuery != null) {
				mWeatherQuery.execute(mWeatherHandler);
			}
		}

	}
	
	/**
	 * Orders trips by their earliest flight departure using a selection sort: each pass scans
	 * every flight of the remaining trips, appends the trip holding the earliest parseable
	 * "departcompareutc" to the result and removes it from the input. For example, trip A with
	 * flights at 10:00 and 14:00 and trip B with one at 09:00 give B then A. The input is emptied,
	 * and because add renumbers groups, each trip's groupnum becomes its new position.
	 */
	private TripsData sortCurrentTrips(TripsData currentTrips) {
		
		TripsData res = new TripsData();
		
		if ((currentTrips != null) && (currentTrips.getChildren() != null)) {

			while (currentTrips.size() > 0) {
			
				// find trip with earliest utc departure date
				Date earliestDepartUtc = null;
				int tripNum = -1;
				{
					ArrayList<ArrayList<HashMap<String, String>>> children = currentTrips.getChildren();
					for (int childNum = 0; childNum < children.size(); childNum++) {
						ArrayList<HashMap<String, String>> flights = children.get(childNum);
						for (int i = 0; i < flights.size(); i++) {
							HashMap<String, String> flight = flights.get(i);
							String key = "departcompareutc";
							String departCompareUtcString = flight.get(key);
							try {
								Date departCompareUtc = Flight.DATECOMPAREFORMAT.parse(departCompareUtcString);
								if ((earliestDepartUtc == null) || (departCompareUtc.getTime() < earliestDepartUtc.getTime())) {
									earliestDepartUtc = departCompareUtc;
									tripNum = childNum;
								}
							} catch (Exception e) {
								// flights without a parseable departure time are skipped
							}
						}
					}
				}

				// A pass that finds no parseable departure time appends and removes nothing.
				if ((earliestDepartUtc != null) && (tripNum != -1)) {
					res.add(currentTrips.getGroup(tripNum), currentTrips.getChild(tripNum));
					currentTrips.remove(tripNum);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Fills one weather tile from data in the database rather than from the query result: the
	 * airport code, its city name and the stored weather for that airport.
	 */
	void displayWeather(String airportCode, View v) {
		
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();
		String airportCity = dbHelper.fetchAirportCity(airportCode);
		UtilWeather mUtilWeather = dbHelper.fetchUtilWeather(airportCode);
		dbHelper.close();
		
		// The tile's click handler reads the airport code back from the tile's own text view and
		// passes it to the listener with the value 7.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView airportCodeText = (TextView)v.findViewById(R.id.airportcode);
				String airportCode = airportCodeText.getText().toString();
				mListener.onHomeAirportSelected(7, airportCode);
			}
		});

		{
			// - each airport code
			TextView airportCodeText = (TextView)v.findViewById(R.id.airportcode);
			airportCodeText.setText(airportCode);
		}
		// - get city name
		{
			TextView cityText = (TextView)v.findViewById(R.id.city);
			cityText.setText(airportCity);
		}

		// - get weather information
		ImageView conditionsIcon = (ImageView)v.findViewById(R.id.conditionsicon);
		TextView tempFText = (TextView)v.findViewById(R.id.tempf);
		TextView tempCText = (TextView)v.findViewById(R.id.tempc);
		TextView conditionsText = (TextView)v.findViewById(R.id.conditions);
		// With no stored weather, the tile shows "Loading..." while the weather query is still
		// running and "Unavailable" otherwise; the condition icon is hidden in both cases.
		if(mUtilWeather == null){
			if(mWeatherQuery != null && mWeatherQuery.isRunning()) {
				conditionsIcon.setVisibility(View.INVISIBLE);
				tempFText.setText("");
				tempCText.setText("");
				conditionsText.setText("Loading...");
			} else {
				conditionsIcon.setVisibility(View.INVISIBLE);
				tempFText.setText("");
				tempCText.setText("");
				conditionsText.setText("Unavailable");
			}
		} else {
			conditionsIcon.setVisibility(View.VISIBLE);
			conditionsIcon.setImageResource((CurrentWeather.weatherIcons.get(mUtilWeather.mConditionsIndex)).intValue());
			// Spaces are removed and the temperature is split on "/"; a value such as "72°F /
			// 22°C" gives ["72°F", "22°C"], and fewer than two parts shows dashes instead.
			String[] splits = mUtilWeather.mCurrentTemp.replace(" ", "").split("/");
			Util.FVPreferences prefs = Util.readPreferences(mCtx);
			
			if(splits.length >= 2){
				// When prefs.mUnits is true, the first part goes in the main field and the second
				// after a slash; when false, the order is swapped.
				if(prefs.mUnits) {
					tempFText.setText(splits[0]);
				} else {
					tempFText.setText(splits[1]);
				}
			} else {
				if(prefs.mUnits) {
					tempFText.setText("--°F");
				} else {
					tempFText.setText("--°C");
				}
			}
			
			if(splits.length >= 2){
				if(prefs.mUnits) {
					tempCText.setText("/" + splits[1]);
				} else {
					tempCText.setText("/" + splits[0]);
				}
			} else {
				if(prefs.mUnits) {
					tempCText.setText("/--°C");
				} else {
					tempCText.setText("/--°F");
				}
			}
			
			conditionsText.setText(mUtilWeather.mConditions);
		}
	}
	
	/**
	 * Appends the weather section header, then one four-slot line per group of up to four airports
	 * from mWeatherLocations.
	 */
	void displayWeatherLocations(){
		
        {
			// current weather header
			final View header = LayoutInflater.from(mCtx).inflate(R.layout.fragment_home_trip_mynexttrip, null);
			TextView headerText = (TextView)header.findViewById(R.id.text);
			headerText.setText(mCtx.getString(R.string.mynexttripscurrentweather));
			mLayout.addView(header);
			}

		if(mWeatherLocations != null){
			if (mWeatherLocations.size() > 0){
				// For example, six locations give one full line at i = 0 and, at i = 4, a line
				// with numOnLine = 2 that fills the two middle slots.
				for(int i = 0; i < mWeatherLocations.size(); i+=4){
					final View weatherLine = LayoutInflater.from(mCtx).inflate(R.layout.home_weather_line_4, null);
					
					int numOnLine = mWeatherLocations.size() - i;
					if (numOnLine > 4) numOnLine = 4;
					
					switch(numOnLine){
						case 4:
							// fill all 4 on the line
							View weatherLayout1 = weatherLine.findViewById(R.id.weatherlayout1);
							weatherLayout1.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i), weatherLayout1);
	
							View weatherLayout2 = weatherLine.findViewById(R.id.weatherlayout2);
							weatherLayout2.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i+1), weatherLayout2);
	
							View weatherLayout3 = weatherLine.findViewById(R.id.weatherlayout3);
							weatherLayout3.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i+2), weatherLayout3);
	
							View weatherLayout4 = weatherLine.findViewById(R.id.weatherlayout4);
							weatherLayout4.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i+3), weatherLayout4);
							
							break;
						case 3:
							// hide the last one
							View weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout1);
							weatherLayout4b.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i), weatherLayout4b);
	
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout2);
							weatherLayout4b.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i+1), weatherLayout4b);
	
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout3);
							weatherLayout4b.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i+2), weatherLayout4b);
	
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout4);
	
							// INVISIBLE rather than GONE keeps the empty slot's space, so the
							// tiles stay in their column positions.
							weatherLayout4b.setVisibility(View.INVISIBLE);
							break;
						case 2:
							// show the middle two, hide the first and last
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout1);
							weatherLayout4b.setVisibility(View.INVISIBLE);
	
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout2);
							weatherLayout4b.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i), weatherLayout4b);
	
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout3);
							weatherLayout4b.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i+1), weatherLayout4b);
	
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout4);
							weatherLayout4b.setVisibility(View.INVISIBLE);
							break;
						case 1:
							// show only the second slot
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout1);
							weatherLayout4b.setVisibility(View.INVISIBLE);
	
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout2);
							weatherLayout4b.setVisibility(View.VISIBLE);
							displayWeather(mWeatherLocations.get(i), weatherLayout4b);
	
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout3);
							weatherLayout4b.setVisibility(View.INVISIBLE);
	
							weatherLayout4b = weatherLine.findViewById(R.id.weatherlayout4);
							weatherLayout4b.setVisibility(View.INVISIBLE);
	
							break;
					}
					mLayout.addView(weatherLine);
				}
			}
		}
	}
	  
	/**
	 * Tab callbacks are not used; createTabContent returns null.
	 */
	@Override
	public void onTabChanged(String tabId) {
		
		return;
	}
	  
	@Override
	public View createTabContent(String tag) {
		
		return null;
	}
	
	/**
	 * Runs when a sync finishes: the sync timer is cancelled and replaced, so each completed sync
	 * re-arms the timer from that moment.
	 */
	private Handler mSyncTimerHandler = new Handler() {

		@Override
	    public void handleMessage(Message msg) {
			
			Log.d(LOG_TAG, "SYNC: sync complete, resetting timer properly");
			if (mSyncTimer != null) {
				mSyncTimer.cancel();
				mSyncTimer.purge();
				mSyncTimer = null;
			}
			
			mSyncTimer = Util.createSyncTimer(mCtx, new SyncTimerTask(), LOG_TAG);
	    }
	};
	
	/**
	 * Receives the result of the background flight refresh started by updateFlights and redraws
	 * the whole view.
	 */
	private Handler mRefreshHandler = new Handler() {

		@Override
	    public void handleMessage(Message msg) {
			
			refreshView();
	    }
	};
	
	/**
	 * Stores offline state and a summary of delayed airports (each code prefixed by "|", for
	 * example "|BOS|ORD") with the current time. It then finds the home airport's departure delay
	 * category and shows its label and clock icon.
	 */
	public Handler mApdHandler = new Handler() {

		@Override
	    public void handleMessage(Message msg) {
			
			if (mApdXmlQuery != null) {
				mOffline = mApdXmlQuery.isOffline();
				AirportDelayResults airportDelayResults = mApdXmlQuery.getAirportDelayResults();
				if(airportDelayResults != null){
					Vector<ApdAirport> airports = airportDelayResults.getAirports();
					String airportString = "";
					for (Iterator<ApdAirport> i = airports.iterator(); i.hasNext(); ) {
						ApdAirport airport = (ApdAirport)i.next();
						airportString += ("|" + airport.getAirportCode());
					}
					Util.setAirportDelaySummary(mCtx, airportString);
					Util.setAirportDelayDate(mCtx, new Date());

					airports = airportDelayResults.getAirports();
					for (int i = 0; i < airports.size(); i++) {
						ApdAirport airport = (ApdAirport)airports.get(i);
						String airportCode = airport.getAirportCode();
						// compareToIgnoreCase matches the code regardless of case; the home
						// airport is read here without a null check.
						if (airportCode.compareToIgnoreCase(mHomeAirport) == 0) {
							mDelayText = airport.getDeparturesStatistics().getCategory();
							if (mDelayText.equals("OnTime")) {
								mDelayText = "Normal";
								mDelayIcon = R.drawable.clock_normal;
							}
							else if (mDelayText.equals("Delay")) {
								mDelayText = "Delays";
								mDelayIcon = R.drawable.clock_delays;
							}
							else if (mDelayText.equals("MajorDelay")) {
								mDelayText = "Major Delays";
								mDelayIcon = R.drawable.clock_majordelays;
							}
							else if (mDelayText.equals("LowTraffic")) {
								mDelayText = "Low Traffic";
								mDelayIcon = R.drawable.clock_lowtraffic;
							}
							if (getView() != null) {
								TextView delayTextView = (TextView)HomeTripFragment.this.getView().findViewById(R.id.delaymessage);
								delayTextView.setText(mDelayText);
								ImageView delayIcon = (ImageView)HomeTripFragment.this.getView().findViewById(R.id.delayicon);
								delayIcon.setImageResource(mDelayIcon);
							}
							// Setting i to the list size ends the loop after the first matching
							// airport.
							i = airports.size();
						}
					}
				}
			}
			
	    }
	};
		
	/**
	 * Handles completion of the weather query. The first time, nothing follows
	 * mLayoutWeatherIndex, so the removal count is zero and the tiles are only appended. For
	 * example, with index 5 and 9 children, 4 views are removed before the tiles are re-added.
	 */
	private Handler mWeatherHandler = new Handler() {

		@Override
	    public void handleMessage(Message msg) {
			// remove all views from the weather index onward and re-add them with the fresh weather
			mLayout.removeViews(mLayoutWeatherIndex, mLayout.getChildCount() - mLayoutWeatherIndex);
			displayWeatherLocations();
	    }
	};
	
	/**
	 * Handles the profile request started by loadUserProfile, which passes 2 as its message code.
	 */
	private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
 
        	if (msg.what == 2) {
				final UserDbApi api = (UserDbApi)msg.obj;
				
				// arg1 equal to 1 on a request that was not cancelled redraws the view and
				// notifies the activity of the new profile.
				if ((msg.arg1 == 1) && !api.isCancelled()) {
					refreshView();
					mListener.onProfileUpdated();
				} else {
					// On failure, arg2 102 shows a logged-out dialog and 305 an unknown-user
					// dialog, and both send the user to login; any other code is ignored.
					if (msg.arg2 == 102) {
						Util.showInfoErrorDialog(getActivity(), "Logged Out", "The FlightView systems have logged you out.");
						mListener.onOptionsLoginSelected();
					} else if (msg.arg2 == 305) {
						Util.showInfoErrorDialog(getActivity(), "Unknown User", "User does not exist.");
						mListener.onOptionsLoginSelected();
					}
				}
        	}
        }
	};
	
	/**
	 * TimerTask
	 */
	private class ProfileTimerTask extends TimerTask {
		
		/**
		 * Runs on the profile timer's thread and only starts the profile request; the result is
		 * handled by mHandler.
		 */
		@Override
		public void run() {

			Log.i(LOG_TAG, "refreshing profile via timer");
			loadUserProfile();
			return;
		}
	}
	
	/**
	 * Starts a sync on the timer thread; completion is reported to mSyncTimerHandler, which
	 * replaces the timer.
	 */
	private class SyncTimerTask extends TimerTask {

		@Override
		public void run() {
			
			Log.d(LOG_TAG, "SYNC: syncing via timer");
			new SyncManager(mCtx, false, mSyncTimerHandler);
		}
	}

	/**
	 * Runs every 5 minutes on the trip timer's thread and starts a flight refresh.
	 */
	private class TripTimerTask extends TimerTask {
		
		@Override
		public void run() {

			Log.i(LOG_TAG, "refreshing trips via timer");
            updateFlights();
			return;
		}
	}
	
	/**
	 * Ordered list of trips, each a group map and its list of flight maps. The group and flight
	 * maps passed in are stored and changed in place rather than copied. A trip's group number is
	 * its index at the moment it is added.
	 */
	private class TripsData {
		
		ArrayList<TripData> mTripData = null;
		
		/**
		 * Stamps groupnum with the new trip's index on the group and on each flight, stamps
		 * childnum "-1" on the group and each flight's list index on the flights, and stores the
		 * earliest parseable flight departure on the group under "departcompareutc". For example,
		 * the third trip added gets groupnum "2" and its two flights get childnum "0" and "1".
		 */
		public boolean add(HashMap<String, String> group, ArrayList<HashMap<String, String>> child) {
			
			if (mTripData == null) {
				mTripData = new ArrayList<TripData>();
			}
			
			final int groupnum = mTripData.size();
			group.put("groupnum", Integer.toString(groupnum));
			group.put("childnum", "-1");
			if (child != null) {
				final String key = "departcompareutc";
				Date firstDepartCompareUtc = null;
				for (int i = 0; i < child.size(); i++) {
					HashMap<String, String> childEntry = child.get(i);
					if (childEntry != null) {
						childEntry.put("groupnum", Integer.toString(groupnum));
						childEntry.put("childnum", Integer.toString(i));
						String departCompareUtcString = childEntry.get(key);
						if (departCompareUtcString != null) {
							try {
								Date departCompareUtc = Flight.DATECOMPAREFORMAT.parse(departCompareUtcString);
								if (departCompareUtc != null) {
									// Unparseable or missing departure times are skipped; if none
									// parse, the group keeps whatever "departcompareutc" value it
									// already had.
									if ((firstDepartCompareUtc == null) || departCompareUtc.before(firstDepartCompareUtc)) {
										firstDepartCompareUtc = departCompareUtc;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				if (firstDepartCompareUtc != null) {
					final String firstDepartCompareUtcString = Flight.DATECOMPAREFORMAT.format(firstDepartCompareUtc);
					group.put(key, firstDepartCompareUtcString);
				}
			}
			
			final TripData trip = new TripData();
			trip.mGroupData = group;
			trip.mChildData = child;
			return mTripData.add(trip);
		}
	
		/**
		 * Indexes at or beyond the size are ignored.
		 */
		public void remove(int index) {
			
			if (index < size()) {
				mTripData.remove(index);
			}
			
			return;
		}
		
		/**
		 * Returns 0 before the first add, when the backing list has not been created.
		 */
		public int size() {
			
			int res = 0;
			
			if (mTripData != null) {
				res = mTripData.size();
			}
			
			return res;
		}
		
		/**
		 * Returns null before the first add; after that, an index out of range throws from
		 * ArrayList.get.
		 */
		public HashMap<String, String> getGroup(int position) {

			HashMap<String, String> res = null;

			if (mTripData != null) {
				TripData trip = mTripData.get(position);
				if (trip != null) {
					res = trip.mGroupData;
				}
			}
			
			return res;
		}
		
		/**
		 * Returns null before the first add; otherwise a new list holding the same group maps, not
		 * copies of them.
		 */
		public ArrayList<HashMap<String, String>> getGroups() {

			ArrayList<HashMap<String, String>> res = null;

			if (mTripData != null) {
				res = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < mTripData.size(); i++) {
					TripData trip = mTripData.get(i);
					if (trip != null) {
						res.add(trip.mGroupData);
					}
				}
			}
			
			return res;
		}
		
		public ArrayList<HashMap<String, String>> getChild(int position) {

			ArrayList<HashMap<String, String>> res = null;

			if (mTripData != null) {
				TripData trip = mTripData.get(position);
				if (trip != null) {
					res = trip.mChildData;
				}
			}
			
			return res;
		}
		
		/**
		 * Returns null before the first add; otherwise a new list holding the same flight lists,
		 * in trip order.
		 */
		public ArrayList<ArrayList<HashMap<String, String>>> getChildren() {

			ArrayList<ArrayList<HashMap<String, String>>> res = null;

			if (mTripData != null) {
				res = new ArrayList<ArrayList<HashMap<String, String>>>();
				for (int i = 0; i < mTripData.size(); i++) {
					TripData trip = mTripData.get(i);
					if (trip != null) {
						res.add(mTripData.get(i).mChildData);
					}
				}
			}
			
			return res;
		}

		/**
		 * Compares trip names case-insensitively; a trip with no name sorts after one with a name,
		 * and reverse flips only the comparison of two names, so unnamed trips stay last either
		 * way.
		 */
		public int compareAlpha(TripData a, TripData b, boolean reverse) {
			
			String aTripName = null;
			String bTripName = null;
			{
				final String key = "name";
				if ((a != null) && (a.mGroupData != null)) {
					aTripName = a.mGroupData.get(key);
				}
				if ((b != null) && (b.mGroupData != null)) {
					bTripName = b.mGroupData.get(key);
				}
			}
			
			int res = 0;
			
			if (aTripName == null ) {
				if (bTripName == null) {
					res = 0;
				} else {
					res = 1;
				}
			} else if (bTripName == null) {
				res = -1;
			} else {
				res = aTripName.compareToIgnoreCase(bTripName);
				if (reverse) {
					res *= -1;
				}
			}
			
			return res;
		}
		
		/**
		 * Compares by trip start date, then by the earliest flight departure stored on the group
		 * by add, then by name. Missing or unparseable dates sort last in each step. Reverse
		 * applies to the two date comparisons but not to the name tie-break.
		 */
		public int compareChrono(TripData a, TripData b, boolean reverse) {
			
			Date aTripStartDate = null;
			Date bTripStartDate = null;
			{
				final String key = "startdate";
				if ((a != null) && (a.mGroupData != null)) {
					try {
						String startDateString = a.mGroupData.get(key);
						if (startDateString != null) {
							aTripStartDate = Flight.DATECOMPAREFORMAT.parse(startDateString);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if ((b != null) && (b.mGroupData != null)) {
					try {
						String startDateString = b.mGroupData.get(key);
						if (startDateString != null) {
							bTripStartDate = Flight.DATECOMPAREFORMAT.parse(startDateString);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			int res = 0;
			
			if (aTripStartDate == null ) {
				if (bTripStartDate == null) {
					res = 0;
				} else {
					res = 1;
				}
			} else if (bTripStartDate == null) {
				res = -1;
			} else {
				res = aTripStartDate.compareTo(bTripStartDate);
				if (reverse) {
					res *= -1;
				}
			}
			if (res == 0) {
				Date aFirstFlightDepartUtc = null;
				Date bFirstFlightDepartUtc = null;
				String key = "departcompareutc";
				if ((a != null) && (a.mGroupData != null)) {
					try {
						String firstFlightDepartUtc = a.mGroupData.get(key);
						if (firstFlightDepartUtc != null) {
							aFirstFlightDepartUtc = Flight.DATECOMPAREFORMAT.parse(firstFlightDepartUtc);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if ((b != null) && (b.mGroupData != null)) {
					try {
						String firstFlightDepartUtc = b.mGroupData.get(key);
						if (firstFlightDepartUtc != null) {
							bFirstFlightDepartUtc = Flight.DATECOMPAREFORMAT.parse(firstFlightDepartUtc);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (aFirstFlightDepartUtc == null) {
					if (bFirstFlightDepartUtc != null) {
						res = 1;
					} else {
						res = 0;
					}
				} else if (bFirstFlightDepartUtc == null) {
					res = -1;
				} else {
					res = aFirstFlightDepartUtc.compareTo(bFirstFlightDepartUtc);
					if (reverse) {
						res *= -1;
					}
				}
			}
			if (res == 0) {
				String aTripName = null;
				String bTripName = null;
				String key = "name";
				if ((a != null) && (a.mGroupData != null)) {
					aTripName = a.mGroupData.get(key);
				}
				if ((b != null) && (b.mGroupData != null)) {
					bTripName = b.mGroupData.get(key);
				}
				if (aTripName == null) {
					if (bTripName == null) {
						res = 0;
					} else {
						res = 1;
					}
				} else if (bTripName == null) {
					res = -1;
				} else {
					res = aTripName.compareToIgnoreCase(bTripName);
				}
			}
			
			return res;
		}
		
		/**
		 * The low 31 bits pick the column (1 means chronological, any other value alphabetical)
		 * and the sign bit picks reverse order. For example, 0x80000001 sorts chronologically in
		 * reverse, 0 sorts by name ascending and 5 also sorts by name. Collections.sort is stable,
		 * so equal trips keep their order.
		 */
		public void sort(int method) {
			
			// low bits select the column, the sign bit selects reverse order
			int sortColumn = 0;
			switch (0x7fffffff & method) {
			case 1:
				sortColumn = 1;
				break;
			}
			
			int sortOrder = 0;
			switch (0x80000000 & method) {
			case 0x80000000:
				sortOrder = 0x80000000;
				break;
			}
			
			if (!(mTripData == null)) {
				
				Comparator<TripData> comparator = null;
				if (sortColumn == 0) {
					if (sortOrder == 0) {
						comparator = new AlphaComparator();
					} else {
						comparator = new ReverseAlphaComparator();
					}
				} else if (sortColumn == 1) {
					if (sortOrder == 0) {
						comparator = new ChronoComparator();
					} else {
						comparator = new ReverseChronoComparator();
					}
				}
				if (comparator != null) {
					Collections.sort(mTripData, comparator);
				}
			}
		}
		
		/**
		 * Holder pairing one trip's group map with its flight list.
		 */
		private class TripData {
			
			public HashMap<String, String> mGroupData = null;
			public ArrayList<HashMap<String, String>> mChildData = null;
		}
		
		/**
		 * Each comparator class only calls compareAlpha or compareChrono with a fixed reverse
		 * flag.
		 */
		private class AlphaComparator implements Comparator<TripData> {
		
			@Override
			public int compare(TripData lhs, TripData rhs) {
				
				int res = compareAlpha(lhs, rhs, false);
				
				return res;
			}
		}
		
		private class ReverseAlphaComparator implements Comparator<TripData> {
		
			@Override
			public int compare(TripData lhs, TripData rhs) {
				
				int res = compareAlpha(lhs, rhs, true);
				
				return res;
			}
		}
		
		private class ChronoComparator implements Comparator<TripData> {
			
			@Override
			public int compare(TripData lhs, TripData rhs) {
				
				int res = compareChrono(lhs, rhs, false);

				return res;
			}
		}
		
		private class ReverseChronoComparator implements Comparator<TripData> {
			
			@Override
			public int compare(TripData lhs, TripData rhs) {
				
				int res = compareChrono(lhs, rhs, true);

				return res;
			}
		}
	}

	/**
	 * Returns at most one trip: the one holding the earliest flight that isFutureFlight accepts.
	 * Flights whose departure cannot be parsed or that fail that check are ignored, so a future
	 * trip whose flights all depart within the next six hours yields an empty result. The chosen
	 * trip is re-added, which renumbers it as group 0.
	 */
	protected TripsData pruneFutureTrips(TripsData futureTrips) {
		
		TripsData res = new TripsData();
		
		if ((futureTrips != null) && (futureTrips.getChildren() != null)) {

			Date earliestDepartUtc = null;
			int childIndex = -1;
			ArrayList<ArrayList<HashMap<String,String>>> children = futureTrips.getChildren();
			if (children != null) {
				for (int childNum = 0; childNum < children.size(); childNum++) {
					ArrayList<HashMap<String,String>> flights = children.get(childNum);
					for (int i = 0; i < flights.size(); i++) {
						HashMap<String,String> flight = flights.get(i);
						String key = "departcompareutc";
						String departCompareUtcString = flight.get(key);
						try {
							Date departCompareUtc = Flight.DATECOMPAREFORMAT.parse(departCompareUtcString);
							if (isFutureFlight(departCompareUtc)) {
								if ((earliestDepartUtc == null) || (departCompareUtc.getTime() < earliestDepartUtc.getTime())) {
									String flightId = flight.get("airline") + flight.get("flightnumber");
									Log.d(LOG_TAG, "pruneFutureTrips(): " + flightId + " has earliest time: " + departCompareUtc);
									earliestDepartUtc = departCompareUtc;
									childIndex = childNum;
								}
							}
						} catch (Exception e) {
							// flights without a parseable departure time are skipped
						}
					}
				}
				if (earliestDepartUtc != null) {
					res.add(futureTrips.getGroup(childIndex), futureTrips.getChild(childIndex));
				}
			}
		}

		return res;
	}
	
	/**
	 * Returns false when the comparison throws, for example on a null date.
	 */
	protected boolean isFutureFlight(Date departCompareUtc) {
		
		boolean res = false;
		
		/**
		 * 21600000 is 6 hours:
		 * a flight counts as future only if it departs more than 6 hours from now
		 */
		final long TEST_MAX_OFFSET = 21600000;
		
		final Date now = new Date();
		final Calendar c = Calendar.getInstance(); 
		final TimeZone z = c.getTimeZone();
		final int offset = z.getRawOffset();
		// nowUtc is now minus (DST savings + raw offset). For example, with a raw offset of
		// 3600000 and DST savings of 3600000, nowUtc is 7200000 ms earlier than now. The DST
		// savings are subtracted only while DST is in effect at this moment.
		Date nowUtc = new Date(now.getTime() - ((z.inDaylightTime(now) ? z.getDSTSavings() : 0) + offset));
		try {
			// The test is strict: with nowUtc at T, a departure at T plus 7 hours is future, while
			// one at T plus 5 hours, or exactly T plus 6 hours, is not.
			if (departCompareUtc.getTime() > nowUtc.getTime() + TEST_MAX_OFFSET) {
				res = true;
			}
		} catch(Exception e){
			Log.e(LOG_TAG, "Exception calculating isFutureFlight()", e);
		}
		
		return res;
	}
}
