/*
 * Shows one trip in an activity with two action-bar tabs: a Trip tab that lists the trip's flights
 * under day headers, and an Info tab for the name, notes and start and end dates. State comes from
 * intent extras or the saved bundle in onCreate. onResume then calls populateFields, which reads
 * the trip and its flights through FlightViewDbHelper and builds the parallel mGroupData and
 * mChildData lists. It then calls loadView, which inflates the layout for mSelectedTab and binds
 * those lists. A flight in mFlight that is not yet stored is merged into the list and is written
 * into the trip by saveState. A Timer and a background RefreshRunnable re-query the stored flights
 * and report back through Handlers, which rebuild the view on the UI thread.
 */
package com.belnovia.flightview_free;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.dialog.ShareDialogFragment;
import com.belnovia.fvxml.Flight;
import com.belnovia.gcm.FNASRegistrar;
import com.belnovia.phone.FlightViewPhoneActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SingleTrip extends BaseSherlockActivity implements ActionBar.TabListener {
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them: the two date
     * codes update the trip dates, and every other code, including ACTIVITY_DEFAULT, only passes
     * an "offline" result back to this activity's caller.
     */
    private static final int ACTIVITY_DEFAULT = 0;
    private static final int ACTIVITY_STARTDATE = 1;
    private static final int ACTIVITY_ENDDATE = 2;
    /**
     * Ids passed to setupDialog to choose between the start date picker and the end date picker.
     * Both pickers are the CalendarView activity, started for a result.
     */
    private static final int DATE_DIALOG_START = 0;
    private static final int DATE_DIALOG_END = 1;
    /**
     * Context menu item ids. onContextItemSelected acts only on DELETE_ID; CANCEL_ID falls through
     * to the default case and just closes the menu.
     */
    private static final int DELETE_ID = 9;
    private static final int CANCEL_ID = 10;

    /**
     * Bundle key under which onSaveInstanceState stores mLastRefresh as milliseconds in decimal
     * text; onCreate parses it back with Long.valueOf.
     */
    protected static final String LAST_REFRESH_TIME = "lastRefreshDate";

    private static final String TAG = SingleTrip.class.getSimpleName();

    private Context mCtx;

    /**
     * Null between uses. Each database step opens a helper if this is null, uses it, then closes
     * it and sets it back to null. onDestroy closes any helper that is still set.
     */
    private FlightViewDbHelper mDbHelper = null;

    /**
     * Kept from onCreateOptionsMenu so the save button handler can add the share menu after the
     * trip first gets a row id.
     */
    private Menu mOptionsMenu = null;

    private MenuInflater mOptionsMenuInflater = null;

    /**
     * Index of the tab on screen, matching the tab positions added in onCreate (Trip first, Info
     * second). loadView switches on it to pick the layout.
     */
    private Integer mSelectedTab = 0;
    public static final int TAB_TRIP = 0;
    public static final int TAB_INFO = 1;

    private TextView mTripHeaderText = null;
    private TextView mDateText = null;
    private EditText mNameText = null;
    private EditText mNotesText = null;
    private TextView mStartDateText = null;
    private TextView mEndDateText = null;

    /**
     * Database id of the trip. Null means the trip is not stored yet; loadView also treats 0 as
     * not stored when deciding whether to show the save bar.
     */
    private Long mRowId = null;
    private String mName = null;
    /**
     * Date text in Flight.DATECOMPAREFORMAT. mDate is the header date shown on the Trip tab and is
     * taken from the "date" value of calculateTripDates.
     */
    private String mDate = null;
    private String mStartDate = null;
    private String mEndDate = null;
    private String mNotes = null;
    /**
     * A flight handed in by the caller but not yet stored in this trip. It is set to null once
     * saveState writes it, or once populateFields finds it matches the last stored flight.
     */
    private UtilFlight mFlight = null;

    /**
     * One map per day header, holding only a "date" key. mChildData.get(i) holds the flight rows
     * for header i; populateFields always appends to both lists together so the indexes stay
     * aligned.
     */
    ArrayList<HashMap<String, String>> mGroupData = null;
    ArrayList<ArrayList<HashMap<String, String>>> mChildData = null;

    private ImageExpandableListAdapter mAdapter = null;
    private ExpandableListView mListView = null;
    private Button mSaveButton = null;
    private Button mDeleteButton = null;

    /**
     * Latest "updated" time seen on any flight, shown at the bottom of the Trip tab. It and
     * mEarliestLastUpdate are only ever widened, never reset.
     */
    private Date mLastUpdated = null;
    
    TextView mUpdatingText = null;
    TextView mUpdatedLabelText = null;
    TextView mUpdatedText = null;

    private ProgressDialog mProgress = null;

    // Timer values
    private Timer mTimer = null;

    /**
     * Null only until onCreate resolves it; after that it is a real true or false value and is
     * passed on to the activities started from here.
     */
    private Boolean mOffline = null;
    /**
     * Oldest "updated" time among the flights; createTimer uses it as the timer base when no
     * refresh has happened yet.
     */
    private Date mEarliestLastUpdate = null;
    /**
     * Time the last refresh result was handled. When set, it is the timer base instead of
     * mEarliestLastUpdate, and it survives recreation through LAST_REFRESH_TIME.
     */
    protected Date mLastRefresh = null;

    /**
     * Extra key. When the extra is true, onResume writes the trip with saveState(true) once,
     * without waiting for the save button.
     */
    public static final String IMMEDIATE_SAVE = "immediate_save";
    protected boolean mImmediateSave = false;

    /**
     * The database helper calls report back through handlers like this one, which only log;
     * msg.what of 1 means success. Each Handler is created with the activity on the main thread
     * and runs there.
     */
    private Handler mCreateTripHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "Create trip successful");
            } else {
                Log.d(TAG, "Create trip failed");
            }
        }
    };

    private Handler mUpdateTripHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "Update trip successful");
            } else {
                Log.d(TAG, "Update trip failed");
            }
        }
    };

    private Handler mDeleteTripHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "Delete trip successful");
            } else {
                Log.d(TAG, "Delete trip failed");
            }
        }
    };

    private Handler mDeleteFlightHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "Delete flight successful");
            } else {
                Log.d(TAG, "Delete flight failed");
            }
        }
    };

    private Handler mAddFlightToTripHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "Add flight to trip successful");
            } else {
                Log.d(TAG, "Add flight to trip failed");
            }
        }
    };
    
    /**
     * Result handlers for RefreshRunnable. The plain one comes from a manual refresh and may show
     * the offline message and restart the timer; the silent one comes from the timer and does
     * neither.
     */
    private Handler mRefreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            refreshHandlerCommon(msg, false);
        }
    };
    
    private Handler mRefreshSilentHandler = new Handler() {
        public void handleMessage(Message msg) {
            refreshHandlerCommon(msg, true);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept as a Context so anonymous listeners and handlers can use the activity without
        // writing SingleTrip.this.
        mCtx = this;
        
        Bundle extras = getIntent().getExtras();
        
        // Extras are read first and the saved bundle then overrides them. getBoolean returns false
        // for a missing key, so whenever either bundle exists the value is non-null; false is used
        // only when both are absent.
        if (mOffline == null) {
            if (extras != null) {
                mOffline = extras.getBoolean("offline");
            }
            
            if (savedInstanceState != null) {
                mOffline = savedInstanceState.getBoolean("offline");
            }
            
            if (mOffline == null) {
                mOffline = false;
            }
        }
        
        // Defaults to the Trip tab. The saved bundle or a "tab" extra can change it, and the Info
        // tab is 1.
        int initialTabIndex = 0;

        if (savedInstanceState != null) {
            initialTabIndex = savedInstanceState.getInt("tab");

            if (savedInstanceState.containsKey("_id")) {
                mRowId = savedInstanceState.getLong("_id");
            }

            mName = savedInstanceState.getString("name");
            mNotes = savedInstanceState.getString("trip_notes");
            mStartDate = savedInstanceState.getString("startdate");
            mEndDate = savedInstanceState.getString("enddate");
            // Rebuilds the flight from the same bundle that onSaveInstanceState filled through
            // mFlight.populateBundle.
            mFlight = new UtilFlight(savedInstanceState);
            
            // Empty text or a missing key leaves mLastRefresh null, so the timer falls back to the
            // earliest flight update.
            String timeString = savedInstanceState.getString(LAST_REFRESH_TIME);
            if (timeString != null && !timeString.equals("")) {
                long time = Long.valueOf(timeString);
                mLastRefresh = new Date(time);
            }
        }
        
        // Extras are read only on a fresh start, so they do not replace the restored tab, row id,
        // name, notes and flight. A missing "_id" extra sets mRowId to null.
        if (extras != null && savedInstanceState == null) {
            if (extras.containsKey("tab")) {
                initialTabIndex = extras.getInt("tab");
            }

            mRowId = (extras.containsKey("_id")) ? extras.getLong("_id")
                    : null;

            mName = extras.getString("name");
            mNotes = extras.getString("trip_notes");
            mFlight = new UtilFlight(extras);

            // Read only on a fresh start, so a recreated activity does not save the trip a second
            // time.
            mImmediateSave = extras.containsKey(IMMEDIATE_SAVE) ? extras.getBoolean(IMMEDIATE_SAVE) : false;
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            setupActionBar(ab, "FlightView", true, true);
            
            // The second addTab argument marks the tab as selected, so exactly one of the two tabs
            // starts selected, matching initialTabIndex.
            ab.addTab(ab.newTab().setText("Trip").setTabListener(this), (initialTabIndex == 0));
            ab.addTab(ab.newTab().setText("Info").setTabListener(this), (initialTabIndex == 1));
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            
            // Set only when an action bar exists; otherwise mSelectedTab keeps its default, the
            // Trip tab.
            mSelectedTab = initialTabIndex;
        }
    }

    /**
     * Builds the Trip tab data. Trip fields are filled from the database only where they are still
     * null, so text typed or restored in memory wins. The trip dates are widened to cover the
     * unstored flight and then recomputed by calculateTripDates. Stored flights and the unstored
     * one are turned into display rows and grouped by departure day. Each row's "updated" time
     * also widens the mLastUpdated and mEarliestLastUpdate range.
     */
    private void populateFields() {
        List<Map<String, String>> flights = null;

        // Without a row id there is nothing stored, so flights stays null and only the unstored
        // flight, if any, is listed.
        if (mRowId != null) {
            if (mDbHelper == null) {
                mDbHelper = new FlightViewDbHelper(this);
                mDbHelper.open();
            }

            Cursor trip = mDbHelper.fetchTrip(mRowId);
            mDbHelper.close();
            mDbHelper = null;

            if (trip != null) {
                // A cursor with no rows leaves the fields and flights untouched, so the trip is
                // shown as if it had no stored flights.
                if (trip.getCount() > 0) {
                    if (mName == null) {
                        mName = trip.getString(trip.getColumnIndexOrThrow("name"));
                    }

                    if (mDate == null) {
                        mDate = trip.getString(trip.getColumnIndexOrThrow("date"));
                    }

                    if (mStartDate == null) {
                        mStartDate = trip
                                .getString(trip.getColumnIndexOrThrow("startdate"));
                    }

                    if (mEndDate == null) {
                        mEndDate = trip.getString(trip.getColumnIndexOrThrow("enddate"));
                    }

                    if (mNotes == null) {
                        mNotes = trip.getString(trip.getColumnIndexOrThrow("notes"));
                    }

                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(this);
                        mDbHelper.open();
                    }

                    // The trip's flights are fetched only when the trip row was found; each map
                    // carries keys such as "departcompare", "depart", "arrive", "status" and
                    // "updated" that the loop below rewrites for display.
                    flights = mDbHelper.fetchFlightsInTrip(mRowId);
                    mDbHelper.close();
                    mDbHelper = null;
                }

                trip.close();
            }
        }

        try {
            mGroupData = new ArrayList<HashMap<String, String>>();
            mChildData = new ArrayList<ArrayList<HashMap<String, String>>>();

            HashMap<String, String> currentGroup = null;
            ArrayList<HashMap<String, String>> currentChildList = null;
            HashMap<String, String> addedFlight = null;
            Date bucketDate = null;

            Date addedFlightDepartCompare = null;
            Date addedFlightArriveCompare = null;

            String status = null;

            // The unstored flight's compare time is passed through getDateFromSchedDepart with its
            // scheduled departure text before being moved to the end of that day.
            if (mFlight != null && mFlight.mDepartCompare != null) {
                addedFlightDepartCompare = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
                addedFlightDepartCompare = FlightViewDbHelper.getDateFromSchedDepart(mFlight.mSchedDepart,
                        addedFlightDepartCompare);

                // The date is moved to 23:59:59 of the departure day. For example, a float flight
                // on the 5th gives 23:59:59 on the 5th.
                addedFlightDepartCompare.setHours(23);
                addedFlightDepartCompare.setMinutes(59);
                addedFlightDepartCompare.setSeconds(59);
            }

            // Now, consider any trip start date to see if we should use this as our bucket date instead of depart
            // date
            if (mStartDate != null && !mStartDate.equals("")) {
                Date tripStartDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);

                // An earlier trip start date replaces the flight's day. With no saved flights it is
                // the bucket, so the header shows the trip start rather than the flight day.
                if (addedFlightDepartCompare == null || tripStartDate.before(addedFlightDepartCompare)) {
                    addedFlightDepartCompare = tripStartDate;
                }
            }

            // The arrival bound is moved to 23:59:59 of the arrival day, so a trip end date on
            // that same day at midnight does not count as later than the flight.
            if (mFlight != null && mFlight.mArriveCompare != null) {
                addedFlightArriveCompare = Flight.DATECOMPAREFORMAT.parse(mFlight.mArriveCompare);

                addedFlightArriveCompare.setHours(23);
                addedFlightArriveCompare.setMinutes(59);
                addedFlightArriveCompare.setSeconds(59);
            }

            // Now, consider any trip end date to see if we should use this as our latest date or leave alone
            if (mEndDate != null && !mEndDate.equals("")) {
                Date tripEndDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);

                // The later of the trip end date and the flight's arrival is kept, so the range
                // passed on covers both.
                if (addedFlightArriveCompare == null || tripEndDate.after(addedFlightArriveCompare)) {
                    addedFlightArriveCompare = tripEndDate;
                }
            }

            String key = null;

            if (mDbHelper == null) {
                mDbHelper = new FlightViewDbHelper(this);
                mDbHelper.open();
            }

            // Row id -1 stands for a trip not yet stored. Only the "date", "startdate" and
            // "enddate" values of the returned map are used, and they replace the three fields.
            HashMap<String, String> newDates = mDbHelper.calculateTripDates(
                    (mRowId == null) ? -1 : mRowId,
                            addedFlightDepartCompare,
                            addedFlightArriveCompare,
                            true,
                            false,
                            mUpdateTripHandler);
            mDbHelper.close();
            mDbHelper = null;

            mDate = newDates.get("date");
            mStartDate = newDates.get("startdate");
            mEndDate = newDates.get("enddate");

            // A row for the unstored flight is built only when it has an airline. Its keys match
            // the "from" names that loadView binds to the flight row views.
            if (mFlight != null && mFlight.mAirline != null) {
                addedFlight = new HashMap<String, String>();
                addedFlight.put("airline", mFlight.mAirline);
                addedFlight.put("flightnumber", mFlight.mFlightNumber);
                status = mFlight.mFlightStatus;
                addedFlight.put("status", status);

                // Status codes 0, 1 and 2 map to green, red and gray icons; any other code leaves
                // the row without an "icon" key.
                switch (Util.getColorFromStatus(status)) {
                case 0:
                    addedFlight.put("icon", Integer.toString(R.drawable.icon_green));
                    break;
                case 1:
                    addedFlight.put("icon", Integer.toString(R.drawable.icon_red));
                    break;
                case 2:
                    addedFlight.put("icon", Integer.toString(R.drawable.icon_gray));
                    break;
                }

                if (mDbHelper == null) {
                    mDbHelper = new FlightViewDbHelper(this);
                    mDbHelper.open();
                }

                // The route text "City to City" is also one of the four values the duplicate
                // checks below compare.
                addedFlight.put("route", mDbHelper.fetchAirportCity(mFlight.mDepartAirport) + " to "
                        + mDbHelper.fetchAirportCity(mFlight.mArriveAirport));

                mDbHelper.close();
                mDbHelper = null;

                // With no depart label, the scheduled departure label and time are shown instead
                // of the live depart data.
                if (mFlight.mDepartLabel == null) {
                    addedFlight.put("departlabel", this.getString(R.string.scheduleddeparture_colon));
                    addedFlight.put("departdata", mFlight.mSchedDepart);
                } else {
                    addedFlight.put("departlabel", mFlight.mDepartLabel);
                    addedFlight.put("departdata", mFlight.mDepartData);
                }

                addedFlight.put("departcompare", mFlight.mDepartCompare);

                addedFlight.put("arrivelabel", mFlight.mArriveLabel);
                addedFlight.put("arrivedata", mFlight.mArriveData);

                // Parsed before any icon keys are set, so an unparsable update time throws to the
                // outer catch and ends the whole build.
                Date temp = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);

                // Each of the three flag keys ends up holding either a drawable id as text or "0",
                // replacing the raw value.
                key = "notes";

                String notes = mFlight.mNotes;

                if (notes != null && !notes.equals("")) {
                    addedFlight.put(key, Integer.toString(R.drawable.icon_notes));
                } else {
                    addedFlight.put(key, "0");
                }

                key = "alert";

                String alert = mFlight.mAlert;

                if (alert != null && alert.equals("1")) {
                    addedFlight.put(key, Integer.toString(R.drawable.icon_alerts));
                } else {
                    addedFlight.put(key, "0");
                }

                key = "calendar";

                String calendar = mFlight.mCalendar;

                if (calendar != null && calendar.equals("1")) {
                    addedFlight.put(key, Integer.toString(R.drawable.icon_calendar));
                } else {
                    addedFlight.put(key, "0");
                }

                addedFlight.put("updated", Util.formatUpdatedTime(temp, mCtx));

                // With no stored flights, the unstored flight makes up the only group. Its header
                // uses the end-of-day time or the earlier trip start date. addedFlight is cleared
                // so the code after the loop does not add it again.
                if (flights == null || flights.size() < 1) {
                    if (bucketDate == null || bucketDate.before(addedFlightDepartCompare)) {
                        bucketDate = addedFlightDepartCompare;

                        // This is a new date, so create the date header node and add it to the group data
                        currentGroup = new HashMap<String, String>();
                        currentGroup.put("date", DateUtils.formatDateTime(mCtx, bucketDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                        | DateUtils.FORMAT_ABBREV_MONTH));

                        // We'll prepare for the children data while here
                        currentChildList = new ArrayList<HashMap<String, String>>();
                    }

                    currentChildList.add(addedFlight);
                    addedFlight = null;
                }
            }

            // A new header is opened only when a flight's day is later than the current bucket. A
            // flight on an earlier day joins the current group, so the order fetchFlightsInTrip
            // returns decides the grouping. Example: stored flights on day 5 at 09:00, day 5 at
            // 18:00 and day 7 at 08:00 give a day 5 group of two and a day 7 group of one.
            if (flights != null) {
                for (int i = 0; i < flights.size(); i++) {
                    Map<String, String> item = flights.get(i);

                    // The unstored flight is slotted in just before the first stored flight whose
                    // "departcompare" text compares greater, by plain string order. Clearing
                    // addedFlight afterwards keeps it from being inserted twice.
                    if (addedFlight != null && mFlight != null && mFlight.mDepartCompare != null
                            && mFlight.mDepartCompare.compareTo(item.get("departcompare")) < 0) {
                        boolean dup = false;
                        
                        // A duplicate is a match with the last row already listed on airline,
                        // flight number, route text and calendar day; the time of day is ignored
                        // by zeroing the hours, minutes and seconds of both dates.
                        if (currentChildList != null) {
                            if (currentChildList.size() > 0) {
                                HashMap<String, String> child = currentChildList.get(currentChildList.size() - 1);
                                Date d1 = Flight.DATECOMPAREFORMAT.parse(child.get("departcompare"));
                                d1.setHours(0);
                                d1.setMinutes(0);
                                d1.setSeconds(0);
                                Date d2 = Flight.DATECOMPAREFORMAT.parse(addedFlight.get("departcompare"));
                                d2.setHours(0);
                                d2.setMinutes(0);
                                d2.setSeconds(0);
                                
                                if (child.get("airline").equals(addedFlight.get("airline"))
                                        && child.get("flightnumber").equals(addedFlight.get("flightnumber"))
                                        && d1.compareTo(d2) == 0
                                        && child.get("route").equals(addedFlight.get("route"))) {
                                    dup = true;
                                    
                                    // Now if we found a duplicate, we don't add duplicate to list and we want
                                    // to delete the float entry
                                    this.mFlight = null;
                                    addedFlight = null;
                                }
                            }
                        }

                        // If we haven't skipped adding temp flight float as duplicate, add it now before adding actual
                        // float
                        if (!dup) {
                            // The header uses the float flight's own day at midnight, like the
                            // saved flights' days.
                            Date addedFlightDay = Flight.DATECOMPAREFORMAT.parse(addedFlight.get("departcompare"));
                            addedFlightDay.setHours(0);
                            addedFlightDay.setMinutes(0);
                            addedFlightDay.setSeconds(0);
                            if (bucketDate == null || bucketDate.before(addedFlightDay)) {
                                bucketDate = addedFlightDay;

                                if (currentGroup != null) {
                                    mGroupData.add(currentGroup);
                                }

                                if (currentChildList != null) {
                                    mChildData.add(currentChildList);
                                }

                                // This is a new date, so create the date header node and add it to the group data
                                currentGroup = new HashMap<String, String>();
                                currentGroup.put("date", DateUtils.formatDateTime(mCtx, bucketDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                                | DateUtils.FORMAT_ABBREV_MONTH));

                                // We'll prepare for the children data while here
                                currentChildList = new ArrayList<HashMap<String, String>>();
                            }

                            if (currentChildList == null) {
                                currentChildList = new ArrayList<HashMap<String, String>>();
                            }

                            currentChildList.add(addedFlight);
                            addedFlight = null;
                        }
                    }

                    // Stored rows get the same status icon mapping as the unstored flight row
                    // above.
                    status = item.get("status");

                    switch (Util.getColorFromStatus(status)) {
                    case 0:
                        item.put("icon", Integer.toString(R.drawable.icon_green));
                        break;
                    case 1:
                        item.put("icon", Integer.toString(R.drawable.icon_red));
                        break;
                    case 2:
                        item.put("icon", Integer.toString(R.drawable.icon_gray));
                        break;
                    }

                    String temp = null;
                    key = "departlabel";
                    temp = item.get(key);

                    // The scheduled departure label and time are used both when the row has no
                    // depart label and when it has one but its depart data is empty.
                    if (temp == null) {
                        item.put(key, this.getString(R.string.scheduleddeparture_colon));
                        key = "departdata";
                        temp = item.get("scheddepart");
                        item.put(key, temp);
                    } else {
                        temp = item.get("departdata");
                        if (temp == null || temp.equals("")) {
                            item.put(key, this.getString(R.string.scheduleddeparture_colon));
                            key = "departdata";
                            temp = item.get("scheddepart");
                            item.put(key, temp);
                        }
                    }

                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(this);
                        mDbHelper.open();
                    }

                    // A helper is opened and closed for every flight in the loop, just to turn the
                    // two airport codes into city names.
                    String from = mDbHelper.fetchAirportCity(item.get("depart"));
                    String to = mDbHelper.fetchAirportCity(item.get("arrive"));

                    mDbHelper.close();
                    mDbHelper = null;

                    item.put("route", from + " to " + to);

                    key = "notes";

                    String notes = item.get(key);

                    if (notes != null && !notes.equals("")) {
                        item.put(key, Integer.toString(R.drawable.icon_notes));
                    } else {
                        item.put(key, "0");
                    }

                    key = "alert";

                    String alert = item.get(key);

                    if (alert != null && alert.equals("1")) {
                        item.put(key, Integer.toString(R.drawable.icon_alerts));
                    } else {
                        item.put(key, "0");
                    }

                    key = "calendar";

                    String calendar = item.get(key);

                    if (calendar != null && calendar.equals("1")) {
                        item.put(key, Integer.toString(R.drawable.icon_calendar));
                    } else {
                        item.put(key, "0");
                    }

                    // temp keeps the raw update text after the "updated" key is replaced by its
                    // display form, so the parse below still sees the stored format.
                    key = "updated";
                    temp = item.get(key);
                    Date d = Flight.DATECOMPAREFORMAT.parse(temp);
                    item.put(key, Util.formatUpdatedTime(d, mCtx));

                    // A bad update time here only skips the range update; the earlier parse of the
                    // same text would already have thrown to the outer catch.
                    try {
                        Date updated = Flight.DATECOMPAREFORMAT.parse(temp);

                        if (mLastUpdated == null || updated.after(mLastUpdated)) {
                            mLastUpdated = updated;
                        }

                        if (mEarliestLastUpdate == null || updated.before(mEarliestLastUpdate)) {
                            mEarliestLastUpdate = updated;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The bucket key is the departure day at midnight, so all flights of one day
                    // share a header.
                    String sflightdate = item.get("departcompare");
                    Date flightDate = Flight.DATECOMPAREFORMAT.parse(sflightdate);
                    flightDate.setHours(0);
                    flightDate.setMinutes(0);
                    flightDate.setSeconds(0);

                    if (bucketDate == null || bucketDate.before(flightDate)) {
                        bucketDate = flightDate;

                        // When a later day starts, the finished header and its rows are appended
                        // together, which keeps mGroupData and mChildData index for index.
                        if (currentGroup != null) {
                            mGroupData.add(currentGroup);
                        }

                        if (currentChildList != null) {
                            mChildData.add(currentChildList);
                        }
                        // This is a new date, so create the date header node and add it to the group data
                        currentGroup = new HashMap<String, String>();
                        currentGroup.put("date", DateUtils.formatDateTime(mCtx, bucketDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                        | DateUtils.FORMAT_ABBREV_MONTH));

                        // We'll prepare for the children data while here
                        currentChildList = new ArrayList<HashMap<String, String>>();
                    }

                    if (currentChildList == null) {
                        currentChildList = new ArrayList<HashMap<String, String>>();
                    }

                    // The cast requires each map from fetchFlightsInTrip to be a HashMap; any
                    // other Map type throws and the outer catch ends the build.
                    currentChildList.add((HashMap<String, String>) item);
                }
            }

            // addedFlight is still set here when the unstored flight departs no earlier than every
            // stored flight, so it is placed last after the same duplicate check.
            if (addedFlight != null) {
                boolean dup = false;
                
                if (currentChildList != null) {
                    if (currentChildList.size() > 0) {
                        HashMap<String, String> child = currentChildList.get(currentChildList.size() - 1);
                        Date d1 = Flight.DATECOMPAREFORMAT.parse(child.get("departcompare"));
                        d1.setHours(0);
                        d1.setMinutes(0);
                        d1.setSeconds(0);
                        Date d2 = Flight.DATECOMPAREFORMAT.parse(addedFlight.get("departcompare"));
                        d2.setHours(0);
                        d2.setMinutes(0);
                        d2.setSeconds(0);
                        
                        if (child.get("airline").equals(addedFlight.get("airline"))
                                && child.get("flightnumber").equals(addedFlight.get("flightnumber"))
                                && d1.compareTo(d2) == 0
                                && child.get("route").equals(addedFlight.get("route"))) {
                            // Unlike the check inside the loop, addedFlight is left set here, but
                            // dup keeps it out of the list.
                            dup = true;
                            
                            // Now if we found a duplicate, we don't add duplicate to list and we want
                            // to delete the float entry
                            this.mFlight = null;
                        }
                    }
                }

                // If we haven't skipped adding temp flight float, add it now since we're done
                if (!dup) {
                    String sflightdate = addedFlight.get("departcompare");
                    Date flightDate = Flight.DATECOMPAREFORMAT.parse(sflightdate);
                    flightDate.setHours(0);
                    flightDate.setMinutes(0);
                    flightDate.setSeconds(0);

                    if (bucketDate == null || bucketDate.before(flightDate)) {
                        bucketDate = flightDate;

                        if (currentGroup != null) {
                            mGroupData.add(currentGroup);
                        }

                        if (currentChildList != null) {
                            mChildData.add(currentChildList);
                        }
                        // This is a new date, so create the date header node and add it to the group data
                        currentGroup = new HashMap<String, String>();
                        currentGroup.put("date", DateUtils.formatDateTime(mCtx, bucketDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                        | DateUtils.FORMAT_ABBREV_MONTH));

                        // We'll prepare for the children data while here
                        currentChildList = new ArrayList<HashMap<String, String>>();
                    }

                    currentChildList.add(addedFlight);
                }
            }

            // Add the last group if it was read in
            if (currentGroup != null) {
                mGroupData.add(currentGroup);
            }

            if (currentChildList != null) {
                mChildData.add(currentChildList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout for mSelectedTab and binds it to the fields. It reads mGroupData, so
     * populateFields must run first. Each call replaces the whole content view, so listeners are
     * attached again on the new views. The save and delete bar is wired only while the trip has no
     * row id.
     */
    private void loadView() {
        Util.displayControlMessages(this);

        switch (mSelectedTab) {
        case TAB_TRIP:
            setContentView(R.layout.single_trip_trip);

            // The unstored flight's update time also widens the range, since it is not among the
            // stored flights read by populateFields.
            if (mFlight != null && mFlight.mUpdated != null) {
                try {
                    Date updated = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);

                    if (mLastUpdated == null || updated.after(mLastUpdated)) {
                        mLastUpdated = updated;
                    }
                    
                    if (mEarliestLastUpdate == null || updated.before(mEarliestLastUpdate)) {
                        mEarliestLastUpdate = updated;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            mTripHeaderText = (TextView) findViewById(R.id.tripheader);
            mTripHeaderText.setText(mName);

            mDateText = (TextView) findViewById(R.id.date);
            // Shown without the year; mDate comes from the last calculateTripDates result.
            mDateText.setText(Util.dateStringLocaleNoYear(mDate, mCtx));

            mListView = (ExpandableListView) findViewById(R.id.list);
            View emptyText = findViewById(R.id.noflightsintrip);

            mUpdatingText = (TextView) findViewById(R.id.updating);
            mUpdatedLabelText = (TextView) findViewById(R.id.updatedlabel);
            mUpdatedText = (TextView) findViewById(R.id.lastupdated);

            // With no headers, the list and the update labels are hidden and the empty text is
            // shown instead.
            if (mGroupData.size() > 0) {
                // Group rows bind "date" to R.id.text. Child rows bind each "from" key to the view
                // id in the same position, so "notes" goes to notesicon, "departdata" to depart
                // and "icon" to icon; the two arrays must stay the same length and order.
                mAdapter = new ImageExpandableListAdapter(this, mGroupData, R.layout.single_trip_date_row,
                        new String[] { "date" }, new int[] { R.id.text }, mChildData,
                        R.layout.single_trip_flight_row, new String[] { "notes", "alert", "calendar", "airline",
                                "flightnumber", "status", "route", "departlabel", "departdata", "arrivelabel",
                                "arrivedata", "updated", "icon" }, new int[] { R.id.notesicon, R.id.alerticon,
                                R.id.calendaricon, R.id.airline, R.id.flightnumber, R.id.status, R.id.route,
                                R.id.departlabel, R.id.depart, R.id.arrivelabel, R.id.arrive, R.id.updated,
                                R.id.icon });

                mListView.setAdapter(mAdapter);

                // For now, we're always expanding the groups
                for (int i = 0; i < mGroupData.size(); i++) {
                    mListView.expandGroup(i);
                }

                // A stored row, one with "_id", opens SingleFlight by row id. The unstored row has
                // no "_id" and opens SingleFlight with mFlight's data copied into the intent.
                // "calling_page" 1 and the offline flag go along in both cases.
                mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                            long id) {
                        Intent i = new Intent(mCtx, SingleFlight.class);
                        i.putExtra("offline", mOffline);
                        i.putExtra("calling_page", 1);

                        ArrayList<HashMap<String, String>> group = mChildData.get(groupPosition);
                        HashMap<String, String> child = group.get(childPosition);

                        if (child.containsKey("_id")) {
                            long rowId = Long.parseLong(child.get("_id"));

                            // We want to know if we get a result back so really use startActivityForResult
                            i.putExtra("_id", rowId);
                            startActivityForResult(i, ACTIVITY_DEFAULT);
                        } else {
                            if (mFlight != null) {
                                i = mFlight.populateIntent(i);
                                startActivityForResult(i, ACTIVITY_DEFAULT);
                                return true;
                            }
                        }

                        return false;
                    }
                });

                // Re-expanding at once means a header can never stay collapsed.
                mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                    @Override
                    public void onGroupCollapse(int groupPosition) {
                        mListView.expandGroup(groupPosition);
                    }
                });

                // Group headers report child position -1 and get no menu; a flight row gets a
                // delete item naming its route and a cancel item.
                mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

                        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
                        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

                        if (childPos != -1) {
                            StringBuilder sb = new StringBuilder(getString(R.string.delete_flight));
                            sb.append(" \"");

                            ArrayList<HashMap<String, String>> children = mChildData.get(groupPos);
                            HashMap<String, String> child = children.get(childPos);

                            sb.append(child.get("route"));
                            sb.append("\"");

                            menu.add(0, DELETE_ID, 0, sb.toString());
                            menu.add(0, CANCEL_ID, 1, R.string.cancel);
                        }
                    }
                });

                mListView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                mUpdatingText.setVisibility(View.GONE);
                mUpdatedLabelText.setVisibility(View.VISIBLE);
                mUpdatedText.setVisibility(View.VISIBLE);

                // The label turns red with the offline text when mOffline is true. With no update
                // time at all, the plain offline label is shown and the time is blank.
                if (mLastUpdated != null) {
                    if (mOffline) {
                        mUpdatedLabelText.setText(R.string.offline_colon);
                        mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
                    } else {
                        mUpdatedLabelText.setText(R.string.updated_colon);
                        mUpdatedLabelText.setTextColor(getResources().getColor(R.color.white));
                    }

                    StringBuilder updatedText = new StringBuilder();
                    updatedText.append(Util.formatUpdatedBottomTime(mLastUpdated, mCtx));
                    mUpdatedText.setText(updatedText.toString());
                } else {
                    mUpdatedLabelText.setText(R.string.offline);
                    mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
                    mUpdatedText.setText("");
                }
            } else {
                mListView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                mUpdatingText.setVisibility(View.GONE);
                mUpdatedLabelText.setVisibility(View.GONE);
                mUpdatedText.setVisibility(View.GONE);
            }

            break;
        case TAB_INFO:
            // The Info tab edits are not written back as they happen; saveTrip copies them into
            // mName and mNotes at save, tab switch, refresh and state save.
            setContentView(R.layout.single_trip_info);

            mNameText = (EditText) findViewById(R.id.name);
            mNameText.setText(mName);

            mStartDateText = (TextView) findViewById(R.id.startdate);

            View startLayout = findViewById(R.id.startdatelayout);
            startLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupDialog(DATE_DIALOG_START);
                }
            });

            if (mStartDate != null) {
                try {
                    Date date = Flight.DATECOMPAREFORMAT.parse(mStartDate);
                    StringBuilder sb = new StringBuilder();
                    // Date.getDay gives 0 for Sunday through 6 for Saturday, so adding 1 gives the
                    // 1 to 7 range passed to getDayOfWeekAbbrev. A Sunday start date gives 1.
                    sb.append(Util.getDayOfWeekAbbrev(date.getDay() + 1)).append(", ")
                            .append(DateUtils.formatDateTime(mCtx, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

                    mStartDateText.setText(sb.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            mEndDateText = (TextView) findViewById(R.id.enddate);

            View endLayout = findViewById(R.id.enddatelayout);
            endLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupDialog(DATE_DIALOG_END);
                }
            });

            if (mEndDate != null) {
                try {
                    Date date = Flight.DATECOMPAREFORMAT.parse(mEndDate);
                    StringBuilder sb = new StringBuilder();
                    sb.append(Util.getDayOfWeekAbbrev(date.getDay() + 1)).append(", ")
                            .append(DateUtils.formatDateTime(mCtx, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

                    mEndDateText.setText(sb.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            mNotesText = (EditText) findViewById(R.id.notes);

            // Returning false leaves the touch unconsumed, so the EditText still handles it as
            // usual.
            mNotesText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });

            mNotesText.setText(mNotes);

            View bottomBar = findViewById(R.id.bottombar);

            // Trip detail info page has too much on it for small screen tablets
            boolean landscapeTabletLowRes = ((Util.getOrientation(this) == 2)
                    && Util.isLowRes(this) && Util.isTablet(this));

            if (landscapeTabletLowRes) {
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                }
            } else {
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            }

            break;
        default:
            break;
        }

        TextView addTripText = (TextView) findViewById(R.id.addtripheader);

        View buttonview = findViewById(R.id.buttonbar);

        // An unsaved trip gets the add-trip header and the save and delete bar. A saved trip hides
        // them, and its changes are written by saveState(false) in onPause.
        if (mRowId == null || mRowId == 0) {
            if (addTripText != null) {
                addTripText.setVisibility(View.VISIBLE);
            }

            if (buttonview != null) {
                buttonview.setVisibility(View.VISIBLE);
            }

            mSaveButton = (Button) findViewById(R.id.savebutton);

            // Saving writes the trip through saveState(true), which gives mRowId its value. It
            // then rebuilds the data, returns to the Trip tab and reloads the view. Because mRowId
            // is now set, that reload hides the save bar.
            mSaveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mLastUpdated == null) {
                        try {
                            if (mFlight != null && mFlight.mUpdated != null && !mFlight.mUpdated.equals("")) {
                                mLastUpdated = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // Hide the soft keyboard if one of the info fields has it
                    if (mSelectedTab == TAB_INFO) // info tab
                    {
                        if (mNameText.isInputMethodTarget()) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);
                        } else if (mNotesText.isInputMethodTarget()) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
                        }
                    }

                    saveState(true);

                    populateFields();

                    mSelectedTab = TAB_TRIP;

                    ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        ab.setSelectedNavigationItem(mSelectedTab);
                    }

                    loadView();

                    // The Share menu item is only inflated for saved trips. Add it now.
                    mOptionsMenuInflater.inflate(R.menu.share, mOptionsMenu);
                }
            });

            mDeleteButton = (Button) findViewById(R.id.deletebutton);

            // With no name yet, the delete button is labelled cancel; the click handler is the
            // same either way.
            if (mName == null || mName.equals("")) {
                mDeleteButton.setText(R.string.cancel);
            }

            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A stored trip row is deleted first. Clearing mFlight and mName afterwards
                    // makes the saveState(false) call in onPause, which runs during finish, write
                    // nothing, because saveState needs a non-null name.
                    if (mRowId != null) {
                        if (mDbHelper == null) {
                            mDbHelper = new FlightViewDbHelper(mCtx);
                            mDbHelper.open();
                        }

                        mDbHelper.deleteTrip(mRowId, mDeleteTripHandler);
                        mDbHelper.close();
                        mDbHelper = null;
                    }

                    mFlight = null;
                    mName = null;

                    SingleTrip.this.finish();
                }
            });
        } else {
            // A saved trip hides the save and delete bar. mSaveButton is set to null, which makes
            // later saveState(false) calls write the trip.
            View savedeletebar = findViewById(R.id.savedeletebar);
            savedeletebar.setVisibility(View.GONE);
            mSaveButton = null;

            if (addTripText != null) {
                addTripText.setVisibility(View.GONE);
            }

            if (buttonview != null) {
                buttonview.setVisibility(View.GONE);
            }
        }

        // The ad layout is reloaded after every content view change, since setContentView replaced
        // the views.
        mAdHelper.loadAdLayout();
    }

    /**
     * Copies the Info tab text into the fields. On the Trip tab the fields keep their last values;
     * cleanup sets mNotesText to null, which skips the notes copy.
     */
    private void saveTrip() {
        if (mNameText != null) {
            mName = mNameText.getText().toString();
        }

        if (mNotesText != null) {
            mNotes = mNotesText.getText().toString();
        }
    }

    /**
     * Refreshes every stored flight of the trip on a background thread. isTimer selects the silent
     * handler and suppresses the progress dialog. For a trip without a row id, a non-timer call
     * only rebuilds the view.
     */
    private void updateFlights(boolean isTimer) {
        Log.d(TAG, "updateFlights() - begin");

        if (mRowId == null && !isTimer) {
            // an unsaved trip has nothing to refresh, so the view is reset at once
            populateFields();
            loadView();
        }

        // Only a stored trip can have stored flights to refresh.
        if (mRowId != null) {
            if (mDbHelper == null) {
                mDbHelper = new FlightViewDbHelper(this);
                mDbHelper.open();
            }

            List<Map<String, String>> flights = null;

            try {
                flights = mDbHelper.fetchFlightsInTrip(mRowId);
            } catch (Exception e) {
                Log.e(TAG, "Exception fetching flights in trip for refresh", e);
            } finally {
                mDbHelper.close();
                mDbHelper = null;
            }

            // The progress dialog is shown only for a manual refresh and not while finishing. It
            // can be cancelled, and cancelling puts the "updated" labels back in place of the
            // updating text.
            if (flights != null && flights.size() != 0) {
                if (!isTimer && !isFinishing()) {
                    Log.d(TAG, "SHOWING PROGRESS DIALOG");

                    mProgress = ProgressDialog.show(mCtx, "", "Refreshing flights...",
                            true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (mUpdatingText != null) {
                                        mUpdatingText.setVisibility(View.GONE);
                                    }
                                    
                                    if (mUpdatedLabelText != null) {
                                        mUpdatedLabelText.setVisibility(View.VISIBLE);
                                    }
                                    
                                    if (mUpdatedText != null) {
                                        mUpdatedText.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                }

                Log.d(TAG, "Found " + flights.size() + " flights to update.");

                // The two lists are filled in step, so query i and info i describe the same
                // flight; RefreshRunnable reads them by the same index.
                List<String> flightsToRefresh = new ArrayList<String>();
                List<FlightQueryInfo> infoToRefresh = new ArrayList<FlightQueryInfo>();
                
                for (Map<String, String> flightMap : flights) {
                    String predicate = flightMap.get("query");
                    flightsToRefresh.add(Util.getQuery(mCtx, predicate));
                    String apiId = flightMap.get("apiid");
                    String arriveCompareUtc = flightMap.get("arrivecompareutc");
                    String status = flightMap.get("status");
                    String rowIdStr = flightMap.get("_id");
                    // A missing or empty "_id" leaves -1 in the query info.
                    long rowId = -1;
                    if (rowIdStr != null && !rowIdStr.equals("")) {
                        rowId = Long.valueOf(rowIdStr);
                    }
                    
                    FlightQueryInfo info = new FlightQueryInfo(apiId, rowId, arriveCompareUtc, status);
                    infoToRefresh.add(info);
                }

                Handler handler = null;
                if (!isTimer) {
                    handler = mRefreshHandler;
                } else {
                    handler = mRefreshSilentHandler;
                }
                
                // The queries run on a new thread. The chosen handler brings the result back to
                // the UI thread, where refreshHandlerCommon rebuilds the view.
                Runnable refreshRunnable = new RefreshRunnable(mCtx, flightsToRefresh, handler, infoToRefresh);
                Thread thread = new Thread(refreshRunnable);
                thread.start();
            } else {
                // With no flights, the view is rebuilt at once; no handler runs, so mLastRefresh
                // and the timer stay as they were.
                Log.d(TAG, "No flights found to update");

                populateFields();
                loadView();
            }
        }

        Log.d(TAG, "updateFlights() - end");
    }
    
    /**
     * Runs on the UI thread for each refresh result. It closes the progress dialog and, for a
     * manual refresh only, shows the offline message sent as msg.obj with what 1. It records the
     * refresh time and rebuilds the tab. A manual refresh also replaces the timer so the next
     * timed refresh is based on this new mLastRefresh.
     */
    private void refreshHandlerCommon(Message msg, boolean silentMode) {
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mProgress = null;
        }

        if (msg.what == 1 && !silentMode) {
            String m = (String) msg.obj;

            if (m != null && !m.equals("")) {
                Intent dlg = new Intent(mCtx, ModalDialog.class);
                dlg.putExtra("message", m);
                dlg.putExtra("button", "OK");
                startActivity(dlg);
            }
        }

        mLastRefresh = new Date();
        Log.d(TAG, "refreshHandlerCommon() - setting new last refresh time: " + mLastRefresh);

        populateFields();
        loadView();
        
        // When this event is fired by the timer task, don't go back into loop
        if (!silentMode) {
            destroyTimer();
            createTimer();
        }
    }

    /**
     * Opens the CalendarView picker for the start or end date with bounds that keep the trip
     * around its flights. The start picker gets "latest", the earliest start the flights allow,
     * and the end picker gets "earliest". With no flights at all, the bounds are dropped and any
     * date can be picked.
     */
    private void setupDialog(int id) {
        HashMap<String, String> updatedTripDates = new HashMap<String, String>();
        int numFlights = 0;
        Date minDate = null;
        Date maxDate = null;

        try {
            // The unstored flight counts as a flight only when it has a departure compare time;
            // its times start the bounds before the stored flights are considered.
            if (mFlight != null) {
                if (mFlight.mDepartCompare != null) {
                    numFlights++;
                    minDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
                    updatedTripDates.put("startdate", mFlight.mDepartCompare);
                }

                if (mFlight.mArriveCompare != null) {
                    maxDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mArriveCompare);
                    updatedTripDates.put("enddate", mFlight.mArriveCompare);
                }
            }

            if (mRowId != null) {
                // We have an existing trip so need to consider boundaries of flights currently already in it
                if (mDbHelper == null) {
                    mDbHelper = new FlightViewDbHelper(mCtx);
                    mDbHelper.open();
                }

                // For a stored trip the bounds come from calculateTripDates, given the unstored
                // flight's times, and replace the ones set above.
                updatedTripDates = mDbHelper.calculateTripDates(mRowId, minDate, maxDate, false, false,
                        mUpdateTripHandler);
                List<Map<String, String>> flights = mDbHelper.fetchFlightsInTrip(mRowId);
                mDbHelper.close();
                mDbHelper = null;

                if (flights != null) {
                    numFlights += flights.size();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (numFlights == 0) {
            updatedTripDates = null;
        }

        // Defaults to now when the trip has no date for that end or its text fails to parse.
        Date d = new Date();

        switch (id) {
        case DATE_DIALOG_START:
            if (mStartDate != null) {
                try {
                    d = Flight.DATECOMPAREFORMAT.parse(mStartDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Intent startDate = new Intent(mCtx, CalendarView.class);
            startDate.putExtra("date", d.getTime());

            if (updatedTripDates != null) {
                if (updatedTripDates.get("startdate") != null) {
                    try {
                        startDate.putExtra("latest", Flight.DATECOMPAREFORMAT.parse(
                                updatedTripDates.get("startdate")).getTime());
                        startDate
                                .putExtra(
                                        "latest_message",
                                        "Cannot set trip start date later than earliest flight's depart date or trip end date.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            startActivityForResult(startDate, ACTIVITY_STARTDATE);
            break;
        case DATE_DIALOG_END:
            if (mEndDate != null) {
                try {
                    d = Flight.DATECOMPAREFORMAT.parse(mEndDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Intent endDate = new Intent(mCtx, CalendarView.class);
            endDate.putExtra("date", d.getTime());

            if (updatedTripDates != null) {
                if (updatedTripDates.get("enddate") != null) {
                    try {
                        endDate.putExtra("earliest", Flight.DATECOMPAREFORMAT.parse(
                                updatedTripDates.get("enddate")).getTime());
                        endDate.putExtra("earliest_message",
                                "Cannot set trip end date earlier than latest flight's arrive date or trip start date.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            startActivityForResult(endDate, ACTIVITY_ENDDATE);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case DELETE_ID:
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

            if (childPos != -1) {
                ArrayList<HashMap<String, String>> children = mChildData.get(groupPos);
                HashMap<String, String> child = children.get(childPos);

                if (child.containsKey("_id")) {
                    long idLong = Long.parseLong(child.get("_id"));

                    UtilFlight flight = null;

                    try {
                        if (mDbHelper == null) {
                            mDbHelper = new FlightViewDbHelper(mCtx);
                            mDbHelper.open();
                        }

                        // Fetched before deleteFlight, since the stored data is gone afterwards.
                        // If either call throws, flight may stay null and the alert is left as it
                        // is.
                        flight = new UtilFlight(mDbHelper.fetchFlight(idLong));
                        mDbHelper.deleteFlight(idLong, mDeleteFlightHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mDbHelper.close();
                        mDbHelper = null;
                    }

                    if (Util.isGCMCapable(mCtx)) {
                        if (flight != null) {
                            Log.d(TAG,
                                    "context menu delete - c2dm disable alert call for acid=" + flight.mAirline
                                            + flight.mFlightNumber);
                            FNASRegistrar.disableAlert(mCtx, flight);
                        } else {
                            Log.d(TAG, "flight lookup failed, not able to disable C2DM alert");
                        }
                    }
                } else {
                    // The row without "_id" is the unstored flight, so dropping mFlight removes it
                    // from the list and from any later save.
                    mFlight = null;
                }

                populateFields();
                loadView();
            }
            break;
        default:
            break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Turn off the timer per onPause
        destroyTimer();

        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mProgress = null;
        }
        
        saveState(false);

        cleanup();
    }

    /**
     * Detaches the listeners set by loadView. The tab handlers call it before rebuilding the
     * content view. The start and end date layouts are looked up again, since only the Info tab
     * has them.
     */
    protected void cleanup() {
        Util.clearDrawableCallback(this, R.id.airscape);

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

        View startLayout = findViewById(R.id.startdatelayout);
        if (startLayout != null) {
            startLayout.setOnClickListener(null);
        }

        View endLayout = findViewById(R.id.enddatelayout);
        if (endLayout != null) {
            endLayout.setOnClickListener(null);
        }
    }

    /**
     * Only one timer exists at a time; if one is running, this call does nothing.
     * createRefreshTimer receives the base time and the task.
     */
    private void createTimer() {
        Log.i("SingleTrip", "create timer - begin");

        if (mTimer == null) {
            // Base the timer on the last refresh, or else on the earliest flight update
            Date d = mEarliestLastUpdate;
            
            // The last refresh wins over the earliest flight update. Both may be null, and then
            // createRefreshTimer gets null.
            if (mLastRefresh != null) {
                Log.d(TAG, "Creating timer using last refresh time: " + mLastRefresh);
                d  = mLastRefresh;
            } else {
                Log.d(TAG, "Creating timer using earliest last update time: " + mEarliestLastUpdate);
            }
            
            mTimer = createRefreshTimer(new TripTimerTask(), d);
        }

        Log.i("SingleTrip", "create timer - end");
    }

    /**
     * cancel stops future runs, and purge drops the cancelled task from the queue before the timer
     * is let go.
     */
    private void destroyTimer() {
        if (mTimer != null) {
            Log.i("SingleTrip", "stopping timer");

            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer's own thread, not on the UI thread, so the refresh is posted to the UI
     * thread: it can rebuild and touch the views.
     */
    private class TripTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.i("SingleTrip", "refreshing via timer");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The true flag sends the result to the silent handler, which neither shows
                    // messages nor restarts the timer.
                    updateFlights(true);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        populateFields();
        
        if (mImmediateSave) {
            if (mFlight != null) {
                Log.d(TAG, "saving flight to trip immediately: " + mFlight.mAirline + mFlight.mFlightNumber);
            }
            
            saveState(true);
        }
        
        // Cleared even when the flag was already false, so a later resume never saves again on
        // account of the extra.
        mImmediateSave = false;

        loadView();

        // Start up the timer per onResume
        createTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("SingleTrip", "onConfigurationChanged() called");

        populateFields();
        loadView();

        super.onConfigurationChanged(newConfig);
        
        Log.d("SingleTrip", "onConfigurationChanged() complete");
    }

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

        this.saveTrip();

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
     * Writes the trip only when the save button asked for it or the trip is already saved (no save
     * button), and only when it has a name. A new trip is created together with the unstored
     * flight. A stored trip is updated and the unstored flight is added to it. Once the flight is
     * written, its alert is enabled and mFlight is cleared so it is not written twice.
     */
    private void saveState(boolean calledFromSave) {
        saveTrip();

        if ((calledFromSave || mSaveButton == null) && mName != null) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("name", mName);
            initialValues.put("startdate", mStartDate);
            initialValues.put("enddate", mEndDate);
            initialValues.put("notes", mNotes);

            if (mRowId == null) {
                Vector<ContentValues> flights = null;

                if (mFlight != null && mFlight.mAirline != null) {
                    flights = new Vector<ContentValues>();

                    ContentValues content = new ContentValues();
                    content = mFlight.populateContentValues(content);

                    flights.add(content);
                }

                if (mDbHelper == null) {
                    mDbHelper = new FlightViewDbHelper(mCtx);
                    mDbHelper.open();
                }

                mRowId = mDbHelper.createTrip(initialValues, flights, mCreateTripHandler);
                mDbHelper.close();
                mDbHelper = null;

                // A row id of zero or less counts as a failed create. The trip stays unsaved and
                // mFlight is kept, and the alert step is skipped.
                if (mRowId <= 0) {
                    mRowId = null;
                    return;
                }
            } else {
                initialValues.put("_id", mRowId);

                if (mDbHelper == null) {
                    mDbHelper = new FlightViewDbHelper(mCtx);
                    mDbHelper.open();
                }

                mDbHelper.updateTrip(initialValues, mUpdateTripHandler);

                if (mDbHelper != null) {
                    mDbHelper.close();
                }

                mDbHelper = null;

                // The flight row is tied to the trip through the "trip" value before the flight's
                // own values are added.
                if (mFlight != null && mFlight.mAirline != null) {
                    initialValues.clear();
                    initialValues.put("trip", mRowId);
                    initialValues = mFlight.populateContentValues(initialValues);

                    try {
                        if (mDbHelper == null) {
                            mDbHelper = new FlightViewDbHelper(mCtx);
                            mDbHelper.open();
                        }

                        mDbHelper.createFlight(initialValues, mAddFlightToTripHandler);
                        mDbHelper.close();
                        mDbHelper = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (mFlight != null && mFlight.mAirline != null) {
                if (Util.isGCMCapable(mCtx)) {
                    Log.d(TAG, "saveState() - enabling alerts for acid=" + mFlight.mAirline + mFlight.mFlightNumber);
                    FNASRegistrar.enableAlert(mCtx, mFlight);
                }

                mFlight = null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflate = getSupportMenuInflater();
        inflate.inflate(R.menu.refresh, menu);
        inflate.inflate(R.menu.add_flight, menu);

        if (mRowId != null) {
            inflate.inflate(R.menu.share, menu);
        }

        mOptionsMenu = menu;
        mOptionsMenuInflater = inflate;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = ActionBarHelper.onOptionsItemSelected(this, item,
                FlightViewPhoneActivity.class);

        switch (item.getItemId()) {
        case R.id.menu_add_flight:
            handleAddFlight();
            break;
        case R.id.menu_refresh:
            handleRefresh();
            break;
        case R.id.menu_share:
            handleShare();
            break;
        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Shows the updating text in place of the update labels and keeps any Info tab edits before
     * starting a manual refresh.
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

    /**
     * Opens the main activity at tab index 2 with this trip's name and id, so a flight can be
     * picked for this trip.
     */
    protected void handleAddFlight() {
        Intent i = new Intent(mCtx, FlightViewPhoneActivity.class);
        i.putExtra("offline", mOffline);
        i.putExtra("selectedTripName", mName);
        i.putExtra("selectedTripId", mRowId);
        i.putExtra("selected_tab", 2);
        startActivityForResult(i, ACTIVITY_DEFAULT);
    }

    /**
     * Does nothing for a trip without a row id, since there is nothing stored to share.
     */
    protected void handleShare() {
        if (mRowId != null) {
            ShareDialogFragment sdf = new ShareDialogFragment();
            sdf.setTrip(mRowId);
            sdf.show(getSupportFragmentManager(), "share_trip_dialog");
        }
    }

    @Override
    protected void onDestroy() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
        case ACTIVITY_STARTDATE:
            // The picked day is moved to midnight and stored. With the "both" flag, a start after
            // the end date also moves the end date to the same day; for example, start day 10 with
            // end day 8 gives both day 10. The header date is then recomputed and the trip is
            // saved with saveState(false). If mEndDate is null, the parse throws and the catch
            // skips the recompute and the save.
            if (intent != null && intent.hasExtra("date")) {
                Date d = new Date(intent.getLongExtra("date", 0));
                d.setHours(0);
                d.setMinutes(0);
                d.setSeconds(0);
                mStartDate = Flight.DATECOMPAREFORMAT.format(d);

                StringBuilder sb = new StringBuilder();

                sb.append(Util.getDayOfWeekAbbrev(d.getDay() + 1));
                sb.append(", ").append(Util.getMonthAbbrev(d.getMonth()));
                sb.append(" ").append(d.getDate());

                if (mStartDateText != null) {
                    mStartDateText.setText(sb.toString());
                }

                try {
                    Date endDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);

                    if (intent.hasExtra("both") && intent.getBooleanExtra("both", false) && d.after(endDate)) {
                        endDate = d;
                        mEndDate = mStartDate;

                        if (mEndDateText != null) {
                            mEndDateText.setText(sb.toString());
                        }
                    }

                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(mCtx);
                        mDbHelper.open();
                    }

                    HashMap<String, String> newDates = mDbHelper.calculateTripDates(
                            (mRowId != null) ? mRowId : -1, d, endDate, true, false, mUpdateTripHandler);

                    mDbHelper.close();
                    mDbHelper = null;

                    mDate = newDates.get("date");

                    saveState(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case ACTIVITY_ENDDATE:
            // Mirrors the start date case. With the "both" flag, an end date before the start date
            // also moves the start date to the same day. Then the header date is recomputed and
            // saved; a null mStartDate makes the parse throw and skips those steps.
            if (intent != null && intent.hasExtra("date")) {
                Date d = new Date(intent.getLongExtra("date", 0));
                d.setHours(0);
                d.setMinutes(0);
                d.setSeconds(0);

                mEndDate = Flight.DATECOMPAREFORMAT.format(d);

                StringBuilder sb = new StringBuilder();

                sb.append(Util.getDayOfWeekAbbrev(d.getDay() + 1));
                sb.append(", ").append(Util.getMonthAbbrev(d.getMonth()));
                sb.append(" ").append(d.getDate());

                if (mEndDateText != null) {
                    mEndDateText.setText(sb.toString());
                }

                try {
                    Date startDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);

                    if (intent.hasExtra("both") && intent.getBooleanExtra("both", false) && d.before(startDate)) {
                        startDate = d;
                        mStartDate = mEndDate;

                        if (mStartDateText != null) {
                            mStartDateText.setText(sb.toString());
                        }
                    }

                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(mCtx);
                        mDbHelper.open();
                    }

                    HashMap<String, String> newDates = mDbHelper.calculateTripDates(
                            (mRowId != null) ? mRowId : -1, startDate, d, true, false, mUpdateTripHandler);

                    mDbHelper.close();
                    mDbHelper = null;

                    mDate = newDates.get("date");

                    saveState(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        default:
            // Process everything else
            if (intent != null && intent.hasExtra("offline")) {
                mOffline = intent.getBooleanExtra("offline", false);

                Intent i = new Intent();
                i.putExtra("offline", mOffline);
                setResult(RESULT_OK, i);
            }
            break;
        }
    }

    /**
     * Returns a new map on each call with the single "pageid" entry "ST".
     */
    public Map<String, String> getDfpTargetingParameters() {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("pageid", "ST");
        return res;
    }
    
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        switch (tab.getPosition()) {
        case 0:
            tripTabSelected();
            break;
        case 1:
            infoTabSelected();
            break;
        }
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        
    }
    
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        
    }
    
    /**
     * Coming from the Info tab, the keyboard is closed and the edits are copied into the fields
     * before the rebuild replaces those views. mNameText is set whenever the Info tab was the last
     * one shown.
     */
    protected void tripTabSelected() {
        if (mSelectedTab == TAB_INFO) // info tab
        {
            if (mNameText.isInputMethodTarget()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);
            } else if (mNotesText.isInputMethodTarget()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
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
     * Detaches the old listeners, rebuilds the data and loads the Info layout.
     */
    protected void infoTabSelected() {
        mSelectedTab = TAB_INFO;
        cleanup();
        populateFields();
        loadView();
    }
    
    /**
     * Refreshes flights off the UI thread. Each query text is run one by one by building a
     * FlightQuery with the info at the same index, and its success and offline flags are read
     * right after. One message goes back to the handler at the end: what 1 with the offline text,
     * or an empty what 0. Nothing is sent when mQueries is null.
     */
    static class RefreshRunnable implements Runnable {
        private static final String TAG = SingleTrip.TAG + "." + RefreshRunnable.class.getSimpleName();
        
        Context mContext = null;
        List<String> mQueries = null;
        Handler mHandler = null;
        List<FlightQueryInfo> mInfoList = null;

        public RefreshRunnable(Context ctx, List<String> queries, Handler handler, 
                List<FlightQueryInfo> infoList) {
            mContext = ctx;
            mQueries = queries;
            mHandler = handler;
            mInfoList = infoList;
        }

        @Override
        public void run() {
            if (mQueries != null) {
                String message = null;

                for (int i = 0; i < mQueries.size(); i++) {
                    String query = mQueries.get(i);
                    FlightQueryInfo info = mInfoList.get(i);
                    
                    FlightQuery queryObj = new FlightQuery(mContext, query, null, info);

                    if (queryObj.getSuccess()) {
                        Log.d(TAG, "run() - successfully refreshed flight: " + queryObj.getIdentifierFromUrl(query));
                    } else {
                        Log.d(TAG, "run() - failed to refresh flight: " + queryObj.getIdentifierFromUrl(query));
                    }

                    // Any query that found no connection triggers the offline warning
                    if (queryObj.getOffline()) {
                        message = "No Internet access. Flight information may be outdated.";
                    }
                }

                if (message != null) {
                    Message m = Message.obtain(mHandler, 1, message);
                    mHandler.sendMessage(m);
                } else {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }
    }
    
}
