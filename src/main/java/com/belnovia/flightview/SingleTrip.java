/*
 * Shows one trip in two action-bar tabs: the trip tab lists its flights grouped by departure day
 * in an expandable list, and the info tab edits name, start and end dates and notes. Trip rows and
 * flights are read and written through FlightViewDbHelper, while a flight handed in by intent
 * stays in mFlight, is merged into the list unsaved and is attached to the trip when it is saved.
 * Most changes run populateFields to rebuild the list data and then loadView to bind the selected
 * tab's layout. Refreshes run on a worker thread and report through main-looper handlers; a Timer
 * kept between onResume and onPause triggers silent ones.
 */
package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belnovia.analytics.FAUtil;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.CalendarDialogActivity;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Listens to its own action-bar tabs; onTabSelected maps tab positions 0 and 1 to TAB_TRIP and
 * TAB_INFO, so onCreate must add the tabs in that order.
 */
public class SingleTrip extends BaseAppCompatActivity implements ActionBar.TabListener {
	
	private static final String TAG = "SingleTrip";
	
	/**
	 * Alias for this activity, used where anonymous listeners, handlers and helpers need a
	 * Context.
	 */
	private Context mCtx;
	
	/**
	 * Intent extra key; when true, the next onResume writes the trip and its passed flight at
	 * once, without the Save button being pressed.
	 */
	public static final String IMMEDIATE_SAVE = "immediate_save";
	
    private Menu mOptionsMenu = null;
    private MenuInflater mOptionsMenuInflater = null;
	
    /**
     * Request codes for startActivityForResult; onActivityResult handles only the start and end
     * date codes, and any other code falls through to the offline-flag check.
     */
    private static final int ACTIVITY_DEFAULT = 0;
    private static final int ACTIVITY_STARTDATE = 1;
    private static final int ACTIVITY_ENDDATE = 2;
    
    /**
     * Selects which calendar setupDialog opens: the trip start date or the trip end date.
     */
    private static final int DATE_DIALOG_START = 0;
    private static final int DATE_DIALOG_END = 1;
        
    /**
     * Context menu item ids, offset from Menu.FIRST; onContextItemSelected acts only on DELETE_ID
     * and lets CANCEL_ID go straight to the superclass.
     */
    private static final int DELETE_ID = Menu.FIRST + 8;
	private static final int CANCEL_ID = Menu.FIRST + 9;
	
	// tab id consts
	public static final int TAB_TRIP = 0;
	/**
	 * These values are also the ActionBar tab positions compared in onTabSelected.
	 */
	public static final int TAB_INFO = 1;

	// selected tab
	private Integer mSelectedTab = TAB_TRIP;

	private TextView mTripHeaderText = null;
	
	/**
	 * View references for both tabs; loadView finds them again after every setContentView, and
	 * cleanup nulls mNotesText and mDeleteButton, so several uses check them for null first.
	 */
	private TextView mDateText = null;
	private EditText mNameText = null;
	private EditText mNotesText = null;
	private TextView mStartDateText = null;
	private TextView mEndDateText = null;
		
	/**
	 * Null means the trip has no database row yet; saveState fills it from createTrip. loadView
	 * and getAnalyticsScreenName also treat 0 as unsaved.
	 */
	private Long mRowId = null;
	/**
	 * Trip values held in memory; populateFields copies a value from the database only while the
	 * field is still null, so text typed or restored from saved state wins. Dates are strings in
	 * Flight.DATECOMPAREFORMAT.
	 */
	private String mName = null;
	private String mDate = null;
	private String mStartDate = null;
	private String mEndDate = null;
	private String mNotes = null;
	/**
	 * The flight handed in by intent or saved state that is not yet stored on the trip. saveState
	 * sets it to null once written, and the duplicate check in populateFields also drops it when
	 * the trip already holds the same flight.
	 */
	private UtilFlight mFlight = null;
	
	/**
	 * Parallel lists feeding the expandable adapter: group i holds a "date" label and
	 * mChildData.get(i) holds that day's flights. In child maps the notes, alert, calendar and
	 * icon values are drawable resource ids written as decimal strings, or "0" when no icon
	 * applies.
	 */
	ArrayList<HashMap<String, String>> mGroupData = null;
	ArrayList<ArrayList<HashMap<String, String>>> mChildData = null;
	
	private ImageExpandableListAdapter mAdapter = null;

	private ExpandableListView mListView = null;
	private Button mSaveButton = null;
	private Button mDeleteButton = null;
	
	/**
	 * Newest flight update time seen, shown in the trip tab footer. populateFields and loadView
	 * only move it later and never reset it.
	 */
	private Date mLastUpdated = null;
	TextView mUpdatingText = null;
	TextView mUpdatedLabelText = null;
	TextView mUpdatedText = null;

	private ProgressDialog mProgress = null;

	/**
	 * Periodic silent-refresh timer; it is non-null only between createTimer and destroyTimer, and
	 * that is what stops createTimer from starting a second one.
	 */
	private Timer mTimer = null;

	/**
	 * Offline flag read from the intent extras, then from saved state, with false as the fallback.
	 * It is passed to SingleFlight and FlightViewPhoneActivity and updated from their results.
	 */
	private Boolean mOffline = null;
	
	/**
	 * Oldest flight update time seen; createTimer schedules from it when no refresh has completed
	 * yet.
	 */
	private Date mEarliestLastUpdate = null;
	
	/**
	 * Time the last refresh result arrived; it survives recreation under LAST_REFRESH_TIME as a
	 * string of milliseconds.
	 */
	protected Date mLastRefresh = null;
	
	protected static final String LAST_REFRESH_TIME = "lastRefreshDate";
	
	/**
	 * Copied from the IMMEDIATE_SAVE extra on first creation and cleared after the first onResume,
	 * so the forced save happens only once.
	 */
	protected boolean mImmediateSave = false;
	
	private SwipeRefreshLayout mSwipeRefreshLayout = null;
	
