/*
 * Shows the user's saved trips as an expandable list, one group per trip with its flights as
 * children, and keeps it current. populateData reads trips and flights from the local database on
 * an AsyncTask, turns each row into string maps, sorts and filters them by stored preferences,
 * then builds MyTripsExpandableListAdapter on the main thread. While the fragment is resumed, two
 * timers run: one posts a silent flight refresh through mTimerHandler, the other starts a
 * SyncManager pass. onPause cancels both and loadView recreates them. Delete, merge and refresh
 * replies arrive in main-looper handlers that reload the list, and starting or ending a delete or
 * merge action mode also rebuilds it.
 */
package com.belnovia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belnovia.analytics.FAUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.MergeConfirmationDialogFragment;
import com.belnovia.dialog.MergeInvalidSelectionDialogFragment;
import com.belnovia.dialog.MergedTripNameDialogFragment;
import com.belnovia.dialog.TripsSortDialogFragment;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.ModalDialog;
import com.belnovia.flightview.MyTripsExpandableListAdapter;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Signup;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.SingleTrip;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;
import com.google.android.material.tabs.TabLayout;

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
import java.util.Timer;
import java.util.TimerTask;

/**
 * The dialog listener interfaces let the merge confirmation, merged-name and sort dialogs call
 * back here; each show method passes this fragment to its dialog through setArguments.
 */
