/*
 * Shows one flight in a tabbed activity with three views: details, a downloaded route map, and
 * booking info with notes and an alert switch. It finds the flight by saved row id, by a bundle in
 * the launching intent, or by saved instance state, and fills in missing status from the local
 * database. Every display change goes through loadView(), which inflates the layout again and
 * draws the body chosen by mTab; cleanup() must run first to detach listeners from the old views.
 * Refreshes run through FlightQuery and come back on Handlers to refreshHandlerCommon(), and a
 * java.util.Timer starts a silent refresh every five minutes. Note and alert edits collect in
 * mNew* fields until updateFlight() writes them to the database on tab switches, pause, back key,
 * refresh and state save.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.common.DownloadFlightMapTask;
import com.belnovia.common.HybridMapHelper;
import com.belnovia.dialog.AirportNavigationDialogFragment;
import com.belnovia.dialog.SaveFlightDialogFragment;
import com.belnovia.dialog.ShareDialogFragment;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.gcm.FNASRegistrar;
import com.belnovia.phone.FlightViewPhoneActivity;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays several listener roles at once. As a TabListener it swaps the visible tab body. As both a
 * DialogInterface click listener and a list item click listener it turns a chosen trip-chooser
 * position into an add-to-trip action. As the save-flight dialog listener it gets the choice
 * between reusing a known trip and picking another.
 */
public class SingleFlight extends BaseSherlockActivity implements ActionBar.TabListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, SaveFlightDialogFragment.SaveFlightDialogListener {

    private static final String TAG = SingleFlight.class.getSimpleName();
    /* Activity IDs */
    public static final int ACTIVITY_TRIPCHOOSER = 0;
    public static final int ACTIVITY_DEFAULT = 1;
    public static final int ACTIVITY_OPTIONS = 2;
    public static final int ACTIVITY_SELECTEDTRIP = 3;
    public static final int ACTIVITY_TRIPCHOOSER_DEBUG = 100;
    /* Identifies the calling page */
    public static final int PAGE_TOP = 0;
    /**
     * Values sent under the CALLING_PAGE extra. onCreate keeps the value it receives in
     * mPreviousPage. This activity sends PAGE_PREVFLIGHT when it opens a previous leg and
     * PAGE_TRIPDETAILS when it opens an airport screen.
     */
    public static final int PAGE_TRIPDETAILS = 1;
    public static final int PAGE_SEARCHFLIGHTS = 2;
    public static final int PAGE_FIDS = 3;
    public static final int PAGE_PREVFLIGHT = 4;
    public static final String CALLING_PAGE = "calling_page";
    /**
     * Maps each calling-page code to the activity class for that page. The static block below
     * fills it once with five entries, and PAGE_PREVFLIGHT maps back to this class. The map is
     * public and mutable, so any code can change it.
     */
    public static Map<Integer, Class<?>> activityMap = new HashMap<Integer, Class<?>>();
    static {
        activityMap.put(PAGE_TOP, FlightViewPhoneActivity.class);
        activityMap.put(PAGE_TRIPDETAILS, SingleTrip.class);
        activityMap.put(PAGE_SEARCHFLIGHTS, SearchFlights.class);
        activityMap.put(PAGE_FIDS, SingleAirport.class);
        activityMap.put(PAGE_PREVFLIGHT, SingleFlight.class);
    }
    /**
     * These values equal tab positions because onCreate adds Details, Map and Info in that order.
     * onTabSelected switches on the position with these constants, and the switch in loadView uses
     * the plain literals 0, 1 and 2 for the same tabs.
     */
    private final int TAB_DETAILS = 0;
    private final int TAB_MAP = 1;
    private final int TAB_OPTIONS = 2;
    /**
     * Bundle key for the last refresh time. The value is saved as a decimal string of epoch
     * milliseconds and read back with Long.valueOf in onCreate.
     */
    protected static String LAST_REFRESH_TIME = "lastRefreshTime";
    // Check for data refreshes every 5 minutes.
    private static long REFRESH_INTERVAL = 5 * 60 * 1000;
    /**
     * Used only by the random-date branch of addToTrip to pick a month.
     */
    private static Random rnd = new Random();
    /**
     * Set to this at the start of onCreate. It serves as the Context for helpers and intents, and
     * is cast to Activity where a dialog needs one.
     */
    private Context mCtx = null;
    // Automatic 5-min refresh support
    private Timer mTimer = null;
    /**
     * Boxed so that null can mean the tab is not yet known. onCreate takes it from saved state,
     * then from the intent, then falls back to TAB_MAP. An int from the intent outside 0 to 2
     * matches no case in loadView, so no tab body is set up for it.
     */
    private Integer mTab = null;
    /**
     * Database row id of the saved flight. Null or -1 means the flight is not saved. In that case
     * updateFlight writes nothing and the Info tab disables notes and alerts.
     */
    private Long mRowId = null;
    /**
     * The flight on screen. Database reads, refresh results and restored state replace it.
     * loadView finishes the activity when its airline or flight number is null or empty.
     */
    private UtilFlight mFlight = null;
    // Height of the title bar in pixels
    private int mTitleBarHeight = 0;
    // Height of the bottom bar in pixels for landscape mode
    private int mBottomBarHeightLandscape = 0;
    // Height of the bottom bar in pixels for portrait mode (since size can be variable)
    private int mBottomBarHeightPortrait = 0;
    // Height difference to adjust
    private int mHeightDifference = 0;
    // Height and width of the map to be downloaded
    private int mHeight = 0;
    private int mWidth = 0;
    // Details tab
    private TextView mDetailsText = null;
    private TextView mMapText = null;
    private TextView mOptionsText = null;
    private TextView mAirlineText = null;
    private TextView mFlightNumberText = null;
    private TextView mFlightStatusText = null;
    private View mDurationView = null;
    private TextView mDurationText = null;
    private View mAltitudeView = null;
    private TextView mAltitudeText = null;
    private View mSpeedView = null;
    private TextView mSpeedText = null;
    /**
     * The "updating" line and the "Updated:" label and time take turns on screen. Refresh and map
     * download show the first, and the progress-cancel listeners and the map task's onPostExecute
     * switch back to the other two.
     */
    private TextView mUpdatingText = null;
    private TextView mUpdatedLabelText = null;
    private TextView mUpdatedText = null;
    private View mAircraftView = null;
    private TextView mAircraftText = null;
    private TextView mDepartLabelsText = null;
    private TextView mDepartDataText = null;
    private TextView mDepartTermGateText = null;
    private TextView mArriveLabelsText = null;
    private TextView mArriveDataText = null;
    private TextView mDivertAirportText = null;
    private TextView mDivertLabelsText = null;
    private TextView mDivertDataText = null;
    private TextView mRecoverAirportText = null;
    private TextView mRecoverLabelsText = null;
    private TextView mRecoverDataText = null;
    private TextView mArriveTermGateText = null;
    private TextView mBaggageText = null;
    // Map tab
    private ProgressDialog mProgress = null;
    private ImageView mMap = null;
    private TextView mNoMapText = null;
    private TextView mNoMapConnectivityImage = null;
    /**
     * The map download in flight, if any. reloadMap and onConfigurationChanged cancel it before
     * anything else can replace it.
     */
    private DownloadFlightMapTask mDownloadTask = null;
    // Options tab
    private View mBookingInfoLabel = null;
    private View mConfirmationNumLayout = null;
    private TextView mConfirmationNumText = null;
    private View mRecordLocatorLayout = null;
    private TextView mRecordLocatorText = null;
    private View mClassLayout = null;
    private TextView mClassText = null;
    private View mBookingSiteLayout = null;
    private TextView mBookingSiteText = null;
    private View mBookingSiteUrlLayout = null;
    private TextView mBookingSiteUrlText = null;
    private View mBookingPhoneLayout = null;
    private TextView mBookingPhoneText = null;
    private ImageView mWorldmateLogoImage = null;
    private TextView mNotesText = null;
    private ToggleButton mAlertToggle = null;
    /**
     * Pending edits from the Info tab. populateFields seeds them from mFlight, the notes watcher
     * and the alert toggle change them, and updateFlight writes them when any of them differs from
     * mFlight.
     */
    private String mNewNotes = null;
    private String mNewAlert = null;
    private String mNewCalendar = null;
    // Set once onResume has run; tab selections before that skip loading ads
    private boolean mOnResumeCalled = false;
    /**
     * Boxed so that onCreate can tell it has not been set yet. After onCreate it is non-null, and
     * refresh results change it when the query's offline state differs.
     */
    private Boolean mOffline = null;
    // Flag from the "WMP" extra, used when building refresh queries
    private boolean mWMP = false;
    // Track the last time we refreshed the flight
    protected Date mLastRefresh = null;
    /**
     * Opened lazily right before each database call and then closed and set to null right away.
     * Each block therefore repeats the pattern: open if null, use, close, set to null.
     */
    private FlightViewDbHelper mDbHelper = null;
    /**
     * The latest query started. Its isRunning() state stops a second refresh or previous-flight
     * search from overlapping it.
     */
    private FlightQuery mFlightQuery = null;
    /**
     * Taken from the CALLING_PAGE extra. It stays 0, which equals PAGE_TOP, when the extra is
     * missing.
     */
    private int mPreviousPage = 0;
    /**
     * A single shared instance, so that cleanup can remove the exact watcher that the Info tab
     * added.
     */
    private NotesTextChangedListener mNotesWatcher = new NotesTextChangedListener();
    // For the 'add to your trip' dialog
    protected Dialog mTripSelectionDialog = null;
    protected SimpleAdapter mTripListAdapter = null;

    /**
     * Keeps mNewNotes in step with the notes field. Only onTextChanged does any work.
     */
    class NotesTextChangedListener implements TextWatcher {

        /* (non-Javadoc)
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(Editable s) {
        }

        /* (non-Javadoc)
         * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /* (non-Javadoc)
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Copies the whole current text, not just the changed span, so mNewNotes always holds
            // the full note. It also fires when loadView sets the stored notes in code, which
            // makes mNewNotes equal the saved value rather than counting as a change.
            mNewNotes = s.toString();
        }
    }

    /**
     * Runs on the Timer's own background thread, so it touches no views. It posts an empty message
     * so the refresh runs on the thread that created mTimerHandler.
     */
    private class FlightRefreshTimerTask extends TimerTask {

        /* (non-Javadoc)
         * @see java.util.TimerTask#run()
         */
        @Override
        public void run() {
            Log.d("SingleFlight", "FlightRefreshTimerTask.run()");
            // mTimerHandler is built while the activity's fields are set up, so its messages are
            // handled on the main thread, where refreshFlight can safely touch views.
            mTimerHandler.sendEmptyMessage( 0 );
        }
    }

    /**
     * Any message starts a silent refresh: no progress dialog, no offline alert, and the timer
     * schedule is left alone.
     */
    private Handler mTimerHandler = new Handler() {                                
    	public void handleMessage(Message msg) {
    	   refreshFlight(true);
    	}                                
    };