	/**
     * A handler that handles the result of creating a trip.
     * 
     */
    private final Handler mCreateTripHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message response) {
			// Only what == 1 counts as success; the result is logged and nothing else reacts to
			// it.
			if (response.what == 1) {
				Log.d(TAG, "Create trip successful");
			}
			else {
				Log.d(TAG, "Create trip failed");
			}
		}
    };
    
    /**
     * A handler that handles the result of updating a trip.
     * 
     */
    private final Handler mUpdateTripHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message response) {
			if (response.what == 1) {
				Log.d(TAG, "Update trip successful");
			}
			else {
				Log.d(TAG, "Update trip failed");
			}
		}
    };
    
    /**
     * A handler that handles the result of deleting a trip.
     * 
     */
    private final Handler mDeleteTripHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message response) {
			if (response.what == 1) {
				Log.d(TAG, "Delete trip successful");
			}
			else {
				Log.d(TAG, "Delete trip failed");
			}
		}
    };
    
    /**
     * A handler that handles the result of deleting a flight.
     * 
     */
    private final Handler mDeleteFlightHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message response) {
			if (response.what == 1) {
				Log.d(TAG, "Delete flight successful");
			}
			else {
				Log.d(TAG, "Delete flight failed");
			}
		}
    };
    
    /**
     * A handler that handles the result of adding a flight to a trip.
     * 
     */
    private final Handler mAddFlightToTripHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message response) {
			// Reports on the passed flight being added to an existing trip in saveState; the
			// outcome is only logged.
			if (response.what == 1) {
				Log.d(TAG, "Add flight to trip successful");
			}
			else {
				Log.d(TAG, "Add flight to trip failed");
			}
		}
    };
	
    /**
     * Receives RefreshRunnable's message for a refresh the user started, so an error text is shown
     * and the timer is rebuilt.
     */
    private final Handler mRefreshHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message response) {
			refreshHandlerCommon(response, false);
		}
    };
    
    /**
     * Receives the message for a timer-driven refresh: errors are not shown and the running timer
     * is kept.
     */
    private final Handler mRefreshSilentHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message response) {
			refreshHandlerCommon(response, true);
		}
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mCtx = this;

        Bundle bundle = getIntent().getExtras();
        
        // Bundle.getBoolean yields false for a missing key, so the null fallback below is reached
        // only with neither extras nor saved state. Saved state is read second and so overrides
        // the extras.
        if (mOffline == null) {
        	if (bundle != null) {
        		mOffline = bundle.getBoolean("offline");
        	}
        	
        	if (savedInstanceState != null) {
        	    mOffline = savedInstanceState.getBoolean("offline");
        	}
        	
        	if (mOffline == null) {
        		// set offline default
        		mOffline = false;
        	}
        }

    	// get saved state
    	int tab = TAB_TRIP;
        // Saved state is read on recreation. Intent extras are read only on first creation, so
        // they do not replace the saved tab, row id, name, notes and flight.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("tab")) {
        		tab = savedInstanceState.getInt("tab");
        	}
        	if (savedInstanceState.containsKey("_id")) {
        		mRowId = savedInstanceState.getLong("_id");
        	}
    		mName = savedInstanceState.getString("name");
    		mNotes = savedInstanceState.getString("trip_notes");
    		mStartDate = savedInstanceState.getString("startdate");
    		mEndDate = savedInstanceState.getString("enddate");
    		// Rebuilds the passed flight from the keys that mFlight.populateBundle wrote in
    		// onSaveInstanceState.
    		mFlight = new UtilFlight(savedInstanceState);
    		String lastRefreshStr = savedInstanceState.getString(LAST_REFRESH_TIME);
    		if (lastRefreshStr != null && !lastRefreshStr.equals("")) {
    			// The value was stored with String.valueOf on the milliseconds, so Long.valueOf
    			// turns it back into the same instant.
    			long millis = Long.valueOf(lastRefreshStr);
    			mLastRefresh = new Date(millis);
    		}
        }
        
        // get new trip info
    	if (bundle != null && savedInstanceState == null) {
    		// override tab if requested
    		if (bundle.containsKey("tab")) {
    			tab = bundle.getInt("tab");
    		}
    		// A missing "_id" extra sets mRowId to null.
    		mRowId = bundle.containsKey("_id") ? bundle.getLong("_id") : null;
    		mName = bundle.getString("name");
    		mNotes = bundle.getString("trip_notes");
    		mFlight = new UtilFlight(bundle);
    		mImmediateSave = bundle.containsKey(IMMEDIATE_SAVE) ? bundle.getBoolean(IMMEDIATE_SAVE) : false;
    	}

    	// Both tabs are added on every creation, and the one matching tab is added as selected.
    	// Without an action bar mSelectedTab keeps TAB_TRIP whatever tab was requested.
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
            setupToolbar(actionBar, "flightview", true, true);

	    	ActionBar.Tab tab1 = actionBar.newTab();
	    	tab1 = tab1.setText("Trip");
	    	tab1 = tab1.setTabListener(this);
	    	actionBar.addTab(tab1, (tab == TAB_TRIP));
	
	    	ActionBar.Tab tab2 = actionBar.newTab();
	    	tab2 = tab2.setText("Info");
	    	tab2 = tab2.setTabListener(this);
	    	actionBar.addTab(tab2, (tab == TAB_INFO));
	    	
	    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    	
	    	mSelectedTab = tab;
    	}
    }
	
	/**
	 * Rebuilds mGroupData and mChildData from the stored trip plus the passed flight and refreshes
	 * mDate, mStartDate and mEndDate. Saved flights are walked in the order fetchFlightsInTrip
	 * returns them, a group starts whenever a flight's day is later than the open group's, and the
	 * passed flight goes before the first saved flight whose departcompare string sorts after its
	 * own. Example: saved A on day 1 at 08:00 and B on day 2, passed P on day 1 at 14:00: A opens
	 * day 1, P sorts before B and joins day 1, B opens day 2.
	 */
	private void populateFields() {
        
    	List<Map<String, String>> flightsinfo = null;
   		
   		FlightViewDbHelper dbHelper = null;
        
        // Only a stored trip has a row and saved flights to read; an unsaved trip builds its list
        // from the passed flight alone.
        if (mRowId != null) {
        	dbHelper = new FlightViewDbHelper(this);
    		dbHelper.open();
        	
	        Cursor trip = dbHelper.fetchTrip(mRowId);
	        if (trip != null) {
		        
	        	// The saved flights are fetched only when the trip row exists, and each trip value
	        	// is taken from the row only if still null in memory.
	        	if (trip.getCount() > 0) {
		            	if (mName == null) {
		            		mName = trip.getString(trip.getColumnIndexOrThrow("name"));
		            	}
		            	if (mDate == null) {
		            		mDate = trip.getString(trip.getColumnIndexOrThrow("date"));
		            	}
		            	if (mStartDate == null) {
		            		mStartDate = trip.getString(trip.getColumnIndexOrThrow("startdate"));
		            	}
		            	if (mEndDate == null) {
		            		mEndDate = trip.getString(trip.getColumnIndexOrThrow("enddate"));
		            	}
		            	if (mNotes == null) {
		            		mNotes = trip.getString(trip.getColumnIndexOrThrow("notes"));
		            	}
	            		flightsinfo = dbHelper.fetchFlightsInTrip(mRowId);
	        		}
	        	trip.close();
	        }
	        
	        dbHelper.close();
		}
        
        try {
	        mGroupData = new ArrayList<HashMap<String, String>>();
	        mChildData = new ArrayList<ArrayList<HashMap<String, String>>>();

			HashMap<String, String> curGroupMap = null;
			Date curGroupDay = null;
			ArrayList<HashMap<String, String>> curChildData = null;
			HashMap<String, String> curChildMap = null;
			
			Date minstartdate = null;
			// minstartdate becomes 23:59:59 of the passed flight's departure day, after
			// getDateFromSchedDepart derives that day from the scheduled departure text and the
			// parsed date; a stored start date before it then replaces it, so the earlier of the
			// two wins.
			if (mFlight != null && mFlight.mDepartCompare != null) {
				Date temp = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
				
				temp = FlightViewDbHelper.getDateFromSchedDepart(mFlight.mSchedDepart, temp);
				
				Calendar c = Calendar.getInstance();
				c.setTime(temp);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				minstartdate = c.getTime();
			}
			if (mStartDate != null && !mStartDate.equals("")) {
				Date startDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
				// update min start date
				if (minstartdate == null || startDate.before(minstartdate)) {
					minstartdate = startDate;
				}
			}
			
			Date maxenddate = null;
			// Likewise maxenddate is 23:59:59 of the passed flight's arrival day, replaced by a
			// stored end date after it; an arrival on day 3 at 10:00 with a stored end on day 5
			// gives day 5.
			if (mFlight != null && mFlight.mArriveCompare != null) {
				Date temp = Flight.DATECOMPAREFORMAT.parse(mFlight.mArriveCompare);
				
				Calendar c = Calendar.getInstance();
				c.setTime(temp);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				maxenddate = c.getTime();
			}
			if (mEndDate != null && !mEndDate.equals("")) {
				Date endDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
				// update max end date
				if (maxenddate == null || endDate.after(maxenddate)) {
					maxenddate = endDate;
				}
			}
			
			dbHelper = new FlightViewDbHelper(this);
    		dbHelper.open();
			
			// An unsaved trip is passed as -1. The map calculateTripDates returns supplies date,
			// startdate and enddate, which replace the in-memory values just below.
			long tripId = mRowId == null ? -1 : mRowId.longValue();
			
			// make sure trip dates are valid
			HashMap<String, String> recalc = dbHelper.calculateTripDates(tripId, minstartdate, maxenddate, true, false, mUpdateTripHandler);
			
			dbHelper.close();
    		
    		mDate = recalc.get("date");
    		mStartDate = recalc.get("startdate");
    		mEndDate = recalc.get("enddate");
    		
    		// cache the passed in flight so it can be sorted in among the trip's flights
    		if (mFlight != null && mFlight.mAirline != null) {
    			// Only a passed flight with an airline is listed. Its row map is built here and
    			// held in curChildMap until its place among the saved flights is found.
    			curChildMap = new HashMap<String, String>();
	        	
	     		curChildMap.put("airline", mFlight.mAirline);
	     		curChildMap.put("flightnumber", mFlight.mFlightNumber);
	     		curChildMap.put("status", mFlight.mFlightStatus);
	     		int status = Util.getColorFromStatus(mFlight.mFlightStatus);
	     		// Results 0, 1 and 2 choose the green, red and gray status icon; any other result
	     		// leaves the map without an "icon" key.
	     		switch(status) {
					case 0:
						  curChildMap.put("icon", Integer.toString(R.drawable.icon_green));
						  break;
					case 1:
						  curChildMap.put("icon", Integer.toString(R.drawable.icon_red));
						  break;
					case 2:
						  curChildMap.put("icon", Integer.toString(R.drawable.icon_gray));
						  break;
	     		}
	     		AirportDbHelper airportDbHelper = new AirportDbHelper(this);
				airportDbHelper.open();
	     		String departcity = airportDbHelper.fetchAirportCity(mFlight.mDepartAirport);
	     		String arrivecity = airportDbHelper.fetchAirportCity(mFlight.mArriveAirport);
	     		airportDbHelper.close();
	     		curChildMap.put("route", departcity + " to " + arrivecity);
	     		// Without a depart label the row falls back to the scheduled departure label and
	     		// the scheduled departure time.
	     		if (mFlight.mDepartLabel == null) {
	     			curChildMap.put("departlabel", getString(R.string.scheduleddeparture_colon));
	     			curChildMap.put("departdata", mFlight.mSchedDepart);
	     		}
	     		else {
	     			curChildMap.put("departlabel", mFlight.mDepartLabel);
	     			curChildMap.put("departdata", mFlight.mDepartData);
	     		}
	     		curChildMap.put("departcompare", mFlight.mDepartCompare);
	     		curChildMap.put("arrivelabel", mFlight.mArriveLabel);
	     		curChildMap.put("arrivedata", mFlight.mArriveData);
	     		// mUpdated must parse in DATECOMPAREFORMAT, or the whole rebuild stops in the
	     		// outer catch.
	     		Date updated = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
	     		if (mFlight.mNotes != null && !mFlight.mNotes.equals("")) {
	     			curChildMap.put("notes", Integer.toString(R.drawable.icon_notes));
	     		}
	     		else {
	     			curChildMap.put("notes", "0");
	     		}
	     		if (mFlight.mAlert != null && mFlight.mAlert.equals("1")) {
	     			curChildMap.put("alert", Integer.toString(R.drawable.icon_alerts));
	     		}
	     		else {
	     			curChildMap.put("alert", "0");
	     		}
	     		if (mFlight.mCalendar != null && mFlight.mCalendar.equals("1")) {
	     			curChildMap.put("calendar", Integer.toString(R.drawable.icon_calendar));
	     		}
	     		else {
	     			curChildMap.put("calendar", "0");
	     		}
	     		String updated_time_display = Util.formatUpdatedTime(updated, mCtx);
	     		curChildMap.put("updated", updated_time_display);
	     		
	    		// With no saved flights the passed flight is the only row: it gets a group
	    		// labelled with minstartdate's day, and curChildMap is cleared so neither the
	    		// merge loop nor the tail below adds it again.
	    		if (flightsinfo == null || flightsinfo.size() < 1) {
	    			// store map in group info
	        		curGroupMap = new HashMap<String, String>();
	        		curGroupMap.put("date", DateUtils.formatDateTime(mCtx, minstartdate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));

	    			// create child data list from map cached above
	    			curChildData = new ArrayList<HashMap<String, String>>();
	    			curChildData.add(curChildMap);

	    			curGroupDay = minstartdate;
	    			
	    			curChildMap = null;
	    		}
	    		
    		}

    		
    		// merge in the flights saved on this trip
    		if (flightsinfo != null) {
	    		for (int i = 0; i < flightsinfo.size(); i++) {
	    			Map<String, String> map = (Map<String, String>) flightsinfo.get(i);
	    			
	    			// curChildMap still being set means the passed flight is not placed yet.
	    			// compareTo is lexical on the departcompare strings, so a negative result
	    			// means it sorts before this saved flight and is placed now, ahead of it.
	    			if (curChildMap != null && mFlight != null && mFlight.mDepartCompare != null) {
	    				int compareResult = mFlight.mDepartCompare.compareTo((String) map.get("departcompare"));
	    				
	    				if (compareResult < 0) {
	    		    		// Before inserting, it is compared with the last child already placed:
	    		    		// the same airline, flight number, route and departure day (both cut
	    		    		// to midnight) means the trip already holds this flight, so
	    		    		// curChildMap and mFlight are cleared and nothing is added.
	    		    		boolean removeCurrentFlight = false;
	    		    		
	    		    		// clear current flight object if same as last added flight to simulate it already being added
	    		    		if (curChildData != null && curChildData.size() > 0) {
	    		    			// get last added flight and current flight
	    		    			HashMap<String, String> firstFlightMap = curChildData.get(curChildData.size() - 1);

	    		    			Date fDate = Flight.DATECOMPAREFORMAT.parse((String) firstFlightMap.get("departcompare"));
	    		    			Calendar c1 = Calendar.getInstance();
	    			    		c1.setTime(fDate);
	    			    		c1.set(Calendar.HOUR_OF_DAY, 0);
	    			    		c1.set(Calendar.MINUTE, 0);
	    			    		c1.set(Calendar.SECOND, 0);
	    			    		Date firstFlightDate = c1.getTime();
	    			    		
	    			    		Date fDate2 = Flight.DATECOMPAREFORMAT.parse((String) curChildMap.get("departcompare"));
	    			    		Calendar c2 = Calendar.getInstance();
	    			    		c2.setTime(fDate2);
	    			    		c2.set(Calendar.HOUR_OF_DAY, 0);
	    			    		c2.set(Calendar.MINUTE, 0);
	    			    		c2.set(Calendar.SECOND, 0);
	    			    		Date curFlightDate = c2.getTime();

	    			    		// is last added flight same as current flight?
	    			    		if (firstFlightMap.get("airline").equals(curChildMap.get("airline")) && 
	    			    			firstFlightMap.get("flightnumber").equals(curChildMap.get("flightnumber")) && 
	    			    			firstFlightDate.compareTo(curFlightDate) == 0 && 
	    			    			firstFlightMap.get("route").equals(curChildMap.get("route"))) {

	    			    			// clear current group map to simulate it already being added
	    			    			curChildMap = null;
	    			    			
	    			    			// clear current flight object to simulate it already being added
	    			    			mFlight = null;
	    			    			
	    			    			removeCurrentFlight = true;
	    			    		}
	    		    		}
	    	
	    		    		// if last added flight is not same as current
	    		    		if (removeCurrentFlight == false) {
	    		    			
	    		    			// The group header uses the passed flight's own day, cut to
	    		    			// 00:00:00 like the saved flights' days.
	    		    			Date pDate = Flight.DATECOMPAREFORMAT.parse((String) curChildMap.get("departcompare"));
	    		    			Calendar pc = Calendar.getInstance();
	    		    			pc.setTime(pDate);
	    		    			pc.set(Calendar.HOUR_OF_DAY, 0);
	    		    			pc.set(Calendar.MINUTE, 0);
	    		    			pc.set(Calendar.SECOND, 0);
	    		    			Date passedFlightDay = pc.getTime();
	    		    			// A passed flight on a later day than the open group closes that
	    		    			// group into the lists and opens a new one labelled with its day;
	    		    			// on the same day it joins the open group.
	    		    			if (curGroupDay == null || curGroupDay.before(passedFlightDay)) {
	    	        	    		// write last set of data into list if it exists
	    	        	    		if (curGroupMap != null) {
	    	        	    			mGroupData.add(curGroupMap);
	    	        	    		}
	    	        	    		if (curChildData != null) {
	    	        	    			mChildData.add(curChildData);
	    	        	    		}
	    	        	    		
	    	        	    		
	    	        	    		curGroupMap = new HashMap<String, String>();
	    	        	    		curGroupMap.put("date", DateUtils.formatDateTime(mCtx, passedFlightDay.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));
	    	        	    		
	    	        	    		curChildData = new ArrayList<HashMap<String, String>>();
	    	        	    		
	    	        	    		curGroupDay = passedFlightDay;
	    	        	    	}

	    	        			if (curChildData == null) {
	    	        				curChildData = new ArrayList<HashMap<String, String>>();
	    	        			}
	    	        			curChildData.add(curChildMap);

	    	        			curChildMap = null;
	    	            	}
	    		    	}
	    			}
	    			
	    			// Each saved flight's map from the database is decorated in place with the
	    			// same display keys the passed flight got: status icon, route, notes, alert
	    			// and calendar icon ids, and a formatted update time.
	    			int status = Util.getColorFromStatus(map.get("status"));
		     		switch(status) {
	
						case 0:
							  map.put("icon", Integer.toString(R.drawable.icon_green));
							  break;
						case 1:
							  map.put("icon", Integer.toString(R.drawable.icon_red));
							  break;
						case 2:
							  map.put("icon", Integer.toString(R.drawable.icon_gray));
							  break;
		     		}
		     		
		     		String departlabel = (String) map.get("departlabel");
		     		if (departlabel == null) {
		     			map.put("departlabel", getString(R.string.scheduleddeparture_colon));
		     			map.put("departdata", (String) map.get("scheddepart"));
		     		}
		     		else {
		     			// A saved flight also falls back to the scheduled departure when its label
		     			// is set but its departdata is null or empty.
		     			String departdata = (String) map.get("departdata");
		     			if (departdata == null || departdata.equals("")) {
		     				map.put("departlabel", getString(R.string.scheduleddeparture_colon));
			     			map.put("departdata", (String) map.get("scheddepart"));
		     			}
		     		}
		     		
		     		// A new airport helper is opened and closed for each flight to turn the depart
		     		// and arrive codes into city names, giving route text of the form "departcity
		     		// to arrivecity".
		     		AirportDbHelper airportDbHelper = new AirportDbHelper(this);
					airportDbHelper.open();
		     		String departcity = airportDbHelper.fetchAirportCity((String) map.get("depart"));
		     		String arrivecity = airportDbHelper.fetchAirportCity((String) map.get("arrive"));
		     		airportDbHelper.close();
		     		map.put("route", departcity + " to " + arrivecity);
		     		
		     		String notes = (String) map.get("notes");
		     		if (notes != null && !notes.equals("")) {
		     			map.put("notes", Integer.toString(R.drawable.icon_notes));
		     		}
		     		else {
		     			map.put("notes", "0");
		     		}
		     		String alert = (String) map.get("alert");
		     		if (alert != null && alert.equals("1")) {
		     			map.put("alert", Integer.toString(R.drawable.icon_alerts));
		     		}
		     		else {
		     			map.put("alert", "0");
		     		}
		     		String calendar = (String) map.get("calendar");
		     		if (calendar != null && calendar.equals("1")) {
		     			map.put("calendar", Integer.toString(R.drawable.icon_calendar));
		     		}
		     		else {
		     			map.put("calendar", "0");
		     		}
		     		
		     		// The raw "updated" value is replaced by its display form here; the local
		     		// string still holds the raw value, so the parse inside the try below still
		     		// works.
		     		String updated = (String) map.get("updated");
		     		Date parsedupdated = Flight.DATECOMPAREFORMAT.parse(updated);
		     		String updated_time_display = Util.formatUpdatedTime(parsedupdated, mCtx);
		     		map.put("updated", updated_time_display);
		     		
		     		// update most recent last updated time if it's most recent
		     		try {
		     			parsedupdated = Flight.DATECOMPAREFORMAT.parse(updated);
		     			// mLastUpdated keeps the newest and mEarliestLastUpdate the oldest update
		     			// time; neither is reset per call, so they hold the extremes over every
		     			// rebuild in this activity.
		     			if (mLastUpdated == null) {
		     				mLastUpdated = parsedupdated;
		     			}
		     			else if (parsedupdated.after(mLastUpdated)) {
		     				mLastUpdated = parsedupdated;
		     			}
		     			
		     			// update earliest last updated time if it's the earliest
		     			if (mEarliestLastUpdate == null) {
		     				mEarliestLastUpdate = parsedupdated;
		     			}
		     			else if (parsedupdated.before(mEarliestLastUpdate)) {
		     				mEarliestLastUpdate = parsedupdated;
		     			}
		     		}
		     		catch (ParseException pe) {
		     			pe.printStackTrace();
		     		}
		     		
		     		// get the day of the current flight
		    		String compareTime = (String) map.get("departcompare");
		    		
		    		// Saved flights are grouped by departure day at midnight: a later day than the
		    		// open group's closes it and opens a new one, while an equal or earlier day
		    		// joins the open group, so grouping follows the order the database returns.
		    		Date fDate = Flight.DATECOMPAREFORMAT.parse(compareTime);
		    		
		    		Calendar c = Calendar.getInstance();
		    		c.setTime(fDate);
		    		c.set(Calendar.HOUR_OF_DAY, 0);
		    		c.set(Calendar.MINUTE, 0);
		    		c.set(Calendar.SECOND, 0);
		    		Date curFlightDate = c.getTime();
		    		
		    		// if group data date day is null or before current flight, create current group
		    		if (curGroupDay == null || curGroupDay.before(curFlightDate)) {
			    		// write last set of data into list if it exists
			    		if (curGroupMap != null) {
			    			mGroupData.add(curGroupMap);
			    		}
			    		if (curChildData != null) {
			    			mChildData.add(curChildData);
			    		}
			    		
			    		
			    		curGroupMap = new HashMap<String, String>();
			    		curGroupMap.put("date", DateUtils.formatDateTime(mCtx, curFlightDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));
			    		
			    		curChildData = new ArrayList<HashMap<String, String>>();
			    		
			    		curGroupDay = curFlightDate;
		    		}

		    		// set up child map with air info
					if (curChildData == null) {
						curChildData = new ArrayList<HashMap<String, String>>();
					}
					curChildData.add((HashMap<String, String>)map);

	    		}
    		}

    		// Still set when the passed flight sorted after every saved flight; it gets the same
    		// duplicate check against the last placed child and is then appended at the end.
    		if (curChildMap != null) {
	    		boolean addCurrent = true;
				
				// check if current flight is different from previous flight in day
	    		if (curChildData != null && curChildData.size() > 0) {
	    			// get last added flight and current flight
	    			HashMap<String, String> firstFlightMap = curChildData.get(curChildData.size() - 1);
	    			
	    			Date fDate = Flight.DATECOMPAREFORMAT.parse(firstFlightMap.get("departcompare"));
	    			Calendar c1 = Calendar.getInstance();
		    		c1.setTime(fDate);
		    		c1.set(Calendar.HOUR_OF_DAY, 0);
		    		c1.set(Calendar.MINUTE, 0);
		    		c1.set(Calendar.SECOND, 0);
		    		Date firstFlightDate = c1.getTime();
		    		
		    		Date fDate2 = Flight.DATECOMPAREFORMAT.parse((String) curChildMap.get("departcompare"));
		    		Calendar c2 = Calendar.getInstance();
		    		c2.setTime(fDate2);
		    		c2.set(Calendar.HOUR_OF_DAY, 0);
		    		c2.set(Calendar.MINUTE, 0);
		    		c2.set(Calendar.SECOND, 0);
		    		Date curFlightDate = c2.getTime();

		    		// is last added flight same as current flight?
		    		if (firstFlightMap.get("airline").equals(curChildMap.get("airline")) && 
	    				firstFlightMap.get("flightnumber").equals(curChildMap.get("flightnumber")) && 
	    				firstFlightDate.compareTo(curFlightDate) == 0 && 
	    				firstFlightMap.get("route").equals(curChildMap.get("route"))) {
	
		    			// clear current flight object to simulate it already being added
		    			mFlight = null;
	
			    		addCurrent = false;
			    	}
	    		}
	
				// if last added flight is not same as current
				if (addCurrent) {
		    		// get the start of the current flight's day
		    		String compareTime = (String) curChildMap.get("departcompare");
		    		
		    		Date fDate = Flight.DATECOMPAREFORMAT.parse(compareTime);
		    		
		    		// This comparison uses 00:00:00 of the flight's day, and curGroupDay is not
		    		// advanced in this branch because no further flights follow.
		    		Calendar c = Calendar.getInstance();
		    		c.setTime(fDate);
		    		c.set(Calendar.HOUR_OF_DAY, 0);
		    		c.set(Calendar.MINUTE, 0);
		    		c.set(Calendar.SECOND, 0);
		    		Date curFlightDate = c.getTime();
		    		
		    		// if group data date day is null or before current flight, create current group
		    		if (curGroupDay == null || curGroupDay.before(curFlightDate)) {
			    		// write last set of data into list if it exists
			    		if (curGroupMap != null) {
			    			// The open group is flushed only when the passed flight's day is
			    			// later; the group opened for it here is written by the final block
			    			// below.
			    			mGroupData.add(curGroupMap);
			    		}
			    		if (curChildData != null) {
			    			mChildData.add(curChildData);
			    		}
			    		
			    		
			    		curGroupMap = new HashMap<String, String>();
			    		curGroupMap.put("date", DateUtils.formatDateTime(mCtx, curFlightDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));
			    		
			    		curChildData = new ArrayList<HashMap<String, String>>();
		    		}

	    			if (curChildData == null) {
	    				curChildData = new ArrayList<HashMap<String, String>>();
	    			}
	    			curChildData.add(curChildMap);
	
	    			curChildMap = null;
	        	}
	    	}
			  
			// The last open group is never flushed inside the loops, so it is written here. Groups
			// and child lists are added in pairs, keeping both lists the same length, which the
			// child click and context menu lookups by group position depend on.
			if (curGroupMap != null) {
				mGroupData.add(curGroupMap);
			}
			if (curChildData != null) {
				mChildData.add(curChildData);
			}
        }
		catch (Exception e) {
			// Any parse or database failure stops the rebuild here, leaving the lists with
			// whatever groups were already written.
			e.printStackTrace();
		} 
        
	}
	
	/**
	 * Inflates the selected tab's layout and binds the fields to it, then shows the save and
	 * delete bar for an unsaved trip or hides it for a stored one. Each call runs setContentView,
	 * so every view reference and listener is created anew, and the trip tab reads mGroupData,
	 * which populateFields must have built first.
	 */
	private void loadView() {
		
		Util.displayControlMessages(this);
		
		switch(mSelectedTab) {
	    	
	    	case TAB_INFO:
	    		setContentView(R.layout.single_trip_info);

				mNameText = (EditText) findViewById(R.id.name);
		        mNameText.setText(mName);

		        mStartDateText = (TextView) findViewById(R.id.startdate);
		        View startDateInput = findViewById(R.id.startdatelayout);
		        startDateInput.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	setupDialog(DATE_DIALOG_START);
		            }
		        });
		        if (mStartDate != null) {
		        	try {
		        		Date temp = Flight.DATECOMPAREFORMAT.parse(mStartDate);
		        		// Date.getDay counts Sunday as 0, so one is added before
		        		// Util.getDayOfWeekAbbrev; the weekday and the short locale date are
		        		// joined with a comma.
		        		String wkday = Util.getDayOfWeekAbbrev(temp.getDay() + 1);
		        		String date = DateUtils.formatDateTime(mCtx, temp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
		        		mStartDateText.setText(wkday + ", " + date);
		        	}
		        	catch (ParseException pe) {
		        		pe.printStackTrace();
		        	}
		        }
		
		        mEndDateText = (TextView) findViewById(R.id.enddate);
		        View endDateInput = findViewById(R.id.enddatelayout);
		        endDateInput.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	setupDialog(DATE_DIALOG_END);
		            }
		        });
		        if (mEndDate != null) {
		        	try {
		        		Date temp = Flight.DATECOMPAREFORMAT.parse(mEndDate);
		        		String wkday = Util.getDayOfWeekAbbrev(temp.getDay() + 1);
		        		String date = DateUtils.formatDateTime(mCtx, temp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
		        		mEndDateText.setText(wkday + ", " + date);
		        	}
		        	catch (ParseException pe) {
		        		pe.printStackTrace();
		        	}
		        }
		        
		        mNotesText = (EditText) findViewById(R.id.notes);
		        // Returning false leaves every touch to the text field's own handling.
		        mNotesText.setOnTouchListener(new View.OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {
		                return false;
		            }
		        });
		        mNotesText.setText(mNotes);
		        
		        // The bottom bar is hidden only on low-resolution tablets in landscape; everywhere
		        // else it is shown.
		        boolean hideAdSheet = ((Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) && Util.isLowRes(this) && Util.isTablet(this));
		        View tv = findViewById(R.id.bottombar);
		        if (hideAdSheet) {
		        	if (tv != null) {
		        		tv.setVisibility(View.GONE);
		        	}
		        }
		        else {
		        	if (tv != null) {
		        		tv.setVisibility(View.VISIBLE);
		        	}
		        }
	    		break;
	    		
	    	case TAB_TRIP:
	    		setContentView(R.layout.single_trip_trip);

	    		setNoFlightsInTripUi();

	    		mSwipeRefreshLayout = findViewById(R.id.swipe);
				if (mSwipeRefreshLayout != null) {
					mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							handleRefresh();
						}
					});
				}

				// set closest last updated
	    		if (mFlight != null && mFlight.mUpdated != null) {
	            	// The passed flight is not among the stored flights scanned by populateFields
	            	// when the trip has saved flights, so its update time is folded into the
	            	// newest and oldest times here.
	            	try {
	            		Date updated = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
	            		if (mLastUpdated == null) {
	    					mLastUpdated = updated;
	    				}
	    				else if (updated.after(mLastUpdated)) {
	    					mLastUpdated = updated;
	    				}

	    				if (mEarliestLastUpdate == null) {
	    					mEarliestLastUpdate = updated;
	    				}
	    				else if (updated.before(mEarliestLastUpdate)) {
	    					mEarliestLastUpdate = updated;
	    				}
	    			}
	    			catch (ParseException pe) {
	    				pe.printStackTrace();
	    			}
	    		}

				mTripHeaderText = findViewById(R.id.tripheader);
		        mTripHeaderText.setText(mName);
		        
		        mDateText = findViewById(R.id.date);
		        mDateText.setText(Util.dateStringLocaleNoYear(mDate, mCtx));

		        mListView = findViewById(R.id.list);
		        
		        View nofts = findViewById(R.id.noflightsintrip);
		        
		        mUpdatingText = findViewById(R.id.updating);
		        mUpdatedLabelText = findViewById(R.id.updatedlabel);
		        mUpdatedText = findViewById(R.id.lastupdated);
		        
		        // An empty group list shows the no-flights message and hides the list and the
		        // update footer.
		        if (mGroupData.size() > 0) {
		           	// The key array and the view id array pair up by position, so each key's value
		           	// goes to the view at the same index; a new column needs an entry in both.
		           	mAdapter = new ImageExpandableListAdapter(this, mGroupData, R.layout.single_trip_date_row, new String[] {"date"}, new int[] { R.id.text },
	    		 		mChildData, R.layout.single_trip_flight_row, new String[] {"notes", "alert", "calendar", "airline", "flightnumber", "status", "route", 
	    		 		"departlabel", "departdata", "arrivelabel", "arrivedata", "updated", "icon"}, new int[] { R.id.notesicon, R.id.alerticon, R.id.calendaricon, R.id.airline, R.id.flightnumber, R.id.status, R.id.route, R.id.departlabel, R.id.depart, R.id.arrivelabel, R.id.arrive, R.id.updated, R.id.icon });
		
		            mListView.setAdapter(mAdapter);
		            
		            // Every group is expanded, and the collapse listener expands a group again as
		            // soon as it collapses, so days cannot stay folded.
		            for (int i = 0; i < mGroupData.size(); i++) {
		    			mListView.expandGroup(i);
		    		}
		
		            // add on click listener
		            mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		    	    	        
		    	        @Override
		    	        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		                    Intent i = new Intent(mCtx, SingleFlight.class);
		            		
		                    i.putExtra("offline", mOffline);
		                    i.putExtra("calling_page", 1);
		
		    	        	HashMap<String, String> childmap = mChildData.get(groupPosition).get(childPosition);
		    	        	
		    	        	// A stored flight opens SingleFlight by its row id; a row without
		    	        	// "_id" is the unsaved passed flight, which is opened from mFlight's
		    	        	// own fields.
		    	        	if (childmap.containsKey("_id")) {
	    	        		// had enough info to view saved trip
		    	        		long rowId = Long.parseLong(childmap.get("_id"));
			            		i.putExtra("_id", rowId);
			            		
			            		// Activities should still be launched using the startActivityForResult()
			                    // method so that the result can be properly delivered back.
			            		startActivityForResult(i, ACTIVITY_DEFAULT);
		    	        	}
		    	        	else if (mFlight != null) {
		    	        		// load flight from date/flightnumber
		    	        		i = mFlight.populateIntent(i);
		    	        		
		    	        		startActivityForResult(i, ACTIVITY_DEFAULT);
		    	        		
		            	        return true;
		    	        	}

		            	    return false;
		    	        }
		    	    });

		    		mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
		    		    
		    			public void onGroupCollapse(int groupPosition) {
		    				mListView.expandGroup(groupPosition);
		    		    }
		    		});

		    		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
		    			@Override
		    		    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		    			    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		    			    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		    				int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		    				
		    				// Group headers get no menu; a child row offers a delete item naming
		    				// its route, plus cancel.
		    				if (childPos != -1) {
		    					// only add context menu items for child
		    					menu.add(Menu.NONE, DELETE_ID, 0, new StringBuilder(getString(R.string.delete_flight)).append(" \"").append(mChildData.get(groupPos).get(childPos).get("route")).append("\"").toString());
		    					menu.add(Menu.NONE, CANCEL_ID, 1, R.string.cancel);
		    				}
		    		    }
		    		});

		            mListView.setVisibility(View.VISIBLE);
		            nofts.setVisibility(View.GONE);
		            
		            mUpdatingText.setVisibility(View.GONE);
		            mUpdatedLabelText.setVisibility(View.VISIBLE);
		            mUpdatedText.setVisibility(View.VISIBLE);
		            
		            // With an update time the footer shows the offline label in red when mOffline
		            // is set, otherwise the updated label in white; without any update time it
		            // shows only the offline text.
		            if (mLastUpdated != null) {
		            	if (mOffline) {
		            		mUpdatedLabelText.setText(R.string.offline_colon);
		            		mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
		            	}
		            	else {
		            		mUpdatedLabelText.setText(R.string.updated_colon);
		            		mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
		            	}
						String updated_time_display = Util.formatUpdatedBottomTime(mLastUpdated, mCtx);
						mUpdatedText.setText("" + updated_time_display);
					}
		            else {
		            	mUpdatedLabelText.setText(R.string.offline);
	            		mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
		            	mUpdatedText.setText("");
		            }
	        	}
		        else {
		            mListView.setVisibility(View.GONE);
		            nofts.setVisibility(View.VISIBLE);

		            mUpdatingText.setVisibility(View.GONE);
		            mUpdatedLabelText.setVisibility(View.GONE);
		            mUpdatedText.setVisibility(View.GONE);
		        }
	    		break;
		}

		TextView atHeaderTV = findViewById(R.id.addtripheader);
	    View tv = findViewById(R.id.buttonbar);
		// A stored trip (id neither null nor 0) hides the save and delete bar and the add-trip
		// header, and mSaveButton becomes null, which lets an unforced saveState write on pause;
		// an unsaved trip shows them.
		if (mRowId != null && mRowId != 0) {
			View sdbTV = findViewById(R.id.savedeletebar);
			sdbTV.setVisibility(View.GONE);
	        mSaveButton = null;
	        
	        if (atHeaderTV != null) {
				atHeaderTV.setVisibility(View.GONE);
			}
	        if (tv != null) {
	        	tv.setVisibility(View.GONE);
			}
		}
		else {
			if (atHeaderTV != null) {
				atHeaderTV.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setVisibility(View.VISIBLE);
			}
	        mSaveButton = (Button) findViewById(R.id.savebutton);
	        mSaveButton.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	            	
					FAUtil.logEvent(SingleTrip.this, "trips_info_save_clicked");

					// Seeds the footer time from the passed flight, because saving below clears
					// mFlight.
					if (mLastUpdated == null) {
	            		try {
		            		if (mFlight != null && mFlight.mUpdated != null && !mFlight.mUpdated.equals("")) {
			            		mLastUpdated = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
			            	}
			            }
			        	catch (ParseException pe) {
			        		pe.printStackTrace();
			        	}
	            	}
	            	
	            	// The keyboard is hidden from whichever info field holds it before the layout
	            	// is replaced.
	            	if (mSelectedTab == TAB_INFO) { 
	            		if (mNameText.isInputMethodTarget()) {
	                		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                		imm.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);
	                	}
	                	else if (mNotesText.isInputMethodTarget()) {
		            		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            		imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
		            	}
	            	}
	            	
	            	// Forced save creates or updates the row and attaches the passed flight; the
	            	// list is then rebuilt from stored data and the view moves to the trip tab.
	            	saveState(true);
	            	
		            populateFields();

		    	    mSelectedTab = TAB_TRIP;
		    	    ActionBar actionBar = getSupportActionBar();
		    	    if (actionBar != null) {
		    	    	actionBar.setSelectedNavigationItem(mSelectedTab);
		    	    }
	        		
	        		// update menu to add share
	                loadView();
					// The trip now has a row, so the share item is added to the menu stored by
					// onCreateOptionsMenu; this needs that method to have run first.
					mOptionsMenuInflater.inflate(R.menu.share, mOptionsMenu);
	            }
	        });
	
	        mDeleteButton = (Button) findViewById(R.id.deletebutton);

	        // With no name yet the button reads Cancel.
	        if (mName == null || mName.equals("")) {
				mDeleteButton.setText(R.string.cancel);
			}

	        mDeleteButton.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	        		// Only a stored row is deleted; for an unsaved trip the screen just closes.
	        		if (mRowId != null) {
		        		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		    			dbHelper.open();
		    			dbHelper.deleteTrip(mRowId, mDeleteTripHandler);
		    			dbHelper.close();
					}

					mFlight = null;
		            mName = null;
	        		
	        		finish();
	            }

	        });
	    }
	}
	
	/**
	 * fill in no flights in trip UI
	 */
	private void setNoFlightsInTripUi() {
		TextView txt = (TextView) this.findViewById(R.id.txt_no_flights);

		ImageSpan image = new ImageSpan(this, R.drawable.ic_add_flight);

		final SpannableString src = new SpannableString(txt.getText());

		// The add-flight icon replaces the single character at offsets 44 to 45 of the
		// txt_no_flights text, so that text must be at least 45 characters long, and changing it
		// means moving the offsets.
		src.setSpan(image,44,45, 0);

		txt.setText(src);
	}
	
	/**
	 * Copies the name and notes from the info-tab fields into mName and mNotes when those views
	 * exist; it writes nothing to the database, which saveState does.
	 */
	private void saveTrip() {
    	// udpate fields as well
    	if (mNameText != null) {
    		mName = mNameText.getText().toString();
    	}
    	if (mNotesText != null) {
    		mNotes = mNotesText.getText().toString();
    	}
	}
	
	/**
	 * Refreshes every flight saved on the trip on a background thread. For an unsaved trip, a
	 * user-triggered call only rebuilds the view.
	 */
	private void updateFlights(boolean silent) {
		Log.d(TAG, "updateFlights() - begin");
		
		// A user refresh of an unsaved trip stops the spinner and rebuilds at once; a silent
		// refresh of an unsaved trip does nothing.
		if (mRowId == null && !silent) {
			// an unsaved trip has nothing to refresh, so the view is reset at once
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
			populateFields();
			loadView();
		}
		
        if (mRowId != null) {

        	FlightViewDbHelper dbHelper = new FlightViewDbHelper(this);
    		dbHelper.open();
    		
    		List<Map<String, String>> flights = null;
        	// A failed fetch leaves flights null, which takes the no-flights branch below and just
        	// rebuilds the view.
        	try {
    			flights = dbHelper.fetchFlightsInTrip(mRowId);
    		}
    		catch (Exception e) {
    			Log.e(TAG, "Exception fetching flights in trip for refresh", e);
    		}
    		finally {
    			dbHelper.close();
    		}

			if (flights != null && flights.size() != 0) {
				
				// The spinner starts only for user refreshes and not while the activity is
				// finishing.
				if (!silent && !isFinishing()) {
					Log.d(TAG, "SHOWING PROGRESS DIALOG");
					if (mSwipeRefreshLayout != null) {
						mSwipeRefreshLayout.setRefreshing(true);
					}
				}
				
				Log.d(TAG, "Found " + flights.size() + " flights to update.");
			    List<String> tempflights = new ArrayList<String>();
				List<FlightQueryInfo> tempInfo = new ArrayList<FlightQueryInfo>();
			    // Builds two lists in the same order, one query string and one FlightQueryInfo per
			    // flight; RefreshRunnable pairs them by index. A missing or empty "_id" becomes
			    // flight id -1.
			    for (Iterator<Map<String, String>> iterator = flights.iterator(); iterator.hasNext();) {
					Map<String, String> flightmap = (Map<String, String>) iterator.next();
					String flightquery = flightmap.get("query");

				    tempflights.add(Util.getQuery(mCtx, flightquery));

					String apiId = flightmap.get("apiid");
					String arriveDay = flightmap.get("arrivecompareutc");
					String status = flightmap.get("status");
					String id = flightmap.get("_id");
					long flightId = -1;
					if (id != null && !id.equals("")) {
						flightId = Long.valueOf(id);
					}
					FlightQueryInfo info = new FlightQueryInfo(apiId, flightId, arriveDay, status);
					tempInfo.add(info);
				}
				// The handler chosen here decides whether errors are shown and the timer rebuilt;
				// the queries run on a new thread, off the UI thread.
				Handler handler = silent == false ? mRefreshHandler : mRefreshSilentHandler;
				Runnable service = new RefreshRunnable(mCtx, tempflights, handler, tempInfo);
				new Thread(service).start();
				
			}
			else {
				Log.d(TAG, "No flights found to update");
				populateFields();
				loadView();
			}
        }
        
        Log.d(TAG, "updateFlights() - end");
	}
	
	/**
	 * Runs on the main thread when RefreshRunnable finishes. what 1 carries an error text, shown
	 * in ModalDialog only for user refreshes, and what 0 means no error. Either way the refresh
	 * time is stamped now and the screen is rebuilt from the database.
	 */
	private void refreshHandlerCommon(Message response, boolean silent) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}

		if (response.what == 1 && !silent) {
			String err = (String) response.obj;
			if (err != null && !err.equals("")) {
                Intent intent = new Intent(mCtx, ModalDialog.class);
                intent.putExtra("message", err);
                intent.putExtra("button", "OK");
                startActivity(intent);
			}
		}
		
		mLastRefresh = new Date();
		Log.d(TAG, "refreshHandlerCommon() - setting new last refresh time: " + mLastRefresh);
		
		populateFields();
        loadView();
        
        // Rebuilding the timer after a user refresh makes its schedule start from the new
        // mLastRefresh; a silent refresh keeps the running timer.
        if (!silent) {
        	// recreate timer
        	destroyTimer();
        	createTimer();
        }
	}
	
	/**
	 * Opens CalendarView for the start or end date with the current value preselected and, when
	 * the trip has any flight, a bound: the start may be no later than rangemap's startdate and
	 * the end no earlier than its enddate.
	 */
	private void setupDialog(int id) {
		HashMap<String, String> rangemap = new HashMap<String, String>();
		int testNumFlights = 0;

		try {
			Date earliestday = null;
			Date latestday = null;

			if (mFlight != null) {
	     		// load max/min dates from route
				if (mFlight.mDepartCompare != null) {
					// The passed flight counts as one flight and supplies the first bounds; for a
					// stored trip the map from calculateTripDates replaces the whole map.
					testNumFlights = 1;
					earliestday = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
					rangemap.put("startdate", mFlight.mDepartCompare);
				}
				if (mFlight.mArriveCompare != null) {
					latestday = Flight.DATECOMPAREFORMAT.parse(mFlight.mArriveCompare);
					rangemap.put("enddate", mFlight.mArriveCompare);
				}
	     	}
			
			if (mRowId != null) {
				
				FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
				dbHelper.open();
			    
				// make sure trip dates are valid
			    rangemap = dbHelper.calculateTripDates(mRowId, earliestday, latestday, false, false, mUpdateTripHandler);
	    		
	        	List<Map<String, String>> curflights = dbHelper.fetchFlightsInTrip(mRowId);
      			dbHelper.close();
      		
      			if (curflights != null) {
      				testNumFlights += curflights.size();
      			}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// With no flight at all the calendar gets no bound.
		if (testNumFlights == 0) {
			rangemap = null;
		}
		
		Intent i = null;
		// The preselected date stays the current time when the field is null or fails to parse.
		Date date = new Date();
		switch(id) {
			
			case DATE_DIALOG_START:
				if (mStartDate != null) {
					try {
						date = Flight.DATECOMPAREFORMAT.parse(mStartDate);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				i = new Intent(mCtx, CalendarView.class);
	            i.putExtra("date", date.getTime());
	            
	            // get min/max start date
	            if (rangemap != null && rangemap.get("startdate") != null) {
	            	try {
		            	Date temp = Flight.DATECOMPAREFORMAT.parse(rangemap.get("startdate"));
		            	i.putExtra("latest", temp.getTime());
		            	i.putExtra("latest_message", "Cannot set trip start date later than earliest flight's depart date or trip end date.");
	            	}
	            	catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }
	            
	            startActivityForResult(i, ACTIVITY_STARTDATE);
				break;
			
			case DATE_DIALOG_END:
				if (mEndDate != null) {
					try {
						date = Flight.DATECOMPAREFORMAT.parse(mEndDate);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				i = new Intent(mCtx, CalendarView.class);
	            i.putExtra("date", date.getTime());
	            
	            // get min/max end date
	            if (rangemap != null && rangemap.get("enddate") != null) {
	            	try {
		            	Date temp = Flight.DATECOMPAREFORMAT.parse(rangemap.get("enddate"));
		            	i.putExtra("earliest", temp.getTime());
		            	i.putExtra("earliest_message", "Cannot set trip end date earlier than latest flight's arrive date or trip start date.");
	            	}
	            	catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }
	            
	            startActivityForResult(i, ACTIVITY_ENDDATE);
				break;
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
        	case DELETE_ID:
        		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
    		    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
    			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
    			
    			// Positions are checked against the current mChildData before use, so a position
    			// outside the lists does nothing.
    			if (childPos != -1) {
    				if (mChildData.size() > groupPos) {
    					if (mChildData.get(groupPos).size() > childPos) {
							UtilFlight destroyedflight = null;
							HashMap<String, String> map1 = ((HashMap<String, String>)mChildData.get(groupPos).get(childPos));
	    					if (map1.containsKey("_id")) {
	        	        		long rowId = Long.parseLong(map1.get("_id"));
			            		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			        			dbHelper.open();
			        			try {
			        				// The flight row is read into a UtilFlight before it is
			        				// deleted, because disabling its alert below needs the
			        				// flight's details after the row is gone.
			        				Cursor flight = dbHelper.fetchFlight(rowId);
									destroyedflight = new UtilFlight(flight);

			        				dbHelper.deleteFlight(rowId, mDeleteFlightHandler);
			        			}
			        			catch (Exception e) {
			        				e.printStackTrace();
			        			}
			            		finally {
			            			dbHelper.close();
			            		}

								if (Util.isFcmCapable(mCtx)) {
									if (destroyedflight != null) {
										Log.d(TAG, "context menu delete - c2dm disable alert call for acid=" + destroyedflight.mAirline + destroyedflight.mFlightNumber);
										FnasRegistrar.disableAlert(mCtx, destroyedflight);
									} else {
										Log.d(TAG, "flight lookup failed, not able to disable C2DM alert");
									}
								}
	    	        		}
	    					else {
	    						// null out flight
	    						mFlight = null;
	    					}

			    			// For a child without "_id", the unsaved passed flight, mFlight was
			    			// cleared above, so this rebuild leaves it out and later saves no
			    			// longer add it.
			    			populateFields();
			    			loadView();
        				}
        			}
    			}
        		break;
		}

		// Every item, handled deletes included, also goes to the superclass, whose result is
		// returned.
		return super.onContextItemSelected(item);
	}

	/**
	 * The timer stops before saving so no silent refresh starts while paused; saveState(false)
	 * writes only a stored trip, since an unsaved trip still has mSaveButton set. Listeners are
	 * then detached.
	 */
	@Override
    protected void onPause() {
		super.onPause();
		destroyTimer();
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
		saveState(false);
		
		// clean up listeners
		cleanup();
    }
	
	/**
	 * Detaches the listeners loadView attached and nulls mNotesText and mDeleteButton; tab
	 * switches call it before loadView attaches everything again on the new layout.
	 */
	protected void cleanup() {
		if (mListView != null) {
			mListView.setOnChildClickListener(null);
			mListView.setOnGroupCollapseListener(null);
			mListView.setOnCreateContextMenuListener(null);
		}

		if (mNotesText != null) {
			mNotesText.setOnTouchListener(null);
			mNotesText = null;
		}
		if (mSaveButton != null) {
			mSaveButton.setOnClickListener(null);
		}
		if (mDeleteButton != null) {
			mDeleteButton.setOnClickListener(null);
			mDeleteButton = null;
		}

		View sdl = findViewById(R.id.startdatelayout);
		if (sdl != null) {
	        sdl.setOnClickListener(null);
		}
		
		View sdend = findViewById(R.id.enddatelayout);
		if (sdend != null) {
			sdend.setOnClickListener(null);
		}
	}
	
	/**
	 * start timer to refresh flight info regularly.
	 */
	private void createTimer() {
		Log.i("SingleTrip", "create timer - begin");
		
		// create timer to periodically refresh flights
		if (mTimer == null) {
			// The schedule starts from the last refresh if one completed, otherwise from the
			// oldest flight update time, which stays null when no flight time was read;
			// createRefreshTimer receives whichever applies.
			Date lastUpdated = mEarliestLastUpdate;
			
			if (mLastRefresh != null) {
				Log.d(TAG, "Creating timer using last refresh time: " + mLastRefresh);
				lastUpdated = mLastRefresh;
			}
			else {
				Log.d(TAG, "Creating timer using earliest last update time: " + mEarliestLastUpdate);
			}
			
			TripTimerTask timerTask = new TripTimerTask();
			mTimer = createRefreshTimer(timerTask, lastUpdated);
		}
		
		Log.i("SingleTrip", "create timer - end");
	}

	/**
	 * cleanup refresh timer if not previously cancelled
	 */
	private void destroyTimer() {
		// cancel stops further runs and purge drops cancelled tasks; setting the field to null
		// lets createTimer build a new timer.
		if (mTimer != null) {
			Log.i("SingleTrip", "stopping timer");
			
	    	mTimer.cancel();
			mTimer.purge();
			mTimer = null;
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is rebuilt before the forced save and before loadView binds it.
		populateFields();
		
		// The immediate-save request from the intent is acted on in this first resume and cleared,
		// so later resumes do not save again.
		if (mImmediateSave) {
			if (mFlight != null) {
				Log.d(TAG, "saving flight to trip immediately: " + mFlight.mAirline + mFlight.mFlightNumber);
			}
			saveState(true);
		}
		mImmediateSave = false;
		
		// recreate view from saved state
        loadView();
        
        // create timer
        createTimer();
	}
	
	/**
	 * Rebuilds the data and reloads the tab's layout for the new configuration, which the
	 * bottom-bar rule in loadView depends on.
	 */
	@Override
	public void onConfigurationChanged(Configuration c) {
		Log.d("SingleTrip", "onConfigurationChanged() called");
		populateFields();
		loadView();
		super.onConfigurationChanged(c);
        Log.d("SingleTrip", "onConfigurationChanged() complete");
	}
	
	/**
	 * Runs saveState first, then stores the keys onCreate reads back: _id, tab, offline, name,
	 * dates, trip_notes, the passed flight's own keys and the last refresh time. saveTrip runs
	 * before name and notes are written so typed text is kept.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        saveState(false);

        if (mRowId != null) {
            outState.putLong("_id", mRowId);
        }
        if (mSelectedTab != null) {
        	outState.putInt("tab", mSelectedTab);
        }
        if (mOffline != null) {
        	outState.putBoolean("offline", mOffline);
        }
        
        // udpate fields as well
        saveTrip();
        if (mName != null) {
        	outState.putString("name", mName);
        }
        if (mStartDate != null) {
        	outState.putString("startdate", mStartDate);
        }
        if (mEndDate != null) {
        	outState.putString("enddate", mEndDate);
        }
        if (mNotes != null) {
        	outState.putString("trip_notes", mNotes);
        }
        
        if (mFlight != null) {
	        outState = mFlight.populateBundle(outState);
        }
        
        if (mLastRefresh != null) {
    		Log.d(TAG, "onSaveInstanceState() - saving last refresh time: " + mLastRefresh);
    		outState.putString(LAST_REFRESH_TIME, String.valueOf(mLastRefresh.getTime()));
		}
	}
	
	/**
	 * Writes the trip when it has a name: an insert carrying the passed flight as its first flight
	 * when there is no row, otherwise an update plus adding the passed flight to the row. An empty
	 * name still counts as present.
	 */
	private void saveState(boolean forcesave) {
    	saveTrip();

		// An unforced call does nothing while the Save button exists, so an unsaved trip is
		// written only by Save or by an immediate save.
		if (!forcesave && mSaveButton != null) {
			return;
		}

    	// save if name set
    	if (mName != null) {
    		ContentValues values = new ContentValues();
        	values.put("name", mName);
        	values.put("startdate", mStartDate);
        	values.put("enddate", mEndDate);
        	values.put("notes", mNotes);
        	
    		// if rowid null, need to insert
        	if (mRowId == null) {
        		Vector<ContentValues> flights = null;
    			if (mFlight != null && mFlight.mAirline != null) {
        			flights = new Vector<ContentValues>();
    				ContentValues values2 = new ContentValues();
    		     	values2 = mFlight.populateContentValues(values2);
    		     	flights.add(values2);
    			}
    			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
    			dbHelper.open();
    			mRowId  = dbHelper.createTrip(values, flights, mCreateTripHandler);
    			dbHelper.close();
    			
    			// A non-positive id from createTrip means no row was created; mRowId goes back to
    			// null and the method returns before alerts are enabled, keeping mFlight for a
    			// later try.
    			if (mRowId <= 0) {
    				mRowId = null;
    				return;
    			}
        	} 
        	else {
        		values.put("_id", mRowId);
        		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
    			dbHelper.open();
    			dbHelper.updateTrip(values, mUpdateTripHandler);
    			
    			// perform flight operations now
        		if (mFlight != null && mFlight.mAirline != null) {
        			
        			// add passed in flight to trip
        			values.clear();
        			// The same ContentValues is cleared and reused for the flight row, with "trip"
        			// linking it to this trip's row.
        			values.put("trip", mRowId);
     		        ContentValues values2 = values;
     		     	values2 = mFlight.populateContentValues(values2);
     		     	try {
     		     		dbHelper.createFlight(values2, mAddFlightToTripHandler);
	    			}
		     		catch (Exception e) {
	    				e.printStackTrace();
	    			}
        		}

    			dbHelper.close();
        	}
        	
        	// After storing, push alerts are enabled through FnasRegistrar when Util.isFcmCapable
        	// allows, and mFlight is cleared so a later save does not add the flight twice.
        	if (mFlight != null && mFlight.mAirline != null) {

				if (Util.isFcmCapable(mCtx)) {
					Log.d(TAG, "saveState() - enabling alerts for acid=" + mFlight.mAirline + mFlight.mFlightNumber);
					FnasRegistrar.enableAlert(mCtx, mFlight);
				}

    			// now that flight info used, clear out
    			mFlight = null;
        	}
    	}
	}
	
	/**
	 * Refresh and add-flight are always offered, share only for a stored trip; the menu and
	 * inflater are kept so the save button can add share later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.refresh, menu);
		mi.inflate(R.menu.add_flight, menu);

		if (mRowId != null) {
			mi.inflate(R.menu.share, menu);
		}
		
		mOptionsMenu 		= menu;
		mOptionsMenuInflater = mi;
		
		return true;
    }
	
	private Menu mMenu = null;
	private SubMenu mSubMenu = null;

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mMenu != null) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
				mMenu.performIdentifierAction(mSubMenu.getItem().getItemId(), 0);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarHelper handles its own items first; the refresh, add-flight and share items are
		// still handled here whatever it returns.
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		
		int itemId = item.getItemId();
		if (itemId == R.id.menu_add_flight) {
			handleAddFlight();
		} else if (itemId == R.id.menu_refresh) {
			handleRefresh();
		} else if (itemId == R.id.menu_share) {
			handleShare();
		}
		
		if (!result) {
            return super.onOptionsItemSelected(item);
        }
        
        return result;
    }
	
	/**
	 * The footer switches to the updating text until refreshHandlerCommon rebuilds the view;
	 * saveTrip keeps any text typed in the info tab.
	 */
	protected void handleRefresh() {
		if (mUpdatingText != null) {
			mUpdatingText.setVisibility(View.VISIBLE);
		}
		if (mUpdatedLabelText != null) {
			mUpdatedLabelText.setVisibility(View.GONE);
		}
		if (mUpdatedText != null) {
			mUpdatedText.setVisibility(View.GONE);
		}

		saveTrip();
		
		updateFlights(false);
	}

	protected void handleAddFlight() {
    	Intent i = new Intent(mCtx, FlightViewPhoneActivity.class);
  		i.putExtra("offline", mOffline);
        i.putExtra("selectedTripName", mName);
  		// mRowId is a Long, so putExtra stores it as a Serializable and an unsaved trip passes
  		// null.
  		i.putExtra("selectedTripId", mRowId);
  		i.putExtra("selected_tab", 2);
  		
		startActivityForResult(i, ACTIVITY_DEFAULT);
	}
	
	/**
	 * Builds the plain-text body for sharing: an intro line, then for each stored flight the
	 * airline name and number, status, departure airport, depart label and time, arrival airport
	 * and arrival label and time, then closing install lines. Each flight opens and closes its own
	 * airline and airport helpers.
	 */
	private String emailTripMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("Track the flights on our website www.flighttracker.example or install our mobile app via our link at the bottom of this email.");
		sb.append("\n\n");
		sb.append("Flights");
		sb.append("\n");
		sb.append("\n");
		
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();
		List<Map<String, String>> flightsinfo = dbHelper.fetchFlightsInTrip(mRowId);
		dbHelper.close();
		
		if (flightsinfo != null) {
			for (int m = 0; m < flightsinfo.size(); m++) {
				
				Map<String, String> flightmap = flightsinfo.get(m);
				
				String airlinecode = (String) flightmap.get("airline");
				String flightnumber = (String) flightmap.get("flightnumber");

				AirlineDbHelper airlineDbHelper = new AirlineDbHelper(mCtx);
				airlineDbHelper.open();
				String airlinename = airlineDbHelper.fetchAirlineName(airlinecode);
				sb.append(airlinename);
				sb.append(" ");
				sb.append(flightnumber);
				sb.append("\n");
				airlineDbHelper.close();

				String status = flightmap.get("status");
				sb.append(getString(R.string.status_colon));
				sb.append(" ");
				sb.append(status);
				sb.append("\n");
				
				String departcode = (String) flightmap.get("depart");
				AirportDbHelper airportDbHelper = new AirportDbHelper(mCtx);
				airportDbHelper.open();
				sb.append(getString(R.string.departure_colon));
				sb.append(" ");
				String depart = airportDbHelper.fetchAirportName(departcode);
				sb.append(depart);
				sb.append("\n");
	     		
				String departlabel = (String) flightmap.get("departlabel");
	     		// Without a depart label the scheduled departure is used instead.
	     		if (departlabel == null) {
	     			sb.append(getString(R.string.scheduleddeparture_colon));
	     			sb.append(" ");
					sb.append((String) flightmap.get("scheddepart"));
					sb.append("\n");
	     		}
	     		else {
	     			sb.append(departlabel);
	     			sb.append(" ");
					sb.append((String) flightmap.get("departdata"));
					sb.append("\n");
	     		}
	     		
				String arrivecode = (String) flightmap.get("arrive");
				sb.append(getString(R.string.arrival_colon));
				sb.append(" ");
				String arrive = airportDbHelper.fetchAirportName(arrivecode);
				sb.append(arrive);
				sb.append("\n");
	     		airportDbHelper.close();

				sb.append(flightmap.get("arrivelabel"));
				sb.append(" ");
				sb.append(flightmap.get("arrivedata"));
				sb.append("\n\n");
			}
		}
		
		sb.append("Track, save, manage and stay informed about all your flights via our convenient mobile app. \n");
		sb.append("https://play.google.com/store/apps/details?id=YOUR_ANDROID_APP_ID&hl=en_GB");
		sb.append("\n");
		sb.append("https://apps.apple.com/us/app/YOUR_IOS_APP_NAME/idYOUR_IOS_APP_ID");
		
		return sb.toString();
	}
	
	/**
	 * Shares a stored trip through a chooser. The base intent carries the subject and full body;
	 * each app that can receive it gets its own targeted copy, with the full body for one exact
	 * label or labels containing "mail", and shortBody for the rest. This app's calendar screen is
	 * added as an extra choice.
	 */
	protected void handleShare() {
		if (mRowId != null) {	

			Intent i = new Intent(Intent.ACTION_SEND);
	        i.setType("text/plain");
	        
	        // get trip name
			String subject = null;
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(this);
			dbHelper.open();
			Cursor tripcursor = dbHelper.fetchTrip(mRowId);
			if (tripcursor != null) {
				if (tripcursor.getCount() > 0) {
					tripcursor.moveToFirst();
					StringBuilder sb = new StringBuilder();
					sb.append("Here is my flight trip itinerary: ");
					String tripname = tripcursor.getString(tripcursor.getColumnIndexOrThrow("name"));
					sb.append(tripname);
					tripcursor.close();
					subject = sb.toString();
					i.putExtra(Intent.EXTRA_SUBJECT, subject);
					i.putExtra(Intent.EXTRA_TEXT, emailTripMessage());

					// shortBody joins the subject and body into one text; the two activities
					// matched by class name get only this text and no subject.
					sb.append("\n\n");
					sb.append(emailTripMessage());
					String shortBody = sb.toString();
	
			        dbHelper.close();
			        
			        final PackageManager pm = getPackageManager();
			        List<Intent> shareList = new ArrayList<Intent>();
			
				    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(i, 0);
				    if (!resInfo.isEmpty()) {
				        for (ResolveInfo info : resInfo) {
				        	// Labels are compared in lower case, and the first matching rule
				        	// decides the content of that app's intent.
				        	String lowcasetitle = String.valueOf (
				        			info.activityInfo.loadLabel(getPackageManager())).toLowerCase();
				            String packagename = info.activityInfo.packageName;
				            Intent share = new Intent(Intent.ACTION_SEND);
				            share.setType("text/plain");
				            if (TextUtils.equals(lowcasetitle,"facebook")) {
				                share.setPackage(packagename);
				                share.putExtra(Intent.EXTRA_SUBJECT, i.getStringExtra(Intent.EXTRA_SUBJECT));
				                share.putExtra(Intent.EXTRA_TEXT, i.getStringExtra(Intent.EXTRA_TEXT));
				                shareList.add(share);
				            } else if (lowcasetitle != null && (lowcasetitle.contains("twitter") || lowcasetitle.contains("message") || lowcasetitle.contains("tweet") || lowcasetitle.contains("hangout") || lowcasetitle.contains("messenger") || lowcasetitle.contains("google+") || lowcasetitle.contains("slack"))) {

								// The two activities matched by exact class name get an explicit
								// target and a LabeledIntent showing their own label and icon.
								if (TextUtils.equals(info.activityInfo.name, "com.twitter.android.composer.ComposerActivity")) {
									share.setPackage(packagename);
									share.putExtra(Intent.EXTRA_TEXT, shortBody);
									share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
									shareList.add(new LabeledIntent(share, packagename, info.loadLabel(pm), info.icon));
								}
								else if (TextUtils.equals(info.activityInfo.name, "com.twitter.android.DMActivity")) {
									share.setPackage(packagename);
									share.putExtra(Intent.EXTRA_TEXT, shortBody);
									share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
									shareList.add(new LabeledIntent(share, packagename, info.loadLabel(pm), info.icon));
								}
								else {
									share.setPackage(packagename);
									share.putExtra(Intent.EXTRA_SUBJECT, i.getStringExtra(Intent.EXTRA_SUBJECT));
									share.putExtra(Intent.EXTRA_TEXT, shortBody);
									shareList.add(share);
								}

								Log.d("ShareShort", lowcasetitle + " " + packagename + " " + info.activityInfo.name);
				            } else if (lowcasetitle != null && lowcasetitle.contains("mail")) {
				            	share.setPackage(packagename);
				                share.putExtra(Intent.EXTRA_SUBJECT, i.getStringExtra(Intent.EXTRA_SUBJECT));
				                share.putExtra(Intent.EXTRA_TEXT, i.getStringExtra(Intent.EXTRA_TEXT));
				                shareList.add(share);
				            } else {
				                share.setPackage(packagename);
				                share.putExtra(Intent.EXTRA_SUBJECT, i.getStringExtra(Intent.EXTRA_SUBJECT));
				                share.putExtra(Intent.EXTRA_TEXT, shortBody);			                
				                shareList.add(share);

								Log.d("ShareOther", lowcasetitle + " " + packagename + " " + info.activityInfo.name);
				            }
				
				        }

						// offer adding the trip to the calendar
						Intent share = new Intent(Intent.ACTION_SEND);
						// A LabeledIntent to CalendarDialogActivity in this app, carrying the trip
						// id as "trip", is listed in the chooser as "Calendar".
						share.setType("text/plain");
						share.setPackage(this.getPackageName());
						share.putExtra(Intent.EXTRA_SUBJECT, i.getStringExtra(Intent.EXTRA_SUBJECT));
						share.putExtra(Intent.EXTRA_TEXT, i.getStringExtra(Intent.EXTRA_TEXT));
						share.setClassName(this.getPackageName(), CalendarDialogActivity.class.getName());
						share.putExtra("trip", mRowId);
						shareList.add(new LabeledIntent(share, this.getPackageName(), "Calendar", R.drawable.calendar));

				        // show chooser with the custom share intents
				        Intent chooser = Intent.createChooser(i, "Share trip " + tripname);
				        // The chooser shows the apps for the base intent plus the targeted initial
				        // intents.
				        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareList.toArray(new Parcelable[shareList.size()]));
				        startActivity(chooser);
				    }
				}
				else {
					tripcursor.close();
					dbHelper.close();
				}
			}
			else {
				dbHelper.close();
			}
		}
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	boolean handled = false;
    	
        Date date = null;
    	Date selectedDate = null;
    	Date minimumDate = null;
    	// Only the start and end date results are handled here; other request codes just pass on a
    	// changed offline flag below.
    	switch(requestCode) {
	    	case ACTIVITY_STARTDATE:
	    		handled = true;
	    		if (intent != null) {
	    			if (intent.hasExtra("date")) {
		    			date = new Date(intent.getLongExtra("date", 0));

	        			// truncate to day
	        			Calendar c = Calendar.getInstance();
	                    // The picked time is cut to 00:00:00 of its day before being stored in
	                    // DATECOMPAREFORMAT.
	                    c.setTime(date);
	                    c.set(Calendar.HOUR_OF_DAY, 0);
	                    c.set(Calendar.MINUTE, 0);
	                    c.set(Calendar.SECOND, 0);
	                    selectedDate = c.getTime();

	        			mStartDate = Flight.DATECOMPAREFORMAT.format(selectedDate);
	        			
	        			StringBuilder sb = new StringBuilder();
	                	sb.append(Util.getDayOfWeekAbbrev(selectedDate.getDay() + 1));
	                	sb.append(", ");
	                	sb.append(Util.getMonthAbbrev(selectedDate.getMonth()));
	                	sb.append(" ");
	                	sb.append(selectedDate.getDate());
	        			
	        			if (mStartDateText != null) {
				        	mStartDateText.setText(sb.toString());
	        			}
	        			
	        			try {
	        				// minimumDate first holds the current end date. When "both" is true
	        				// and the new start is after that end, the end moves to the new start:
	        				// end on day 5 and start picked on day 7 make both day 7.
	        				// calculateTripDates then gets the new start and the end.
	        				minimumDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
	        				
	        				// check if both
	        				if (intent.hasExtra("both")) {
		        				if (intent.getBooleanExtra("both", false) == true && selectedDate.after(minimumDate)) {
		        					mEndDate = mStartDate;
		        					if (mEndDateText != null) {
			        					mEndDateText.setText(sb.toString());
		        					}
		        					minimumDate = selectedDate;
		        				}
	        				}
	        				
		        			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			    			dbHelper.open();
			    			long tripId = mRowId == null ? -1 : mRowId.longValue();
	        				HashMap<String, String> recalc = dbHelper.calculateTripDates(tripId, selectedDate, minimumDate, true, false, mUpdateTripHandler);
			    			dbHelper.close();

			    			// mDate takes the recalculated value; saveState(false) next writes
			    			// only a stored trip, so an unsaved trip keeps the dates in memory
			    			// until Save.
			    			mDate = recalc.get("date");

		        			// save for now
		        			saveState(false);
	        			}
	        			catch (Exception e) {
		        			e.printStackTrace();
		        		}
	    			}
	    		}
	    		break;
	    	case ACTIVITY_ENDDATE:
	    		handled = true;
	    		if (intent != null) {
	    			if (intent.hasExtra("date")) {
	    				date = new Date(intent.getLongExtra("date", 0));

	    				// truncate to day
	        			Calendar c = Calendar.getInstance();
	                    c.setTime(date);
	                    c.set(Calendar.HOUR_OF_DAY, 0);
	                    c.set(Calendar.MINUTE, 0);
	                    c.set(Calendar.SECOND, 0);
	                    selectedDate = c.getTime();
	        			
	        			mEndDate = Flight.DATECOMPAREFORMAT.format(selectedDate);
	        			
	        			StringBuilder sb = new StringBuilder();
	                	sb.append(Util.getDayOfWeekAbbrev(selectedDate.getDay() + 1));
	                	sb.append(", ");
	                	sb.append(Util.getMonthAbbrev(selectedDate.getMonth()));
	                	sb.append(" ");
	                	sb.append(selectedDate.getDate());
	        			
	        			if (mEndDateText != null) {
		        			mEndDateText.setText(sb.toString());
	        			}
	        			
	        			try {
	        				minimumDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
	        				
	        				// check if both
	        				if (intent.hasExtra("both")) {
		        				// The mirror case: when "both" is true and the new end is before
		        				// the start, the start is pulled to the same day.
		        				if (intent.getBooleanExtra("both", false) == true && selectedDate.before(minimumDate)) {
		        					mStartDate = mEndDate;
		        					if (mStartDateText != null) {
			        					mStartDateText.setText(sb.toString());
		        					}
		        					minimumDate = selectedDate;
		        				}
	        				}
	        				
		        			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			    			dbHelper.open();
			    			long tripId = mRowId == null ? -1 : mRowId.longValue();
		        			HashMap<String, String> recalc = dbHelper.calculateTripDates(tripId, minimumDate, selectedDate, true, false, mUpdateTripHandler);
			    			dbHelper.close();
			    			
			    			mDate = recalc.get("date");
			    			
			    			// save for now
		        			saveState(false);
	        			}
	        			catch (Exception e) {
		        			e.printStackTrace();
		        		}
	    			}
	    		}
	    		break;
    	}
    	
    	// When a launched screen returns an "offline" flag, it is adopted and handed on as this
    	// activity's own result.
    	if (!handled) {
        	if (intent != null && intent.hasExtra("offline")) {
				mOffline = intent.getBooleanExtra("offline", false);
				
				Intent i = new Intent();
				i.putExtra("offline", mOffline);
				setResult(RESULT_OK, i);
			}
        }
    }

	/**
	 * Returns a new map with a single fixed "pageid" entry identifying this screen.
	 */
	public Map<String, String> getDfpTargetingParameters() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pageid", "ST");
		return map;
	}
	
	/**
	 * Refreshes the queries one after another on a worker thread, building a FlightQuery for each
	 * with its matching FlightQueryInfo, then sends one message: what 1 with an offline text when
	 * any query reported offline, otherwise an empty what 0. It keeps the Context passed in for
	 * the whole run.
	 */
	static class RefreshRunnable implements Runnable {

		private static final String TAG = SingleTrip.TAG + "." + RefreshRunnable.class.getSimpleName();
		
		Context mContext = null;
		List<String> mQueries = null;
		Handler mHandler = null;
		List<FlightQueryInfo> mInfoList = null;
		
		public RefreshRunnable(Context ctx, List<String> queries, Handler handler, List<FlightQueryInfo> info) {
			mContext = ctx;
			mQueries = queries;
			mHandler = handler;
			mInfoList = info;
		}
		
		@Override
		public void run() {
			if (mQueries != null) {
				String totalErrs = null;
				for (int i = 0; i < mQueries.size(); i++) {
					String query = mQueries.get(i);
					
					// mInfoList.get(i) relies on both lists having the same length and order, as
					// updateFlights builds them.
					FlightQueryInfo info = mInfoList.get(i);
					FlightQuery refreshService = new FlightQuery(mContext, query, null, info);

    				if (refreshService.getSuccess()) {
    					Log.d(TAG, "run() - successfully refreshed flight: " + refreshService.getIdentifierFromUrl(query));
	        		}
					else {
						Log.d(TAG, "run() - failed to refresh flight: " + refreshService.getIdentifierFromUrl(query));
					}

    				// One offline query sets the message, and the remaining queries still run.
    				if (refreshService.getOffline()) {
    					totalErrs = "No Internet access. Flight information may be outdated.";
    				}
				}
				
				// The handler lives on the main looper, so the result is handled on the UI thread;
				// with null mQueries no message is sent.
				if (totalErrs != null) {
					Message response = Message.obtain(mHandler, 1, totalErrs);
					mHandler.sendMessage(response);
				}
				else {
					mHandler.sendEmptyMessage(0);
				}
			}
		}
	}
    
	/**
     * Inner class extending timer task for refreshing via timer event.
     */
    private class TripTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.i("SingleTrip", "refreshing via timer");
            // run is called on the Timer's thread, so the refresh is posted to the UI thread,
            // where updateFlights reads the database and touches views; the silent flag keeps the
            // spinner and error dialog off.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	updateFlights(true);
                }
            });
		}
    }
    
    /**
     * Position 0 is the trip tab and 1 the info tab, matching the order onCreate adds them.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    	switch (tab.getPosition()) {
    		case TAB_TRIP:
    			tripTabSelected();
    			break;
    		case TAB_INFO:
    			infoTabSelected();
    			break;
    	}
    }

    /**
     * When leaving the info tab the keyboard is hidden and the typed name and notes are copied
     * before cleanup and the rebuild replace the layout.
     */
    protected void tripTabSelected() {
    	if (mSelectedTab == TAB_INFO) {
        	// udpate fields as well
        	if (mNameText.isInputMethodTarget()) {
        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);
        	}
        	else if (mNotesText != null && mNotesText.isInputMethodTarget()) {
        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
        	}
        	
        	saveTrip();
    	}
    	mSelectedTab = TAB_TRIP;
    	
    	cleanup();
        
        populateFields();
        loadView();
    }
    
    /**
     * Switches to the info layout after detaching listeners; populateFields first refreshes the
     * dates so the form shows the recalculated values.
     */
    protected void infoTabSelected() {
    	mSelectedTab = TAB_INFO;
    	
    	cleanup();
    	
    	populateFields();
        loadView();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // ignore
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // empty
    }

	@Override
	public String getAnalyticsScreenName() {
		// A null or zero id counts as a new trip, the same rule loadView uses for showing the save
		// bar.
		boolean addNewTrip = mRowId == null || mRowId == 0;

		return addNewTrip ? getString(R.string.screen_mytrips_addtrip) : getString(R.string.screen_mytrips_tripinfo);
	}
}