public class MyTrips extends Fragment
        implements RecordableScreen,
        TripFlightOnCheckedListener,
        MergeConfirmationDialogFragment.MergeConfirmationDialogListener,
        MergedTripNameDialogFragment.MergedTripNameDialogListener,
        TripsSortDialogFragment.TripsSortDialogListener {
    private static String TAG = "MyTrips";
    /**
     * True from a long press until the click that follows it. loadView and onContextItemSelected
     * also clear it, so an old press never turns a later tap into a context menu.
     */
    private boolean mLongPress = false;
    /**
     * Group and child position of the row whose context menu is open. A group of -1 means none is
     * pending; a valid group with child -1 means the trip header itself was pressed.
     */
    private int mGroupToDelete = -1;
    private int mChildToDelete = -1;
    private SwipeRefreshLayout mSwipeRefreshLayout = null; // refresh layout

    /**
     * The list the click, context-menu and options-menu code reads. populateData sets it to an
     * empty TripsData at once and to the loaded one in onPostExecute, so it is empty while a load
     * runs.
     */
    private TripsData mTrips = null;
    private MyTripsExpandableListAdapter mAdapter = null;
    private ExpandableListView mTripsList = null;
    /**
     * Host activity, cast once in onCreateView; the host must be an AppCompatActivity. Every
     * database helper, preference read and intent here goes through it.
     */
    private AppCompatActivity mCtx = null;

    /**
     * Refresh timer, null whenever timers are stopped; refreshHandlerCommon reads a null here as
     * the sign that the fragment is paused.
     */
    private Timer mTimer = null;

    private Timer mSyncTimer = null;
    /**
     * Null until onCreateView first sets it. A retained instance keeps its value across
     * recreation. It is passed to every opened screen and updated from their results.
     */
    private Boolean mOffline = null;
    /**
     * Request codes for startActivityForResult; in onActivityResult only ACTIVITY_SORT with
     * RESULT_OK leads to a reload.
     */
    private static final int ACTIVITY_DEFAULT = 0;
    private static final int ACTIVITY_SORT = 1;

    /**
     * Item ids of the delete and cancel entries in the row context menu, matched in
     * onContextItemSelected.
     */
    private static final int DELETE_ID = 7;
    private static final int CANCEL_ID = 8;

    /**
     * Status lines under the list. They are looked up in onPostExecute only when trips exist, so
     * handleRefresh checks each for null.
     */
    TextView mUpdatingText = null;
    TextView mUpdatedLabelText = null;
    TextView mUpdatedText = null;

    /**
     * Oldest 'updated' time among all flights from the last load, written on the background
     * thread. createTimer uses it as the base when no refresh time is known.
     */
    private Date mEarliestLastUpdate = null;
    /**
     * Time of the latest completed refresh, set in refreshHandlerCommon and carried across
     * recreation under LAST_REFRESH_TIME as a millisecond string.
     */
    protected Date mLastRefresh = null;

    protected static final String LAST_REFRESH_TIME = "lastRefreshTime";
    TabLayout tabLayout;
    /**
     * Lets an empty Upcoming view fall back to All Trips only once per fragment instance, so an
     * empty database cannot trigger endless reloads.
     */
    private boolean isFirst = true;

    /**
     * Runs on the main thread when SyncManager reports completion. The old timer is cancelled
     * before a new one is made, so only one sync timer is held at a time. Once onPause has
     * dropped the timer, none is made; onResume makes the next one.
     */
    private final Handler mSyncTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "SYNC: sync complete, resetting timer properly");
            // destroy and re-create the sync timer so that it runs
            // properly again
            if (mSyncTimer != null) {
                mSyncTimer.cancel();
                mSyncTimer.purge();
                mSyncTimer = null;
                mSyncTimer = Util.createSyncTimer(getContext(), new SyncTimerTask(), TAG);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mytrips, container, false);
        mCtx = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);

        // A retained fragment keeps its field values, such as mOffline and mLastRefresh, when the
        // activity is recreated for a configuration change.
        setRetainInstance(true);

        // read configuration settings from Intent used to
        // create this class
        if (mCtx.getIntent() != null) {
            Bundle extras = mCtx.getIntent().getExtras();
            // Read only when not yet set. Extras are checked after saved state, so an extra wins.
            // Bundle.getBoolean gives false for an absent key, so extras without 'offline' still
            // set it to false.
            if (mOffline == null) {
                if (savedInstanceState != null) {
                    mOffline = savedInstanceState.getBoolean("offline");
                }
                if (extras != null) {
                    mOffline = extras.getBoolean("offline");
                }
            }
        }

        // safety
        if (mOffline == null) {
            // Reached when the host had no intent, or neither bundle existed; the screen then
            // starts online.
            mOffline = false;
        }

        // read saved instance state
        if (savedInstanceState != null) {
            String lastRefresh = savedInstanceState.getString(LAST_REFRESH_TIME);
            // onSaveInstanceState wrote this as milliseconds since the epoch; Long.valueOf throws
            // NumberFormatException on any other text.
            if (lastRefresh != null && !lastRefresh.equals("")) {
                long l = Long.valueOf(lastRefresh);
                mLastRefresh = new Date(l);
                Log.d(TAG, "onCreateView() - saved last refresh time: " + mLastRefresh);
            }
        }

        return v;
    }

    /**
     * Shows the screen and keeps it live. It runs from onResume and from each delete and merge
     * handler. It reloads the list and starts timers. createTimer skips a timer that already
     * exists, so repeated calls never stack timers.
     */
    private void loadView() {
        Log.d(TAG, "loadView() called");
        mLongPress = false;

        // With the view gone, the method returns before the reload and before any timer is
        // created.
        if (getView() == null) {
            return;
        }

        Util.displayControlMessages(mCtx);

        populateData();
        
        createTimer();
    }
    
    /**
     * Starts each timer only if its field is null. To restart a running timer, destroyTimer must
     * run first, as refreshHandlerCommon does.
     */
    private void createTimer() {   
    	Log.i(TAG, "create timer - begin");
    	
    	if (mTimer == null) {
    		// If we have a last refresh time, let's use that
        	// otherwise try to use the earliest update time
            Date d = mEarliestLastUpdate;
            // loadView calls this right after starting the load, so on a first resume with no
            // saved refresh time the base date d can still be null.
            if (mLastRefresh != null) {
            	Log.d(TAG, "Creating timer using last refresh time: " + mLastRefresh);
            	d = mLastRefresh;
            } else {
            	Log.d(TAG, "Creating timer using earliest last update time: " + mEarliestLastUpdate);
            }
            
        	// Util.createRefreshTimer receives the chosen base date. TripTimerTask only posts a
        	// message, because Timer runs its tasks on its own thread.
        	mTimer = Util.createRefreshTimer(new TripTimerTask(), d);
    	}
    	
    	if (mSyncTimer == null) {
            mSyncTimer = Util.createSyncTimer(getContext(), new SyncTimerTask(), TAG);
		}
    	
    	Log.i(TAG, "create timer- end");
    }
    
    /**
     * Cancels both timers and sets them to null; purge drops the cancelled tasks from each queue.
     * The null fields stop the handlers from recreating timers while the fragment is paused.
     */
    private void destroyTimer() {
    	if (mTimer != null) {
    		Log.i(TAG, "stopping timer");
    		mTimer.cancel();
    		mTimer.purge();
    		mTimer = null;
    	}

		if (mSyncTimer != null) {
			Log.i(TAG, "stopping sync timer");
			mSyncTimer.cancel();
			mSyncTimer.purge();
			mSyncTimer = null;
		}
    }

    /**
     * Each resume reloads from the database and restarts the timers that onPause cancelled.
     */
    public void onResume() {    	
    	super.onResume();
        loadView();       
    }
     
    /**
     * Empties mTrips at once. Each call's task fills a list of its own on a background thread,
     * which onPostExecute makes mTrips before it updates the views, so overlapping loads never
     * share a list. Each call discards the earlier list, so callers use it to pick up mode or
     * preference changes.
     */
    @SuppressLint("StaticFieldLeak")
	private void populateData() {
    	Log.d(TAG, "populateData()");
        mTrips = new TripsData();

        if (getView() == null) {
            return;
        }

        // swipe down to refresh
        mSwipeRefreshLayout = getView().findViewById(R.id.swipe);
        // The listener is set again on every load; setOnRefreshListener replaces the earlier one,
        // so listeners do not pile up.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(() -> {
                handleRefresh();

                if (getActivity() != null) {
                    FAUtil.logEvent(getActivity(), "trip_swipe_down_refresh");
                }
            });
        }

        mTripsList = getView().findViewById(R.id.trips);

        // Database reads run in doInBackground and the adapter is built in onPostExecute on the
        // main thread. The task's own tripsData field lets sortTrips filter it in place.
        new AsyncTask<Void, Void, Date>() {
            private final TripsData tripsData = new TripsData();

            @Override
            protected Date doInBackground(Void... params) {
                // get airport city mappings
                AirportDbHelper adbh = new AirportDbHelper(mCtx);
                // City names load once per run, so each flight's route lookup is a map read. The
                // airport helper is closed before the trips helper opens.
                adbh.open();
                Map<String, String> airportCityMapping = adbh.fetchAllAirportCities();
                adbh.close();

                FlightViewDbHelper dbh = new FlightViewDbHelper(mCtx);
                dbh.open();
                // Cursor over every trip row. If it is null the load ends with no trips and a null
                // earliest update time.
                Cursor trips = dbh.fetchAllTrips(null);

                Date earliestLastUpdate = null;
                Date mostRecentLastUpdate = null;

                if (trips != null) {
                    trips.moveToFirst();

                    // One group map per trip row, keyed by the names that groupFrom, the
                    // comparators and sortTrips read.
                    while (!trips.isAfterLast()) {
                        HashMap<String, String> group = new HashMap<>();
                        String name = trips.getString(trips.getColumnIndexOrThrow("name"));
                        String eventdate = trips.getString(trips.getColumnIndexOrThrow("date"));
                        // Only the trip date gets a year-free display form. startdate and enddate
                        // keep their stored form because compareChrono and sortTrips parse them.
                        eventdate = Util.dateStringLocaleNoYear(eventdate, mCtx);
                        String startDate = trips.getString(trips.getColumnIndexOrThrow("startdate"));
                        String endDate = trips.getString(trips.getColumnIndexOrThrow("enddate"));
                        long rowId = trips.getLong(trips.getColumnIndexOrThrow("_id"));
                        String apiId = trips.getString(trips.getColumnIndexOrThrow("apiid"));
                        group.put("name", name);
                        group.put("date", eventdate);
                        group.put("startdate", startDate);
                        group.put("enddate", endDate);
                        group.put("_id", Long.toString(rowId));
                        group.put("apiid", apiId);
                        ArrayList<HashMap<String, String>> children = new ArrayList<>();

                        // Flights of this trip come from the same open helper. Each map is
                        // rewritten in place into display values before it becomes a child row.
                        List<Map<String, String>> flights = dbh.fetchFlightsInTrip(rowId);
                        if (flights != null) {
                            for (int ii = 0; ii < flights.size(); ii++) {
                                Map<String, String> childItem = flights.get(ii);
                                // Each flag becomes a drawable resource id as a string, or "0"
                                // when off, so the adapter binds icons from plain strings. Notes
                                // count as on when non-empty; alert and calendar count only when
                                // exactly "1".
                                String notes = childItem.get("notes");
                                if (notes != null && !notes.equals("")) {
                                    childItem.put("notes", Integer.toString(R.drawable.icon_notes));
                                } else {
                                    childItem.put("notes", "0");
                                }

                                String alerts = childItem.get("alert");
                                if (alerts != null && alerts.equals("1")) {
                                    childItem.put("alert", Integer.toString(R.drawable.icon_alerts));
                                } else {
                                    childItem.put("alert", "0");
                                }

                                String calendar = childItem.get("calendar");
                                if (calendar != null && calendar.equals("1")) {
                                    childItem.put("calendar", Integer.toString(R.drawable.icon_calendar));
                                } else {
                                    childItem.put("calendar", "0");
                                }

                                // The display date comes from the local departure compare string.
                                // On a ParseException the row keeps whatever 'date' value it
                                // already had.
                                String eventDateF = childItem.get("departcompare");

                                try {
                                    Date date = Flight.DATECOMPAREFORMAT.parse(eventDateF);
                                    childItem.put("date", DateUtils.formatDateTime(mCtx, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                String status = childItem.get("status");
                                // Util.getColorFromStatus returns 0, 1 or 2 for the green, red and
                                // gray icons. Any other value leaves 'icon' unset for this row.
                                int s = Util.getColorFromStatus(status);
                                switch (s) {
                                    case 0:
                                        childItem.put("icon", Integer.toString(R.drawable.icon_green));
                                        break;
                                    case 1:
                                        childItem.put("icon", Integer.toString(R.drawable.icon_red));
                                        break;
                                    case 2:
                                        childItem.put("icon", Integer.toString(R.drawable.icon_gray));
                                        break;
                                    default:
                                        break;
                                }

                                // Each row carries the delete-mode flag. Starting or ending delete
                                // mode reloads the list, so the flag is rewritten then.
                                if (mActionModeDelete != null) {
                                    childItem.put("deletemode", "true");
                                } else {
                                    childItem.put("deletemode", "false");
                                }
                                // Non-empty airport codes are replaced by their city from the
                                // mapping, and the route reads "<depart> to <arrive>" from the
                                // results.
                                String depart = childItem.get("depart");
                                if (depart != null && !depart.equals("")) {
                                    depart = airportCityMapping.get(depart);
                                }
                                String arrive = childItem.get("arrive");
                                if (arrive != null && !arrive.equals("")) {
                                    arrive = airportCityMapping.get(arrive);
                                }
                                childItem.put("route", depart + " to " + arrive);

                                try {
                                    // The map value is replaced by its display form, but both
                                    // parses use the local string read first, so the order of
                                    // these lines matters. If a parse fails, the flight counts
                                    // toward neither timestamp.
                                    String updated = childItem.get("updated");
                                    childItem.put("updated", Util.formatUpdatedTime(Flight.DATECOMPAREFORMAT.parse(updated), mCtx));

                                    // compute most recent last update time across all trips - shown
                                    // as the last updated time
                                    Date d = Flight.DATECOMPAREFORMAT.parse(updated);
                                    // The latest update becomes the 'Updated' time under the list
                                    // and the earliest becomes the timer base. Example: flights
                                    // updated at 10:05 and 10:20 give 10:20 here and 10:05 as
                                    // earliest.
                                    if (mostRecentLastUpdate == null || d.after(mostRecentLastUpdate)) {
                                        mostRecentLastUpdate = d;
                                    }
                                    Log.d(TAG, "last update time for: " + childItem.get("airline") + ":" + childItem.get("flightnumber") + " is " + d);

                                    // compute earliest last update time across all trips - used to
                                    // restart timer properly
                                    if (earliestLastUpdate == null) {
                                        earliestLastUpdate = d;
                                    } else if (d.before(earliestLastUpdate)) {
                                        earliestLastUpdate = d;
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    String compareUTC = childItem.get("departcompareutc");
                                    childItem.put("departcompareutc", compareUTC);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // This cast holds only if fetchFlightsInTrip returns HashMap
                                // instances, because TripsData stores HashMap children.
                                children.add((HashMap<String, String>) childItem);
                            }
                        }

                        // add numbers the group and its children by position and stores the
                        // earliest UTC departure on the group.
                        tripsData.add(group, children);

                        trips.moveToNext();
                    }
                    trips.close();
                }

                // set earliest last update time for global access
                Log.d(TAG, "setting earliest last update time: " + earliestLastUpdate);
                // Written from the background thread; createTimer reads it later on the main
                // thread.
                mEarliestLastUpdate = earliestLastUpdate;

                dbh.close();

                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                // The sort runs before the filter. Filtering only removes entries, so the sorted
                // order survives.
                tripsData.sort(prefs.mSortTrips);

                // A ParseException is swallowed here; sortTrips' own comment says which trips are
                // removed by then.
                try {
                    // filter by trip date
                    sortTrips(prefs.tripSort);
                } catch (ParseException e1) {
                }
                return mostRecentLastUpdate;
            }

            // Removes trips from the task's list in place according to the tab filter. "PastTrips"
            // keeps trips whose end date is not after the cutoff from yesterday(). Any other value
            // except "AllTrips" keeps trips whose end date is not before that cutoff. Trips with
            // no end date survive every filter. A ParseException ends the loop where it happens:
            // trips removed so far stay removed and the rest stay unfiltered.
            public void sortTrips(String tripSort) throws ParseException {
                if (tripSort.equals("AllTrips")) {
                    return;
                }

                if (tripsData == null || tripsData.mTripData == null) {
                    return;
                }

                Iterator<TripsData.TripData> iter;
                for (iter = tripsData.mTripData.iterator(); iter.hasNext(); ) {
                    TripsData.TripData td = iter.next();
                    String lastFlightDate = td.mGroupData.get("enddate");
                   
                    if (lastFlightDate == null || lastFlightDate.isEmpty()) {
                        continue;
                    }
                    
                    Date tripDate = null;
                    Date now = null;

                    if (tripSort.equals("PastTrips")) {
                        tripDate = yesterday();
                        now = Flight.DATECOMPAREFORMAT.parse(lastFlightDate);
                    } else {
                        tripDate = (Flight.DATECOMPAREFORMAT.parse(lastFlightDate));
                        now = yesterday();
                    }

                    if (tripDate.before(now)) {
                        iter.remove();
                    }
                }
            }

            // Returns the current time minus one calendar day, at the same time of day. Example:
            // at 14:00 a trip ending at 09:00 today is not before 14:00 yesterday, so it counts as
            // upcoming and is filtered out of Past.
            private Date yesterday() {
                Calendar now;
                now = Calendar.getInstance();
                now.add(Calendar.DATE, -1);
                Date all = now.getTime();
                return all;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The spinner starts before the background work; onPostExecute stops it when the
                // view still exists.
                mSwipeRefreshLayout.setRefreshing(true);
            }

            @Override
            protected void onPostExecute(Date mostRecentLastUpdate) {
                // If the view went away while the task ran, the results are dropped and mTrips
                // stays at the empty list set at the start.
                if (getView() == null) {
                    return;
                }
                // mTrips is published on the main thread, so click handlers never see a
                // half-filled list.
                mTrips = tripsData;

                View txt_no_trips = getView().findViewById(R.id.notrips);
                setNoTripsView();
                // Rebuilds the options menu, so the Edit item follows whether any trips exist.
                mCtx.invalidateOptionsMenu();

                Util.FVPreferences prefs = Util.readPreferences(mCtx);

                if (mTrips.size() > 0) {
                    // fill maps with data
                    String[] groupFrom = new String[] {"groupnum", "childnum", "name", "date"};
                    // Each key in groupFrom binds to the view id at the same index in groupTo, and
                    // the same holds for childFrom and childTo. Each pair of arrays must keep
                    // equal length and matching order.
                    int[] groupTo = new int[] {R.id.groupnum, R.id.childnum, com.facebook.R.id.text, R.id.date};

                    String[] childFrom = new String[] {"groupnum", "childnum", "notes", "alert", "calendar", "route", "airline", "flightnumber", "date", "status", "icon", "deletemode"};
                    int[] childTo = new int[] {R.id.groupnum, R.id.childnum, R.id.notesicon, R.id.alerticon, R.id.calendaricon, R.id.route, R.id.airline, R.id.flightnumber, R.id.date, R.id.status, com.facebook.R.id.icon, R.id.deletebutton};

                    boolean bDeleteMode = mActionModeDelete != null;
                    boolean bSelectMode = (mActionModeDelete != null) || (mActionModeMerge != null);
                    // The scroll position is captured before the adapter is replaced and restored
                    // after it. top is the first visible row's offset from the list padding: a row
                    // 12 px above the padding gives -12, and the list reopens at that offset.
                    int index = mTripsList.getFirstVisiblePosition();
                    View item = mTripsList.getChildAt(0);
                    int top = (item == null) ? 0 : item.getTop() - mTripsList.getPaddingTop();
                    // bDeleteMode is true only in delete mode. bSelectMode is true in either mode,
                    // so the adapter shows selection in both.
                    mAdapter = new MyTripsExpandableListAdapter(
                            mCtx,
                            mTrips.getGroups(),
                            R.layout.mytrips_header_row, groupFrom, groupTo,
                            mTrips.getChildren(),
                            R.layout.mytrips_flight_row, childFrom, childTo, MyTrips.this, bDeleteMode, bSelectMode);

                    mTripsList.setAdapter(mAdapter);
                    mTripsList.setSelectionFromTop(index, top);

                    // expand all groups by default
                    int ngroups = mTrips.size();
                    // Every group starts expanded. A failing expand is logged and the loop goes on
                    // to the rest.
                    for (int i = 0; i < ngroups; i++) {
                        try {
                            mTripsList.expandGroup(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // force all groups to be expanded - so that users
                    // don't close any groups
                    mTripsList.setOnGroupCollapseListener(groupPosition -> {
                        // A header tap would collapse the group. Re-expanding at once keeps it
                        // open, and outside both selection modes the tap opens SingleTrip for that
                        // trip's row id instead.
                        mTripsList.expandGroup(groupPosition);

                        if (mActionModeDelete != null || mActionModeMerge != null) {
                            return;
                        }

                        try {
                            Intent i = new Intent(mCtx, SingleTrip.class);
                            i.putExtra("offline", mOffline);
                            Map<String, String> group = mTrips.getGroup(groupPosition);
                            long mRowId1 = Long.parseLong(group.get("_id"));
                            i.putExtra("_id", mRowId1);
                            MyTrips.this.startActivityForResult(i, ACTIVITY_DEFAULT);
                            FAUtil.logEvent(getActivity(), "trips_detailed_viewed");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // Returning false lets the list run its default collapse, which reaches the
                    // collapse listener above. A pending long press first shows the context menu.
                    mTripsList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
                        if (mLongPress) {
                            mLongPress = false;
                            v.showContextMenu();
                        }
                        mLongPress = false;
                        return false;
                    });

                    // Returning true consumes every child tap. In a selection mode the tap does
                    // nothing here. Otherwise a pending long press opens the context menu, and a
                    // plain tap opens SingleFlight for that flight's row id.
                    mTripsList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                        if (mActionModeDelete != null || mActionModeMerge != null) {
                            mLongPress = false;
                            return true;
                        }

                        if (mLongPress) {
                            mLongPress = false;
                            v.showContextMenu();
                        } else {
                            try {
                                Intent i = new Intent(mCtx, SingleFlight.class);
                                i.putExtra("offline", mOffline);
                                i.putExtra("calling_page", ACTIVITY_DEFAULT);
                                Map<String, String> m = mTrips.getChild(groupPosition).get(childPosition);
                                long mRowId1 = Long.parseLong(m.get("_id"));
                                i.putExtra("_id", mRowId1);
                                FAUtil.logEvent(getActivity(), "trips_detailed_flight_viewed");
                                startActivityForResult(i, ACTIVITY_DEFAULT);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        mLongPress = false;
                        return true;
                    });

                    // Sets the flag, drops the row of a menu closed without a choice, and returns
                    // false, so the list goes on with its default long-press handling. The next
                    // group or child click consumes the flag.
                    mTripsList.setOnItemLongClickListener((parent, v, position, id) -> {
                        mLongPress = true;
                        mGroupToDelete = -1;
                        mChildToDelete = -1;
                            return false;
                        });

                    // create a context menu for group or item
                    mTripsList.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
                        // Positions are captured only when none is pending, so a menu rebuilt
                        // before a choice still targets the same row. onContextItemSelected resets
                        // both to -1 after any choice, and each new long press before its menu.
                        if (mGroupToDelete == -1) {
                            ExpandableListView.ExpandableListContextMenuInfo info =
                                    (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

                            // Obtain the position of the group that was long-clicked.
                            mGroupToDelete = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                            mChildToDelete = ExpandableListView.getPackedPositionChild(info.packedPosition);
                        }

                        StringBuilder str;
                        // With no pending row nothing is added. Child -1 gets a delete-trip entry
                        // with the trip name; any other child gets a delete-flight entry with its
                        // route. Cancel follows in both cases.
                        if (mGroupToDelete == -1) {
                            // nothing to do
                        } else if (mChildToDelete == -1) {
                            // group
                            str = new StringBuilder(getString(R.string.delete_trip));
                            try {
                                menu.add(Menu.NONE, DELETE_ID, 0, str
                                        .append(" \"").append(mTrips.getGroup(mGroupToDelete).get("name")).append("\"")
                                        .toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                menu.add(Menu.NONE, CANCEL_ID, 1, R.string.cancel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // child
                            str = new StringBuilder(getString(R.string.delete_flight));
                            try {
                                menu.add(Menu.NONE, DELETE_ID, 0, str.append(" \"").append(mTrips.getChild(mGroupToDelete).get(mChildToDelete).get("route")).append("\"")
                                        .toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                menu.add(Menu.NONE, CANCEL_ID, 1, R.string.cancel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Swaps the empty-state view for the list.
                    mTripsList.setVisibility(View.VISIBLE);
                    txt_no_trips.setVisibility(View.GONE);

                    mUpdatingText = getView().findViewById(R.id.updating);
                    mUpdatingText.setVisibility(View.GONE);
                    mUpdatedLabelText = getView().findViewById(R.id.updatedlabel);
                    mUpdatedLabelText.setVisibility(View.VISIBLE);
                    mUpdatedText = getView().findViewById(R.id.lastupdated);
                    mUpdatedText.setVisibility(View.VISIBLE);
                    // If no flight had a parsable update time, both labels are blank. In offline
                    // mode the label shows the offline text in red instead of the updated text.
                    if (mostRecentLastUpdate == null || mostRecentLastUpdate.equals("")) {
                        mUpdatedLabelText.setText("");
                        mUpdatedText.setText("");
                    } else {
                        if (mOffline) {
                            mUpdatedLabelText.setText(getString(R.string.offline_colon));
                            mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
                        } else {
                            mUpdatedLabelText.setText(getString(R.string.updated_colon));
                        }
                        mUpdatedText.setText(Util.formatUpdatedBottomTime(mostRecentLastUpdate, mCtx));
                    }
                    if (tabLayout != null) {
                        tabLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On the first empty load under the Upcoming filter, the filter is saved as
                    // All Trips and the load runs again. populateData only starts the task, so
                    // isFirst is already false when the second onPostExecute runs on a later
                    // main-thread turn.
                    if ((prefs.tripSort.equals("UpcomingTrips")) && isFirst) {
                        prefs.tripSort = "AllTrips";
                        Util.writePreferences(mCtx, prefs);
                        populateData();
                        isFirst = false;
                        return;
                    }
                    mTripsList.setVisibility(View.GONE);
                    txt_no_trips.setVisibility(View.VISIBLE);
                    TextView forwardItin = txt_no_trips.findViewById(R.id.forwarditinerary);
                    String itin = getString(R.string.forwarditinerary);
                    Spannable itinSpan = Spannable.Factory.getInstance().newSpannable(itin);

                    // Colors the characters from index 33 up to 53 of the forwarditinerary text;
                    // setSpan throws IndexOutOfBoundsException if that text is shorter than 53
                    // characters.
                    itinSpan.setSpan(
                            new ForegroundColorSpan(mCtx.getResources().getColor(R.color.textColor)) {
                            }, 33, 53,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    forwardItin.setText(itinSpan);
                    // LinkMovementMethod makes any link spans in the text respond to taps.
                    forwardItin.setMovementMethod(LinkMovementMethod.getInstance());

                    TextView lastupdatet = getView().findViewById(R.id.updatedlabel);
                    lastupdatet.setVisibility(View.GONE);
                    TextView lastupdatetv = getView().findViewById(R.id.lastupdated);
                    lastupdatetv.setVisibility(View.GONE);
                }
                // Tabs are set up on every load, whatever the trip count, so the filter can be
                // changed from the empty state too.
                setUpTabs();

                mSwipeRefreshLayout.setRefreshing(false);

                super.onPostExecute(mostRecentLastUpdate);
            }
        }.execute();
    }

    /**
     * Listeners are cleared before the saved filter's tab is selected, and the listener is added
     * afterwards. Selecting the tab in code therefore does not start another load.
     */
    private void setUpTabs() {
        tabLayout = getView().findViewById(R.id.tabLayout);
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setVisibility(View.VISIBLE);
        Util.FVPreferences prefs = Util.readPreferences(mCtx);

        TabLayout.Tab tab;
        // Tab positions are 0 All Trips, 1 Upcoming and 2 Past; any other stored value selects tab
        // 0.
        if (prefs.tripSort.equals("PastTrips")) {
            tab = tabLayout.getTabAt(2);
        } else if (prefs.tripSort.equals("UpcomingTrips")) {
            tab = tabLayout.getTabAt(1);
        } else {
            tab = tabLayout.getTabAt(0);
        }
        if (tab != null) {
            tab.select();
        }

        // Writes the prefs object read above, with the new filter, and reloads. The reload's
        // onPostExecute calls setUpTabs again, which replaces this listener.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("HEYO", "CALLEDDDDD");
                switch (tab.getPosition()) {
                    case 0:
                        prefs.tripSort = "AllTrips";
                        break;
                    case 1:
                        prefs.tripSort = "UpcomingTrips";
                        break;
                    case 2:
                        prefs.tripSort = "PastTrips";
                        break;
                }
                Util.writePreferences(mCtx, prefs);
                populateData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Runs on every load. It puts the add-trip icon over the single character at index 9 of the
     * empty-state text, and shows the sign-in button only when no user is logged in.
     */
    private void setNoTripsView() {
        TextView tripsView = getView().findViewById(R.id.txt_no_trips_3);
        ImageSpan imgSpan = new ImageSpan(getActivity(), R.drawable.ic_addtrip);

        SpannableString spanString = new SpannableString(tripsView.getText());
        spanString.setSpan(imgSpan, 9, 10, 0);

        tripsView.setText(spanString);

        Button signIn = getView().findViewById(R.id.btn_sign_in);

        if (!Util.loggedIn(mCtx)) {
            signIn.setVisibility(View.VISIBLE);
            signIn.setOnClickListener(v -> startActivity(new Intent(getActivity(), Signup.class)));
        } else {
            signIn.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the row context menu built in onPostExecute. Only DELETE_ID acts; Cancel and other
     * ids just clear the pending positions. The delete call gets a handler that calls loadView
     * when the database replies, and the list also reloads at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        mLongPress = false;

        // Handle item selection
        switch (item.getItemId()) {
            case DELETE_ID:
                long rowId = -1;

                int groupToDelete = mGroupToDelete;
                int childToDelete = mChildToDelete;

                ExpandableListAdapter eAdapter = mTripsList.getExpandableListAdapter();

                Map<String, String> group = (Map<String, String>) eAdapter.getGroup(groupToDelete);
                // The group map's _id is the trip row id. For a flight row, the child map at the
                // same positions supplies the flight's row id.
                rowId = Long.valueOf(group.get("_id"));
                if (childToDelete != -1) {
                    group = (Map<String, String>) (eAdapter.getChild(groupToDelete, childToDelete));
                    long rowId2 = Long.valueOf(group.get("_id"));
                    UtilFlight uf = null;
                    FlightViewDbHelper dbh = null;
                    try {
                        dbh = new FlightViewDbHelper(mCtx);
                        dbh.open();
                        // The flight is read into a UtilFlight before it is deleted, because
                        // disabling its alert below still needs the airline and flight number.
                        Cursor c = dbh.fetchFlight(rowId2);
                        uf = new UtilFlight(c);
                        c.close();
                        dbh.deleteFlight(rowId2, mDeleteFlightHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (dbh != null) {
                        dbh.close();
                    }

                    // Runs only on FCM-capable devices. If the read or the delete threw, uf may be
                    // null and the alert is left as it was.
                    if (Util.isFcmCapable(mCtx)) {
                        if (uf != null) {
                            Log.d(TAG, "context menu delete flight - disable c2dm alert for acid=" + uf.mAirline + uf.mFlightNumber);
                            FnasRegistrar.disableAlert(mCtx, uf);
                        } else {
                            Log.d(TAG, "flight lookup failed, not able to disable C2DM alert");
                        }
                    }
                } else {
                    // The helper is opened and closed just for this one trip deletion; the reply
                    // goes to mDeleteTripHandler.
                    FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);
                    mDbHelper.open();
                    mDbHelper.deleteTrip(rowId, mDeleteTripHandler);
                    mDbHelper.close();
                }

                // Reloads immediately; the delete handler reloads again through loadView when the
                // database replies.
                populateData();

                break;
        }

        // reset group to delete value
        mGroupToDelete = -1;
        // Both positions return to -1 after any choice, so the next context menu captures fresh
        // ones.
        mChildToDelete = -1;

        return super.onContextItemSelected(item);
    }

    /**
     * Runs on the main thread for each tick of the refresh timer. A silent refresh shows no
     * spinner and no offline dialog, and it leaves the timers running as they are.
     */
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // silently refresh flights
            updateFlights(true);
        }
    };

    /**
     * Runs on the Timer's own thread, so it only posts an empty message and leaves all work to
     * mTimerHandler.
     */
    private class TripTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG, "refreshing via timer");
            mTimerHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Starts a SyncManager pass from the Timer thread. Completion reaches mSyncTimerHandler, which
     * replaces this timer.
     */
    private class SyncTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "SYNC: syncing via timer");
            new SyncManager(mCtx, false, mSyncTimerHandler);
        }
    }
    
    /**
     * Builds one query and one FlightQueryInfo for every flight in the database, whatever the
     * current filter, and hands both lists to a RefreshRunnable on a new thread. The silent flag
     * picks which handler gets the reply.
     */
    private void updateFlights(boolean silent) {
    	Log.d(TAG, "updateFlights() - begin");
    	
       	// update flights on device
        List<String> rawQueries = new ArrayList<String>();
        List<FlightQueryInfo> infoList = new ArrayList<FlightQueryInfo>();
        String query = "";
        
        FlightViewDbHelper dbh = new FlightViewDbHelper(mCtx);
        dbh.open();
        Cursor c = dbh.fetchAllFlights();
        if (c != null) {
            rawQueries = new ArrayList<String>();
            
            c.moveToFirst();
            while (!c.isAfterLast()) {
                query = c.getString(c.getColumnIndexOrThrow("query"));
                // Both lists grow in the same loop, so index i in rawQueries always pairs with
                // index i in infoList, which RefreshRunnable relies on.
                rawQueries.add(Util.getQuery(mCtx, query));

                // setup flight query info object
                String apiId = c.getString(c.getColumnIndex("apiid"));
                long flightRowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                String arriveCompareUtc = c.getString(c.getColumnIndexOrThrow("arrivecompareutc"));
                String status = c.getString(c.getColumnIndexOrThrow("status"));
                FlightQueryInfo fqi = new FlightQueryInfo(apiId, flightRowId, arriveCompareUtc, status);
                infoList.add(fqi);
                c.moveToNext();
            }
            
            c.close();
        }

        dbh.close();
        
        Log.d(TAG, "updateFlights() - there are " + rawQueries.size() + " to refresh");

        // The spinner shows only for a user-started refresh, and not while the activity is
        // finishing.
        if (!silent) {
            if (!mCtx.isFinishing()) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        }

        Handler refreshHandler = (!silent) ? mRefreshHandler : mRefreshSilentHandler;
        RefreshRunnable refresh = new RefreshRunnable(mCtx, rawQueries, refreshHandler, infoList);
        new Thread(refresh).start();
        
        Log.d(TAG, "updateFlights() - end");
    }

    /**
     * A static nested class, so it holds no implicit reference to the fragment; it keeps only the
     * context, both lists and the reply handler.
     */
    public static class RefreshRunnable implements Runnable {
    	
    	private static final String TAG = MyTrips.TAG + "." + RefreshRunnable.class.getSimpleName();

        Context mContext = null;
        List<String> mQueries = null;
        Handler mHandler = null;
        List<FlightQueryInfo> mInfoList = null;

        public RefreshRunnable(Context ctx, List<String> queries, Handler handler, List<FlightQueryInfo> infoList) {
            mContext = ctx;
            mQueries = queries;
            mHandler = handler;
            mInfoList = infoList;
        }

        /**
         * Runs every query in order on its own thread, creating each FlightQuery and reading its
         * result before the next. Then one message is sent: what 1 with a fixed offline text if
         * any flight reported offline, otherwise what 0.
         */
        public void run() {

            if (mQueries != null) {
            	boolean offline = false;
        		String offlineMessage = null;
        		
            	for (int ii = 0; ii < mQueries.size(); ii++) {
            		String rawQuery = mQueries.get(ii);
                    // mInfoList must be at least as long as mQueries; updateFlights builds the two
                    // lists in step.
                    FlightQueryInfo fqi = mInfoList.get(ii);
                    FlightQuery fq = new FlightQuery(mContext, rawQuery, null, fqi);
                    
                    if (fq.getSuccess()) {
                    	Log.d(TAG, "run() - successfully refreshed flight: " + fq.getIdentifierFromUrl(rawQuery));
                    } else {
                    	Log.d(TAG, "run() - failed to refresh flight: " + fq.getIdentifierFromUrl(rawQuery));
                    }
                    
                    boolean flightOffline = fq.getOffline();
            		if (flightOffline) {
            			offline = true;
            			offlineMessage = "No Internet access. Flight information may be outdated.";
            		}
                }

                // Message.obtain sets the target handler, what 1 and the text as obj, which
                // refreshHandlerCommon reads back.
                if (offline) {
                    // send offline indicator
                    Message msg = android.os.Message.obtain(mHandler, 1, offlineMessage);
                    mHandler.sendMessage(msg);
                } else {
                	// send unmodified message indicator
                    mHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * An arg1 of 1 means the delete succeeded, and the list reloads either way. A bulk delete
     * posts one reply per row, so several reloads can follow it.
     */
    private final Handler mDeleteFlightHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                Log.d(TAG, "Delete flight successful");
            } else {
                Log.d(TAG, "Delete flight failed");
            }
            loadView();
        }
    };

    /**
     * Merge replies from UserDbApi land here. The spinner stops and the list reloads whatever the
     * outcome.
     */
    private final Handler mMergeTripHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if (msg.arg1 == 1) {
                Log.d(TAG, "Merge trip successful");
            } else {
                Log.d(TAG, "Merge trip failed");
            }
            loadView();
        }
    };

    /**
     * Timer refreshes reply to the silent handler; swipe and menu refreshes reply to
     * mRefreshHandler. Both share refreshHandlerCommon.
     */
    private final Handler mRefreshSilentHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            refreshHandlerCommon(msg, true);
        }
    };

    private final Handler mRefreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            refreshHandlerCommon(msg, false);
        }
    };

    /**
     * Stops the spinner and shows the offline message only for user-started refreshes. It records
     * the refresh time, restarts the timers when allowed and reloads the list.
     */
    private void refreshHandlerCommon(Message msg, boolean silent) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        // 1 = offline indicator
        if (msg.what == 1 && !silent) {
            String s = (String) msg.obj;
            if (s != null && !s.equals("")) {
                // ModalDialog is an activity that receives the message and button text as extras;
                // it starts only while the fragment is attached.
                Intent i = new Intent(mCtx, ModalDialog.class);
                i.putExtra("message", s);
                i.putExtra("button", "OK");
                if (isAdded()) {
                    startActivity(i);
                }
            }
        }

    	// remember refresh time
    	mLastRefresh = new Date();
    	
    	// mLastRefresh is set even after an offline result, and becomes the timer base at the next
    	// createTimer.
    	Log.d(TAG, "refreshHandlerCommon() - setting new last refresh time: " + mLastRefresh);
    	
    	// Don't recreate timers on "silent" updates, nor once onPause has dropped them
    	if (!silent && mTimer != null) {
    		// cancel current timer
        	destroyTimer();

            // create a new one
        	createTimer();
    	}

        // Reloads so the list shows the refreshed flight data now in the database.
        populateData();
    }


    private final Handler mDeleteTripHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                Log.d(TAG, "Delete trip successful");
            } else {
                Log.d(TAG, "Delete trip failed");
            }
            loadView();
        }
    };

    /**
     * Stops the timers and the spinner and ends any action mode. Finishing a mode runs its
     * onDestroyActionMode, which clears the field and reloads the list.
     */
    @Override
    public void onPause() {
    	destroyTimer();

        if (mSwipeRefreshLayout != null) {
            // force it to be stopped
            mSwipeRefreshLayout.setRefreshing(false);
        }

    	// Turn off ActionMode if it is showing
    	if (mActionModeDelete != null) {
    		mActionModeDelete.finish();
    	}
    	if (mActionModeMerge != null) {
    		mActionModeMerge.finish();
    	}
    	
        cleanup();

        super.onPause();       
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Saves the two values onCreateView reads back: the offline flag and the last refresh time as
     * a millisecond string.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mOffline != null) outState.putBoolean("offline", mOffline);

        if (mLastRefresh != null) {
        	Log.d(TAG, "onSaveInstanceState() - saving last refresh time: " + mLastRefresh);
        	outState.putString(LAST_REFRESH_TIME, String.valueOf(mLastRefresh.getTime()));
        }
    }

    @Override
    public void onDestroy() {
    	cleanup();
        super.onDestroy();
    }

    /**
     * Stops the spinner, detaches the list listeners and reloads through onResume. The next
     * onPostExecute sets the listeners again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mSwipeRefreshLayout != null) {
            // force it to be stopped
            mSwipeRefreshLayout.setRefreshing(false);
        }
        cleanup();
        onResume();
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * A child screen can report the offline flag. It is stored here and set as this activity's
     * result, so whoever opened this screen learns it too. Returns from other request codes rely
     * on onResume reloading.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(intent != null) {
	        if(intent.hasExtra("offline")) {
	        	mOffline = intent.getBooleanExtra("offline", false);
	        	
	        	// send back up the chain
	        	Intent i = new Intent();
	        	i.putExtra("offline", mOffline);
	            mCtx.setResult(Activity.RESULT_OK, i);
	        }
        }
	
        switch (requestCode) {
    		case ACTIVITY_SORT:
    			if (resultCode == Activity.RESULT_OK) {
    				// refresh data
    				populateData();	
    			}
    			break;
        }       
    }

    /**
     * Removes the list listeners set in onPostExecute; it does nothing once the view is gone.
     */
    private void cleanup() {

        if (getView() == null) {
            return;
        }

        if (mTripsList != null) {
            mTripsList.setOnChildClickListener(null);
            mTripsList.setOnGroupCollapseListener(null);
            mTripsList.setOnGroupClickListener(null);
            mTripsList.setOnCreateContextMenuListener(null);
        }
        super.onDestroy();
    }

    /**
     * Targeting map with a single pageid entry for this screen.
     */
    public Map<String, String> getDfpTargetingParameters() {
        Map<String, String> targetingMap = new HashMap<String, String>();
        targetingMap.put("pageid", "MT");
        Log.d(TAG, "DFP = " + targetingMap.toString());
        return targetingMap;
    }

    private Menu mMenu = null;
    private SubMenu mSubMenu = null;
    /**
     * Non-null exactly while delete selection is active. populateData, the click listeners and
     * onPostExecute read it to switch row behavior.
     */
    ActionMode mActionModeDelete = null;
    /**
     * However the delete mode ends, onDestroyActionMode runs. It clears the field before the
     * reload, so the rebuilt rows leave delete mode.
     */
    private ActionMode.Callback mActionModeDeleteCallback = new ActionMode.Callback() {

    	// Called when the action mode is created; startActionMode() was called
    	@Override
    	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    	    // Inflate a menu resource providing context menu items
    	    MenuInflater inflater = mode.getMenuInflater();
    	    inflater.inflate(R.menu.context_menu_delete, menu);

    	    return true;
    	}

    	// Called each time the action mode is shown. Always called after onCreateActionMode, but
    	// may be called multiple times if the mode is invalidated.
    	@Override
    	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    	    return false; // Return false if nothing is done
    	}

    	// Called when the user selects a contextual menu item
    	@Override
    	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    	    switch (item.getItemId()) {
    	        case R.id.context_menu_delete:
    	            // delete selected items!
    	        	deleteSelectedFlightsAndTrips();
    	            mode.finish(); // Action picked, so close the CAB    	        	
    	            return true;
    	        default:
    	            return false;
    	    }
    	}

    	// Called when user exits the action mode
    	@Override
    	public void onDestroyActionMode(ActionMode mode) {
    		// Cleared before populateData, so the reload builds rows with deletemode false.
    		mActionModeDelete = null;
    		populateData();
    	}
    };

    /**
     * Non-null exactly while merge selection is active; the collapse and child-click listeners
     * ignore taps while it is set.
     */
    ActionMode mActionModeMerge = null;
    // The two trips picked for a merge. onPause ends merge mode, and the reload drops the
    // selection, while the merge dialogs stay open, so mergeSelectedTrips reads them from here.
    private List<Map<String, String>> mMergeTrips = null;
    private ActionMode.Callback mActionModeMergeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_merge, menu);

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.context_menu_merge:
                    // display custom dialog

                    // verify that exactly two items are selected
                    MyTripsExpandableListAdapter adapter = (MyTripsExpandableListAdapter) mTripsList.getExpandableListAdapter();
                    // Exactly two selected trips are required. Any other count shows the
                    // invalid-selection dialog. The mode stays open either way, so the user can
                    // change the selection.
                    if (adapter != null && adapter.getSelectedTrips().size() == 2) {
                        mMergeTrips = adapter.getSelectedTrips();
                        showMergeConfirmationDialog();
                    } else {
                        showInvalidSelectionDialog();
                    }

                    return true;
                default:
                    return false;
            }
        }

        // Called when user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionModeMerge = null;
            populateData();
        }
    };
	
    /**
     * Runs again after each invalidateOptionsMenu in onPostExecute. Edit appears only when the
     * last load found trips, and Merge only when a user is logged in.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Below API 11 every item goes into one overflow submenu whose icon is always shown; from
        // API 11 the separate menu resources are inflated.
        if (Build.VERSION.SDK_INT < 11) {

            mMenu = menu;
            mSubMenu = menu.addSubMenu("");

            if (mTrips != null && mTrips.size() > 0) {
                inflater.inflate(R.menu.edit_trip, menu);
                mSubMenu.add(0, R.id.menu_edit_trip, 100, "Edit Trip");
            }
            mSubMenu.add(0, R.id.menu_add_trip, 101, "Add Trip");
            mSubMenu.add(0, R.id.menu_sort, 102, "Sort");
            mSubMenu.add(0, R.id.menu_refresh, 103, "Refresh").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            if (Util.loggedIn(mCtx)) {
                mSubMenu.add(0, R.id.menu_merge_trips, 104, "Merge Trips");
            }

            MenuItem mi = mSubMenu.getItem();
            mi.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            super.onCreateOptionsMenu(menu, inflater);
        } else {
            if (mTrips != null && mTrips.size() > 0) {
                inflater.inflate(R.menu.edit_trip, menu);
            }
            inflater.inflate(R.menu.add_trip, menu);
            inflater.inflate(R.menu.sort, menu);
            inflater.inflate(R.menu.refresh, menu);
            if (Util.loggedIn(mCtx)) {
                inflater.inflate(R.menu.merge_trips, menu);
            }
            super.onCreateOptionsMenu(menu, inflater);
            ActionBarHelper.showActionBarTitle(this, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Handle item selection
        switch (item.getItemId()) {
            // The mode is started before populateData, so the reload marks every row with
            // deletemode true and builds the adapter in delete mode.
            case R.id.menu_edit_trip:
                Log.d("DebugTrips", "Edit Trips Tap");
                mActionModeDelete = mCtx.startSupportActionMode(mActionModeDeleteCallback);
                populateData();
                FAUtil.logEvent(getActivity(), "trips_info_save_clicked");
                break;
            case R.id.menu_add_trip:
                handleAddTrip();
                break;
            case R.id.menu_sort:
                if (getActivity() != null) {
                    Bundle params = new Bundle();
                    FAUtil.logEvent(getActivity(), "trips_sort_button_clicked");
                }
                showSortDialog();
                break;
            case R.id.menu_refresh:
                if (getActivity() != null) {
                    Bundle params = new Bundle();
                    FAUtil.logEvent(getActivity(), "trips_refresh_button_clicked");
                }
                handleRefresh();
                break;
            case R.id.menu_merge_trips:
                // Same order as Edit: the mode field is set first, so the reload builds the
                // adapter in selection mode.
                mActionModeMerge = mCtx.startSupportActionMode(mActionModeMergeCallback);
                populateData();
                break;
            default:
                ret = false;
        }

        // Ids not handled here go to the superclass.
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    // Callback from dialog
    @Override
    public void onMergeConfirmationDialogPositiveClick() {
        // user tapped Yes to merge confirmation

        // display dialog asking for name of new trip
        showMergedTitleDialog();
    }

    /**
     * Asks the database for an unused trip name and opens SingleTrip with that name and tab extra
     * 1. The new trip shows up through onResume's reload on return.
     */
    protected void handleAddTrip() {
        if (getActivity() != null) {
            FAUtil.logEvent(getActivity(), "trips_add_trip_clicked");
        }

        // get unique trip name
        FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
        dbHelper.open();
        String tripName = dbHelper.fetchNewTripName();
        dbHelper.close();

        // open SingleTrip with the new trip name
        Intent intent = new Intent(mCtx, SingleTrip.class);
        intent.putExtra("offline", mOffline);
        intent.putExtra("name", tripName);
        intent.putExtra("tab", 1);

        startActivityForResult(intent, ACTIVITY_DEFAULT);
    }

    /**
     * Shows the 'updating' line and hides the updated labels until the reload after the reply sets
     * them again. The swipe gesture and the Refresh menu item both call this.
     */
    protected void handleRefresh() {
        // set "updating..." under top title bar
        if (mUpdatingText != null) {
            mUpdatingText.setVisibility(View.VISIBLE);
        }
        if (mUpdatedLabelText != null) {
            mUpdatedLabelText.setVisibility(View.GONE);
        }
        if (mUpdatedText != null) {
            mUpdatedText.setVisibility(View.GONE);
        }

        // refresh flights
        updateFlights(false);
    }

    /**
     * Deletes every selected flight, then every selected trip, through one open helper. Each
     * delete has its own try, so a failure is logged and the rest still run. Each delete replies
     * to its handler, which reloads.
     */
    protected void deleteSelectedFlightsAndTrips() {
	    MyTripsExpandableListAdapter adapter = (MyTripsExpandableListAdapter) mTripsList.getExpandableListAdapter();

        FlightViewDbHelper dbh = new FlightViewDbHelper(mCtx);
        dbh.open();

        // delete selected flights
        List<String> flightIds = adapter.getSelectedFlights();
        Log.d(TAG, "attempting deletion of " + flightIds.size() + " flights.");
	    for (String flightIdStr : flightIds) {
	    	UtilFlight uf = null;
	    	try {
                long rowId2 = Long.valueOf(flightIdStr);
                Cursor c = dbh.fetchFlight(rowId2);
                // Read before the delete, so the log line and the alert disable still have the
                // airline and flight number.
                uf = new UtilFlight(c);
                c.close();

		        dbh.deleteFlight(rowId2, mDeleteFlightHandler);
		        Log.d(TAG, "flight deleted: " + uf.mAirline + uf.mFlightNumber);
		        
		        if(Util.isFcmCapable(mCtx)) {
		        	Log.d(TAG, "delete flight - disable c2dm alert for acid=" + uf.mAirline + uf.mFlightNumber);
		        	FnasRegistrar.disableAlert(mCtx, uf);
		        }
	        } catch (Exception e) {
                e.printStackTrace();
                if (uf != null) {
                    Log.e(TAG, "Error deleting flight: " + uf.mAirline + uf.mFlightNumber, e);
                } else {
                	Log.e(TAG, "Error deleting null flight");
                }
            }
	    }

	    // delete selected trips
	    List<Map<String, String>> tripIds = adapter.getSelectedTrips();
        Log.d(TAG, "attempting deletion of " + tripIds.size() + " trips.");
        for (Map<String,String> trip : tripIds) {
        	// Trips are deleted by their local row id _id, while mergeSelectedTrips sends apiid.
        	String tripIdStr = trip.get("_id");
	        try {
	            dbh.deleteTrip(Long.valueOf(tripIdStr), mDeleteTripHandler);
	        } catch (Exception e) {
	            Log.e(TAG, "Error deleting trip", e);
	        }
	    }

        dbh.close();
    }

    /**
     * Sends the apiid of the two trips picked for the merge and the new name to UserDbApi. The result
     * arrives in mMergeTripHandler, which stops the spinner and reloads. The return value reports
     * only whether an adapter existed, not whether the merge succeeded.
     */
    protected boolean mergeSelectedTrips(String tripName) {
    	boolean mergeSuccessful = true;

    	MyTripsExpandableListAdapter adapter = (MyTripsExpandableListAdapter) mTripsList.getExpandableListAdapter();

        if (adapter == null) {
        	mergeSuccessful = false;
        } else {
            // construct bundle
            Bundle bundle = new Bundle();
            // Indices 0 and 1 exist because merge mode stores mMergeTrips only when exactly two
            // trips are selected.
            bundle.putString("TripId1", mMergeTrips.get(0).get("apiid"));
            bundle.putString("TripId2", mMergeTrips.get(1).get("apiid"));
            bundle.putString("TripName", tripName);

            // create api object - notify mMergeTripHandler upon completion
            new UserDbApi(mCtx, mMergeTripHandler, 19, bundle);
        }

        return mergeSuccessful;
    }

    protected void showInvalidSelectionDialog() {
        MergeInvalidSelectionDialogFragment dialog = new MergeInvalidSelectionDialogFragment();
        dialog.show(getFragmentManager(), "trips_merge_invalid");
    }

    /**
     * The confirmation's Yes calls onMergeConfirmationDialogPositiveClick, which opens the name
     * dialog.
     */
    protected void showMergeConfirmationDialog() {
        MergeConfirmationDialogFragment dialog = new MergeConfirmationDialogFragment();

        dialog.setArguments(this);

        // uses FragmentManager to show dialog on top of current activity
        dialog.show(getFragmentManager(), "trips_merge_confirm");
    }

    protected void showMergedTitleDialog() {
        MergedTripNameDialogFragment dialog = new MergedTripNameDialogFragment();

        dialog.setArguments(this);

        // uses FragmentManager to show dialog on top of current activity
        dialog.show(getFragmentManager(), "trips_merge_name");
    }

    @Override
    public void onMergedTripNameDialogPositiveClick(String tripName) {
        // merge trips with given name
        mergeSelectedTrips(tripName);
        // Ends merge mode straight after the request, so the list reloads now and again when the
        // merge result arrives. onPause may have ended it already.
        if (mActionModeMerge != null) {
            mActionModeMerge.finish();
        }
    }

    @Override
    public void onMergedTripNameDialogNegativeClick() {
        // no-op, but required for this interface
    }

    protected void showSortDialog() {
        TripsSortDialogFragment dialog = new TripsSortDialogFragment();

        dialog.setArguments(this);

        // uses FragmentManager to show dialog on top of current activity
        dialog.show(getFragmentManager(), "trips_sort");
    }


    /**
     * Stores the chosen sort and filter in preferences, then reloads, which sorts and filters with
     * the new values.
     */
    @Override
    public void onTripsSortDialogPositiveClick(View v) {
        setSelectedSort(v);
        populateData();
    }

    /**
     * The low bits hold the type (1 chronological, anything else alphabetical) and the top bit the
     * direction, as TripsData.sort reads them. Example: stored 0x80000001, user picks alphabetical
     * ascending. Masking leaves 0x80000000, no type bit is added, dir stays 0 and clearing bit 31
     * gives 0, so 0 is saved.
     */
    protected void setSelectedSort(View v) {
        Util.FVPreferences p = Util.readPreferences(mCtx);

        int sort = p.mSortTrips;

        // Clear sort order so we can re-set it to new value
        sort = sort & 0x80000000; // keep only the direction bit

        RadioButton rb;

        // check chronological or alphabetical
        rb = (RadioButton) v.findViewById(R.id.radio_sortchrono);
        if (rb.isChecked()) {
            sort |= 1;
        }

        // check direction
        int dir = 0;
        rb = (RadioButton) v.findViewById(R.id.radio_sortdesc);
        if (rb.isChecked()) {
            dir = 0x80000000;
        }
        sort = sort & 0x7FFFFFFF; // clear the direction bit
        sort = sort | dir;
        p.mSortTrips = sort;

        // The filter is saved as All Trips unless the Past or Upcoming radio button is checked.
        p.tripSort = "AllTrips";

        // sort past:
        rb = (RadioButton) v.findViewById(R.id.radio_sort_past);
        if (rb.isChecked()) {
            p.tripSort = "PastTrips";
        } else {
            rb = (RadioButton) v.findViewById(R.id.radio_sort_upcoming);
            if (rb.isChecked()) {
                p.tripSort = "UpcomingTrips";
            }
        }

        Util.writePreferences(mCtx, p);
    }

    // Callback from trip/flight expandable list adapter
    @Override
    public void onTripOrFlightChecked() {
    }

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_mytrips_main);
    }

    @Override
    public HitInfo getAnalyticsHitInfo() {
        return null;
    }

    /**
     * Ordered trips, each a group map plus its flight maps, in the shape
     * MyTripsExpandableListAdapter takes. mTripData stays null until the first add, so after an
     * empty load size gives 0 and getGroups and getChildren give null.
     */
    private class TripsData {

        ArrayList<TripData> mTripData = null;

        /**
         * One trip. It holds the same map objects later handed to the adapter, so keys added in
         * add show in the rows.
         */
        private class TripData {
            public HashMap<String, String> mGroupData = null;
            public ArrayList<HashMap<String, String>> mChildData = null;
        }


        /**
         * Numbers by position: the group gets groupnum equal to the current count and childnum -1,
         * and each flight gets its index. Example: a third trip whose flights depart at UTC 08:00
         * and 06:30 gets groupnum 2, children 0 and 1, and group departcompareutc 06:30.
         */
        public boolean add(HashMap<String, String> gData, ArrayList<HashMap<String, String>> cData) {
            if (mTripData == null)
                mTripData = new ArrayList<TripData>();
            int groupNum = mTripData.size();
            gData.put("groupnum", Integer.toString(groupNum));
            gData.put("childnum", "-1");

            if (cData != null) {
                Date soonestFlightUTC = null;
                for (int i = 0; i < cData.size(); i++) {
                    HashMap<String, String> cItem = cData.get(i);
                    // A null child is skipped but still takes up its index, so later children keep
                    // their list positions as childnum.
                    if (cItem == null) {
                        continue;
                    }
                    cItem.put("groupnum", Integer.toString(groupNum));
                    cItem.put("childnum", Integer.toString(i));

                    String flightDateUTCStr = cItem.get("departcompareutc");
                    if (flightDateUTCStr != null) {
                        try {
                            Date flightDateUTC = Flight.DATECOMPAREFORMAT.parse(flightDateUTCStr);
                            if (flightDateUTC != null) {
                                if (soonestFlightUTC == null || flightDateUTC.before(soonestFlightUTC)) {
                                    soonestFlightUTC = flightDateUTC;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Use the soonest flight departcompareutc for this trip
                if (soonestFlightUTC != null) {
                    gData.put("departcompareutc", Flight.DATECOMPAREFORMAT.format(soonestFlightUTC));
                }
            }

            TripData td = new TripData();
            td.mGroupData = gData;
            td.mChildData = cData;
            return mTripData.add(td);
        }

        public int size() {
            return (mTripData != null) ? mTripData.size() : 0;
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list, as ArrayList.get does;
         * returns null only when nothing was ever added.
         */
        public HashMap<String, String> getGroup(int groupPos) {
            if (mTripData != null) {
                TripData td = mTripData.get(groupPos);
                if (td != null)
                    return td.mGroupData;
            }

            return null;
        }

        /**
         * getGroups and getChildren build fresh lists in the same order, which the adapter pairs
         * by index.
         */
        public ArrayList<HashMap<String, String>> getGroups() {
            ArrayList<HashMap<String, String>> list = null;
            if (mTripData != null) {
                list = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < mTripData.size(); i++) {
                    TripData td = mTripData.get(i);
                    if (td != null)
                        list.add(td.mGroupData);
                }
            }

            return list;
        }

        public ArrayList<HashMap<String, String>> getChild(int groupPos) {
            if (mTripData != null) {
                TripData td = mTripData.get(groupPos);
                if (td != null)
                    return td.mChildData;
            }

            return null;
        }

        public ArrayList<ArrayList<HashMap<String, String>>> getChildren() {
            ArrayList<ArrayList<HashMap<String, String>>> list = null;
            if (mTripData != null) {
                list = new ArrayList<ArrayList<HashMap<String, String>>>();
                for (int i = 0; i < mTripData.size(); i++) {
                    TripData td = mTripData.get(i);
                    if (td != null)
                        list.add(mTripData.get(i).mChildData);
                }
            }

            return list;
        }

        /**
         * Compares names case-insensitively. A missing name sorts after any named trip, and
         * bReverse flips only the comparison of two present names, so unnamed trips stay last in
         * both directions.
         */
        public int compareAlpha(TripData a, TripData b, boolean bReverse) {
            int res = 0;

            String aName = null;
            String bName = null;

            if (a != null && a.mGroupData != null)
                aName = a.mGroupData.get("name");

            if (b != null && b.mGroupData != null)
                bName = b.mGroupData.get("name");

            if (aName == null) {
                if (bName == null) {
                    // nothing to compare
                    res = 0;
                } else {
                    // a after b since it has nothing to compare
                    res = 1;
                }
            } else {
                if (bName == null) {
                    // b after a since it has nothing to compare
                    res = -1;
                } else {
                    res = aName.compareToIgnoreCase(bName);
                    if (bReverse)
                        res *= -1;
                }
            }

            return res;
        }

        /**
         * Compares by start date, then by the group's earliest UTC departure, then by name. A
         * missing or unparsable date sorts last, and bReverse flips only two present dates.
         * Example: same start date, UTC departures 06:30 and 08:00, puts 06:30 first ascending and
         * 08:00 first descending.
         */
        public int compareChrono(TripData a, TripData b, boolean bReverse) {
            int res = 0;

            Date aD = null, bD = null;
            try {
                if (a != null && a.mGroupData != null) {
                    String s = a.mGroupData.get("startdate");
                    if (s != null)
                        aD = Flight.DATECOMPAREFORMAT.parse(s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (b != null && b.mGroupData != null) {
                    String s = b.mGroupData.get("startdate");
                    if (s != null)
                        bD = Flight.DATECOMPAREFORMAT.parse(s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (aD == null) {
                if (bD == null) {
                    // can't compare
                    res = 0;
                } else {
                    // assume a is after b since it can't be compared
                    res = 1;
                }
            } else {
                if (bD == null) {
                    // assume b is after a since b can't be compared
                    res = -1;
                } else {
                    res = aD.compareTo(bD);
                    if (bReverse) {
                        // reverse chrono
                        res *= -1;
                    }
                }
            }

            // A tie on start date, or two missing start dates, falls through to the UTC departure
            // stored by add.
            if (res == 0) {
                // if the dates are the same, sort again based on date compare utc
                aD = bD = null;

                try {
                    if (a != null && a.mGroupData != null) {
                        String s = a.mGroupData.get("departcompareutc");
                        if (s != null)
                            aD = Flight.DATECOMPAREFORMAT.parse(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (b != null && b.mGroupData != null) {
                        String s = b.mGroupData.get("departcompareutc");
                        if (s != null)
                            bD = Flight.DATECOMPAREFORMAT.parse(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (aD == null) {
                    if (bD == null) {
                        // can't compare
                        res = 0;
                    } else {
                        // assume a is after b since it can't be compared
                        res = 1;
                    }
                } else {
                    if (bD == null) {
                        // assume b is after a since b can't be compared
                        res = -1;
                    } else {
                        res = aD.compareTo(bD);
                        if (bReverse) {
                            // reverse chrono
                            res *= -1;
                        }
                    }
                }
            }

            // The name tie-break ignores bReverse, so equal-date trips stay in name order in both
            // directions.
            if (res == 0) {
                // if the dates are still the same, sort alphabetically
                String aS = null, bS = null;

                if (a != null && a.mGroupData != null)
                    aS = a.mGroupData.get("name");
                if (b != null && b.mGroupData != null)
                    bS = b.mGroupData.get("name");

                if (aS == null) {
                    if (bS == null) {
                        res = 0;
                    } else {
                        res = 1;
                    }
                } else {
                    if (bS == null) {
                        res = -1;
                    } else {
                        res = aS.compareToIgnoreCase(bS);
                    }
                }
            }

            return res;
        }

        // comparisons
        private class ChronoComparator implements java.util.Comparator<TripData> {
            @Override
            public int compare(TripData a, TripData b) {
                return compareChrono(a, b, false);
            }
        }

        private class ReverseChronoComparator implements java.util.Comparator<TripData> {
            @Override
            public int compare(TripData a, TripData b) {
                return compareChrono(a, b, true);
            }
        }

        private class AlphaComparator implements java.util.Comparator<TripData> {
            @Override
            public int compare(TripData a, TripData b) {
                return compareAlpha(a, b, false);
            }
        }

        private class ReverseAlphaComparator implements java.util.Comparator<TripData> {
            @Override
            public int compare(TripData a, TripData b) {
                return compareAlpha(a, b, true);
            }
        }

        /**
         * Example: 0x80000001 has type 1 and the direction bit set, giving
         * ReverseChronoComparator, while 1 gives ChronoComparator. 0 or any other low value gives
         * AlphaComparator, or ReverseAlphaComparator with the top bit set. Collections.sort is
         * stable, so equal trips keep their load order.
         */
        public void sort(int sort) {
            // anything other than chronological sorts alphabetically
            int type = ((sort & 0x7FFFFFFF) == 1) ? 1 : 0;
            int dir = sort & 0x80000000;

            boolean bRev = (dir == 0x80000000);
            Comparator<TripData> comparator = null;

		    if (type == 0) {
                comparator = bRev ? new ReverseAlphaComparator() : new AlphaComparator();
            } else if (type == 1) {
                comparator = bRev ? new ReverseChronoComparator() : new ChronoComparator();
            }

            if (mTripData != null && comparator != null) {
                Collections.sort(mTripData, comparator);
            }
        }
    }
}