    /**
     * Passed to the database helper's updateFlight. A what of 1 is logged as success and any other
     * value as failure; nothing else reacts to the result.
     */
    private Handler mUpdateFlightHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "Update flight successful");
            } else {
                Log.d(TAG, "Update flight failed");
            }
        }
    };

    /**
     * Handler for all flight refreshes
     */
    private Handler mRefreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            // User-started refreshes. This path may show the offline dialog, and it restarts the
            // timer and reloads ads when done.
            refreshHandlerCommon(msg, false);
        }
    };

    /**
     * Handler for refreshes triggerred by the timer task ("silent" refreshes)
     */
    private Handler mRefreshSilentHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Timer-started refreshes. This path suppresses the offline dialog and keeps the
            // current timer schedule.
            refreshHandlerCommon(msg, true);
        }
    };

    /**
     * Handler for previous flights
     */
    private Handler mPreviousFlightHandler = new Handler() {
        // A null message or a what of 0 means the previous-flight query has finished. A what of 1
        // carries progress text in obj.
        public void handleMessage(Message msg) {
            if ( msg == null || msg.what == 0 ) {
                // check if Airline Status API availability has changed
                if (mOffline.booleanValue() != mFlightQuery.getOffline() ) {
                    mOffline = mFlightQuery.getOffline();
                    if (mOffline) {
                        Util.showInfoErrorDialog((Activity) mCtx, "", "No Internet access. Flight information may be outdated.");
                    }
                    // active API status changed -- notify previous screen to update status indicator
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("offline", mOffline);
                    setResult(RESULT_OK, returnIntent);
                }
                // get the results
                FlightResults results = mFlightQuery.getResults();
                Flight prevFlight = null;
                // check if it is valid
                if ( results != null && results.getNumFlights() > 0 ) {
                    // The loop does not stop at the first match, so the last matching result wins.
                    // If results two and three both arrive at this flight's departure airport,
                    // result three is opened.
                    for ( int i = 0; i < results.getNumFlights(); i++ ) {
                        Flight f = results.getFlight(i);
                        // the previous flight must arrive where the current flight departs
                        if ( f.getArrival().getAirportCode().equals(mFlight.mDepartAirport)) {
                            prevFlight = f;
                        }
                    }
                    if ( prevFlight != null ) {
                        // create a new instance of this activity
                        Intent i = new Intent( mCtx, SingleFlight.class );
                        // create a compatible flight object so that intent can be initialized
                        UtilFlight flight = new UtilFlight( mCtx, prevFlight );
                        // need to pass flight around as bundle per convention
                        i = flight.populateIntent( i );
                        // The WMP flag changes how the new instance builds its refresh queries.
                        // PAGE_PREVFLIGHT tells it which page launched it.
                        i.putExtra("WMP", true);
                        i.putExtra(SingleFlight.CALLING_PAGE, SingleFlight.PAGE_PREVFLIGHT);
                        mCtx.startActivity( i );
                    } else {
                        // With no match, nothing is opened, but the current view is still rebuilt
                        // below.
                        Log.e( "SingleFlight", "previousFlightHandler - no previous flights match origin of current flight" );
                    }
                }
                Log.d("SingleFlight", "refreshHandlerCommon() - schedDepart=" + mFlight.mSchedDepart);
                // The finishing steps match refreshHandlerCommon: dismiss progress, detach
                // listeners, then rebuild the layout without recycling the map bitmap.
                destroyProgress(mProgress);
                cleanup();
                Log.d("SingleFlight", "refreshHandlerCommon() - calling loadView()");
                loadView(false);
            } else if (msg.what == 1) {
                // Progress text goes into the dialog. It is dropped if no dialog exists, for
                // example when building the query failed before the dialog appeared.
                String messageString = (String)msg.obj;
                if (mProgress != null) {
                    mProgress.setMessage(messageString);
                }
            }
        }
    };


    /**
     * Works out the offline flag, the WMP flag, the flight and the starting tab from saved state
     * or intent extras, with saved state first. It then completes a partial flight from the
     * database, may start a refresh at once, and builds the three action bar tabs, whose selection
     * draws the first view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;
        Bundle extras = this.getIntent().getExtras();
        // Bundle.getBoolean returns false for a missing key, so any extras set the flag. Saved
        // state, read second, wins. The false default only applies when there are neither extras
        // nor saved state.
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

        if (extras != null) {
            mWMP = extras.getBoolean("WMP");
        }

        // Restoring always makes mTab non-null because getInt returns a primitive. The launch
        // branch below is therefore skipped when the activity is recreated.
        if (savedInstanceState != null) {
            mTab = savedInstanceState.getInt("tab");
            mRowId = (savedInstanceState.containsKey("_id")? savedInstanceState
                    .getLong("_id"): null);
            // Rebuilt from the fields that mFlight.populateBundle wrote in onSaveInstanceState.
            mFlight = new UtilFlight(savedInstanceState);
            mTitleBarHeight = savedInstanceState.getInt("titlebarheight");
            mBottomBarHeightLandscape = savedInstanceState.getInt("bottombarheightlandscape");
            mBottomBarHeightPortrait = savedInstanceState.getInt("bottombarheightportrait");
            mHeightDifference = savedInstanceState.getInt("heightdifference");
            // A missing or empty value leaves mLastRefresh null, so createTimer falls back to the
            // flight's update time.
            String timeString = savedInstanceState.getString(LAST_REFRESH_TIME);
            if (timeString != null && !timeString.equals("")) {
                long time = Long.valueOf(timeString);
                mLastRefresh = new Date(time);
            }
        }

        // On first launch, getInt yields 0 (Details) when extras exist without a "tab" key. With
        // no extras at all the ternary yields null, and the default below picks the Map tab.
        if (mTab == null) {
            mTab = (extras != null ? extras.getInt("tab") : null);
            mRowId = (extras != null && extras.containsKey("_id") ? extras
                    .getLong("_id") : null);

            // A saved row takes precedence over flight fields in the extras. The extras are used
            // only if no row was found.
            if (mRowId != null && mRowId != -1) {
                FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
                dbHelper.open();
                Cursor flight = dbHelper.fetchFlight(mRowId);
                if (flight != null) {
                    if (flight.getCount() > 0) {
                        mFlight = new UtilFlight(flight);
                    }
                    flight.close();
                }
                dbHelper.close();
            }

            // Extras that carry an "airline" key are read as a complete flight bundle.
            if (mFlight == null && extras != null
                    && extras.containsKey("airline")) {
                mFlight = new UtilFlight(extras);
            }

            String alert = null;
            if (extras != null) {
                alert = extras.getString("alert_received");
            }
            // When launched from a received alert, removes that notification from the tray. A
            // notification_id of 0, which getInt also returns for a missing key, is skipped.
            if (alert != null && !alert.equals("")) {
                Integer notificationId = null;
                if (extras != null) {
                   notificationId = extras.getInt("notification_id");
                }
                if (notificationId != null && notificationId != 0) {
                    NotificationManager notificationManager = (NotificationManager) this
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                }
            }
        }
        if (mTab == null) {
            mTab = TAB_MAP;
        }

        // If the flight has no status yet, load the stored copy of it
        if (mFlight != null && mFlight.mDepartAirport != null
                && !mFlight.mDepartAirport.equals("") && mFlight.mAirline != null
                && !mFlight.mAirline.equals("") && mFlight.mFlightNumber != null
                && !mFlight.mFlightNumber.equals("") && mFlight.mSchedDepart != null
                && !mFlight.mSchedDepart.equals("") && (mFlight.mFlightStatus == null || mFlight.mFlightStatus.equals("") ) ) {
            // Looks the flight up by departure airport, airline, flight number and scheduled
            // departure. mFlight is replaced only when such a row exists; otherwise the partial
            // flight stays as it is.
            FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
            dbHelper.open();

            Cursor flight = dbHelper.fetchFlight(mFlight.mDepartAirport,
                    mFlight.mAirline, mFlight.mFlightNumber, mFlight.mSchedDepart);
            if (flight != null) {
                if (flight.getCount() > 0) {
                    mFlight = new UtilFlight(flight);
                }
                flight.close();
            }
            dbHelper.close();
        }

        if ( extras != null ) {
            // A true requery extra starts a visible refresh before the tabs are built.
            boolean requery = extras.getBoolean("requery");
            if ( requery ) {
                refreshFlight(false);
            }
        }

        if (getIntent().getExtras() != null) {
            // -1 marks a missing extra, which keeps mPreviousPage at its default of 0.
            int previous = getIntent().getExtras().getInt( SingleFlight.CALLING_PAGE, -1 );
            if ( previous != -1 ) {
                mPreviousPage = previous;
            }
        }

        ActionBar ab = getSupportActionBar();
        if ( ab != null ) {
            // Adding the first tab selects it, which runs detailsTabSelected and sets mTab to
            // TAB_DETAILS. The requested tab is copied beforehand so it can be selected
            // afterwards.
            int requestedTab = mTab;
            setupActionBar(ab, "FlightView", true, true);
            ab.addTab( ab.newTab()
                 .setText( "Details")
                 .setTabListener(this));
            ab.addTab( ab.newTab()
                 .setText( "Map")
                 .setTabListener(this));
            ab.addTab( ab.newTab()
                 .setText( "Info")
                 .setTabListener(this));
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Selecting the tab by position calls onTabSelected, which loads that tab's view.
            ab.setSelectedNavigationItem(requestedTab);
        }

    } // end onCreate()

    /**
     * Skipped while the activity is finishing. The dialog can be cancelled; cancelling only
     * restores the "Updated" line and does not stop the running query.
     */
    private void createProgressRefresh() {
        if ( !this.isFinishing() ) {
            mProgress = ProgressDialog.show(mCtx, "", "Refreshing flight...",
                    true, true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mUpdatingText.setVisibility(View.GONE);
                            mUpdatedLabelText.setVisibility(View.VISIBLE);
                            mUpdatedText.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Same as createProgressRefresh but with search text. Cancelling again leaves the query
     * running; its result can still open the previous flight.
     */
    private void createProgressPreviousFlight() {
        if ( !this.isFinishing() ) {
            mProgress = ProgressDialog.show(mCtx, "", "Searching for previous flight...",
                true, true, new DialogInterface.OnCancelListener() {
                
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mUpdatingText.setVisibility(View.GONE);
                        mUpdatedLabelText.setVisibility(View.VISIBLE);
                        mUpdatedText.setVisibility(View.VISIBLE);
                    }
            });
        }
    }

    /**
     * Does nothing if a timer already exists. The first run is the last refresh plus five minutes;
     * else the parsed update time plus five minutes; else thirty seconds from now. Example: a last
     * refresh at time t gives a first run at t + 300000 ms and then one every 300000 ms. A first
     * run time already past runs at once, as java.util.Timer does.
     */
    private void createTimer () {
        Log.d("SingleFlight", "createTimer() - begin");
        if (mTimer == null) {
            mTimer = new Timer();
            Date startDate = null;
            // first try to set start date based on last REFRESH time
            if (mLastRefresh != null) {
                startDate = new Date(mLastRefresh.getTime() + REFRESH_INTERVAL);
                Log.d("SingleFlight", "createTimer() - next refresh set based on last REFRESH time");
            } else if (mFlight != null && mFlight.mUpdated != null) {
                // then try to set it based on last UPDATE time
                try {
                    Date updatedDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
                    startDate = new Date(updatedDate.getTime() + REFRESH_INTERVAL);
                    Log.d("SingleFlight", "createTimer() - next refresh set based on last UPDATE time");
                } catch (ParseException e) {
                    Log.e("SingleFlight", "Exception parsing last update for flight", e);
                }
            }
            if (startDate == null) {
                startDate = new Date(System.currentTimeMillis() + 30 * 1000);
                Log.d("SingleFlight", "createTimer() - next refresh set 30s in future");
            }
            // The Date and period overload of Timer.schedule is fixed-delay: each run is timed
            // from the actual start of the one before.
            mTimer.schedule(new FlightRefreshTimerTask(), startDate, REFRESH_INTERVAL);
            Log.d("SingleFlight", "createTimer() - first refresh @: " + startDate);
        }
        Log.d("SingleFlight", "createTimer() - end");
    }

    /**
     * A cancelled Timer can take no new tasks, so the field is set to null. That lets createTimer
     * build a fresh one; refreshHandlerCommon relies on this to reschedule.
     */
    private void destroyTimer() {
        Log.d("SingleFlight", "destroyTimer() - begin");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            Log.d("SingleFlight", "destroyTimer() - timer destroyed, all tasks should be canceled");
        }
        Log.d("SingleFlight", "destroyTimer() - end");
    }
    /**
     * Dismisses the dialog only while it is showing, and logs failures from dismiss. mProgress is
     * set to null only when the argument is that dialog and it was showing.
     */
    private void destroyProgress(ProgressDialog progress) {
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progress == mProgress) {
                mProgress = null;
            }
        }
    }

    /**
     * The order matters. cleanup detaches old listeners, populateFields reloads the flight that
     * loadView draws, and createTimer uses the reloaded update time. mOnResumeCalled is set last
     * so tab selections made earlier do not also load ads.
     */
    @Override
    protected void onResume() {
        cleanup();
        populateFields();
        createTimer();
        loadView(true);
        loadAds(mTab);
        super.onResume();
        mOnResumeCalled = true;
    }

    /**
     * Rebuilds the view in place for the new configuration. The running map download is cancelled
     * because its size was worked out for the old layout. loadView(true) recycles the old map
     * bitmap.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("SingleFlight", "onConfigurationChanged() called");
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
        destroyProgress(mProgress);
        cleanup();
        populateFields();
        loadView(true);
        loadAds(mTab);
        super.onConfigurationChanged(newConfig);
        Log.d("SingleFlight", "onConfigurationChanged() complete");
    }

    /**
     * Reloads mFlight from the database, by row id when saved, otherwise by the flight's natural
     * key. It then copies notes, alert and calendar into the pending-edit fields so later
     * comparisons start from stored values.
     */
    private void populateFields() {
        if (mRowId != null && mRowId != -1) {
            if (mDbHelper == null) {
                mDbHelper = new FlightViewDbHelper(this);
                mDbHelper.open();
            }
            Cursor flight = mDbHelper.fetchFlight(mRowId);
            mDbHelper.close();
            mDbHelper = null;
            if (flight != null) {
                if (flight.getCount() > 0) {
                    mFlight = new UtilFlight(flight);
                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(this);
                        mDbHelper.open();
                    }
                    // Weather strings for both airports come from the database only on the row-id
                    // path; the natural-key path below keeps whatever the cursor-built flight
                    // holds.
                    mFlight.mDepartWeather = mDbHelper.fetchWeatherString(
                            mFlight.mDepartAirport, mCtx);
                    mFlight.mArriveWeather = mDbHelper.fetchWeatherString(
                            mFlight.mArriveAirport, mCtx);
                    mDbHelper.close();
                    mDbHelper = null;
                }
                flight.close();
            }
        } else {
            if (mDbHelper == null) {
                mDbHelper = new FlightViewDbHelper(this);
                mDbHelper.open();
            }
            Cursor flight = mDbHelper.fetchFlight(mFlight.mDepartAirport, mFlight.mAirline,
                    mFlight.mFlightNumber, mFlight.mSchedDepart);
            mDbHelper.close();
            mDbHelper = null;
            if (flight != null) {
                if (flight.getCount() > 0) {
                    mFlight = new UtilFlight(flight);
                    // A match on the natural key makes an unsaved flight count as saved, which
                    // turns on notes and alerts on the Info tab.
                    mRowId = flight.getLong(flight.getColumnIndexOrThrow("_id"));
                }
                flight.close();
            }
        }
        if (mFlight != null) {
            // populate some local vars so that we can detect later that the field has changed
            mNewNotes = mFlight.mNotes;
            mNewAlert = mFlight.mAlert;
            mNewCalendar = mFlight.mCalendar;
        }
    }

    /**
     * Inflates the layout again and fills the status bar, the shared header rows and the body of
     * the selected tab. It finishes the activity when the airline or flight number is null or
     * empty. recycle is true only from onResume and onConfigurationChanged; refreshes and tab
     * switches pass false and leave the old bitmap alone.
     */
    private void loadView(boolean recycle) {
        Util.displayControlMessages(this);
        // if the airline code is empty, then all bets are off
        if (mFlight != null && mFlight.mAirline != null
                && !mFlight.mAirline.equals("") && mFlight.mFlightNumber != null
                && !mFlight.mFlightNumber.equals("") ) {

            // The ImageView is cleared before the bitmap is recycled, so the view never draws a
            // recycled bitmap.
            if (mMap != null) {
                Log.i("SingleFlight", "map already existed");
                try {
                    BitmapDrawable bd = (BitmapDrawable) mMap
                            .getDrawable();
                    if (bd != null) {
                        Bitmap bmp = bd.getBitmap();
                        mMap.setImageBitmap(null);
                        if (bmp != null && recycle) {
                            bmp.recycle();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("SingleFlight",
                            "cleaning mMap bitmap caused previous exception");
                }
                mMap.setImageBitmap(null);
            }
            try {
                // Each call inflates a new view tree, so every view field below is looked up
                // again. An exception here is logged and the method carries on.
                setContentView(R.layout.single_flight_new);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("SingleFlight",
                        "setting content view caused previous exception");
            }

            Log.i("SingleFlight", "loadView()");

            View statusBarLayout = findViewById(R.id.statusbar);

            // The status bar becomes a shortcut to the airline call screen only if the airline has
            // a toll-free or other phone number.
            if (statusBarLayout != null) {

                String phoneFree = null;
                String phoneOther = null;
                if (mDbHelper == null) {
                    mDbHelper = new FlightViewDbHelper(mCtx);
                    mDbHelper.open();
                }
                Cursor airline = mDbHelper.fetchAirline(mFlight.mAirline);
                mDbHelper.close();
                mDbHelper = null;
                if (airline != null) {
                    if (airline.getCount() > 0) {
                        String key = "phonefree";
                        phoneFree = airline
                                .getString(airline
                                        .getColumnIndexOrThrow(key));
                        key = "phoneother";
                        phoneOther = airline.getString(airline.getColumnIndexOrThrow(key));
                    }
                    airline.close();
                }
                View phoneIcon = findViewById(R.id.call_contact);
                // The phone icon is hidden when both numbers are null or empty.
                if ((phoneFree == null || phoneFree.equals(""))
                        && (phoneOther == null || phoneOther.equals(""))) {
                    phoneIcon.setVisibility(View.GONE);
                } else {
                    // Keep calling airline option hidden for UK.
                    Util.FVPreferences prefs = Util.readPreferences(mCtx);
                    if (prefs.mHome != null
                            && prefs.mHome.equals("United Kingdom")) {
                        phoneIcon.setVisibility(View.GONE);
                    } else {
                        phoneIcon.setVisibility(View.VISIBLE);
                        statusBarLayout
                                .setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {
                                        Intent i = new Intent(
                                                mCtx,
                                                CallAirline.class);
                                        // The airline row is read again at click time and its name
                                        // and both numbers are passed as extras under their column
                                        // names.
                                        if (mDbHelper == null) {
                                            mDbHelper = new FlightViewDbHelper(mCtx);
                                            mDbHelper.open();
                                        }
                                        Cursor airline = mDbHelper.fetchAirline(mFlight.mAirline);
                                        mDbHelper.close();
                                        mDbHelper = null;
                                        if (airline != null) {
                                            if (airline.getCount() > 0) {
                                                String key = "fullname";
                                                i.putExtra(
                                                       key,
                                                       airline
                                                       .getString(airline
                                                                .getColumnIndexOrThrow(key)));
                                                key = "phonefree";
                                                i
                                                        .putExtra(
                                                                key,
                                                                airline
                                                                        .getString(airline
                                                                                .getColumnIndexOrThrow(key)));
                                                key = "phoneother";
                                                i
                                                        .putExtra(
                                                                key,
                                                                airline
                                                                        .getString(airline
                                                                                .getColumnIndexOrThrow(key)));
                                            }
                                            airline.close();
                                        }
                                        startActivity(i);
                                    }
                                });
                    }
                }
            }

            // Airline
            mAirlineText = (TextView) findViewById(R.id.airline);
            if (mAirlineText != null) {
                if (mDbHelper == null) {
                    mDbHelper = new FlightViewDbHelper(this);
                    mDbHelper.open();
                }
                mAirlineText.setText(mDbHelper.fetchAirlineName(mFlight.mAirline));
                mDbHelper.close();
                mDbHelper = null;
            }
            // Flight number
            mFlightNumberText = (TextView) findViewById(R.id.flightnumber);
            if (mFlightNumberText != null) {
                mFlightNumberText.setText(mFlight.mFlightNumber);
            }
            // Status
            mFlightStatusText = (TextView) findViewById(R.id.status);
            if (mFlightStatusText != null) {
                mFlightStatusText.setText(mFlight.mFlightStatus);
            }

            // Set the status text color based on the flight status
            switch (Util.getColorFromStatus(mFlight.mFlightStatus != null ? mFlight.mFlightStatus : "")) {
                case 0:
                case 2:
                    if (mFlightStatusText != null) {
                        mFlightStatusText.setTextColor(Color.WHITE);
                    }
                    break;
                case 1:
                    if (mFlightStatusText != null) {
                        mFlightStatusText.setTextColor(getResources().getColor(R.color.fv_red));
                    }
                    break;
            }

            // Previous Flight
            View prevflightView = findViewById(R.id.prevflight);
            if (prevflightView != null) {
                prevflightView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Taps are ignored while a refresh or search query is still running.
                        if (mFlightQuery != null && mFlightQuery.isRunning())
                            return;
                        try {
                            // The query uses the previous leg's airline code, flight number and
                            // scheduled arrival. The progress dialog is shown only once building
                            // the query has succeeded.
                            String queryString = FlightQuery.buildPreviousFlightQuery( view.getContext(),
                                                                                    mFlight.mPreviousLegAirlineCode,
                                                                                    mFlight.mPreviousLegFlightNumber,
                                                                                    mFlight.mPreviousLegSchedArrive );
                            createProgressPreviousFlight();
                            mFlightQuery = new FlightQuery(view.getContext(),
                                                           queryString, 
                                                           mPreviousFlightHandler,
                                                           new FlightQueryInfo(true));
                        } catch (Exception e) {
                            // A build failure sends a what 1 message. The handler treats it as
                            // progress text, and since no dialog exists yet it is dropped.
                            Message m = Message.obtain();
                            m.obj = "Exception building previous flight query";
                            m.what = 1;
                            mPreviousFlightHandler.sendMessage(m);
                            e.printStackTrace();
                        }
                    }
                });

                // The previous-flight row is visible only when a previous-leg airline code is
                // present. It then shows the airline name and flight number.
                if (mFlight.mPreviousLegAirlineCode != null
                        && !mFlight.mPreviousLegAirlineCode.equals("")) {
                    prevflightView.setVisibility(View.VISIBLE);
                    // text view for previous flight
                    TextView values = (TextView) findViewById(R.id.prevflightvalue);
                    if (values != null) {
                        if (mDbHelper == null) {
                            mDbHelper = new FlightViewDbHelper(this);
                            mDbHelper.open();
                        }
                        String airline = mDbHelper.fetchAirlineName(mFlight.mPreviousLegAirlineCode);
                        values.setText(airline + " "
                                + mFlight.mPreviousLegFlightNumber);
                        mDbHelper.close();
                        mDbHelper = null;
                    }
                } else {
                    prevflightView.setVisibility(View.GONE);
                }
            }
            // Duration
            mDurationView = findViewById(R.id.durationlayout);
            if (mDurationView != null) {
                // Treats null, empty and the listed zero forms as missing and hides the row. Only
                // these exact strings count; "0 hr 5 min", for example, is shown.
                if (mFlight.mDuration == null || mFlight.mDuration.equals("")
                        || mFlight.mDuration.equals("0")
                        || mFlight.mDuration.equals("0 hr 0 min")
                        || mFlight.mDuration.equals("0 hr")
                        || mFlight.mDuration.equals("0 min")) {
                    mDurationView.setVisibility(View.GONE);
                } else {
                    mDurationView.setVisibility(View.VISIBLE);
                    // text view if context exists
                    mDurationText = (TextView) findViewById(R.id.duration);
                    if (mDurationText != null) {
                        mDurationText.setText(mFlight.mDuration);
                    }
                }
            }
            // Altitude
            mAltitudeView = findViewById(R.id.altitudelayout);
            if (mAltitudeView != null) {
                if (mFlight.mAltitude == null || mFlight.mAltitude.equals("")
                        || mFlight.mAltitude.equals("0")
                        || mFlight.mAltitude.equals("0 feet")
                        || mFlight.mAltitude.equals("0 meters")) {
                    mAltitudeView.setVisibility(View.GONE);
                } else {
                    mAltitudeView.setVisibility(View.VISIBLE);
                    // text view if context exists
                    mAltitudeText = (TextView) findViewById(R.id.altitude);
                    if (mAltitudeText != null) {
                        // The field itself is replaced with the converted string, so later uses of
                        // mFlight.mAltitude see the converted form.
                        mFlight.mAltitude = Util.altitudeStringUnits(
                                mFlight.mAltitude, mCtx);
                        mAltitudeText.setText(mFlight.mAltitude);
                    }
                }
            }
            // Aircraft Type
            mAircraftView = findViewById(R.id.aircraftlayout);
            if (mAircraftView != null) {
                if (mFlight.mAircraftType == null
                        || mFlight.mAircraftType.equals("")) {
                    mAircraftView.setVisibility(View.GONE);
                } else {
                    mAircraftView.setVisibility(View.VISIBLE);
                    mAircraftText = (TextView) findViewById(R.id.aircraftType);
                    // The row stores a type code; the name shown comes from the database.
                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(this);
                        mDbHelper.open();
                    }
                    // Fetch actual description from aircraftTypeCode
                    mAircraftText.setText(mDbHelper.fetchAircraftTypeName(mFlight.mAircraftType));
                    mDbHelper.close();
                    mDbHelper = null;
                }
            }
            // Speed
            mSpeedView = findViewById(R.id.speedlayout);
            if (mSpeedView != null) {

                if (mFlight.mSpeed == null || mFlight.mSpeed.equals("")
                        || mFlight.mSpeed.equals("0")
                        || mFlight.mSpeed.equals("0 mph")
                        || mFlight.mSpeed.equals("0 kph")) {
                    mSpeedView.setVisibility(View.GONE);
                } else {
                    mSpeedView.setVisibility(View.VISIBLE);
                    // text view if context exists
                    mSpeedText = (TextView) findViewById(R.id.speed);
                    if (mSpeedText != null) {
                        mFlight.mSpeed = Util.speedStringUnits(mFlight.mSpeed, mCtx);
                        mSpeedText.setText(mFlight.mSpeed);
                    }
                }
            }
            // In-Flight Section Header
            View inflightView = findViewById(R.id.inflight);
            if (inflightView != null) {
                // The in-flight header is shown if at least one of the duration, aircraft,
                // altitude or speed rows is visible.
                if (((mDurationView != null) && (mDurationView.getVisibility() == View.VISIBLE))
                        || ((mAircraftView != null) && (mAircraftView
                                .getVisibility() == View.VISIBLE))
                        || ((mAltitudeView != null) && (mAltitudeView
                                .getVisibility() == View.VISIBLE))
                        || ((mSpeedView != null) && (mSpeedView
                                .getVisibility() == View.VISIBLE))) {
                    inflightView.setVisibility(View.VISIBLE);
                } else {
                    inflightView.setVisibility(View.GONE);
                }
            }

            // Last Refresh
            mUpdatingText = (TextView) findViewById(R.id.updating);
            if (mUpdatingText != null) {
                mUpdatingText.setVisibility(View.GONE);
            }
            // Updated label
            mUpdatedLabelText = (TextView) findViewById(R.id.updatedlabel);
            // In offline mode the label turns red and reads "Offline:", so the time beside it
            // shows how old the data is.
            if (mOffline) {
                mUpdatedLabelText.setText("Offline: ");
                mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
            } else {
                mUpdatedLabelText.setText("Updated: ");
                mUpdatedLabelText.setTextColor(getResources().getColor(R.color.white));
            }
            // Updated text
            mUpdatedText = (TextView) findViewById(R.id.updated);
            // Get canonical representation of saved update time and convert to device format
            try {
                // The saved update time is parsed in the comparison format and shown in the
                // device's format. A ParseException leaves the layout's text.
                Date updatedDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
                mUpdatedText.setText(Util.formatUpdatedBottomTime(updatedDate, mCtx));
                Log.d("SingleFlight", "Setting update time to: " + Util.formatUpdatedBottomTime(updatedDate, mCtx));
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            // Get the scroller and the text view for the local time
            ScrollView scroller = (ScrollView) findViewById(R.id.scroller);
            TextView localTimeText = (TextView) findViewById(R.id.localtime);
            View scroller_options = findViewById(R.id.scroller_options);

            // The literal cases 0, 1 and 2 match TAB_DETAILS, TAB_MAP and TAB_OPTIONS.
            switch (mTab) {
                case 0:
                    // Load the details view.
                    scroller.setVisibility(View.VISIBLE);
                    localTimeText.setVisibility(View.VISIBLE);
                    scroller_options.setVisibility(View.GONE);
                    // view for regional carrier codeshare description
                    String codeshareText = Util.buildRegionalCarrierCodeShareString(this, mFlight);
                    if (codeshareText != null && !codeshareText.equals("")) {
                        LinearLayout codeShareLayout = (LinearLayout) findViewById(R.id.codeshare);
                        codeShareLayout.setVisibility(View.VISIBLE);
                        TextView operatedByText = (TextView) findViewById(R.id.operatedby);
                        operatedByText.setText(codeshareText);
                    }
                    // Departure airport
                    View departAirportLayout = findViewById(R.id.elite_departairportlayout);
                    departAirportLayout.setVisibility(View.VISIBLE);
                    departAirportLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            airportOptions(mFlight.mDepartAirport);
                        }
                    });
                    View departAirportLayout_gone = findViewById(R.id.departairportlayout);
                    departAirportLayout_gone.setVisibility(View.GONE);
                    TextView departAirportText = (TextView) findViewById(R.id.elite_departairport);
                    // get the airport name or city if available
                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(this);
                        mDbHelper.open();
                    }
                    String departAirport = mDbHelper.fetchAirportName(mFlight.mDepartAirport);
                    departAirportText.setText(departAirport);
                    mDbHelper.close();
                    mDbHelper = null;
                    // get the departure's circle caret and padding if available
                    ImageView departCaret = (ImageView) findViewById(R.id.elite_departcirclecaret);
                    View departPadding = findViewById(R.id.departpadding);
                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(this);
                        mDbHelper.open();
                    }
                    int departAirportOptions = mDbHelper.fetchAirportOptions(mFlight.mDepartAirport);
                    mDbHelper.close();
                    mDbHelper = null;
                    // The caret appears and the row becomes clickable only when the fetched name
                    // is longer than three characters and the airport options value is 1. A name
                    // of exactly three characters shrinks the caret to width 1 even if the options
                    // value is 1.
                    if (departAirport.length() > 3 && departAirportOptions == 1) {
                        departAirportLayout.setClickable(true);
                        departCaret.setImageResource(R.drawable.circle_caret);
                        ViewGroup.LayoutParams lp = departCaret.getLayoutParams();
                        // Setting width equal to height makes the caret image square.
                        lp.width = lp.height;
                        departCaret.setLayoutParams(lp);
                        if (departPadding != null) {
                            departPadding.setVisibility(View.VISIBLE);
                        }
                    } else {
                        departAirportLayout.setClickable(false);
                        departCaret.setImageResource(R.drawable.onexone);
                        ViewGroup.LayoutParams lp = departCaret.getLayoutParams();
                        lp.width = 1;
                        departCaret.setLayoutParams(lp);
                        if (departPadding != null) {
                            departPadding.setVisibility(View.GONE);
                        }
                    }
                    // Scheduled departure
                    TextView schedDepartText = (TextView) findViewById(R.id.scheddepart);
                    schedDepartText.setText(Util.timeDateStringLocaleNoYear(
                            mFlight.mSchedDepart, mCtx));
                    LinearLayout departLayout = (LinearLayout) findViewById(R.id.departlayout);
                    // The combined departure labels and data take priority. The single departure
                    // label and data are used only when the combined data is null or empty, and
                    // the row hides when both are.
                    if (mFlight.mAllDepartData == null || mFlight.mAllDepartData.equals("")) {
                        if (mFlight.mDepartData != null && !mFlight.mDepartData.equals("")) {
                            departLayout.setVisibility(View.VISIBLE);
                            mDepartLabelsText = (TextView) findViewById(R.id.departlabels);
                            mDepartLabelsText.setText(mFlight.mDepartLabel);
                            mDepartDataText = (TextView) findViewById(R.id.departdata);
                            mDepartDataText.setText(Util.timeDateStringLocaleNoYear(
                                    mFlight.mDepartData, mCtx));
                        } else {
                            departLayout.setVisibility(View.GONE);
                        }
                    } else {
                        departLayout.setVisibility(View.VISIBLE);
                        mDepartLabelsText = (TextView) findViewById(R.id.departlabels);
                        mDepartLabelsText.setText(mFlight.mAllDepartLabels);
                        mDepartDataText = (TextView) findViewById(R.id.departdata);
                        mDepartDataText.setText(Util.timeDateStringLocaleNoYear(
                                mFlight.mAllDepartData, mCtx));
                    }
                    TextView departTermGateLabel = (TextView) findViewById(R.id.departtermgatelabel);
                    mDepartTermGateText = (TextView) findViewById(R.id.departtermgate);
                    mDepartTermGateText.setText(mFlight.mDepartTermGate);
                    // The terminal/gate label and value are hidden together, so no label shows
                    // without a value.
                    if (mFlight.mDepartTermGate == null || mFlight.mDepartTermGate.equals("")) {
                        departTermGateLabel.setVisibility(View.GONE);
                        mDepartTermGateText.setVisibility(View.GONE);
                    } else {
                        departTermGateLabel.setVisibility(View.VISIBLE);
                        mDepartTermGateText.setVisibility(View.VISIBLE);
                    }
                    View allDepartWeatherLayout = findViewById(R.id.alldepartweatherlayout);
                    // The outer weather block follows the same test as the label and text below.
                    // The tappable weather row itself is always made visible.
                    if (mFlight.mDepartWeather == null || mFlight.mDepartWeather.equals("")) {
                        allDepartWeatherLayout.setVisibility(View.GONE);
                    } else {
                        allDepartWeatherLayout.setVisibility(View.VISIBLE);
                    }
                    View departWeatherLayout = findViewById(R.id.elite_departweatherlayout);
                    View departWeatherLayout_gone = findViewById(R.id.departweatherlayout);
                    // current weather icon
                    ImageView departWeatherIcon = (ImageView) findViewById(R.id.elite_departweathericon);
                    TextView departWeatherText = (TextView) findViewById(R.id.elite_departweather);
                    departWeatherLayout.setVisibility(View.VISIBLE);
                    departWeatherLayout_gone.setVisibility(View.GONE);
                    // Opens the departure airport screen on its flight-information page, passing
                    // the offline flag. Request code 1 is used.
                    departWeatherLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(mCtx, SingleAirport.class);
                            i.putExtra("selectedPageId",
                                    SingleFlight.PAGE_FIDS);
                            i.putExtra(SingleFlight.CALLING_PAGE, SingleFlight.PAGE_TRIPDETAILS);
                            i.putExtra("code", mFlight.mDepartAirport);
                            i.putExtra("offline", mOffline);
                            startActivityForResult(i, 1);
                        }
                    });
                    TextView departWeatherLabel = (TextView) findViewById(R.id.departweatherlabel);
                    if (mFlight.mDepartWeather == null || mFlight.mDepartWeather.equals("")) {
                        departWeatherLabel.setVisibility(View.GONE);
                        departWeatherText.setVisibility(View.GONE);
                    } else {
                        // The weather string is "text|icon key". For "Cloudy 12|k", "Cloudy 12"
                        // goes through unit conversion and "k" is looked up in
                        // CurrentWeather.weatherIcons. A missing or -1 icon, or a string without
                        // "|", leaves the layout's icon.
                        String[] departWeatherStrings = mFlight.mDepartWeather.split("\\|");
                        if (departWeatherStrings.length > 0) {
                            departWeatherText.setText(Util.weatherStringUnits(departWeatherStrings[0], mCtx));
                            if (departWeatherStrings.length > 1) {
                                Integer iconResource = CurrentWeather.weatherIcons.get(departWeatherStrings[1]);
                                if (iconResource != null && iconResource != -1) {
                                    departWeatherIcon.setImageResource(iconResource);
                                }
                            }
                        }
                        departWeatherLabel.setVisibility(View.VISIBLE);
                        departWeatherText.setVisibility(View.VISIBLE);
                    }
                    // Arrival airport
                    View arriveAirportLayout = findViewById(R.id.elite_arriveairportlayout);
                    arriveAirportLayout.setVisibility(View.VISIBLE);
                    arriveAirportLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            airportOptions(mFlight.mArriveAirport);
                        }
                    });
                    View arriveAirportLayout_gone = findViewById(R.id.arriveairportlayout);
                    arriveAirportLayout_gone.setVisibility(View.GONE);
                    TextView arriveAirportText = (TextView) findViewById(R.id.elite_arriveairport);
                    // get the airport or city name if available
                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(this);
                        mDbHelper.open();
                    }
                    String arriveAirport = mDbHelper.fetchAirportName(mFlight.mArriveAirport);
                    arriveAirportText.setText(arriveAirport);
                    mDbHelper.close();
                    mDbHelper = null;
                    // get the arrival's circle caret and padding if available
                    ImageView arriveCaret = (ImageView) findViewById(R.id.elite_arrivecirclecaret);
                    View arrivePadding = findViewById(R.id.arrivepadding);
                    if (mDbHelper == null) {
                        mDbHelper = new FlightViewDbHelper(this);
                        mDbHelper.open();
                    }
                    int arriveAirportOptions = mDbHelper.fetchAirportOptions(mFlight.mArriveAirport);
                    mDbHelper.close();
                    mDbHelper = null;
                    if (arriveAirport.length() > 3 && arriveAirportOptions == 1) {
                        arriveAirportLayout.setClickable(true);
                        arriveCaret.setImageResource(R.drawable.circle_caret);
                        ViewGroup.LayoutParams lp = arriveCaret.getLayoutParams();
                        lp.width = lp.height;
                        arriveCaret.setLayoutParams(lp);
                        if (arrivePadding != null) {
                            arrivePadding.setVisibility(View.VISIBLE);
                        }
                    } else {
                        arriveAirportLayout.setClickable(false);
                        arriveCaret.setImageResource(R.drawable.onexone);
                        ViewGroup.LayoutParams lp = arriveCaret.getLayoutParams();
                        lp.width = 1;
                        arriveCaret.setLayoutParams(lp);
                        if (arrivePadding != null) {
                            arrivePadding.setVisibility(View.GONE);
                        }
                    }
                    // Scheduled arrival
                    TextView schedArriveText = (TextView) findViewById(R.id.schedarrive);
                    schedArriveText.setText(
                            Util.timeDateStringLocaleNoYear(mFlight.mSchedArrive, mCtx));
                    LinearLayout arriveLayout = (LinearLayout) findViewById(R.id.arrivelayout);
                    // Unlike the departure side, only null is tested here. An empty combined
                    // arrival string still takes the combined branch and shows the row.
                    if (mFlight.mAllArriveData == null) {
                        if (mFlight.mArriveData == null) {
                            arriveLayout.setVisibility(View.GONE);
                        } else {
                            arriveLayout.setVisibility(View.VISIBLE);
                            mArriveLabelsText = (TextView) findViewById(R.id.arrivelabels);
                            mArriveLabelsText.setText(mFlight.mArriveLabel);
                            mArriveDataText = (TextView) findViewById(R.id.arrivedata);
                            mArriveDataText.setText(
                                    Util.timeDateStringLocaleNoYear(mFlight.mArriveData, mCtx));
                        }
                    } else {
                        arriveLayout.setVisibility(View.VISIBLE);
                        mArriveLabelsText = (TextView) findViewById(R.id.arrivelabels);
                        mArriveLabelsText.setText(mFlight.mAllArriveLabels);
                        mArriveDataText = (TextView) findViewById(R.id.arrivedata);
                        mArriveDataText.setText(
                                Util.timeDateStringLocaleNoYear(mFlight.mAllArriveData, mCtx));
                    }
                    // When remaining time is present, the layout's own visibility for the row is
                    // kept.
                    if (mFlight.mRemaining == null) {
                        LinearLayout remainingLayout = (LinearLayout) findViewById(R.id.remaininglayout);
                        remainingLayout.setVisibility(View.GONE);
                    } else {
                        TextView remainingText = (TextView) findViewById(R.id.remaining);
                        remainingText.setText(mFlight.mRemaining);
                    }
                    // Diverted
                    if (mFlight.mFlightStatus != null && (mFlight.mFlightStatus.contains("Diverted")
                            || mFlight.mFlightStatus.contains("Recovered"))) {
                        // Flight diverted header
                        TextView divertedText = (TextView) findViewById(R.id.flightdiverted);
                        // A status containing "Diverted" or "Recovered" shows the diverted block;
                        // the substring test is case-sensitive. The block's airport opens the same
                        // navigation dialog as the main airports.
                        divertedText.setVisibility(View.VISIBLE);
                        // Diverted airport
                        mDivertAirportText = (TextView) findViewById(R.id.divertairport);
                        View divertAirportLayout = findViewById(R.id.divertairportlayout);
                        divertAirportLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                airportOptions(mFlight.mDivertAirport);
                            }
                        });
                        mDivertAirportText.setVisibility(View.VISIBLE);
                        if (mDbHelper == null) {
                            mDbHelper = new FlightViewDbHelper(this);
                            mDbHelper.open();
                        }
                        mDivertAirportText.setText(mDbHelper.fetchAirportName(mFlight.mDivertAirport));
                        mDbHelper.close();
                        mDbHelper = null;
                        // Diverted labels
                        mDivertLabelsText = (TextView) findViewById(R.id.divertlabels);
                        mDivertLabelsText.setText(mFlight.mAllDivertLabels);
                        mDivertDataText = (TextView) findViewById(R.id.divertdata);
                        mDivertDataText.setText(
                                Util.timeDateStringLocaleNoYear(mFlight.mAllDivertData, mCtx));
                    } else {
                        LinearLayout divertedLayout = (LinearLayout) findViewById(R.id.diverted);
                        divertedLayout.setVisibility(View.GONE);
                    }
                    // Only "Recovered" shows the recovery block. That block repeats the original
                    // arrival airport as the final destination.
                    if (mFlight.mFlightStatus != null && mFlight.mFlightStatus.contains("Recovered")) {
                        // Recovered airport
                        mRecoverAirportText = (TextView) findViewById(R.id.recoverairport);
                        View recoverAirportLayout = findViewById(R.id.recoverairportlayout);
                        recoverAirportLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                airportOptions(mFlight.mRecoverAirport);
                            }
                        });
                        mRecoverAirportText.setVisibility(View.VISIBLE);
                        if (mDbHelper == null) {
                            mDbHelper = new FlightViewDbHelper(this);
                            mDbHelper.open();
                        }
                        mRecoverAirportText.setText(mDbHelper.fetchAirportName(mFlight.mRecoverAirport));
                        mDbHelper.close();
                        mDbHelper = null;
                        // Recovered labels
                        mRecoverLabelsText = (TextView) findViewById(R.id.recoverlabels);
                        mRecoverLabelsText.setText(mFlight.mAllRecoverLabels);
                        mRecoverDataText = (TextView) findViewById(R.id.recoverdata);
                        mRecoverDataText.setText(
                                Util.timeDateStringLocaleNoYear(mFlight.mAllRecoverData, mCtx));
                        // Arrival airport
                        TextView arriveAirport2Text = (TextView) findViewById(R.id.arriveairport2);
                        View arriveAirport2Layout = findViewById(R.id.arriveairport2layout);
                        arriveAirport2Layout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                airportOptions(mFlight.mArriveAirport);
                            }
                        });
                        arriveAirport2Text.setVisibility(View.VISIBLE);
                        if (mDbHelper == null) {
                            mDbHelper = new FlightViewDbHelper(this);
                            mDbHelper.open();
                        }
                        arriveAirport2Text.setText(mDbHelper.fetchAirportName(mFlight.mArriveAirport));
                        mDbHelper.close();
                        mDbHelper = null;
                    } else {
                        LinearLayout recoveredLayout = (LinearLayout) findViewById(R.id.recovered);
                        recoveredLayout.setVisibility(View.GONE);
                    }
                    // Arrival terminal/gate
                    TextView arriveTermGateLabel = (TextView) findViewById(R.id.arrivetermgatelabel);
                    mArriveTermGateText = (TextView) findViewById(R.id.arrivetermgate);
                    mArriveTermGateText.setText(mFlight.mArriveTermGate);
                    if (mFlight.mArriveTermGate == null || mFlight.mArriveTermGate.equals("")) {
                        arriveTermGateLabel.setVisibility(View.GONE);
                        mArriveTermGateText.setVisibility(View.GONE);
                    } else {
                        arriveTermGateLabel.setVisibility(View.VISIBLE);
                        mArriveTermGateText.setVisibility(View.VISIBLE);
                    }
                    // Baggage claim
                    TextView baggageLabel = (TextView) findViewById(R.id.baggagelabel);
                    mBaggageText = (TextView) findViewById(R.id.baggage);
                    mBaggageText.setText(mFlight.mBaggage);
                    if (mFlight.mBaggage == null || mFlight.mBaggage.equals("")) {
                        baggageLabel.setVisibility(View.GONE);
                        mBaggageText.setVisibility(View.GONE);
                    } else {
                        baggageLabel.setVisibility(View.VISIBLE);
                        mBaggageText.setVisibility(View.VISIBLE);
                    }
                    View allArriveWeatherLayout = findViewById(R.id.allarriveweatherlayout);
                    if (mFlight.mArriveWeather == null || mFlight.mArriveWeather.equals("")) {
                        allArriveWeatherLayout.setVisibility(View.GONE);
                    } else {
                        allArriveWeatherLayout.setVisibility(View.VISIBLE);
                    }
                    View arriveWeatherLayout = findViewById(R.id.elite_arriveweatherlayout);
                    View arriveWeatherLayout_gone = findViewById(R.id.arriveweatherlayout);
                    // current weather icon
                    ImageView arriveWeatherIcon = (ImageView) findViewById(R.id.elite_arriveweathericon);
                    TextView arriveWeatherText = (TextView) findViewById(R.id.elite_arriveweather);
                    arriveWeatherLayout.setVisibility(View.VISIBLE);
                    arriveWeatherLayout_gone.setVisibility(View.GONE);
                    arriveWeatherLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(mCtx, SingleAirport.class);
                            i.putExtra("selectedPageId", SingleFlight.PAGE_FIDS);
                            i.putExtra(SingleFlight.CALLING_PAGE, SingleFlight.PAGE_TRIPDETAILS);
                            i.putExtra("code", mFlight.mArriveAirport);
                            i.putExtra("offline", mOffline);
                            startActivityForResult(i, 1);
                        }
                    });
                    TextView arriveWeatherLabel = (TextView) findViewById(R.id.arriveweatherlabel);
                    if (mFlight.mArriveWeather == null || mFlight.mArriveWeather.equals("")) {
                        arriveWeatherLabel.setVisibility(View.GONE);
                        arriveWeatherText.setVisibility(View.GONE);
                    } else {
                        String[] arriveWeatherStrings = mFlight.mArriveWeather.split("\\|");
                        if (arriveWeatherStrings.length > 0) {
                            arriveWeatherText.setText(Util.weatherStringUnits(arriveWeatherStrings[0], mCtx));
                            if (arriveWeatherStrings.length > 1) {
                                Integer iconResource = CurrentWeather.weatherIcons.get(arriveWeatherStrings[1]);
                                if (iconResource != null && iconResource != -1) {
                                    arriveWeatherIcon.setImageResource(iconResource);
                                }
                            }
                        }
                        arriveWeatherLabel.setVisibility(View.VISIBLE);
                        arriveWeatherText.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    // Load the map view.
                    Log.i("SingleFlight", "map tab");
                    scroller.setVisibility(View.GONE);
                    localTimeText.setVisibility(View.GONE);
                    scroller_options.setVisibility(View.GONE);
                    // The details and options bodies are hidden, so only the map area remains on
                    // screen.
                    mMap = (ImageView) findViewById(R.id.mapimage);
                    mNoMapText = (TextView) findViewById(R.id.nomap);
                    // shown when the map can't be loaded for lack of connectivity
                    mNoMapConnectivityImage = (TextView) findViewById(R.id.nomapconnectivity);
                    // When the flight cannot be mapped, the no-map message appears and no download
                    // starts.
                    if (HybridMapHelper.canDisplayMap(mFlight)) {
                        Log.i("SingleFlight", "about to reload map");
                        // When offline with no network, no download is tried and the connectivity
                        // message appears instead.
                        if (mOffline && !Util.checkNetwork(mCtx)) {
                            // no map service if offline
                            mNoMapText.setVisibility(View.GONE);
                            mNoMapConnectivityImage.setVisibility(View.VISIBLE);
                        } else {
                            mNoMapText.setVisibility(View.GONE);
                            mNoMapConnectivityImage.setVisibility(View.GONE);
                            reloadMap();
                        }
                    } else {
                        mNoMapText.setVisibility(View.VISIBLE);
                        mNoMapConnectivityImage.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // Load the options view.
                    scroller.setVisibility(View.GONE);
                    localTimeText.setVisibility(View.GONE);
                    scroller_options.setVisibility(View.VISIBLE);
                    // Booking Info Header
                    mBookingInfoLabel = findViewById(R.id.bookinginfolabel);
                    // Confirmation Number
                    mConfirmationNumLayout = findViewById(R.id.confirmationlayout);
                    mConfirmationNumText = (TextView) findViewById(R.id.confirmation);
                    // Record Locator
                    mRecordLocatorLayout = findViewById(R.id.recordlocatorlayout);
                    mRecordLocatorText = (TextView) findViewById(R.id.recordlocator);
                    // Class
                    mClassLayout = findViewById(R.id.classlayout);
                    mClassText = (TextView) findViewById(R.id.class_);
                    // Booking Site
                    mBookingSiteLayout = findViewById(R.id.bookingsitelayout);
                    mBookingSiteText = (TextView) findViewById(R.id.bookingsite);
                    // Booking Site URL
                    mBookingSiteUrlLayout = findViewById(R.id.bookingsiteurllayout);
                    mBookingSiteUrlText = (TextView) findViewById(R.id.bookingsiteurl);
                    // Booking Site Phone
                    mBookingPhoneLayout = findViewById(R.id.bookingphonelayout);
                    mBookingPhoneText = (TextView) findViewById(R.id.bookingphone);
                    // WorldMate Logo
                    mWorldmateLogoImage = (ImageView) findViewById(R.id.worldmatelogo);
                    // Notes
                    mNotesText = (TextView) findViewById(R.id.notes);
                    // The watcher is added each time this tab is built. cleanup removes it before
                    // the next loadView, so it is not attached twice.
                    mNotesText.addTextChangedListener(mNotesWatcher);
                    // Alerts
                    mAlertToggle = (ToggleButton) findViewById(R.id.alerts);
                    // The toggle only records "1" or "0" in mNewAlert. updateFlight writes it
                    // later and tells the alert server.
                    mAlertToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mNewAlert = isChecked ? "1" : "0";
                        }
                    });
                    // Please Save Message
                    TextView pleaseSaveText = (TextView) findViewById(R.id.pleasesave);
                    // Unsaved flights get the please-save message, and all booking rows, notes
                    // editing and the alert toggle are switched off.
                    if (mRowId == null || mRowId == -1 || mFlight == null) {
                        pleaseSaveText.setVisibility(View.VISIBLE);
                        pleaseSaveText.setText(R.string.pleasesave);
                        mBookingInfoLabel.setVisibility(View.GONE);
                        mConfirmationNumLayout.setVisibility(View.GONE);
                        mConfirmationNumText.setVisibility(View.GONE);
                        mRecordLocatorLayout.setVisibility(View.GONE);
                        mRecordLocatorText.setVisibility(View.GONE);
                        mClassLayout.setVisibility(View.GONE);
                        mClassText.setVisibility(View.GONE);
                        mBookingSiteLayout.setVisibility(View.GONE);
                        mBookingSiteText.setVisibility(View.GONE);
                        mBookingSiteUrlLayout.setVisibility(View.GONE);
                        mBookingSiteUrlText.setVisibility(View.GONE);
                        mBookingPhoneLayout.setVisibility(View.GONE);
                        mBookingPhoneText.setVisibility(View.GONE);
                        mWorldmateLogoImage.setVisibility(View.GONE);
                        mNotesText.setEnabled(false);
                        mNotesText.setFocusable(false);
                        mAlertToggle.setClickable(false);
                    } else {
                        pleaseSaveText.setText(R.string.notification_applies);
                        // Booking rows appear only for flights whose source is "W". Each row,
                        // label and value together, hides when its value is null or empty.
                        if (mFlight.mSource != null
                                && mFlight.mSource.equals("W")) {
                            mBookingInfoLabel.setVisibility(View.VISIBLE);
                            if (mFlight.mConfirmation == null
                                    || mFlight.mConfirmation.equals("")) {
                                mConfirmationNumLayout.setVisibility(View.GONE);
                                mConfirmationNumText.setVisibility(View.GONE);
                            } else {
                                mConfirmationNumLayout.setVisibility(View.VISIBLE);
                                mConfirmationNumText.setVisibility(View.VISIBLE);
                                mConfirmationNumText.setText(mFlight.mConfirmation);
                            }
                            if (mFlight.mRecordLocator == null
                                    || mFlight.mRecordLocator.equals("")) {
                                mRecordLocatorLayout.setVisibility(View.GONE);
                                mRecordLocatorText.setVisibility(View.GONE);
                            } else {
                                mRecordLocatorLayout.setVisibility(View.VISIBLE);
                                mRecordLocatorText.setVisibility(View.VISIBLE);
                                mRecordLocatorText.setText(mFlight.mRecordLocator);
                            }
                            if (mFlight.mClass == null
                                    || mFlight.mClass.equals("")) {
                                mClassLayout.setVisibility(View.GONE);
                                mClassText.setVisibility(View.GONE);
                            } else {
                                mClassLayout.setVisibility(View.VISIBLE);
                                mClassText.setVisibility(View.VISIBLE);
                                mClassText.setText(mFlight.mClass);
                            }
                            if (mFlight.mBookingAgent == null
                                    || mFlight.mBookingAgent.equals("")) {
                                mBookingSiteLayout.setVisibility(View.GONE);
                                mBookingSiteText.setVisibility(View.GONE);
                            } else {
                                mBookingSiteLayout.setVisibility(View.VISIBLE);
                                mBookingSiteText.setVisibility(View.VISIBLE);
                                mBookingSiteText.setText(mFlight.mBookingAgent);
                            }
                            if (mFlight.mBookingURL == null
                                    || mFlight.mBookingURL.equals("")) {
                                mBookingSiteUrlLayout.setVisibility(View.GONE);
                                mBookingSiteUrlText.setVisibility(View.GONE);
                            } else {
                                mBookingSiteUrlLayout.setVisibility(View.VISIBLE);
                                mBookingSiteUrlText.setVisibility(View.VISIBLE);
                                mBookingSiteUrlText.setText(mFlight.mBookingURL);
                            }
                            if (mFlight.mBookingPhone == null
                                    || mFlight.mBookingPhone.equals("")) {
                                mBookingPhoneLayout.setVisibility(View.GONE);
                                mBookingPhoneText.setVisibility(View.GONE);
                            } else {
                                mBookingPhoneLayout.setVisibility(View.VISIBLE);
                                mBookingPhoneText.setVisibility(View.VISIBLE);
                                mBookingPhoneText.setText(mFlight.mBookingPhone);
                            }
                            mWorldmateLogoImage.setVisibility(View.VISIBLE);
                            mWorldmateLogoImage
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // The logo opens an in-app web page with a fixed title
                                            // and address.
                                            Intent i = new Intent(
                                                    mCtx,
                                                    WebView.class);
                                            i.putExtra("title",
                                                    "WorldMate");
                                            i.putExtra("url",
                                                    "http://www.worldmate.com/");
                                            startActivity(i);
                                        }
                                    });

                        } else {
                            mBookingInfoLabel.setVisibility(View.GONE);
                            mConfirmationNumLayout.setVisibility(View.GONE);
                            mConfirmationNumText.setVisibility(View.GONE);
                            mRecordLocatorLayout.setVisibility(View.GONE);
                            mRecordLocatorText.setVisibility(View.GONE);
                            mClassLayout.setVisibility(View.GONE);
                            mClassText.setVisibility(View.GONE);
                            mBookingSiteLayout.setVisibility(View.GONE);
                            mBookingSiteText.setVisibility(View.GONE);
                            mBookingSiteUrlLayout.setVisibility(View.GONE);
                            mBookingSiteUrlText.setVisibility(View.GONE);
                            mBookingPhoneLayout.setVisibility(View.GONE);
                            mBookingPhoneText.setVisibility(View.GONE);
                            mWorldmateLogoImage.setVisibility(View.GONE);
                        }
                        // setText notifies the notes watcher, so mNewNotes becomes the stored
                        // notes and causes no change.
                        mNotesText.setText(mFlight.mNotes);
                        // default to 'on' for alerts
                        if (mFlight.mAlert == null) {
                            mNewAlert = "1";
                            mAlertToggle.setChecked(true);
                        } else if (mFlight.mAlert.equals("1")) {
                            mAlertToggle.setChecked(true);
                        } else {
                            mAlertToggle.setChecked(false);
                        }
                    }
                    break;
            }

        } else {
            // Without an airline and flight number nothing can be shown, so the activity closes.
            finish();
        }
    }

    /**
     * Initiate a flight refresh, unless a query is already running.
     */
    private void refreshFlight(boolean silent) {
        // A visible refresh shows the progress dialog and reports to mRefreshHandler; a silent one
        // uses mRefreshSilentHandler. If a query is already running, no new one starts and its
        // result goes to the handler it was built with.
        Log.d("SingleFlight", "refreshFlight() - begin - silent="+silent);
        Handler handler;
        if (!silent) {
            createProgressRefresh();
            handler = mRefreshHandler;
        } else {
            handler = mRefreshSilentHandler;
        }
        // if the previous query is already running, then just use the results from that
        if ( mFlightQuery == null || !mFlightQuery.isRunning() ) {
            // The request comes from the flight's stored query string, adjusted by Util.getQuery
            // and the WMP flag.
            String query = Util.getQuery( mCtx, mFlight.mQuery, mWMP );
            // The query gets the flight's API id, -1L, its arrival comparison time in UTC and its
            // current status, and is told the scheduled departure.
            FlightQueryInfo info = new FlightQueryInfo( mFlight.mApiId, -1L, mFlight.mArriveCompareUtc, mFlight.mFlightStatus );
            mFlightQuery = new FlightQuery(mCtx, query, handler, mFlight.mSchedDepart, info);
        }
        Log.d("SingleFlight", "refreshFlight() - end");
    }

    /**
     * Clears the current map, shows the spinner and the "updating" line, then starts one
     * background download. Any earlier download is cancelled first so only the newest result can
     * arrive.
     */
    private void reloadMap() {
        // Don't download a map with zero dimension
        if (mHeight == 0 || mWidth == 0) {
            Log.i("SingleFlight", "Don't download a map with zero dimension");
            return;
        }
        // Let the user know the heading information is updating
        mUpdatingText.setVisibility(View.VISIBLE);
        mUpdatedLabelText.setVisibility(View.GONE);
        mUpdatedText.setVisibility(View.GONE);

        // Cancel old task if it existed
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }

        mMap.setImageBitmap(null);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Download map in the background
        Log.d("SingleFlight", "reloadMap() - starting download task");
        // The subclass computes the map size and, in onPostExecute, updates the status line only
        // if the Map tab is still selected.
        mDownloadTask = new PhoneDownloadFlightMapTask();
        mDownloadTask.execute("");
    }

    /**
     * Show the navigation options for the given airport
     */
    private void airportOptions(String airportCode) {
        // Shows the navigation dialog for an airport code under the tag "airport_options", naming
        // the trip-details page as the caller.
        AirportNavigationDialogFragment dialog = new AirportNavigationDialogFragment();
        dialog.setArguments(airportCode, PAGE_TRIPDETAILS);
        dialog.show(getSupportFragmentManager(),"airport_options");
    }

    /**
     * Add the current flight to the specified trip
     *
     * @param rowId the _id value of the selected trip
     */
    private void addToTrip(long rowId) {
        // The usual path: adds the flight with its real scheduled departure.
        addToTrip(rowId, false);
    }

    /**
     * Opens the trip screen with the flight packed into the intent. A row id of -1 means a new
     * trip: it opens on tab 1, named after the arrival airport's city and state. Any other id
     * targets that trip and asks for an immediate save.
     */
    private void addToTrip(long rowId, boolean useRandomDate) {
        Intent i = new Intent(mCtx, SingleTrip.class);

        if (rowId != -1) {
            i.putExtra("_id", rowId);
            // we want to store immediately
            i.putExtra("immediate_save", true);
        } else {
            // No trip selected -- name the new trip after the arrival city
            i.putExtra("tab", 1);
            if (mDbHelper == null) {
                mDbHelper = new FlightViewDbHelper(mCtx);
                mDbHelper.open();
            }
            i.putExtra("name", mDbHelper.fetchAirportCityState(mFlight.mArriveAirport));
            mDbHelper.close();
            mDbHelper = null;
        }

        // need to pass flight around as bundle per convention
        i = mFlight.populateIntent( i );

        // When asked, rewrites the scheduled departure and the query date with a random month so
        // the added flight gets a different date.
        if(useRandomDate) {
            try {
                Log.d("SingleFlight", "addToTrip_debug: " + FNASRegistrar.getRealDepartDate(mFlight));
                Date sched = Flight.SCHEDFORMAT.parse(mFlight.mSchedDepart);
                // nextInt(7) draws 0 to 6. Date.setMonth counts from 0 and Date.setYear counts
                // from 1900.
                int month = rnd.nextInt(7);
                sched.setMonth(month);
                sched.setYear(111);
                i.putExtra("scheddepart", Flight.SCHEDFORMAT.format(sched));
                Log.d("SingleFlight", "addToTrip_debug: " + Flight.SCHEDFORMAT.format(sched));
                Log.d("SingleFlight", "addToTrip_debug: origQuery=" + mFlight.mQuery);
                // Keeps the query up to and including "depdate=", which is 8 characters, and drops
                // the rest. It then appends the literal year, the drawn month value zero-padded
                // and the day zero-padded: a draw of 3 and day 5 give "03" then "05". It also
                // marks the status. Without "depdate=" only the scheduled departure changes.
                int index = mFlight.mQuery.indexOf("depdate=");
                if(index != -1) {
                    String begin = mFlight.mQuery.substring(0, index + 8);
                    String day = String.valueOf(sched.getDate());
                    if(sched.getDate() < 10)
                        day = "0" + sched.getDate();
                    String m = String.valueOf(month);
                    if(month<10)
                        m = "0" + month;
                    StringBuilder newQuery = new StringBuilder();
                    newQuery.append(begin).append("2011").append(m).append(day);
                    Log.d("SingleFlight", "addToTrip_debug: newQuery= " + newQuery);
                    i.putExtra("query", newQuery.toString());
                    i.putExtra("status", "DEBUG");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        startActivity(i);
    }

    /**
     * Handles every message from a refresh query. what 0 carries FlightResults, what 2 carries
     * ready UtilFlight results, and both finish the refresh. what 1 only updates the progress
     * text. The last-refresh time is set for every message.
     */
    private void refreshHandlerCommon(Message msg, boolean silent) {
        if ( msg.what == 0 || msg.what == 2 ) {
            // check if Airline Status API availability has changed
            if (mOffline.booleanValue() != mFlightQuery.getOffline() ) {
                mOffline = mFlightQuery.getOffline();
                if (mOffline && !silent) {
                    Util.showInfoErrorDialog((Activity) mCtx, "test",
                            "No Internet access. Flight information may be outdated.");
                }
                // active API status changed -- notify previous screen to update status indicator
                Intent returnIntent = new Intent();
                returnIntent.putExtra("offline", mOffline);
                setResult(RESULT_OK, returnIntent);
            }
            // With UtilFlight results the first one replaces mFlight outright. An empty or null
            // list keeps the current flight.
            if ( msg.what == 2 ) {
                List<UtilFlight> results = mFlightQuery.getUtilResults();
                if ( results != null && results.size() > 0 ) {
                    mFlight = results.get(0);
                }
            } else {
                FlightResults results = mFlightQuery.getResults();
                if ( results != null && results.getNumFlights() > 0 ) {
                    // if there is only one result, use it
                    if ( results.getNumFlights() == 1 ) {
                        // A single result is merged into the current flight with updateFlight
                        // rather than replacing it.
                        Flight f = results.getFlight(0);
                        mFlight.updateFlight(f);
                    } else {
                        // choose the flight closest to schedDepart
                        try {
                            // With several results, the one whose scheduled departure is nearest
                            // in absolute milliseconds to the current flight's is merged in.
                            Flight bestFlight = results.getFlight(0);
                            Date bestDate = Flight.SCHEDFORMAT.parse(bestFlight.getSchedDepart());
                            Date memberFlightDate = Flight.SCHEDFORMAT.parse(mFlight.mSchedDepart);
                            for (int i = 1; i < results.getNumFlights(); i++) {
                                Flight thisFlight = results.getFlight(i);
                                Date thisDate = Flight.SCHEDFORMAT.parse(thisFlight
                                        .getSchedDepart());
                                // Example: the current departure is 10:00 and candidates leave at
                                // 08:00 and 11:00. The differences are two hours and one hour, so
                                // 11:00 wins. The comparison is strict, so on a tie the earlier
                                // result stays.
                                if ((Math.abs(thisDate.getTime() - memberFlightDate.getTime())) < (Math
                                        .abs(bestDate.getTime() - memberFlightDate.getTime()))) {
                                    bestFlight = thisFlight;
                                    bestDate.setTime(thisDate.getTime());
                                }
                            }
                            mFlight.updateFlight(bestFlight);
                        } catch(Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Log.d("SingleFlight", "refreshHandlerCommon() - schedDepart=" + mFlight.mSchedDepart);
            destroyProgress(mProgress);
            cleanup();
            Log.d("SingleFlight", "refreshHandlerCommon() - calling loadView()");
            loadView(false);
        } else if (msg.what == 1) {
            // show the progress message from the query
            String messageString = (String)msg.obj;
            if (mProgress != null) {
                mProgress.setMessage(messageString);
            }
        }
        // whichever way this went, set last refresh time
        mLastRefresh = new Date();
        Log.d(TAG, "refreshHandlerCommon() - last refresh time set to: " + mLastRefresh);
        // A visible refresh restarts the timer so the next silent one comes five minutes after it,
        // and reloads ads. Silent refreshes keep the running schedule.
        if (!silent) {
        	destroyTimer();
        	createTimer();
        	loadAds(mTab);
        }
    }

    /**
     * Create the menu for this activity
     *
     * @param menu
     * @return boolean
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Three menu resources are inflated into the same menu, giving the refresh, save and share
        // items.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.refresh, menu);
        inflater.inflate(R.menu.save_flight, menu);
        inflater.inflate(R.menu.share, menu);
        return true;
    }

    /**
     * Handle the user's options menu choice.
     *
     * @param item the MenuItem the user selected
     * @return boolean true if item was handled
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActionBarHelper gets the item first, with the phone home activity as parent. The three
        // items below always report handled, and anything else unhandled goes to the superclass.
        Class<?> parent = FlightViewPhoneActivity.class;
        boolean result = ActionBarHelper.onOptionsItemSelected( this, item, parent );
        switch (item.getItemId()) {
        // Saves pending note and alert edits before refreshing, so the reloaded view does not drop
        // them.
        case R.id.menu_refresh:
            mUpdatingText.setVisibility(View.VISIBLE);
            mUpdatedLabelText.setVisibility(View.GONE);
            mUpdatedText.setVisibility(View.GONE);
            // save the fields that exist now
            updateFlight();
            // refresh the flight
            refreshFlight(false);
            result = true;
            break;
        case R.id.menu_save_flight:
            // getLong returns 0 when the extra is missing, so a trip counts as known only with
            // both a name and a non-zero id. It is then offered for reuse; otherwise the trip
            // chooser opens at once.
            Bundle extras = this.getIntent().getExtras();
            String tripName = extras.getString("selectedTripName");
            long tripId = extras.getLong("selectedTripId");
            if (tripName != null && tripId != 0) {
                // User has previously selected a trip -- give them the option
                // to reuse it
                SaveFlightDialogFragment saveDialog = new SaveFlightDialogFragment();
                saveDialog.setArguments(tripId, tripName, this);
                saveDialog.show(getSupportFragmentManager(),"save_flight_to_trip");
            } else {
                handleSaveFlightAction();
            }
            result = true;
            break;
        case R.id.menu_share:
            ShareDialogFragment shareDialog = new ShareDialogFragment();
            shareDialog.setFlight(mFlight);
            shareDialog.show(getSupportFragmentManager(), "share_flight");
            result = true;
            break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Saves pending edits before the default back handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateFlight();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Perform the actual edits on the db.
     */
    void updateFlight() {
        // Writes only for a saved flight, and only when at least one pending value is non-null and
        // differs from mFlight. The new values are first copied into mFlight, so calling this
        // again with no further edits writes nothing.
        if (mRowId != null && mRowId != -1 &&
               ((mNewNotes != null && !mNewNotes.equals(mFlight.mNotes)) ||
                (mNewAlert != null && !mNewAlert.equals(mFlight.mAlert)) ||
                (mNewCalendar != null && !mNewCalendar.equals(mFlight.mCalendar)) ) ) {
            // The old alert is kept before mFlight is overwritten; the server notice below depends
            // on comparing against it.
            String oldAlert = mFlight.mAlert;
            mFlight.mNotes = mNewNotes;
            mFlight.mAlert = mNewAlert;
            mFlight.mCalendar = mNewCalendar;
            ContentValues content = new ContentValues();
            content.put("_id", mRowId);
            content.put("notes", mNewNotes);
            content.put("alert", mNewAlert);
            content.put("calendar", mNewCalendar);
            try {
                if (mDbHelper == null) {
                    mDbHelper = new FlightViewDbHelper(this);
                    mDbHelper.open();
                }
                // The write reports success or failure through mUpdateFlightHandler, which only
                // logs it. The helper is closed whether or not the write throws.
                mDbHelper.updateFlight(content, mUpdateFlightHandler);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mDbHelper.close();
                mDbHelper = null;
            }

            // Check if we need to notify the server we toggled alerts on or off
            if (Util.isGCMCapable(mCtx) && !mNewAlert.equals(oldAlert)) {
                if (mNewAlert.equals("1")) {
                    Log.d("SingleFlight", "updateFlight() - enabling c2dm alert for: " + mFlight.mAirline + mFlight.mFlightNumber);
                    FNASRegistrar.enableAlert(mCtx, mFlight );
                } else {
                    Log.d("SingleFlight", "updateFlight() - disabling c2dm alert for: " + mFlight.mAirline + mFlight.mFlightNumber);
                    FNASRegistrar.disableAlert(mCtx, mFlight);
                }
            }
        }
    }

    /**
     * Saves what onCreate restores: tab, row id, the flight bundle, bar heights, offline flag and
     * last refresh time. The map size is not saved; it is measured again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", mTab);
        if (mRowId != null) {
            outState.putLong("_id", mRowId);
            // A saved row also flushes pending edits here, so the restored flight matches the
            // database.
            updateFlight();
        }
        if ( mFlight != null ) {
            outState = mFlight.populateBundle(outState);
        }
        outState.putInt("titlebarheight", mTitleBarHeight);
        outState.putInt("bottombarheightlandscape", mBottomBarHeightLandscape);
        outState.putInt("bottombarheightportrait", mBottomBarHeightPortrait);
        outState.putInt("heightdifference", mHeightDifference);
        if (mOffline != null) {
            outState.putBoolean("offline", mOffline);
        }
        if (mLastRefresh != null) {
            outState.putString(LAST_REFRESH_TIME, String.valueOf(mLastRefresh.getTime()));
        }
    }

    /**
     * Handle the selection of save flight on the actionbar
     */
    public void handleSaveFlightAction() {
        // Fills a title-less list dialog with the trip chooser's rows. A tap reaches onItemClick,
        // which turns the position into a trip id.
        Log.d(TAG, "handleSaveFlightAction()");
        // Initialize the trip chooser's adapter
        mTripListAdapter = new TripChooser().getTripListAdapter( mCtx, R.layout.tripchooser_row );
        // Launch the trip chooser's list dialog
        mTripSelectionDialog = new Dialog(mCtx, R.style.Dialog);
        mTripSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTripSelectionDialog.setContentView(R.layout.dialog_listview_title);
        ListView list = (ListView) mTripSelectionDialog.findViewById(R.id.list);
        list.setAdapter(mTripListAdapter);
        list.setOnItemClickListener(this);
        Window dialogWindow = mTripSelectionDialog.getWindow();
        // Wrap-content sizing lets the dialog fit its list instead of filling the screen.
        dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mTripSelectionDialog.show();
    }

    /**
     * Handle dialog clicks as a trip selection
     *
     * @param dialog dialog interface
     * @param which the selected item
     * @see android.content.DialogInterface$OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(final DialogInterface dialog, final int which) {
        // Treats the clicked index as a trip-list position, the same way onItemClick does.
        handleTripDialogSelection(which);
    }
    /**
     * Handle taps on trip items in the dialog. User wants to save the current
     * flight to the selected trip.
     *
     * @param parent the ListView
     * @param view the item (row) tapped
     * @param position the row number
     * @param id the id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The dialog is dismissed before the trip screen opens.
        if (mTripSelectionDialog != null) {
            mTripSelectionDialog.dismiss();
        }
        handleTripDialogSelection( position );
    }

    /**
     * Handle the user's selection in the trip chooser dialog.
     */
    protected void handleTripDialogSelection( int selected ) {
        // resolve the selected list position into the trip's row id (_id)
        HashMap<String, Object> trip = (HashMap<String, Object>) mTripListAdapter.getItem(selected);
        // The adapter keeps _id as a String, so it is parsed here. A non-numeric value would throw
        // NumberFormatException.
        String rowId = (String)trip.get("_id");
        addToTrip(Long.valueOf(rowId));
    }


    @Override
    protected void onDestroy() {
        // Releases what the activity holds: the progress dialog, the refresh timer, the database
        // helper, and listeners on the current views.
        destroyProgress(mProgress);
        destroyTimer();
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        cleanup();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the timer so no background refresh runs while paused; onResume creates it again.
        // Notes are read straight from the field before saving so the latest text is written.
        destroyProgress(mProgress);
        destroyTimer();
        if (mNotesText != null) {
            mNewNotes = mNotesText.getText().toString();
        }
        updateFlight();
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        cleanup();
        super.onPause();
    }

    /**
     * Detaches click, text and check listeners from the current layout and drops some view
     * references. Every loadView and the pause and destroy paths call it first. Views are looked
     * up by id, so it is harmless when a view is absent.
     */
    protected void cleanup() {
        // Remove any click handlers (useful for config changes)
        View statusBarLayout = findViewById(R.id.statusbar);
        if (statusBarLayout != null) {
            statusBarLayout.setOnClickListener(null);
        }
        if (mDetailsText != null) {
            mDetailsText.setOnClickListener(null);
            mDetailsText = null;
        }
        if (mMapText != null) {
            mMapText.setOnClickListener(null);
            mMapText = null;
        }
        if (mOptionsText != null) {
            mOptionsText.setOnClickListener(null);
            mOptionsText = null;
        }
        // Click listeners for departure
        View departAirportLayout = findViewById(R.id.elite_departairportlayout);
        if (departAirportLayout != null) {
            departAirportLayout.setOnClickListener(null);
        }
        // Click listeners for arrival
        View arriveAirportLayout = findViewById(R.id.elite_arriveairportlayout);
        if (arriveAirportLayout != null) {
            arriveAirportLayout.setOnClickListener(null);
        }
        // Click listeners for diverted
        View divertAirportLayout = findViewById(R.id.divertairportlayout);
        if (divertAirportLayout != null) {
            divertAirportLayout.setOnClickListener(null);
        }
        // Click listeners for recovered
        View recoverAirportLayout = findViewById(R.id.recoverairportlayout);
        if (recoverAirportLayout != null) {
            recoverAirportLayout.setOnClickListener(null);
        }
        // Click listeners for arrival related to recovered flight
        View arriveAirport2Layout = findViewById(R.id.arriveairport2layout);
        if (arriveAirport2Layout != null) {
            arriveAirport2Layout.setOnClickListener(null);
        }
        // Click listeners for arrival weather
        View arriveWeatherLayout = findViewById(R.id.elite_arriveweatherlayout);
        if (arriveWeatherLayout != null) {
          arriveWeatherLayout.setOnClickListener(null);
        }
        arriveWeatherLayout = findViewById(R.id.arriveweatherlayout);
        if (arriveWeatherLayout != null) {
          arriveWeatherLayout.setOnClickListener(null);
        }
        // Click listeners for departure weather
        View departWeatherLayout = findViewById(R.id.elite_departweatherlayout);
        if (departWeatherLayout != null) {
          departWeatherLayout.setOnClickListener(null);
        }
        departWeatherLayout = findViewById(R.id.departweatherlayout);
        if (departWeatherLayout != null) {
          departWeatherLayout.setOnClickListener(null);
        }

        // Notes
        mNotesText = (TextView) findViewById(R.id.notes);
        if (mNotesText != null) {
            mNotesText.removeTextChangedListener(mNotesWatcher);
            mNotesText = null;
        }
        // Alerts
        mAlertToggle = (ToggleButton) findViewById(R.id.alerts);
        if (mAlertToggle != null) {
            mAlertToggle.setOnCheckedChangeListener(null);
            mAlertToggle = null;
        }

        // release the drawable callback of the airscape view
        Util.clearDrawableCallback(this, R.id.airscape);
    }

    /**
     * Builds ad-targeting pairs for this screen: page id, airline, both airports, each schedule
     * status only when non-empty, and a mapped flight status only when a mapping exists.
     */
    public Map<String, String> getDfpTargetingParameters() {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("pageid", "SFR");
        res.put("al", mFlight.mAirline);
        res.put("depapt", mFlight.mDepartAirport);
        String status = mFlight.mDepartSchedStatus;
        if ( status != null && !status.equals("") ) {
          res.put("depstat", status);
        }
        res.put("arrapt", mFlight.mArriveAirport);
        status = mFlight.mArriveSchedStatus;
        if ( status != null && !status.equals("") ) {
          res.put("arrstat", status);
        }
        String fltstat = Flight.getStatusMapping(mFlight.mFlightStatus);
        if (fltstat != null) {
            res.put("fltstat", fltstat);
        }
        return res;
    }

    /**
     * Leaving the Info tab with the keyboard on the notes field hides the keyboard and captures
     * the typed text. The edits are saved, the flight is reloaded from the database, and the
     * details view is drawn.
     */
    protected void detailsTabSelected() {
        Log.d("SingleFlight", "detailsTabSelected() - called");
        // mNotesText is null when the Info views were never built or were cleared by cleanup, so
        // it is checked before use.
        if (mTab.intValue() == TAB_OPTIONS && // mNotesText can be null here
                mNotesText != null &&
                mNotesText.isInputMethodTarget()) {
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
            mNewNotes = mNotesText.getText().toString();
            updateFlight();
        }

        mTab = TAB_DETAILS;
        updateFlight();
        // Reloading after saving makes the details show stored values, including the weather
        // strings fetched on the row-id path.
        populateFields();
        cleanup();
        loadView(false);
    }

    /**
     * Saves pending edits, measures the space for the map, then draws the Map tab, which starts
     * the download.
     */
    protected void mapTabSelected() {
        Log.d("SingleFlight", "mapTabSelected() - called");
        if (mTab.intValue() == TAB_OPTIONS && mNotesText.isInputMethodTarget()) {
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
            mNewNotes = mNotesText.getText().toString();
        }

        updateFlight();
        View bottomBar = findViewById(R.id.bottombar);
        if (bottomBar != null) {
            // Figure out what height width the bottom bar is (depends
            // on current configuration)
            View parent = (View) bottomBar.getParent();
            Rect outRect = new Rect();
            parent.getDrawingRect(outRect);
            mHeight = outRect.height();
            mWidth = outRect.width();

            // Figure out what the height difference is
            mHeightDifference = getWindowManager().getDefaultDisplay()
                    .getHeight() - mHeight;
        }

        // Save off the height of the bottom bar for portrait and landscape
        // separately, since the ad-supported app is a different height
        mBottomBarHeightPortrait = bottomBar.getHeight();
        // The free version adds 52 dp for the ad to the portrait bottom-bar height. At density 2.0
        // a 96 px bar becomes 96 + 104 = 200 px.
        if (Util.isFree(mCtx)) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;
            // Adjust for ad height if app is free
            mBottomBarHeightPortrait = (int) (mBottomBarHeightPortrait + 52.0F * density);
        }
        // Landscape uses the raw bar height. Orientation value 1 is
        // Configuration.ORIENTATION_PORTRAIT; in portrait, a 1000 px parent minus the 200 px bar
        // gives a 800 px map height.
        mBottomBarHeightLandscape = bottomBar.getHeight();

        // Adjust mHeight based on current orientation
        if (Util.getOrientation(this) == 1) {
            mHeight -= mBottomBarHeightPortrait;
        } else {
            mHeight -= mBottomBarHeightLandscape;
        }
        mTab = TAB_MAP;
        cleanup();
        // This will display the map as well
        loadView(false);
    }

    /**
     * Saves pending edits, then draws the Info tab, which rebuilds its booking rows, notes and
     * alert toggle.
     */
    protected void optionsTabSelected() {
        Log.d("SingleFlight", "optionsTabSelected() - called");
        // Save pending changes
        updateFlight();

        mTab = TAB_OPTIONS;
        cleanup();
        loadView(false);
    }

    /**
     * Called by the {@link ActionBar} when a tab is selected.
     * @param tab the selected {@code tab}
     * @param ft the host transaction
     */
    public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        // The tab position picks the handler; positions outside 0 to 2 do nothing. Ads reload for
        // the new tab only after onResume has run, since onResume loads them itself.
        switch (tab.getPosition()) {
        case TAB_DETAILS:
            detailsTabSelected();
            break;
        case TAB_MAP:
            mapTabSelected();
            break;
        case TAB_OPTIONS:
            optionsTabSelected();
            break;
        default:
            break;
        }
        if (mOnResumeCalled) {
            // Before onResume has run, onResume loads the ads itself
            loadAds(tab.getPosition());
        }
    }

    /**
     * Only the free version shows ads. On the Map tab in landscape the ad slot is hidden. On the
     * Map tab in portrait, targeting includes the page id and the extra flag. Other tabs get
     * airports, airline and status only. The paid version always hides the slot.
     */
    protected void loadAds(int selectedTab) {
        if (Util.isFree(mCtx)) {
            int orientation = Util.getOrientation(this);
            if (selectedTab == TAB_MAP && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                View adplaceholder = findViewById(R.id.adplaceholder);
                if (adplaceholder != null) {
                    adplaceholder.setVisibility(View.GONE);
                }
            } else if (selectedTab == TAB_MAP && orientation == Configuration.ORIENTATION_PORTRAIT) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("depapt", mFlight.mDepartAirport);
                params.put("arrapt", mFlight.mArriveAirport);
                params.put("al", mFlight.mAirline);
                params.put("fltstat", mFlight.mFlightStatus);
                params.put("pageid","SFR");
                mAdHelper.loadAdLayout(params, true);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("depapt", mFlight.mDepartAirport);
                params.put("arrapt", mFlight.mArriveAirport);
                params.put("al", mFlight.mAirline);
                params.put("fltstat", mFlight.mFlightStatus);
                mAdHelper.loadAdLayout(params);
            }
        } else {
            View adplaceholder = findViewById(R.id.adplaceholder);
            if (adplaceholder != null) {
                adplaceholder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by the {@link ActionBar} when a tab is unselected.
     * @param tab the unselected {@code tab}
     * @param ft the host transaction
     */
    public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
    }

    /**
     * Called by the {@link ActionBar} when a tab is reselected.
     * @param tab the reselected {@code tab}
     * @param ft the host transaction
     */
    public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
    }

    // implement interfaces for Save Flight Dialog

    @Override
    public void onSaveDialogPositiveClick(DialogFragment dialog, long selectedTripId) {
        // Reuses the trip the save dialog offered.
        addToTrip(selectedTripId);
    }

    @Override
    public void onSaveDialogNegativeClick(DialogFragment dialog) {
        // Declining the offered trip opens the full trip chooser instead.
        handleSaveFlightAction();
    }

    /**
     * Binds the shared map download to this activity's current flight and layout sizes.
     */
    private class PhoneDownloadFlightMapTask extends DownloadFlightMapTask {

        public PhoneDownloadFlightMapTask() {
            super(SingleFlight.this, SingleFlight.this.mFlight);
        }

        /**
         * Width is the full display width. Height is the display height minus the title bar, the
         * bottom bar for the current orientation, and mHeightDifference. Example: 1280 − 0 − 200 −
         * 280 gives 800 px.
         */
        protected void calculateMapSize() {

            if (Util.getOrientation(SingleFlight.this) == Configuration.ORIENTATION_PORTRAIT){
                mWidth = getWindowManager().getDefaultDisplay().getWidth();
                mHeight = getWindowManager().getDefaultDisplay().getHeight() - mTitleBarHeight - mBottomBarHeightPortrait - mHeightDifference;
            } else {
                mWidth = getWindowManager().getDefaultDisplay().getWidth();
                mHeight = getWindowManager().getDefaultDisplay().getHeight() - mTitleBarHeight - mBottomBarHeightLandscape - mHeightDifference;
            }

            Log.d("PhoneDownloadFlightMapTask", "calculateMapSize() - width=" + mWidth + ", height=" + mHeight);
        }


        /**
         * A result that arrives after the user left the Map tab is ignored. Otherwise the base
         * class handles it and the "updating" line gives way to the offline or updated label.
         */
        protected void onPostExecute(final Bitmap result) {
            // Only show the map if we are on the map tab.
            if (mTab.intValue() == TAB_MAP) {
                super.onPostExecute(result);

                mUpdatingText.setVisibility(View.GONE);
                mUpdatedLabelText.setVisibility(View.VISIBLE);
                mUpdatedText.setVisibility(View.VISIBLE);
                if (mOffline) {
                    mUpdatedLabelText.setText("Offline: ");
                    mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
                } else {
                    mUpdatedLabelText.setText("Updated: ");
                    mUpdatedLabelText.setTextColor(getResources().getColor(R.color.white));
                }
                mUpdatedText = (TextView) findViewById(R.id.updated);
                // Display the current time in the device's format
                Log.d("PhoneDownloadFlightMapTask", "onPostExecute() - using current date for status bar");
                // The time shown here is the moment the map arrived, not the flight's stored
                // update time.
                mUpdatedText.setText(Util.formatUpdatedBottomTime(new Date(), mCtx));
            } else {
                Log.d("PhoneDownloadFlightMapTask", "not showing map, we are not on the map tab");
            }
        }
    }
}
