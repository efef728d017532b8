/*
 * Shows one flight in a screen with three action-bar tabs (details, map and booking info), taking
 * the flight from a saved database row, restored instance state or intent extras. onCreate
 * resolves the flight and the starting tab, and the tab callbacks and onResume call populateFields
 * and loadView to rebuild the current tab, with cleanup detaching the old listeners before each
 * rebuild. A java.util.Timer task, pull-to-refresh, the refresh menu item or a requery extra start
 * a FlightQuery whose messages come back to main-thread handlers, which merge the results into
 * mFlight and redraw. Note and alert edits are held in pending fields and written to the database
 * by updateFlight when tabs change, the activity pauses, the back key is pressed or state is
 * saved. Other handlers open a new instance of this screen for a previous leg or an adjacent day,
 * and the menu shares or saves the flight.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belnovia.ads.AdHelper;
import com.belnovia.analytics.FAUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.DownloadFlightMapTask;
import com.belnovia.common.HybridMapHelper;
import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.AirportNavigationDialogFragment;
import com.belnovia.dialog.CalendarDialogActivity;
import com.belnovia.dialog.SaveFlightDialogFragment;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fragments.FIDS;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the action-bar tab callbacks that switch between the three layouts, the dialog and
 * list-item click callbacks that receive a trip choice from the chooser dialog built in
 * handleSaveFlightAction, and the listener of SaveFlightDialogFragment for saving into a trip
 * named by the launching intent.
 */
public class SingleFlight extends BaseAppCompatActivity implements ActionBar.TabListener, DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener, SaveFlightDialogFragment.SaveFlightDialogListener {
    /**
     * Page codes for the CALLING_PAGE extra. onCreate copies any value other than -1 into
     * mPreviousPage, and the previous-leg and adjacent-day handlers pass PAGE_PREVFLIGHT when they
     * open another instance of this screen.
     */
    public static final int PAGE_TOP = 0;
    public static final int PAGE_TRIPDETAILS = 1;
    public static final int PAGE_SEARCHFLIGHTS = 2;
    public static final int PAGE_FIDS = 3;
    public static final int PAGE_PREVFLIGHT = 4;
    /**
     * Intent extra key read with getInt and a default of -1, so an intent without it leaves
     * mPreviousPage at PAGE_TOP.
     */
    public static final String CALLING_PAGE = "calling_page";
    private static final String TAG = "SingleFlight";
    /**
     * Request and page codes. ACTIVITY_DEFAULT is also the request code used when the weather rows
     * open SingleAirport, and ACTIVITY_SELECTEDTRIP is sent to it as the selectedPageId extra.
     */
    public static final int ACTIVITY_TRIPCHOOSER = 0;
    public static final int ACTIVITY_DEFAULT = 1;
    public static final int ACTIVITY_OPTIONS = 2;
    public static final int ACTIVITY_SELECTEDTRIP = 3;
    public static final int ACTIVITY_TRIPCHOOSER_DEBUG = 100;
    /**
     * Static lookup from the codes above to activity classes, filled once by the static block. The
     * code 100 has no entry, and key 4 is PAGE_PREVFLIGHT, which maps back to this class.
     */
    public static Map<Integer, Class<?>> activityMap = new HashMap<Integer, Class<?>>();
    static {
        activityMap.put(ACTIVITY_TRIPCHOOSER, FlightViewPhoneActivity.class);
        activityMap.put(ACTIVITY_DEFAULT, SingleTrip.class);
        activityMap.put(ACTIVITY_OPTIONS, SearchFlights.class);
        activityMap.put(ACTIVITY_SELECTEDTRIP, SingleAirport.class);
        activityMap.put(PAGE_PREVFLIGHT, SingleFlight.class);
    }
    /**
     * Bundle key under which onSaveInstanceState stores mLastRefresh as a decimal string of epoch
     * milliseconds; onCreate parses it back with Long.valueOf.
     */
    protected static String LAST_REFRESH_TIME = "lastRefreshTime";
    /**
     * Five minutes in milliseconds (5 x 60 x 1000). createTimer uses it both as the offset added
     * to the last refresh or update time for the first run and as the repeat period of the timer.
     */
    private static long REFRESH_INTERVAL = 300000; // 5 min
    /**
     * Random source used only by the debug branch of addToTrip, to pick a month index from 0 to 6.
     */
    private static Random rnd = new Random();
    /**
     * Tab indices. They must match the order in which onCreate adds the Details, Map and Info
     * tabs, because onTabSelected switches on the tab position and mTab is compared against these
     * values throughout the class.
     */
    final private int TAB_DETAILS = 0;
    final private int TAB_MAP = 1;
    final private int TAB_OPTIONS = 2;
    /**
     * Created in onCreate before any other use; loadView and loadAds read the ads-enabled flag
     * from it, and checkFlightCountForRating keeps its counters and the review flag there.
     */
    SharedPreferencesUtil sharedPreferencesUtil;
    /**
     * Set at the end of the first onResume. onTabSelected already fires during onCreate while the
     * tabs are added and selected, and this flag keeps those early calls from loading ads before
     * onResume has loaded them for the starting tab.
     */
    private boolean mOnResumeCalled = false;
    private Context mCtx = null;
    /**
     * The single in-flight query. Refresh, previous-leg and adjacent-day searches all assign it,
     * and each result handler reads getResults or getOffline from whatever query this field holds
     * when the message arrives; the click handlers and refreshFlight do not start another while
     * isRunning is true.
     */
    private FlightQuery mFlightQuery = null;
    /**
     * Null when no periodic refresh is scheduled; createTimer only builds a timer while this is
     * null, and destroyTimer sets it back to null after cancelling.
     */
    private Timer mTimer = null;
    /**
     * Current tab index as one of the TAB_ constants; null only until onCreate resolves it from
     * saved state, extras or the map default.
     */
    private Integer mTab = null;
    /**
     * Swipe layouts of the details and map layouts. Once looked up they stay assigned after the
     * tab changes, so createProgressRefresh and destroyProgress act on both whenever they are
     * non-null.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private SwipeRefreshLayout mMapSwipeRefreshLayout = null;
    /**
     * Database row of the flight. Null or -1 means the flight is not saved, which disables the
     * notes and alert controls on the info tab; updateFlight returns at once while it is null.
     */
    private Long mRowId = null;
    /**
     * The flight being shown. populateFields and what-2 refresh results replace it outright,
     * what-0 results are merged into it with updateFlight, and loadView finishes the activity when
     * it lacks an airline or flight number.
     */
    private UtilFlight mFlight = null;
    /**
     * Date searched by the earlier/later-day arrows. An arrow click sets it one day from the shown
     * flight, and searchNext and searchPrev keep moving it one day at a time from the dialog shown
     * when a day has no flights.
     */
    private Calendar mSearchDate = null;
    /**
     * Pixel sizes used to size the map. The bar heights and the height difference are measured in
     * mapTabSelected and carried across recreation through the saved instance state.
     */
    private int mTitleBarHeight = 0;
    private int mBottomBarHeightLandscape = 0;
    private int mBottomBarHeightPortrait = 0;
    private int mHeightDifference = 0;
    /**
     * Map view size. mapTabSelected measures both; reloadMap does not start a download while
     * either is zero, and PhoneDownloadFlightMapTask.calculateMapSize overwrites both from the
     * display size.
     */
    private int mHeight = 0;
    private int mWidth = 0;
    // tabbed view
    private TextView mDetailsText = null;
    private TextView mMapText = null;
    private TextView mOptionsText = null;
    // top section
    private ImageView mAirlineIcon = null;
    private TextView mAirlineText = null;
    private TextView mFlightNumberText = null;
    private TextView mFlightStatusText = null;
    // in-flight section
    private View mDurationView = null;
    private TextView mDurationText = null;
    private View mAltitudeView = null;
    private TextView mAltitudeText = null;
    private View mSpeedView = null;
    private TextView mSpeedText = null;
    // "Updating" text
    private TextView mUpdatingText = null;
    private TextView mUpdatedLabelText = null;
    private TextView mUpdatedText = null;
    // in-flight aircraft section
    private View mAircraftView = null;
    private TextView mAircraftText = null;
    // departure/arrival flight section
    private TextView mDepartLabelsText = null;
    private TextView mDepartDataText = null;
    private TextView mDepartTermGateText = null;
    private TextView mArriveLabelsText = null;
    private TextView mArriveDataText = null;
    // divert/recover section
    private TextView mDivertAirportText = null;
    private TextView mDivertLabelsText = null;
    private TextView mDivertDataText = null;
    private TextView mRecoverAirportText = null;
    private TextView mRecoverLabelsText = null;
    private TextView mRecoverDataText = null;
    // other arrival data
    private TextView mArriveTermGateText = null;
    private TextView mBaggageText = null;
    // ads
    private ViewGroup mAdMediumBanner = null;
    // map
    private ProgressDialog mProgress = null;
    /**
     * Map image view of the map layout. loadView detaches and, when forced, recycles its bitmap
     * before building any tab, and reloadMap clears it before a new download starts.
     */
    private ImageView mMap = null;
    private TextView mNoMapText = null;
    private TextView mNoMapConnectivityImage = null;
    /**
     * Running map download; it is cancelled and dropped before a new one starts and on every
     * configuration change.
     */
    private DownloadFlightMapTask mDownloadTask = null;

    // booking info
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

    // notes and alerts
    private TextView mNotesText = null;
    /**
     * Alert toggle of the info layout; its listener turns the checked state into the pending alert
     * value "1" or "0".
     */
    private ToggleButton mAlertToggle = null;
    private View mainLayout = null;
    /**
     * Pending edits. populateFields seeds them from mFlight, the notes watcher and the alert
     * toggle change them, and updateFlight writes them only when one differs from the value in
     * mFlight; a null pending value counts as unchanged.
     */
    private String mNewNotes = null;
    private String mNewAlert = null;
    private String mNewCalendar = null;

    /**
     * Boxed so onCreate can tell it has not been decided yet; onCreate always leaves it non-null,
     * and the result handlers unbox it while comparing it with the query's offline state.
     */
    private Boolean mOffline = null;
    /**
     * WMP extra of the launching intent, passed to Util.getQuery on every refresh; the instances
     * opened by the previous-leg and adjacent-day handlers receive true.
     */
    private boolean mWMP = false;

    /**
     * Time the last query message was handled; createTimer bases the first automatic refresh on
     * it, and it survives recreation through LAST_REFRESH_TIME.
     */
    protected Date mLastRefresh = null;

    /**
     * Page that opened this screen, taken from the CALLING_PAGE extra when present.
     */
    private int mPreviousPage = PAGE_TOP;

    private Menu mMenu = null;
    private SubMenu mSubMenu = null;

    public SingleFlight() {
        // Selects ON_RESUME as the base class's screen-recording behaviour; the analytics
        // overrides at the end of the class supply the screen name and hit details.
        mRecordScreenBehavior = BaseAppCompatActivity.RecordScreenBehavior.ON_RESUME;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesUtil = new SharedPreferencesUtil(this);
        // The display counter is increased before it is read below, so the checks see a count that
        // includes this display.
        sharedPreferencesUtil.increaseKey("single_flight_displayed");

        boolean isAdsEnabled = sharedPreferencesUtil.isAdsEnabled();
        int singleFlightDisplayedCount = sharedPreferencesUtil.getInt("single_flight_displayed");
        if (isAdsEnabled) {
            // If the user has seen a few single-legs, launch the Elite upgrade page on creation
            if (singleFlightDisplayedCount == 6 || (singleFlightDisplayedCount == 60 && Util.isFree(this))) {
                // The upgrade screen opens on the sixth display, and again on the sixtieth when
                // Util.isFree is true; both checks sit inside the ads-enabled branch, so with ads
                // off neither the upgrade nor the interstitial starts.
                Intent intent = new Intent(this, EliteUpgrade.class);
                startActivity(intent);
            }

            // Interstitial on every fourth display: counts 4, 8, 12 and so on. A count of 60 in a
            // free build meets both this and the upgrade check, so both start in the same
            // onCreate.
            if (singleFlightDisplayedCount % 4 == 0 && isAdsEnabled) {
                // display interstitial ad
                AdHelper.getInstance().createLoadAndShowInterstitialAd(this);
            }
        }

        // mCtx stays this activity for its whole lifetime; it is passed to database helpers,
        // dialogs, queries and intents throughout the class.
        this.mCtx = this;

        // Initial layout only; loadView later replaces the content view with the layout of the
        // current tab. A failure here is printed and logged and the start continues.
        try {
            setContentView(R.layout.single_flight_new);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "setting content view caused previous exception");
        }

        Log.i(TAG, "loadView()");
        Bundle bExtras = getIntent().getExtras();
        // mOffline starts null, so this block always runs in onCreate. The saved-state value is
        // read after the extras and overrides them; getBoolean gives false for an absent key, so
        // the final default is reached only when there are neither extras nor saved state.
        if (mOffline == null) {
            if (bExtras != null)
                mOffline = bExtras.getBoolean("offline");
            if (savedInstanceState != null)
                mOffline = savedInstanceState.getBoolean("offline");
            // Default?
            if (mOffline == null)
                mOffline = Boolean.valueOf(false);
        }

        if (bExtras != null) {
            // getBoolean returns false when the WMP extra is missing, so plain launches query
            // without it.
            mWMP = bExtras.getBoolean("WMP");
        }

        // pull tab early, to use it for restored state
        if (savedInstanceState != null) {
            // getInt gives 0, the details tab, if the key is absent. The flight, bar sizes and
            // refresh time below come back from the keys written in onSaveInstanceState.
            mTab = savedInstanceState.getInt("tab");
            // Row ID
            mRowId = savedInstanceState.containsKey("_id") ? savedInstanceState.getLong("_id") : null;
            // Rebuilds the flight from the fields that populateBundle wrote into the bundle in
            // onSaveInstanceState.
            mFlight = new UtilFlight(savedInstanceState);
            mTitleBarHeight = savedInstanceState.getInt("titlebarheight");
            mBottomBarHeightLandscape = savedInstanceState.getInt("bottombarheightlandscape");
            mBottomBarHeightPortrait = savedInstanceState.getInt("bottombarheightportrait");
            mHeightDifference = savedInstanceState.getInt("heightdifference");
            // Restore the last refresh time
            String lastRefreshStr = savedInstanceState.getString(LAST_REFRESH_TIME);
            // An absent or empty value leaves mLastRefresh null, and createTimer then falls back
            // to the flight's own update time.
            if (lastRefreshStr != null && !lastRefreshStr.equals("")) {
                long refreshMillis = Long.valueOf(lastRefreshStr);
                mLastRefresh = new Date(refreshMillis);
            }
        }

        // Don't overwrite restored state
        if (mTab == null) {
            // First get the tab
            if (bExtras != null) {
                // Reached only without saved state. getInt returns 0 when the extras lack a tab
                // key, so any intent with extras starts on details unless it names a tab; the map
                // default below applies only when there are no extras at all.
                mTab = bExtras.getInt("tab");
            } else {
                mTab = null;
            }

            // containsKey is checked first because getLong would return 0 for a missing key, which
            // would look like a real row id.
            if (bExtras != null && bExtras.containsKey("_id") == true)
                mRowId = bExtras.getLong("_id");
            else
                mRowId = null;
            // -1 marks a flight that has no database row; only a real id is looked up.
            if (mRowId != null && mRowId.longValue() != -1) {
                FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                db.open();
                Cursor cFlight = db.fetchFlight(mRowId.longValue());
                // An empty cursor leaves mFlight null so the extras below are tried; the cursor is
                // closed in either case and the helper closed after it.
                if (cFlight != null) {
                    if (cFlight.getCount() > 0) {
                        mFlight = new UtilFlight(cFlight);
                    }
                    cFlight.close();
                }
                db.close();
            }

            if (mFlight == null) {
                // The airline extra decides whether the extras carry a flight at all; without one
                // mFlight stays null and loadView later finishes the activity.
                if (bExtras != null && bExtras.containsKey("airline")) {
                    mFlight = new UtilFlight(bExtras);
                }
            }

            String alertReceived = null;
            if (bExtras != null)
                alertReceived = bExtras.getString("alert_received");
            // When opened from an alert, the notification named by notification_id is removed.
            // getInt returns 0 for a missing id, and 0 is treated as no notification to cancel.
            if (alertReceived != null && alertReceived.equals("") == false) {
                Integer notificationId = null;
                if (bExtras != null) {
                    notificationId = bExtras.getInt("notification_id");
                }
                if (notificationId != null && notificationId != 0) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                }
            }
        }

        if (mTab == null)
            mTab = Integer.valueOf(TAB_MAP);   // default to the map if we don't have a tab and don't know what else to do with ourself

        // A flight without a status is replaced by its saved copy, if there is one
        if (mFlight != null
                        && mFlight.mDepartAirport != null && mFlight.mDepartAirport.equals("") == false
                        && mFlight.mAirline != null && mFlight.mAirline.equals("") == false
                        && mFlight.mFlightNumber != null && mFlight.mFlightNumber.equals("") == false
                        && mFlight.mSchedDepart != null && mFlight.mSchedDepart.equals("") == false
                        && (mFlight.mFlightStatus == null || mFlight.mFlightStatus.equals(""))) {
            // All four key fields must be non-empty because together they are the lookup key of
            // fetchFlight; a match replaces the incoming flight with the stored row, status
            // included.
            FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
            db.open();
            Cursor cFlight = db.fetchFlight(mFlight.mDepartAirport, mFlight.mAirline, mFlight.mFlightNumber, mFlight.mSchedDepart);
            if (cFlight != null) {
                if (cFlight.getCount() > 0) {
                    mFlight = new UtilFlight(cFlight);
                }
                cFlight.close();
            }
            db.close();
        }

        Bundle extras = this.getIntent().getExtras();
        // With requery set, a non-silent refresh starts now. loadView has not run yet, so both
        // swipe layouts are still null and no spinner shows; the result reaches mRefreshHandler,
        // which rebuilds the view and restarts the timer.
        if (extras != null && extras.getBoolean("requery") == true)
            refreshFlight(false);

        // the calling page will help us navigate back in the back pressed event
        if (getIntent().getExtras() != null) {
            // -1 is the default for a missing extra and leaves mPreviousPage at PAGE_TOP.
            int intCallingPage = getIntent().getExtras().getInt(CALLING_PAGE, -1);
            if (intCallingPage != -1)
                mPreviousPage = intCallingPage;
        }
        // Tabs are set up only when a support action bar exists; without one no tab callback fires
        // and the layout is built by onResume alone.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The requested index is read before any tab is added, because the tab callbacks that
            // run while tabs are added and selected call the *TabSelected methods, which overwrite
            // mTab.
            int requestedTab = mTab.intValue();
            // The tabs are added in TAB_ order so that each tab's position equals its constant,
            // which onTabSelected relies on.
            setupToolbar(actionBar, "flightview", true, true);
            actionBar.addTab(actionBar.newTab().setText("Details").setTabListener(this));
            actionBar.addTab(actionBar.newTab().setText("Map").setTabListener(this));
            actionBar.addTab(actionBar.newTab().setText("Info").setTabListener(this));
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Entering tab mode selects the first tab, so the requested tab is selected afterwards.
            actionBar.setSelectedNavigationItem(requestedTab);
        }
    }

    /**
     * Shows the refresh spinner on each swipe layout that has been looked up and logs one
     * analytics event per layout; nothing is shown once the activity is finishing. destroyProgress
     * stops both spinners again.
     */
    private void createProgressRefresh() {
        if (isFinishing() == false) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(true);
                FAUtil.logEvent(this, "detailed_flight_details_refreshed");
            }
            if (mMapSwipeRefreshLayout != null) {
                mMapSwipeRefreshLayout.setRefreshing(true);
                FAUtil.logEvent(this, "detailed_flight_map_refreshed");
            }
        }
    }

    /**
     * Shows a modal, indeterminate, cancelable dialog and keeps it in mProgress so the result
     * handlers can change its text and destroyProgress can dismiss it. Cancelling only restores
     * the Updated label and time; nothing here stops the running query, whose handler still runs
     * when it reports.
     */
    private void createProgressPreviousFlight(String message) {
        if (isFinishing() == false) {
            mProgress = ProgressDialog.show(mCtx, "", message, true, true, new DialogInterface.OnCancelListener() {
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
     * Returns without change while a timer exists. The first run is five minutes after
     * mLastRefresh, else five minutes after the flight's mUpdated time, else 30 seconds from now;
     * runs then repeat every five minutes. Example: a last refresh at time T gives runs at T+5
     * min, T+10 min and so on.
     */
    private void createTimer() {
        Log.d(TAG, "createTimer() - begin");
        // Set the alarm to refresh the flight page at certain time intervals
        if (mTimer == null) {
            mTimer = new Timer();
            Date ourRefreshTime = null;
            if (mLastRefresh != null) {
                ourRefreshTime = new Date(mLastRefresh.getTime() + REFRESH_INTERVAL);
                Log.d(TAG, "createTimer() - next refresh set based on last REFRESH time");
            } else if (mFlight != null && mFlight.mUpdated != null) {
                try {
                    // A parse failure is logged and leaves ourRefreshTime null, so the 30-second
                    // fallback below applies.
                    Date lastUpdate = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
                    ourRefreshTime = new Date(lastUpdate.getTime() + REFRESH_INTERVAL);
                    Log.d(TAG, "createTimer() - next refresh set based on last UPDATE time");
                } catch (ParseException e) {
                    Log.e(TAG, "Exception parsing last update for flight", e);
                }
            }
            // Reached when neither time is known or parsing failed. If a computed first time is
            // already in the past, Timer.schedule runs the task at once and then every five
            // minutes, so a screen opened long after its last update refreshes immediately.
            if (ourRefreshTime == null) {
                // Give us 30 seconds to refresh the data
                ourRefreshTime = new Date(System.currentTimeMillis() + 1000 * 30);
                Log.d(TAG, "createTimer() - next refresh set 30s in future");
            }
            // Now schedule to repeat every 5 minutes.
            mTimer.schedule(new FlightRefreshTimerTask(), ourRefreshTime, REFRESH_INTERVAL);
            Log.d(TAG, "createTimer() - first refresh @: " + ourRefreshTime);
        }
        Log.d(TAG, "createTimer() - end");
    }

    /**
     * Stops the periodic refresh. A cancelled java.util.Timer cannot schedule again, so the field
     * is cleared and createTimer later builds a new one; purge drops the cancelled tasks from the
     * old queue.
     */
    private void destroyTimer() {
        Log.d(TAG, "destroyTimer() - begin");
        // Stop the periodic refresh of the flight page
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            Log.d(TAG, "destroyTimer() - timer destroyed, all tasks should be canceled");
        }
        Log.d(TAG, "destroyTimer() - end");
    }

    /**
     * Stops both swipe spinners whatever the argument, then dismisses the dialog if it is showing.
     * A dismiss failure is printed and ignored. mProgress is cleared only when it is the dialog
     * passed in, so passing another dialog leaves the field intact.
     */
    private void destroyProgress(ProgressDialog dialog) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (mMapSwipeRefreshLayout != null) {
            mMapSwipeRefreshLayout.setRefreshing(false);
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mProgress == dialog)
                    mProgress = null;
            }
        }
    }

    @Override
    protected void onResume() {
        // Order matters: cleanup detaches listeners from the current views, populateFields reloads
        // the flight and pending edits from the database, the timer is recreated after onPause
        // destroyed it, loadView rebuilds the current tab with force set so an old map bitmap is
        // recycled, and ads load for the tab.
        cleanup();
        populateFields();
        createTimer();
        Log.i(TAG, "loadView()");
        loadView(true);
        loadAds(mTab.intValue());
        super.onResume();

        // From now on tab changes load their own ads in onTabSelected.
        mOnResumeCalled = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged() called");
        // A configuration change cancels any map download and dismisses the progress, then
        // rebuilds the tab as onResume does, with force set; the timer keeps running. A map
        // download restarted by loadView sizes itself from the new display.
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
        destroyProgress(mProgress);
        cleanup();
        populateFields();
        loadView(true);
        loadAds(mTab.intValue());
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged() complete");
    }

    /**
     * Reloads the flight from the database so the screen shows the stored copy. With a real row id
     * the row is read again together with the stored weather strings of both airports; otherwise a
     * row found by the four key fields replaces mFlight and its id is recorded, so a search result
     * that is already saved becomes editable.
     */
    private void populateFields() {
        // Start by retrieving flight info
        FlightViewDbHelper db = new FlightViewDbHelper(this);
        db.open();

        // Is this database flight still around?
        if (mRowId != null && mRowId.longValue() != -1) {
            Cursor cFlight = db.fetchFlight(mRowId.longValue());
            if (cFlight != null) {
                if (cFlight.getCount() > 0) {
                    mFlight = new UtilFlight(cFlight);
                    // Weather text is loaded only on this row-id path; it is the string the
                    // details tab splits into text and icon.
                    mFlight.mDepartWeather = db.fetchWeatherString(mFlight.mDepartAirport, mCtx);
                    mFlight.mArriveWeather = db.fetchWeatherString(mFlight.mArriveAirport, mCtx);
                }
                cFlight.close();
            }
        } else if (mFlight != null) {
            Cursor cFlight = db.fetchFlight(mFlight.mDepartAirport, mFlight.mAirline, mFlight.mFlightNumber, mFlight.mSchedDepart);
            if (cFlight != null) {
                if (cFlight.getCount() > 0) {
                    mFlight = new UtilFlight(cFlight);
                    // Learning the row id here sends later calls down the row-id path and enables
                    // the notes and alert controls on the info tab.
                    mRowId = Long.valueOf(cFlight.getLong(cFlight.getColumnIndexOrThrow("_id")));
                }
                cFlight.close();
            }
        }
        db.close();

        // Seeding the pending values from the flight makes updateFlight see no change until the
        // user edits something.
        if (mFlight != null) {
            mNewNotes = mFlight.mNotes;
            mNewAlert = mFlight.mAlert;
            mNewCalendar = mFlight.mCalendar;
        }
    }

    /**
     * Builds the screen for mTab in two passes: the first switch sets the tab's layout and its
     * tab-only controls, the shared header and status bar are filled, then the second switch fills
     * the rest. force only decides whether the old map bitmap is recycled.
     */
    private void loadView(boolean force) {
        Util.displayControlMessages(this);

        // Without both identifiers nothing can be shown or queried, so the activity finishes and
        // nothing is built.
        if (mFlight == null || mFlight.mAirline == null || mFlight.mAirline.equals("") || mFlight.mFlightNumber == null || mFlight.mFlightNumber.equals("")) {
            finish();
            return;
        }

        if (mTab != null) {
            switch (mTab) {
                case TAB_DETAILS:
                    setContentView(R.layout.single_flight_details);
                    // A pull on the details list starts a non-silent refresh, which shows the
                    // spinners and restarts the timer when the result arrives.
                    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                refreshFlight(false);
                            }
                        });
                    }
                    // Show the official logo for AA flights
                    View aaOfficial = (View) findViewById(R.id.aa_official);
                    // The lowercased airline or codeshare airline is compared with aa to decide
                    // whether the aa_official view shows.
                    if ((mFlight.mAirline != null && mFlight.mAirline.toLowerCase().equals("aa")) ||
                            (mFlight.mCodeShareAirline != null && mFlight.mCodeShareAirline.toLowerCase().equals("aa"))) {
                        aaOfficial.setVisibility(View.VISIBLE);
                    } else {
                        aaOfficial.setVisibility(View.GONE);
                    }
                    View prevFlight = findViewById(R.id.prevflight);
                    if (prevFlight != null) {
                        // A tap searches for the previous leg by its airline, flight number and
                        // scheduled arrival, with results going to mPreviousFlightHandler. A tap
                        // while a query runs is ignored. A failure while building the query is
                        // sent as a what 1 message, so its text replaces the progress message when
                        // a dialog is open.
                        prevFlight.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if (mFlightQuery != null && mFlightQuery.isRunning())
                                    return;
                                try {
                                    String query = FlightQuery.buildPreviousFlightQuery(view.getContext(), mFlight.mPreviousLegAirlineCode, mFlight.mPreviousLegFlightNumber, mFlight.mPreviousLegSchedArrive);

                                    String message = "Searching for previous flight...";
                                    createProgressPreviousFlight(message);
                                    mFlightQuery = new FlightQuery(view.getContext(), query, mPreviousFlightHandler, new FlightQueryInfo(true));
                                } catch (Exception e) {
                                    Message message = Message.obtain();
                                    message.obj = "Exception building previous flight query";
                                    message.what = 1;
                                    mPreviousFlightHandler.sendMessage(message);
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The previous-leg row shows only when a previous-leg airline code exists,
                        // labelled with that airline's name from the airline database and the
                        // leg's flight number.
                        if (mFlight.mPreviousLegAirlineCode == null || mFlight.mPreviousLegAirlineCode.equals("")) {
                            prevFlight.setVisibility(View.GONE);
                        } else {
                            prevFlight.setVisibility(View.VISIBLE);
                            TextView prevFlightValue = (TextView) findViewById(R.id.prevflightvalue);
                            if (prevFlightValue != null) {
                                AirlineDbHelper dbAirlines = new AirlineDbHelper(this);
                                dbAirlines.open();
                                prevFlightValue.setText(dbAirlines.fetchAirlineName(mFlight.mPreviousLegAirlineCode) + " " + mFlight.mPreviousLegFlightNumber);
                                dbAirlines.close();
                            }
                        }
                    }

                    mDurationView = findViewById(R.id.durationlayout);
                    if (mDurationView != null) {
                        // Zero-like durations are hidden: null, empty, 0, 0 hr 0 min, 0 hr and 0
                        // min. Any other text is shown exactly as stored.
                        if (mFlight.mDuration == null || mFlight.mDuration.equals("") || mFlight.mDuration.equals("0") || mFlight.mDuration.equals("0 hr 0 min")
                                || mFlight.mDuration.equals("0 hr") || mFlight.mDuration.equals("0 min")) {
                            mDurationView.setVisibility(View.GONE);
                        } else {
                            mDurationView.setVisibility(View.VISIBLE);
                            mDurationText = (TextView) findViewById(R.id.duration);
                            if (mDurationText != null)
                                mDurationText.setText(mFlight.mDuration);
                        }
                    }
                    mAltitudeView = findViewById(R.id.altitudelayout);
                    if (mAltitudeView != null) {
                        // Same rule for altitude, with 0, 0 feet and 0 meters as the zero forms;
                        // speed below uses 0, 0 mph and 0 kph.
                        if (mFlight.mAltitude == null || mFlight.mAltitude.equals("") || mFlight.mAltitude.equals("0") || mFlight.mAltitude.equals("0 feet") || mFlight.mAltitude.equals("0 meters")) {
                            mAltitudeView.setVisibility(View.GONE);
                        } else {
                            mAltitudeView.setVisibility(View.VISIBLE);
                            mAltitudeText = (TextView) findViewById(R.id.altitude);
                            if (mAltitudeText != null) {
                                // The converted text is written back into mFlight.mAltitude, so
                                // later uses such as the shared messages see the value in the
                                // user's units.
                                mFlight.mAltitude = Util.altitudeStringUnits(mFlight.mAltitude, mCtx);
                                mAltitudeText.setText(mFlight.mAltitude);
                            }
                        }
                    }
                    mAircraftView = findViewById(R.id.aircraftlayout);
                    if (mAircraftView != null) {
                        if (mFlight.mAircraftType == null || mFlight.mAircraftType.equals("")) {
                            mAircraftView.setVisibility(View.GONE);
                        } else {
                            mAircraftView.setVisibility(View.VISIBLE);
                            mAircraftText = (TextView) findViewById(R.id.aircraftType);
                            // The aircraft type code is turned into a readable name through a
                            // short-lived database helper.
                            FlightViewDbHelper aircraftDb = new FlightViewDbHelper(this);
                            aircraftDb.open();
                            mAircraftText.setText(aircraftDb.fetchAircraftTypeName(mFlight.mAircraftType));
                            aircraftDb.close();
                        }
                    }
                    mSpeedView = findViewById(R.id.speedlayout);
                    if (mSpeedView != null) {
                        if (mFlight.mSpeed == null || mFlight.mSpeed.equals("") || mFlight.mSpeed.equals("0") || mFlight.mSpeed.equals("0 mph") || mFlight.mSpeed.equals("0 kph")) {
                            mSpeedView.setVisibility(View.GONE);
                        } else {
                            mSpeedView.setVisibility(View.VISIBLE);
                            mSpeedText = (TextView) findViewById(R.id.speed);
                            if (mSpeedText != null) {
                                mFlight.mSpeed = Util.speedStringUnits(mFlight.mSpeed, mCtx);
                                mSpeedText.setText(mFlight.mSpeed);
                            }
                        }
                    }

                    // The in-flight section shows when any of the duration, aircraft, altitude or
                    // speed rows is visible, and is hidden when all four are hidden or missing.
                    View inFlight = findViewById(R.id.inflight);
                    if (inFlight != null) {
                        if ((mDurationView != null && mDurationView.getVisibility() == View.VISIBLE)
                                || (mAircraftView != null && mAircraftView.getVisibility() == View.VISIBLE)
                                || (mAltitudeView != null && mAltitudeView.getVisibility() == View.VISIBLE)
                                || (mSpeedView != null && mSpeedView.getVisibility() == View.VISIBLE)) {
                            inFlight.setVisibility(View.VISIBLE);
                        } else {
                            inFlight.setVisibility(View.GONE);
                        }
                    }
                    loadSwitchBar();
                    // Container for the medium banner; loadAds fills it only for the details tab
                    // in portrait.
                    mAdMediumBanner = (ViewGroup) findViewById(R.id.adMediumBanner);
                    break;

                case TAB_MAP:
                    setContentView(R.layout.single_flight_map);
                    // The map layout's swipe starts the same non-silent refresh as the details
                    // list.
                    mMapSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipemap);
                    if (mMapSwipeRefreshLayout != null) {
                        mMapSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                refreshFlight(false);
                            }
                        });
                    }

                    break;

                case TAB_OPTIONS:
                    setContentView(R.layout.single_flight_info);
                    break;

                default:
                    break;
            }
            // Header shared by the three layouts. Each view is null-checked because a layout may
            // not contain it. The airline icon comes from FIDS.airlineIcons keyed by the
            // lowercased code and is hidden when there is no entry.
            mAirlineIcon = (ImageView) findViewById(R.id.airline_icon);
            if (mAirlineIcon != null) {
                Integer airlineIconId = FIDS.airlineIcons.get(((String) mFlight.mAirline).toLowerCase());
                if (airlineIconId == null) {
                    mAirlineIcon.setVisibility(View.GONE);
                } else {
                    mAirlineIcon.setVisibility(View.VISIBLE);
                    mAirlineIcon.setImageResource(airlineIconId);
                }
            }
            mAirlineText = (TextView) findViewById(R.id.airline);
            if (mAirlineText != null) {
                AirlineDbHelper airlineDb = new AirlineDbHelper(this);
                airlineDb.open();
                mAirlineText.setText(airlineDb.fetchAirlineName(mFlight.mAirline));
                airlineDb.close();
            }
            mFlightNumberText = (TextView) findViewById(R.id.flightnumber);
            if (mFlightNumberText != null)
                mFlightNumberText.setText(mFlight.mFlightNumber);
            mFlightStatusText = (TextView) findViewById(R.id.status);
            if (mFlightStatusText != null)
                mFlightStatusText.setText(mFlight.mFlightStatus);

            // A null status is passed as an empty string. Codes 0 and 2 use the header color, 1
            // uses fv_red, and any other code leaves the layout's color.
            int statusColor = Util.getColorFromStatus(mFlight.mFlightStatus != null ? mFlight.mFlightStatus : "");
            switch (statusColor) {
                case 0:
                case 2:
                    if (mFlightStatusText != null)
                        mFlightStatusText.setTextColor(ContextCompat.getColor(mCtx, R.color.headerTextColor));
                    break;

                case 1:
                    if (mFlightStatusText != null)
                        mFlightStatusText.setTextColor(ContextCompat.getColor(mCtx, R.color.fv_red));
                    break;

                default:
                    // Stay black, use regular theme color at least
                    break;
            }

            // Detect and recycle any existing map images
            if (mMap != null) {
                Log.i(TAG, "map already existed");
                try {
                    // The old bitmap is detached first. It is recycled only when force is true, as
                    // from onResume and configuration changes; tab switches and refresh results
                    // pass false and only detach it.
                    BitmapDrawable drawable = (BitmapDrawable) mMap.getDrawable();
                    if (drawable != null) {
                        Bitmap bm = drawable.getBitmap();
                        mMap.setImageBitmap(null);
                        if (bm != null && force)
                            bm.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "cleaning mMap bitmap caused previous exception");
                }
                mMap.setImageBitmap(null);
            }

            // The status bar becomes a call-airline control when the airline row has a toll-free
            // or other phone number.
            View statusBar = findViewById(R.id.statusbar);
            if (statusBar != null) {
                String freePhone = null;
                String otherPhone = null;
                AirlineDbHelper dbAirlines = new AirlineDbHelper(mCtx);
                dbAirlines.open();
                Cursor cAirline = dbAirlines.fetchAirline(mFlight.mAirline);
                dbAirlines.close();
                if (cAirline != null) {
                    if (cAirline.getCount() > 0) {
                        freePhone = cAirline.getString(cAirline.getColumnIndexOrThrow("phonefree"));
                        otherPhone = cAirline.getString(cAirline.getColumnIndexOrThrow("phoneother"));
                    }
                    cAirline.close();
                }
                final View callContact = findViewById(R.id.call_contact);
                // The call icon shows when either number is non-empty; the home setting checked
                // below can still hide it, and then no click listener is set.
                if ((freePhone != null && !freePhone.equals("")) || (otherPhone != null && !otherPhone.equals(""))) {
                    Util.FVPreferences fvPrefs = Util.readPreferences(mCtx);
                    if (fvPrefs.mHome != null && fvPrefs.mHome.equals("United Kingdom")) {
                        // Do not allow dialing to airlines from inside the UK
                        callContact.setVisibility(View.GONE);
                    } else {
                        callContact.setVisibility(View.VISIBLE);
                        // The listener reads the airline row again at tap time and passes its full
                        // name and both numbers to CallAirline; with no row the intent carries no
                        // extras. cleanup removes this listener before each rebuild.
                        statusBar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mCtx, CallAirline.class);

                                AirlineDbHelper dbAirlines = new AirlineDbHelper(mCtx);
                                dbAirlines.open();
                                Cursor cAirline = dbAirlines.fetchAirline(mFlight.mAirline);
                                dbAirlines.close();
                                if (cAirline != null) {
                                    if (cAirline.getCount() > 0) {
                                        intent.putExtra("fullname", cAirline.getString(cAirline.getColumnIndexOrThrow("fullname")));
                                        intent.putExtra("phonefree", cAirline.getString(cAirline.getColumnIndexOrThrow("phonefree")));
                                        intent.putExtra("phoneother", cAirline.getString(cAirline.getColumnIndexOrThrow("phoneother")));
                                    }
                                    cAirline.close();
                                }
                                FAUtil.logEvent(SingleFlight.this, "detailed_call_airline_clicked");
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    callContact.setVisibility(View.GONE);
                }

            }

            // After a rebuild the Updating text is hidden, and mOffline chooses between a red
            // Offline label and a white Updated label in front of the flight's update time.
            mUpdatingText = (TextView) findViewById(R.id.updating);
            if (mUpdatingText != null)
                mUpdatingText.setVisibility(View.GONE);
            mUpdatedLabelText = (TextView) findViewById(R.id.updatedlabel);
            if (mUpdatedLabelText != null) {
                if (mOffline) {
                    mUpdatedLabelText.setText("Offline: ");
                    mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
                } else {
                    mUpdatedLabelText.setText("Updated: ");
                    mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
                }
            }
            // mUpdated is converted from the compare format to a display time.
            mUpdatedText = (TextView) findViewById(R.id.updated);
            if (mUpdatedText != null)
                mUpdatedText.setText(Util.DateTimeConvert_DateTimeCompare_to_TimeDisplay(mFlight.mUpdated));

            switch (mTab) {

                case TAB_DETAILS:
                    ((ScrollView) findViewById(R.id.scroller)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.localtime)).setVisibility(View.VISIBLE);
                    FAUtil.logEvent(this, "detailed_flight_details_clicked");

                    // The operated-by line shows only when a codeshare text is built; otherwise
                    // the layout's own visibility stands.
                    String codeShareString = Util.buildRegionalCarrierCodeShareString(this, mFlight);

                    if (codeShareString != null && !codeShareString.equals("")) {
                        LinearLayout codeShareLayout = (LinearLayout) findViewById(R.id.codeshare);
                        codeShareLayout.setVisibility(View.VISIBLE);
                        TextView operatedByText = (TextView) findViewById(R.id.operatedby);
                        operatedByText.setText(codeShareString);
                    }

                    // Departure airport
                    View departLayout = findViewById(R.id.elite_departairportlayout);
                    // The airport row opens the navigation dialog for the departure code; whether
                    // it reacts to taps is decided below.
                    departLayout.setVisibility(View.VISIBLE);
                    departLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            airportOptions(mFlight.mDepartAirport);
                        }
                    });

                    // The elite layout replaces the plain one
                    View nonEliteDepartLayout = findViewById(R.id.departairportlayout);
                    nonEliteDepartLayout.setVisibility(View.GONE);

                    TextView departAirport = (TextView) findViewById(R.id.elite_departairport);
                    AirportDbHelper db;
                    FlightViewDbHelper fvDb = new FlightViewDbHelper(this);
                    fvDb.open();
                    // This airport helper stays open through the whole details case and is closed
                    // after the arrival weather; every airport-name lookup in this case, including
                    // divert, recover and second arrival rows, goes through it.
                    db = new AirportDbHelper(mCtx);
                    db.open();
                    String airportName = db.fetchAirportName(mFlight.mDepartAirport);
                    departAirport.setText(airportName);
                    fvDb.close();
                    ImageView circlecaret = (ImageView) findViewById(R.id.elite_departcirclecaret);
                    View departpadding = (View) findViewById(R.id.departpadding);
                    int options = db.fetchAirportOptions(mFlight.mDepartAirport);
                    // The row is tappable only when the airport name has at least four characters
                    // and the options value is 1. Otherwise the caret becomes a 1x1 image one
                    // pixel wide and the padding view is hidden. Example: a three-character name
                    // makes the row inert whatever the options value.
                    if (airportName.length() < 4 || options != 1) {
                        departLayout.setClickable(false);

                        circlecaret.setImageResource(R.drawable.onexone);
                        ViewGroup.LayoutParams lparams = circlecaret.getLayoutParams();
                        lparams.width = 1;
                        circlecaret.setLayoutParams(lparams);

                        if (departpadding != null)
                            departpadding.setVisibility(View.GONE);
                    } else {
                        departLayout.setClickable(true);

                        circlecaret.setImageResource(R.drawable.circle_caret);
                        ViewGroup.LayoutParams lparams = circlecaret.getLayoutParams();
                        // Setting the width to the height keeps the caret square when the row is
                        // tappable.
                        lparams.width = lparams.height;
                        circlecaret.setLayoutParams(lparams);

                        if (departpadding != null)
                            departpadding.setVisibility(View.VISIBLE);
                    }
                    // Display times based on Locale string
                    TextView schedDepart = (TextView) findViewById(R.id.scheddepart);
                    // Times are formatted for the locale without the year.
                    schedDepart.setText(Util.timeDateStringLocaleNoYear(mFlight.mSchedDepart, mCtx));

                    LinearLayout dataLayout = (LinearLayout) findViewById(R.id.departlayout);
                    // Departure detail lines prefer the multi-line all-labels/all-data pair, fall
                    // back to the single label/data pair, and hide the block when both data values
                    // are empty.
                    if (mFlight.mAllDepartData != null && !mFlight.mAllDepartData.equals("")) {
                        dataLayout.setVisibility(View.VISIBLE);
                        mDepartLabelsText = (TextView) findViewById(R.id.departlabels);
                        mDepartLabelsText.setText(mFlight.mAllDepartLabels);
                        mDepartDataText = (TextView) findViewById(R.id.departdata);
                        mDepartDataText.setText(Util.timeDateStringLocaleNoYear(mFlight.mAllDepartData, mCtx));
                    } else if (mFlight.mDepartData != null && !mFlight.mDepartData.equals("")) {
                        dataLayout.setVisibility(View.VISIBLE);
                        mDepartLabelsText = (TextView) findViewById(R.id.departlabels);
                        mDepartLabelsText.setText(mFlight.mDepartLabel);
                        mDepartDataText = (TextView) findViewById(R.id.departdata);
                        mDepartDataText.setText(Util.timeDateStringLocaleNoYear(mFlight.mDepartData, mCtx));
                    } else {
                        dataLayout.setVisibility(View.GONE);
                    }
                    TextView departTermGateLabelText = (TextView) findViewById(R.id.departtermgatelabel);
                    mDepartTermGateText = (TextView) findViewById(R.id.departtermgate);
                    mDepartTermGateText.setText(mFlight.mDepartTermGate);
                    // Label and value are hidden together when there is no terminal or gate text.
                    if (mFlight.mDepartTermGate == null || mFlight.mDepartTermGate.equals("")) {
                        departTermGateLabelText.setVisibility(View.GONE);
                        mDepartTermGateText.setVisibility(View.GONE);
                    } else {
                        departTermGateLabelText.setVisibility(View.VISIBLE);
                        mDepartTermGateText.setVisibility(View.VISIBLE);
                    }

                    // The outer weather block is hidden when the airport has no stored weather
                    // string; the inner rows below are set either way.
                    View departWeatherKitkatLayout = findViewById(R.id.alldepartweatherlayout);
                    if (mFlight.mDepartWeather == null || mFlight.mDepartWeather.equals("")) {
                        departWeatherKitkatLayout.setVisibility(View.GONE);
                    } else {
                        departWeatherKitkatLayout.setVisibility(View.VISIBLE);
                    }

                    View eliteDepartWeather = findViewById(R.id.elite_departweatherlayout);
                    View departWeather = findViewById(R.id.departweatherlayout);
                    ImageView departWeatherIcon = (ImageView) findViewById(R.id.elite_departweathericon);
                    TextView departWeatherText = (TextView) findViewById(R.id.elite_departweather);
                    // The elite weather row is shown in place of the plain one; a tap opens
                    // SingleAirport for this airport with the offline flag, using ACTIVITY_DEFAULT
                    // as request code.
                    eliteDepartWeather.setVisibility(View.VISIBLE);
                    departWeather.setVisibility(View.GONE);
                    eliteDepartWeather.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, SingleAirport.class);

                            intent.putExtra("selectedPageId", ACTIVITY_SELECTEDTRIP);
                            intent.putExtra("calling_page", 1);
                            intent.putExtra("code", mFlight.mDepartAirport);
                            intent.putExtra("offline", mOffline);
                            startActivityForResult(intent, ACTIVITY_DEFAULT);
                        }
                    });

                    TextView departWeatherLabelText = (TextView) findViewById(R.id.departweatherlabel);
                    if (mFlight.mDepartWeather != null && !mFlight.mDepartWeather.equals("")) {
                        // The weather string is split on a literal pipe, escaped because split
                        // takes a regex. The first part goes through weatherStringUnits; a second
                        // part is looked up in CurrentWeather.weatherIcons, and a missing or -1
                        // icon keeps the layout's image. Example: A|B shows converted A with the
                        // icon keyed by B.
                        String[] departWeatherTokens = mFlight.mDepartWeather.split("\\|");
                        if (departWeatherTokens.length > 0) {
                            departWeatherText.setText(Util.weatherStringUnits(departWeatherTokens[0], mCtx));
                            if (departWeatherTokens.length > 1) {
                                Integer departWeatherIconId = CurrentWeather.weatherIcons.get(departWeatherTokens[1]);
                                if (departWeatherIconId != null && departWeatherIconId != -1) {
                                    departWeatherIcon.setImageResource(departWeatherIconId);
                                }
                            }
                        }
                        departWeatherLabelText.setVisibility(View.VISIBLE);
                        departWeatherText.setVisibility(View.VISIBLE);
                    } else {
                        departWeatherLabelText.setVisibility(View.GONE);
                        departWeatherText.setVisibility(View.GONE);
                    }

                    // Display arrival airport code/city
                    View arriveLayout = findViewById(R.id.elite_arriveairportlayout);
                    arriveLayout.setVisibility(View.VISIBLE);
                    arriveLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            airportOptions(mFlight.mArriveAirport);
                        }
                    });

                    // The elite layout replaces the plain one
                    View nonEliteArriveLayout = findViewById(R.id.arriveairportlayout);
                    nonEliteArriveLayout.setVisibility(View.GONE);

                    TextView arriveAirport = (TextView) findViewById(R.id.elite_arriveairport);

                    // Same tap rule as the departure row, using the arrival airport's name and
                    // options.
                    airportName = db.fetchAirportName(mFlight.mArriveAirport);
                    arriveAirport.setText(airportName);

                    circlecaret = (ImageView) findViewById(R.id.elite_arrivecirclecaret);
                    View arrivepadding = (View) findViewById(R.id.arrivepadding);
                    options = db.fetchAirportOptions(mFlight.mArriveAirport);
                    if (airportName.length() < 4 || options != 1) {
                        arriveLayout.setClickable(false);

                        circlecaret.setImageResource(R.drawable.onexone);
                        ViewGroup.LayoutParams lparams = circlecaret.getLayoutParams();
                        lparams.width = 1;
                        circlecaret.setLayoutParams(lparams);

                        if (arrivepadding != null)
                            arrivepadding.setVisibility(View.GONE);
                    } else {
                        arriveLayout.setClickable(true);

                        circlecaret.setImageResource(R.drawable.circle_caret);
                        ViewGroup.LayoutParams lparams = circlecaret.getLayoutParams();
                        lparams.width = lparams.height;
                        circlecaret.setLayoutParams(lparams);

                        if (arrivepadding != null)
                            arrivepadding.setVisibility(View.VISIBLE);
                    }
                    // Display times based on Locale string
                    TextView schedArrive = (TextView) findViewById(R.id.schedarrive);
                    schedArrive.setText(Util.timeDateStringLocaleNoYear(mFlight.mSchedArrive, mCtx));

                    LinearLayout arriveDataLayout = (LinearLayout) findViewById(R.id.arrivelayout);
                    // Only null hides the arrival lines; an empty string still shows the block,
                    // unlike the departure rule above.
                    if (mFlight.mAllArriveData == null) {
                        arriveDataLayout.setVisibility(View.GONE);
                    } else {
                        arriveDataLayout.setVisibility(View.VISIBLE);
                        mArriveLabelsText = (TextView) findViewById(R.id.arrivelabels);
                        mArriveLabelsText.setText(mFlight.mAllArriveLabels);
                        mArriveDataText = (TextView) findViewById(R.id.arrivedata);
                        mArriveDataText.setText(Util.timeDateStringLocaleNoYear(mFlight.mAllArriveData, mCtx));
                    }
                    // Remaining time is hidden only when null.
                    if (mFlight.mRemaining == null) {
                        ((LinearLayout) findViewById(R.id.remaininglayout)).setVisibility(View.GONE);
                    } else {
                        TextView remaining = (TextView) findViewById(R.id.remaining);
                        remaining.setText(mFlight.mRemaining);
                    }

                    // A null mFlightStatus hides both sections. A status containing "Recovered" shows
                    // the divert section as well as the recover section, because a recovered
                    // flight was diverted first.
                    if (mFlight.mFlightStatus != null && (mFlight.mFlightStatus.contains("Diverted") || mFlight.mFlightStatus.contains("Recovered"))) {
                        // Divert show general status section
                        TextView status = (TextView) findViewById(R.id.flightdiverted);
                        // Reached for Diverted and for Recovered statuses. The divert airport row
                        // opens the navigation dialog, and its name and label/data lines come from
                        // the divert fields.
                        status.setVisibility(View.VISIBLE);

                        mDivertAirportText = (TextView) findViewById(R.id.divertairport);
                        View divertAirportLayout = (View) findViewById(R.id.divertairportlayout);
                        divertAirportLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                airportOptions(mFlight.mDivertAirport);
                            }
                        });
                        mDivertAirportText.setVisibility(View.VISIBLE);
                        mDivertAirportText.setText(db.fetchAirportName(mFlight.mDivertAirport));
                        mDivertLabelsText = (TextView) findViewById(R.id.divertlabels);
                        mDivertLabelsText.setText(mFlight.mAllDivertLabels);
                        mDivertDataText = (TextView) findViewById(R.id.divertdata);
                        mDivertDataText.setText(Util.timeDateStringLocaleNoYear(mFlight.mAllDivertData, mCtx));
                    } else {
                        // Any other status, or none, hides the whole divert section.
                        LinearLayout divertedLayout = (LinearLayout) findViewById(R.id.diverted);
                        divertedLayout.setVisibility(View.GONE);
                    }

                    // Recovered statuses add the recover airport with its lines, followed by a
                    // second arrival row naming the final destination.
                    if (mFlight.mFlightStatus != null && mFlight.mFlightStatus.contains("Recovered")) {
                        // Recovered show general status section
                        mRecoverAirportText = (TextView) findViewById(R.id.recoverairport);
                        View recoverAirportLayout = (View) findViewById(R.id.recoverairportlayout);
                        recoverAirportLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                airportOptions(mFlight.mRecoverAirport);
                            }
                        });
                        mRecoverAirportText.setVisibility(View.VISIBLE);
                        mRecoverAirportText.setText(db.fetchAirportName(mFlight.mRecoverAirport));
                        mRecoverLabelsText = (TextView) findViewById(R.id.recoverlabels);
                        mRecoverLabelsText.setText(mFlight.mAllRecoverLabels);
                        mRecoverDataText = (TextView) findViewById(R.id.recoverdata);
                        mRecoverDataText.setText(Util.timeDateStringLocaleNoYear(mFlight.mAllRecoverData, mCtx));

                        TextView arrivalText2 = (TextView) findViewById(R.id.arriveairport2);
                        View arrivalLayout2 = (View) findViewById(R.id.arriveairport2layout);
                        arrivalLayout2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                airportOptions(mFlight.mArriveAirport);
                            }
                        });
                        arrivalText2.setVisibility(View.VISIBLE);
                        arrivalText2.setText(db.fetchAirportName(mFlight.mArriveAirport));
                    } else {
                        LinearLayout recoveredLayout = (LinearLayout) findViewById(R.id.recovered);
                        recoveredLayout.setVisibility(View.GONE);
                    }

                    TextView arriveTermGateLabelText = (TextView) findViewById(R.id.arrivetermgatelabel);
                    mArriveTermGateText = (TextView) findViewById(R.id.arrivetermgate);
                    mArriveTermGateText.setText(mFlight.mArriveTermGate);
                    if (mFlight.mArriveTermGate == null || mFlight.mArriveTermGate.equals("")) {
                        arriveTermGateLabelText.setVisibility(View.GONE);
                        mArriveTermGateText.setVisibility(View.GONE);
                    } else {
                        arriveTermGateLabelText.setVisibility(View.VISIBLE);
                        mArriveTermGateText.setVisibility(View.VISIBLE);
                    }
                    TextView baggageLabelText = (TextView) findViewById(R.id.baggagelabel);
                    mBaggageText = (TextView) findViewById(R.id.baggage);
                    mBaggageText.setText(mFlight.mBaggage);
                    if (mFlight.mBaggage == null || mFlight.mBaggage.equals("")) {
                        baggageLabelText.setVisibility(View.GONE);
                        mBaggageText.setVisibility(View.GONE);
                    } else {
                        baggageLabelText.setVisibility(View.VISIBLE);
                        mBaggageText.setVisibility(View.VISIBLE);
                    }

                    View arriveWeatherKitkatLayout = findViewById(R.id.allarriveweatherlayout);
                    if (mFlight.mArriveWeather == null || mFlight.mArriveWeather.equals("")) {
                        arriveWeatherKitkatLayout.setVisibility(View.GONE);
                    } else {
                        arriveWeatherKitkatLayout.setVisibility(View.VISIBLE);
                    }

                    View eliteArriveWeather = findViewById(R.id.elite_arriveweatherlayout);
                    View arriveWeather = findViewById(R.id.arriveweatherlayout);
                    ImageView arriveWeatherIcon = (ImageView) findViewById(R.id.elite_arriveweathericon);
                    TextView arriveWeatherText = (TextView) findViewById(R.id.elite_arriveweather);
                    eliteArriveWeather.setVisibility(View.VISIBLE);
                    arriveWeather.setVisibility(View.GONE);
                    eliteArriveWeather.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, SingleAirport.class);

                            intent.putExtra("selectedPageId", ACTIVITY_SELECTEDTRIP);
                            intent.putExtra("calling_page", 1);
                            intent.putExtra("code", mFlight.mArriveAirport);
                            intent.putExtra("offline", mOffline);
                            startActivityForResult(intent, ACTIVITY_DEFAULT);
                        }
                    });

                    TextView arriveWeatherLabelText = (TextView) findViewById(R.id.arriveweatherlabel);
                    if (mFlight.mArriveWeather != null && !mFlight.mArriveWeather.equals("")) {
                        String[] arriveWeatherTokens = mFlight.mArriveWeather.split("\\|");
                        if (arriveWeatherTokens.length > 0) {
                            arriveWeatherText.setText(Util.weatherStringUnits(arriveWeatherTokens[0], mCtx));
                            if (arriveWeatherTokens.length > 1) {
                                Integer arriveWeatherIconId = CurrentWeather.weatherIcons.get(arriveWeatherTokens[1]);
                                if (arriveWeatherIconId != null && arriveWeatherIconId != -1) {
                                    arriveWeatherIcon.setImageResource(arriveWeatherIconId);
                                }
                            }
                        }
                        arriveWeatherLabelText.setVisibility(View.VISIBLE);
                        arriveWeatherText.setVisibility(View.VISIBLE);
                    } else {
                        arriveWeatherLabelText.setVisibility(View.GONE);
                        arriveWeatherText.setVisibility(View.GONE);
                    }

                    // Closes the airport helper opened for the departure row.
                    db.close();

                    break;

                case TAB_MAP:
                    Log.i(TAG, "map tab");
                    FAUtil.logEvent(this, "detailed_flight_map_clicked");
                    // The map views are looked up again on every map load because loadView set a
                    // new content view.
                    mMap = (ImageView) findViewById(R.id.mapimage);
                    mNoMapText = (TextView) findViewById(R.id.nomap);
                    mNoMapConnectivityImage = (TextView) findViewById(R.id.nomapconnectivity);

                    // canDisplayMap decides whether the flight has a map at all. While offline
                    // with no network the connectivity message shows instead; otherwise reloadMap
                    // starts a download once the map size has been measured.
                    if (HybridMapHelper.canDisplayMap(mFlight)) {
                        Log.i(TAG, "about to reload map");
                        if (mOffline && Util.checkNetwork(mCtx) == false) {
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

                case TAB_OPTIONS:
                    findViewById(R.id.scroller_options).setVisibility(View.VISIBLE);
                    // Track it in the analytics
                    FAUtil.logEvent(this, "detailed_flight_info_clicked");
                    // detail rows
                    mBookingInfoLabel = findViewById(R.id.bookinginfolabel);
                    // Booking rows. They show only for a saved flight whose source is W, and each
                    // row hides when its value is empty.
                    mConfirmationNumLayout = findViewById(R.id.confirmationlayout);
                    mConfirmationNumText = (TextView) findViewById(R.id.confirmation);
                    mRecordLocatorLayout = findViewById(R.id.recordlocatorlayout);
                    mRecordLocatorText = (TextView) findViewById(R.id.recordlocator);
                    mClassLayout = findViewById(R.id.classlayout);
                    mClassText = (TextView) findViewById(R.id.class_);
                    mBookingSiteLayout = findViewById(R.id.bookingsitelayout);
                    mBookingSiteText = (TextView) findViewById(R.id.bookingsite);
                    mBookingSiteUrlLayout = findViewById(R.id.bookingsiteurllayout);
                    mBookingSiteUrlText = (TextView) findViewById(R.id.bookingsiteurl);
                    mBookingPhoneLayout = findViewById(R.id.bookingphonelayout);
                    mBookingPhoneText = (TextView) findViewById(R.id.bookingphone);
                    mWorldmateLogoImage = (ImageView) findViewById(R.id.worldmatelogo);
                    mNotesText = (TextView) findViewById(R.id.notes);
                    // The watcher copies every edit into mNewNotes; cleanup removes this same
                    // instance before the layout changes.
                    mNotesText.addTextChangedListener(mNotesWatcher);
                    mAlertToggle = (ToggleButton) findViewById(R.id.alerts);
                    mAlertToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // The toggle only changes the pending alert; updateFlight writes it
                            // and informs the push registrar.
                            mNewAlert = (isChecked) ? "1" : "0";
                        }
                    });

                    TextView pleasesave = (TextView) findViewById(R.id.pleasesave);
                    // Notes and alerts are editable only for a saved flight, one with a row id
                    // other than -1.
                    if (mRowId != null && mRowId.longValue() != -1 && mFlight != null) {
                        pleasesave.setText(R.string.notification_applies);

                        // Draw booking information
                        if (mFlight.mSource != null && mFlight.mSource.equals("W")) {
                            mBookingInfoLabel.setVisibility(View.VISIBLE);
                            if (mFlight.mConfirmation == null || mFlight.mConfirmation.equals("")) {
                                mConfirmationNumLayout.setVisibility(View.GONE);
                                mConfirmationNumText.setVisibility(View.GONE);
                            } else {
                                mConfirmationNumLayout.setVisibility(View.VISIBLE);
                                mConfirmationNumText.setVisibility(View.VISIBLE);
                                mConfirmationNumText.setText(mFlight.mConfirmation);
                            }
                            if (mFlight.mRecordLocator == null || mFlight.mRecordLocator.equals("")) {
                                mRecordLocatorLayout.setVisibility(View.GONE);
                                mRecordLocatorText.setVisibility(View.GONE);
                            } else {
                                mRecordLocatorLayout.setVisibility(View.VISIBLE);
                                mRecordLocatorText.setVisibility(View.VISIBLE);
                                mRecordLocatorText.setText(mFlight.mRecordLocator);
                            }
                            if (mFlight.mClass == null || mFlight.mClass.equals("")) {
                                mClassLayout.setVisibility(View.GONE);
                                mClassText.setVisibility(View.GONE);
                            } else {
                                mClassLayout.setVisibility(View.VISIBLE);
                                mClassText.setVisibility(View.VISIBLE);
                                mClassText.setText(mFlight.mClass);
                            }
                            if (mFlight.mBookingAgent == null || mFlight.mBookingAgent.equals("")) {
                                mBookingSiteLayout.setVisibility(View.GONE);
                                mBookingSiteText.setVisibility(View.GONE);
                            } else {
                                mBookingSiteLayout.setVisibility(View.VISIBLE);
                                mBookingSiteText.setVisibility(View.VISIBLE);
                                mBookingSiteText.setText(mFlight.mBookingAgent);
                            }
                            if (mFlight.mBookingURL == null || mFlight.mBookingURL.equals("")) {
                                mBookingSiteUrlLayout.setVisibility(View.GONE);
                                mBookingSiteUrlText.setVisibility(View.GONE);
                            } else {
                                mBookingSiteUrlLayout.setVisibility(View.VISIBLE);
                                mBookingSiteUrlText.setVisibility(View.VISIBLE);
                                mBookingSiteUrlText.setText(mFlight.mBookingURL);
                            }
                            if (mFlight.mBookingPhone == null || mFlight.mBookingPhone.equals("")) {
                                mBookingPhoneLayout.setVisibility(View.GONE);
                                mBookingPhoneText.setVisibility(View.GONE);
                            } else {
                                mBookingPhoneLayout.setVisibility(View.VISIBLE);
                                mBookingPhoneText.setVisibility(View.VISIBLE);
                                mBookingPhoneText.setText(mFlight.mBookingPhone);
                            }
                            mWorldmateLogoImage.setVisibility(View.VISIBLE);
                            // The logo opens the in-app WebView activity with a fixed title and
                            // address.
                            mWorldmateLogoImage.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(mCtx, WebView.class);
                                    intent.putExtra("title", "WorldMate");
                                    intent.putExtra("url", "https://www.worldmate.com/");
                                    startActivity(intent);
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

                        // setText fires mNotesWatcher, which copies the stored notes into
                        // mNewNotes, so updateFlight sees no change yet.
                        mNotesText.setText(mFlight.mNotes);

                        // A flight without an alert value defaults to on and marks "1" pending, so
                        // the next updateFlight stores it. setChecked also fires the listener
                        // above whenever the checked state changes, which writes mNewAlert as
                        // well.
                        if (mFlight.mAlert == null) {
                            mNewAlert = "1";
                            mAlertToggle.setChecked(true);
                        } else if (mFlight.mAlert.equals("1")) {
                            mAlertToggle.setChecked(true);
                        } else {
                            mAlertToggle.setChecked(false);
                        }
                    } else {
                        // We don't have a row ID, this is a search result,
                        // gray out all notification/alert fields and show
                        // "Please Save to Update This Flight."
                        pleasesave.setVisibility(View.VISIBLE);
                        // For an unsaved flight the notes field is disabled and unfocusable, the
                        // toggle ignores taps, and every booking row is hidden.
                        pleasesave.setText(R.string.pleasesave);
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
                    }
                    break;

                default:
                    break;
            }

            // With ads disabled the placeholder is hidden whichever tab is shown.
            if (!sharedPreferencesUtil.isAdsEnabled()) {
                View adPlaceholder = findViewById(R.id.adplaceholder);
                if (adPlaceholder != null) {
                    adPlaceholder.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Fills the date bar of the details tab with the flight's departure date and wires the arrows
     * that search the same flight one day earlier or later; both arrow results go to
     * mNewFlightHandler.
     */
    private void loadSwitchBar() {
        final TextView searchDateText = (TextView) findViewById(R.id.searchDate);
        final ImageView prevImg = (ImageView) findViewById(R.id.img_prev);
        final ImageView nextImg = (ImageView) findViewById(R.id.img_next);

        try {
            Date flightDate;
            // The full scheduled-departure text is preferred; the short one is used when it is
            // missing or empty.
            if (mFlight.mSchedDepartFull != null && !mFlight.mSchedDepartFull.isEmpty()) {
                flightDate = Flight.SCHEDFORMAT_FULL.parse(mFlight.mSchedDepartFull);
            } else {
                flightDate = Flight.SCHEDFORMAT.parse(mFlight.mSchedDepart);
            }
            // Today at local midnight, built with the deprecated Date setters; milliseconds are
            // left as they were.
            Date today = new Date();
            today.setHours(0);
            today.setMinutes(0);
            today.setSeconds(0);
            // The earlier-day arrow hides for flights departing before today's midnight.
            if (flightDate.before(today)) {
                prevImg.setVisibility(View.GONE);
            } else {
                prevImg.setVisibility(View.VISIBLE);
            }

            Calendar cal = new GregorianCalendar();
            cal.setTime(flightDate);
            searchDateText.setText(DateUtils.formatDateTime(mCtx, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            Calendar nextLimit = new GregorianCalendar();
            nextLimit.setTime(today);
            // Adding 350 to DAY_OF_WEEK moves the date 350 days, that is 50 weeks. The later-day
            // arrow hides for a flight after that limit: 351 days out hides it, 349 days out keeps
            // it.
            nextLimit.add(Calendar.DAY_OF_WEEK, 50 * 7);
            if (cal.after(nextLimit)) {
                nextImg.setVisibility(View.GONE);
            } else {
                nextImg.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            // On a parse failure the arrows keep their layout visibility and the date text stays
            // unset, while the click listeners below are still attached.
            e.printStackTrace();
        }

        // A tap starts from the full scheduled-departure text only, moves one day back and keeps
        // the result in mSearchDate for the no-flight dialog. A parse failure, such as a missing
        // full text, is reported as a what 1 message.
        prevImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlightQuery != null && mFlightQuery.isRunning())
                    return;
                try {
                    Date flightDate = Flight.SCHEDFORMAT_FULL.parse(mFlight.mSchedDepartFull);
                    mSearchDate = new GregorianCalendar();
                    mSearchDate.setTime(flightDate);
                    mSearchDate.add(Calendar.DAY_OF_WEEK, -1);
                    Date departureDate = mSearchDate.getTime();
                    String query = FlightQuery.buildFlightQuery(v.getContext(), mFlight.mAirline, mFlight.mFlightNumber, departureDate);
                    String message = "Searching for previous flight...";
                    createProgressPreviousFlight(message);
                    mFlightQuery = new FlightQuery(v.getContext(), query, mNewFlightHandler, new FlightQueryInfo(true));
                } catch (Exception e) {
                    Message message = Message.obtain();
                    message.obj = "Exception building previous flight query";
                    message.what = 1;
                    mNewFlightHandler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        });

        // Mirror of the earlier-day tap, one day forward.
        nextImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlightQuery != null && mFlightQuery.isRunning())
                    return;
                try {
                    Date flightDate = Flight.SCHEDFORMAT_FULL.parse(mFlight.mSchedDepartFull);
                    mSearchDate = new GregorianCalendar();
                    mSearchDate.setTime(flightDate);
                    mSearchDate.add(Calendar.DAY_OF_WEEK, 1);
                    Date departureDate = mSearchDate.getTime();
                    String query = FlightQuery.buildFlightQuery(v.getContext(), mFlight.mAirline, mFlight.mFlightNumber, departureDate);
                    String message = "Searching for next flight...";
                    createProgressPreviousFlight(message);
                    mFlightQuery = new FlightQuery(v.getContext(), query, mNewFlightHandler, new FlightQueryInfo(true));
                } catch (Exception e) {
                    Message message = Message.obtain();
                    message.obj = "Exception building next flight query";
                    message.what = 1;
                    mNewFlightHandler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Moves mSearchDate one more day forward from the last searched date, not from the flight, and
     * searches the same airline and flight number. It relies on mSearchDate having been set by an
     * arrow tap.
     */
    private void searchNext() {
        try {
            mSearchDate.add(Calendar.DAY_OF_WEEK, 1);
            Date departureDate = mSearchDate.getTime();
            String query = FlightQuery.buildFlightQuery(mCtx, mFlight.mAirline, mFlight.mFlightNumber, departureDate);
            String message = "Searching for next flight...";
            createProgressPreviousFlight(message);
            mFlightQuery = new FlightQuery(mCtx, query, mNewFlightHandler, new FlightQueryInfo(true));
        } catch (Exception e) {
            Message message = Message.obtain();
            message.obj = "Exception building next flight query";
            message.what = 1;
            mNewFlightHandler.sendMessage(message);
            e.printStackTrace();
        }
    }

    /**
     * Same as searchNext, one day back from the last searched date.
     */
    private void searchPrev() {
        try {
            mSearchDate.add(Calendar.DAY_OF_WEEK, -1);
            Date departureDate = mSearchDate.getTime();
            String query = FlightQuery.buildFlightQuery(mCtx, mFlight.mAirline, mFlight.mFlightNumber, departureDate);
            String message = "Searching for previous flight...";
            createProgressPreviousFlight(message);
            mFlightQuery = new FlightQuery(mCtx, query, mNewFlightHandler, new FlightQueryInfo(true));
        } catch (Exception e) {
            Message message = Message.obtain();
            message.obj = "Exception building previous flight query";
            message.what = 1;
            mNewFlightHandler.sendMessage(message);
            e.printStackTrace();
        }
    }

    /**
     * Starts a query for the current flight. A silent refresh shows no spinner and reports to
     * mRefreshSilentHandler; otherwise the spinners start and mRefreshHandler receives the result.
     * No new query starts while one is running or when there is no flight.
     */
    private void refreshFlight(boolean silent) {
        Log.d(TAG, "refreshFlight() - begin - silent=" + silent);
        Handler h;
        if (silent == false) {
            createProgressRefresh();
            h = mRefreshHandler;
        } else {
            h = mRefreshSilentHandler;
        }
        String query;
        if (mFlight != null) {
            // We should attempt to refresh our query immediately
            if (mFlightQuery == null || mFlightQuery.isRunning() == false) {
                // The stored query text is passed through Util.getQuery with the WMP flag before
                // it is sent.
                query = Util.getQuery(mCtx, mFlight.mQuery, mWMP);
                // The query carries the flight's API id, arrival compare time and status, and the
                // scheduled departure is passed to the query as well.
                FlightQueryInfo fqInfo = new FlightQueryInfo(mFlight.mApiId, -1L, mFlight.mArriveCompareUtc, mFlight.mFlightStatus);
                mFlightQuery = new FlightQuery(mCtx, query, h, mFlight.mSchedDepart, fqInfo);
            }
        }
        Log.d(TAG, "refreshFlight() - end");
    }

    /**
     * Starts a map download for the current flight. A zero width or height means the size was
     * never measured, so nothing starts. Otherwise the Updating text replaces the time, any
     * running download is cancelled, the image is cleared and the progress bar shown; the task
     * restores the time when it finishes on the map tab.
     */
    private void reloadMap() {
        if (mHeight == 0 || mWidth == 0) {
            // Don't try to load a map if we have zero dimension
            Log.i(TAG, "Don't download a map with zero dimension");
        } else {
            mUpdatingText.setVisibility(View.VISIBLE);
            mUpdatedLabelText.setVisibility(View.GONE);
            mUpdatedText.setVisibility(View.GONE);

            // Actual task returns an image of the proper size
            if (mDownloadTask != null) {
                mDownloadTask.cancel(true);
                mDownloadTask = null;
            }

            // Clear the current image
            mMap.setImageBitmap(null);

            // add the progress bar over the image
            ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
            if (progress != null)
                progress.setVisibility(View.VISIBLE);

            Log.d(TAG, "reloadMap() - starting download task");
            mDownloadTask = new PhoneDownloadFlightMapTask();
            mDownloadTask.execute("");
        }
    }

    /**
     * Map download that sizes the image from the display and, when done, restores the status bar
     * of the map tab.
     */
    private class PhoneDownloadFlightMapTask extends DownloadFlightMapTask {
        public PhoneDownloadFlightMapTask() {
            super(SingleFlight.this, mFlight);
        }

        /**
         * Width is the display width; height is the display height less the title bar, the bottom
         * bar of the current orientation and the height difference measured in mapTabSelected.
         * Example: a 1920 display, a 0 title bar, a 200 portrait bar and a 300 difference give
         * 1420.
         */
        protected void calculateMapSize() {
            if (Util.getOrientation(SingleFlight.this) == Configuration.ORIENTATION_PORTRAIT) {
                mWidth = getWindowManager().getDefaultDisplay().getWidth();
                mHeight = getWindowManager().getDefaultDisplay().getHeight() - mTitleBarHeight - mBottomBarHeightPortrait - mHeightDifference;
            } else {
                mWidth = getWindowManager().getDefaultDisplay().getWidth();
                mHeight = getWindowManager().getDefaultDisplay().getHeight() - mTitleBarHeight - mBottomBarHeightLandscape - mHeightDifference;
            }
            Log.d("PhoneDLFlightMapTask", "calculateMapSize() - width=" + mWidth + ", height=" + mHeight);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // If the user has left the map tab, the result is not passed to the base class and the
            // status bar is left alone. On the map tab the Updated time shows the moment the map
            // arrived, not the flight's update time.
            if (mTab == TAB_MAP) {
                super.onPostExecute(result);
                mUpdatingText.setVisibility(View.GONE);
                mUpdatedLabelText.setVisibility(View.VISIBLE);
                mUpdatedText.setVisibility(View.VISIBLE);
                if (mOffline) {
                    mUpdatedLabelText.setText("Offline: ");
                    mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
                } else {
                    mUpdatedLabelText.setText("Updated: ");
                    mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
                }
                // updated is looked up again because the content view may have been replaced since
                // the download began.
                mUpdatedText = (TextView) findViewById(R.id.updated);
                Log.d("PhoneDLFlightMapTask", "onPostExecute() - using current date for status bar");
                mUpdatedText.setText(Util.formatUpdatedBottomTime(new Date(), mCtx));
            } else {
                Log.d("PhoneDLFlightMapTask", "not showing map, we are not on the map tab");
            }
        }
    }

    private void airportOptions(String airport) {
        AirportNavigationDialogFragment newFragment = new AirportNavigationDialogFragment();
        // The navigation dialog receives the airport code and 1.
        newFragment.setArguments(airport, 1);
        newFragment.show(getSupportFragmentManager(), "airport_options");
    }

    private void addToTrip(long id) {
        addToTrip(id, false);
    }

    /**
     * Opens SingleTrip with this flight. A real trip id passes _id and immediate_save; -1 opens
     * the trip screen on tab index 1 with a new trip named after the arrival airport's city.
     * populateIntent then adds the flight fields.
     */
    private void addToTrip(long id, boolean debug) {
        Intent intent = new Intent(mCtx, SingleTrip.class);
        if (id != -1) {
            intent.putExtra("_id", id);
            intent.putExtra("immediate_save", true);
        } else {
            intent.putExtra("tab", 1);
            // Name the new trip after the arrival city
            AirportDbHelper db = new AirportDbHelper(mCtx);
            db.open();
            intent.putExtra("name", db.fetchAirportCityState(mFlight.mArriveAirport));
            db.close();
        }

        intent = mFlight.populateIntent(intent);

        // This will move the displayed flight to a random month of 2011
        // and turn it into DEBUG STATUS!
        if (debug) {

            // Debug only: moves the scheduled departure to a random month in a fixed year,
            // rewrites the date that follows depdate= in the query, and marks the status DEBUG.
            // addToTrip(long) always passes false, so normal saves skip this.
            try {
                Log.d(TAG, "addToTrip_debug: " + FnasRegistrar.getRealDepartDate(mFlight));
                Date debugDate = Flight.SCHEDFORMAT.parse(mFlight.mSchedDepart);

                // Randomly generate some Month from 0 to 6
                int random = rnd.nextInt(7);

                debugDate.setMonth(random);
                int year = 111; // 2011
                debugDate.setYear(year);

                intent.putExtra("scheddepart", Flight.SCHEDFORMAT.format(debugDate));

                Log.d(TAG, "addToTrip_debug: " + Flight.SCHEDFORMAT.format(debugDate));

                // ALSO need to update the QUERY!
                Log.d(TAG, "addToTrip_debug: origQuery=" + mFlight.mQuery);

                int index = mFlight.mQuery.indexOf("depdate=");
                if (index != -1) {
                    String newQuery = mFlight.mQuery.substring(0, index + 8);
                    String date = String.valueOf(debugDate.getDate());
                    if (debugDate.getDate() < 10)
                        date = "0" + debugDate.getDate();
                    String month = String.valueOf(random);
                    if (random < 10)
                        month = "0" + random;

                    newQuery += "2011" + month + date;
                    Log.d(TAG, "addToTrip_debug: newQuery= " + newQuery);
                    intent.putExtra("query", newQuery);
                    intent.putExtra("status", "DEBUG");
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        startActivity(intent);
    }

    /**
     * Shared result handling for both refresh handlers. what 0 carries FlightResults, what 2
     * carries UtilFlight results, and what 1 is a progress text. silent decides whether an offline
     * dialog may appear and whether the timer is restarted.
     */
    private void refreshHandlerCommon(Message msg, boolean silent) {
        if (msg.what == 0
                || msg.what == 2) {
            // When the query's offline state differs from mOffline, the field follows it and the
            // result intent carries the new value for the caller. The dialog appears only for a
            // foreground refresh that went offline.
            if (mOffline.booleanValue() != mFlightQuery.getOffline()) {
                // only show the offline dialog if we aren't being called in the background
                mOffline = mFlightQuery.getOffline();
                if (mOffline && silent == false) {
                    Util.showInfoErrorDialog((Activity) mCtx, "test", "No Internet access. Flight information may be outdated.");
                }
                // Also don't break onActivityResult
                Intent intent = new Intent();
                intent.putExtra("offline", mOffline);
                setResult(RESULT_OK, intent);
            }
            if (msg.what == 2) {
                List<UtilFlight> resultList = mFlightQuery.getUtilResults();
                if (resultList != null && resultList.size() > 0) {
                    // The first UtilFlight result replaces the flight outright; an empty list
                    // keeps the old one.
                    mFlight = resultList.get(0);
                }
            } else {
                // Update our flight from the results
                FlightResults results = mFlightQuery.getResults();
                if (results != null && results.getNumFlights() > 0) {
                    if (results.getNumFlights() == 1) {
                        Flight myFlight = results.getFlight(0);
                        // A single result is merged into the current flight.
                        mFlight.updateFlight(myFlight);
                    } else {
                        // Multiple results - ugh, end of day flights don't help much
                        // Therefore, do the "closest flight" trick here
                        Date myFlightClosest = null;
                        Flight myBestFlight = null;
                        try {
                            // Several results: the one whose scheduled departure is nearest the
                            // current flight's, in either direction, wins, and ties keep the
                            // earlier one because the compare is strict. Example: for a 10:00
                            // flight and results at 09:00, 10:30 and 22:00 the gaps are 60, 30 and
                            // 720 minutes, so 10:30 wins. A parse failure leaves the flight
                            // unchanged.
                            Flight runFlight = results.getFlight(0);
                            myFlightClosest = Flight.SCHEDFORMAT.parse(runFlight.getSchedDepart());
                            myBestFlight = runFlight;
                            Date myOrigFlight = Flight.SCHEDFORMAT.parse(mFlight.mSchedDepart);
                            for (int j = 1; j < results.getNumFlights(); j++) {
                                runFlight = results.getFlight(j);
                                Date runFlightClosest = Flight.SCHEDFORMAT.parse(runFlight.getSchedDepart());
                                // Subtract the datetimes from our given schedDepart
                                long alt1 = (runFlightClosest.getTime() - myOrigFlight.getTime());
                                long alt2 = (myFlightClosest.getTime() - myOrigFlight.getTime());

                                if (Math.abs(alt1) < Math.abs(alt2)) {
                                    myBestFlight = runFlight;
                                    myFlightClosest = runFlightClosest;
                                }
                            }
                            mFlight.updateFlight(myBestFlight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            Log.d(TAG, "refreshHandlerCommon() - schedDepart=" + mFlight.mSchedDepart);
            // After any result the progress goes away and the current tab is rebuilt without
            // recycling the map bitmap.
            destroyProgress(mProgress);
            cleanup();
            Log.d(TAG, "refreshHandlerCommon() - calling loadView()");
            loadView(false);

        } else if (msg.what == 1) {
            // A progress text only changes a dialog that is showing; the spinners are unaffected.
            String progressMsg = (String) msg.obj;
            if (mProgress != null)
                mProgress.setMessage(progressMsg);
        }

        // The refresh time is set after every message, including what 1 progress updates.
        mLastRefresh = new Date();
        Log.d(TAG, "refreshHandlerCommon() - last refresh time set to: " + mLastRefresh);

        // Only a foreground refresh recreates the timer
        if (silent == false) {
            // A foreground refresh restarts the timer so the next automatic run is five minutes
            // after now, and reloads ads for the current tab.
            destroyTimer();
            createTimer();
            loadAds(mTab.intValue());    // update ads
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh, save and share menus are merged into one menu.
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.refresh, menu);
        mi.inflate(R.menu.save_flight, menu);
        mi.inflate(R.menu.share, menu);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mMenu != null && keyCode == KeyEvent.KEYCODE_MENU) {
            mMenu.performIdentifierAction(this.mSubMenu.getItem().getItemId(), 0);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Builds the share link from airline, flight number and arrival airport. Arrival date and time
     * are added only when mArriveCompare parses; otherwise they are left out and the rest is still
     * returned.
     */
    private String url(UtilFlight flight) {
        String shareUrl = "https://mobile.belnovia.com/TrackByFlight.aspx?view=detail";
        shareUrl += "&al=" + flight.mAirline;
        shareUrl += "&fn=" + flight.mFlightNumber;
        shareUrl += "&arap=" + flight.mArriveAirport;
        try {
            Date arriveDate = Flight.DATECOMPAREFORMAT.parse(flight.mArriveCompare);
            shareUrl += "&ardat=" + Flight.QUERYFORMAT.format(arriveDate);
            shareUrl += "&artim=" + Flight.QUERYTIMEFORMAT.format(arriveDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return shareUrl;
    }

    /**
     * Builds the long share text: a lead line with the link, then status, departure, arrival,
     * divert and recover details, in-flight figures and closing store text. Label and data blocks
     * are expanded line by line only when both split into the same number of lines; a mismatch
     * leaves the block out.
     */
    private String emailFlightMessage(UtilFlight flight) {
        AirlineDbHelper dbAirlines = new AirlineDbHelper(mCtx);
        dbAirlines.open();
        String flightSummary = dbAirlines.fetchAirlineName(flight.mAirline) + " " + flight.mFlightNumber;
        dbAirlines.close();

        StringBuilder sb = new StringBuilder();

        // Translations of Airport Codes
        AirportDbHelper dbAirports;

        sb.append("Here's the current status for my flight ");
        sb.append(flightSummary);
        sb.append(". Track this flight on our website ");
        sb.append(url(flight));
        sb.append(" or install our mobile app via our link at the bottom of this email.");
        sb.append("\n\n");
        sb.append(flightSummary);
        sb.append("\n");
        sb.append("Status: ");
        sb.append(flight.mFlightStatus);
        sb.append("\n\n");

        // Departure
        dbAirports = new AirportDbHelper(mCtx);
        // One airport helper serves the departure, arrival, divert and recover names and is closed
        // before the arrival lines, which need no lookup.
        dbAirports.open();
        sb.append("Departure: ");
        sb.append(dbAirports.fetchAirportName(flight.mDepartAirport));
        sb.append("\n");
        sb.append("Scheduled: ");
        sb.append(flight.mSchedDepart);
        sb.append("\n");
        // Without the multi-line pair a Scheduled Departure line is added, repeating the Scheduled
        // line above.
        if (flight.mAllDepartLabels == null || flight.mAllDepartLabels.equals("") || flight.mAllDepartData == null || flight.mAllDepartData.equals("")) {
            if (flight.mSchedDepart != null && !flight.mSchedDepart.equals("")) {
                sb.append("Scheduled Departure: ");
                sb.append(flight.mSchedDepart);
                sb.append("\n");
            }
        } else {

            // Expand departure labels and data
            String[] labelArray = flight.mAllDepartLabels.split("\n");
            String[] dataArray = flight.mAllDepartData.split("\n");
            // Example: labels Estimated: and Actual: on two lines with two data lines produce
            // Estimated: followed by the first data line, then Actual: followed by the second.
            if (labelArray.length == dataArray.length) {
                for (int i = 0; i < labelArray.length; i++) {
                    sb.append(labelArray[i]);
                    sb.append(" ");
                    sb.append(dataArray[i]);
                    sb.append("\n");
                }
            }
        }
        if (flight.mDepartTermGate != null && !flight.mDepartTermGate.equals("")) {
            sb.append("Terminal-Gate: ");
            sb.append(flight.mDepartTermGate);
            sb.append("\n");
        }

        sb.append("\n");

        // Arrival
        sb.append("Arrival: ");
        sb.append(dbAirports.fetchAirportName(flight.mArriveAirport));
        sb.append("\n");
        sb.append("Scheduled: ");
        sb.append(flight.mSchedArrive);
        sb.append("\n");

        // A recovered flight also includes its divert lines, matching the details tab.
        if (flight.mFlightStatus != null && (flight.mFlightStatus.contains("Diverted") || flight.mFlightStatus.contains("Recovered"))) {
            // Diverted
            sb.append("Diverted To: ");
            // As on the details tab, a Recovered flight also lists where it was diverted.
            sb.append(dbAirports.fetchAirportName(flight.mDivertAirport));
            sb.append("\n");
            if (flight.mAllDivertLabels == null || flight.mAllDivertLabels.equals("") || flight.mAllDivertData == null || flight.mAllDivertData.equals("")) {
            } else {
                // Expand divert labels and data
                String[] labelArray = flight.mAllDivertLabels.split("\n");
                String[] dataArray = flight.mAllDivertData.split("\n");
                if (labelArray.length == dataArray.length) {
                    for (int i = 0; i < labelArray.length; i++) {
                        sb.append(labelArray[i]);
                        sb.append(" ");
                        sb.append(dataArray[i]);
                        sb.append("\n");
                    }
                }
            }
            sb.append("\n");
        }

        if (flight.mFlightStatus != null && flight.mFlightStatus.contains("Recovered")) {
            // Recovered
            sb.append("Diversion Departure: ");
            sb.append(dbAirports.fetchAirportName(flight.mRecoverAirport));
            sb.append("\n");
            if (flight.mAllRecoverLabels == null || flight.mAllRecoverLabels.equals("") || flight.mAllRecoverData == null || flight.mAllRecoverData.equals("")) {
            } else {
                // Expand Recover labels and data
                String[] labelArray = flight.mAllRecoverLabels.split("\n");
                String[] dataArray = flight.mAllRecoverData.split("\n");
                if (labelArray.length == dataArray.length) {
                    for (int i = 0; i < labelArray.length; i++) {
                        sb.append(labelArray[i]);
                        sb.append(" ");
                        sb.append(dataArray[i]);
                        sb.append("\n");
                    }
                }
            }

            // A recovered flight repeats the arrival airport after its diversion departure.
            sb.append("Arrival: ");
            sb.append(dbAirports.fetchAirportName(flight.mArriveAirport));
            sb.append("\n");
        }

        dbAirports.close();
        if (flight.mAllArriveLabels == null || flight.mAllArriveLabels.equals("") || flight.mAllArriveData == null || flight.mAllArriveData.equals("")) {
        } else {
            // Expand Arrive labels and data
            String[] labelArray = flight.mAllArriveLabels.split("\n");
            String[] dataArray = flight.mAllArriveData.split("\n");
            if (labelArray.length == dataArray.length) {
                for (int i = 0; i < labelArray.length; i++) {
                    sb.append(labelArray[i]);
                    sb.append(" ");
                    sb.append(dataArray[i]);
                    sb.append("\n");
                }
            }
        }
        if (flight.mArriveTermGate != null && !flight.mArriveTermGate.equals("")) {
            sb.append("Terminal-Gate: ");
            sb.append(flight.mArriveTermGate);
            sb.append("\n");
        }
        if (flight.mBaggage != null && !flight.mBaggage.equals("")) {
            sb.append("Baggage: ");
            sb.append(flight.mBaggage);
            sb.append("\n");
        }

        sb.append("\n");

        // In-flight details
        if ((flight.mSpeed != null && flight.mSpeed.equals("") == false) || (flight.mAltitude != null && flight.mAltitude.equals("") == false)) {
            // The in-flight block appears when speed or altitude is non-empty; both may already be
            // in user units if the details tab converted them.
            sb.append("In-flight Details: ");
            sb.append("\n");
            if (flight.mAltitude != null && flight.mAltitude.equals("") == false) {
                sb.append("Altitude: ");
                sb.append(flight.mAltitude);
                sb.append("\n");
            }
            if (flight.mSpeed != null && flight.mSpeed.equals("") == false) {
                sb.append("Speed: ");
                sb.append(flight.mSpeed);
                sb.append("\n");
            }
            sb.append("\n");
        }

        sb.append("Track, save, manage and stay informed about all your flights via our convenient mobile app. \n");
        // Google Play URL
        sb.append("https://play.google.com/store/apps/details?id=com.belnovia.flightview_free&hl=en_GB\n");
        // Apple App Store URL
        sb.append("https://apps.apple.com/us/app/flightview-flight-tracker/id399057337");
        return sb.toString();
    }

    /**
     * Builds the short share text: airline name, number and status, then departure details for
     * Scheduled or Estimated statuses and arrival details for any other status, including a null
     * one, followed by the link.
     */
    private String shortFlightMessage(UtilFlight flight) {
        AirlineDbHelper dbAirlines = new AirlineDbHelper(mCtx);
        dbAirlines.open();
        String flightSummary = dbAirlines.fetchAirlineName(flight.mAirline) + " " + flight.mFlightNumber;
        dbAirlines.close();

        StringBuilder sb = new StringBuilder();

        sb.append(flightSummary);
        sb.append(" ");
        sb.append(flight.mFlightStatus);
        // Departure side: the single departure label and data, or the scheduled departure when no
        // label exists, then the terminal and gate if known.
        if (flight.mFlightStatus != null && (flight.mFlightStatus.contains("Scheduled") || flight.mFlightStatus.contains("Estimated"))) {
            if (flight.mDepartLabel == null || flight.mDepartLabel.equals("")) {
                if (flight.mSchedDepart != null && !flight.mSchedDepart.equals("")) {
                    sb.append(", Scheduled Departure: ");
                    sb.append(flight.mSchedDepart);
                }
            } else {
                sb.append(", ");
                sb.append(flight.mDepartLabel);
                sb.append(" ");
                sb.append(flight.mDepartData);
            }
            if (flight.mDepartTermGate != null && !flight.mDepartTermGate.equals("")) {
                sb.append(", Term-Gate: ");
                sb.append(flight.mDepartTermGate);
            }
        } else {
            // Active, Arrived
            sb.append(", ");
            sb.append(flight.mArriveLabel);
            sb.append(" ");
            sb.append(flight.mArriveData);
            if (flight.mArriveTermGate != null && !flight.mArriveTermGate.equals("")) {
                sb.append(", Term-Gate: ");
                sb.append(flight.mArriveTermGate);
            }
        }
        sb.append(" ");
        sb.append(url(flight));

        return sb.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared action-bar helper handles its items first; any item matched in the switch
        // below is then reported as handled too.
        boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh shows the Updating text, writes pending edits, then starts a foreground
                // refresh.
                mUpdatingText.setVisibility(View.VISIBLE);
                mUpdatedLabelText.setVisibility(View.GONE);
                mUpdatedText.setVisibility(View.GONE);
                updateFlight();
                refreshFlight(false);
                handled = true;
                break;

            case R.id.menu_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Sharing needs a flight with an airline; otherwise the item is only marked
                // handled.
                if (mFlight != null && mFlight.mAirline != null) {
                    AirlineDbHelper dbAirlines = new AirlineDbHelper(this);
                    dbAirlines.open();
                    String flightTitle = mFlight.mFlightNumber + " " + dbAirlines.fetchAirlineName(mFlight.mAirline);
                    dbAirlines.close();

                    AirportDbHelper dbAirports = new AirportDbHelper(mCtx);
                    dbAirports.open();
                    String departCityState = dbAirports.fetchAirportName(mFlight.mDepartAirport);
                    String arriveCityState = dbAirports.fetchAirportName(mFlight.mArriveAirport);
                    dbAirports.close();

                    // Subject: flight number, airline name, departure airport name and arrival
                    // airport name.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "My flight details for " + flightTitle + " " + departCityState + ",  to " + arriveCityState);


                    String url = url(mFlight);
                    String shortshareMessage = shortFlightMessage(mFlight);
                    // The untargeted intent carries the long email text; each resolved share
                    // target below gets its own copy with text chosen by its label or package.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, emailFlightMessage(mFlight));

                    PackageManager pm = getPackageManager();
                    List<Intent> intentList = new ArrayList<Intent>();
                    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
                    // When no activity handles the send intent, no chooser opens and nothing is
                    // logged.
                    if (!resInfo.isEmpty()) {
                        for (ResolveInfo info : resInfo) {
                            // Matching uses each target's lowercased display label and its package
                            // name.
                            String activityName = String.valueOf(info.activityInfo.loadLabel(getPackageManager())).toLowerCase();
                            String packageName = info.activityInfo.packageName;
                            Intent targetedSendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            targetedSendIntent.setType("text/plain");
                            // A target whose label is exactly facebook gets the link with a fixed
                            // extra text.
                            if (TextUtils.equals(activityName, "facebook")) {
                                targetedSendIntent.setPackage(packageName);
                                // FB segment
                                targetedSendIntent.putExtra(Intent.EXTRA_SUBJECT, shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
                                targetedSendIntent.putExtra(Intent.EXTRA_TEXT, url + " Extra text\n and then some!");
                                intentList.add(targetedSendIntent);
                            } else if (TextUtils.equals(packageName, "com.google.android.apps.docs")
                                    || (packageName != null && packageName.contains("dropbox"))
                                    || (packageName != null && packageName.contains("feedly"))
                                    || (packageName != null && packageName.contains("nextdoor"))
                                    || (packageName != null && packageName.contains("feedly"))
                            ) { // skip Drive, Dropbox, Feedly and Nextdoor
                                // Targets whose package is the docs package or contains one of the
                                // listed names are left out of the chooser.
                                continue;
                            } else if (activityName != null && (activityName.contains("twitter") || activityName.contains("message")
                                    || activityName.contains("tweet") || activityName.contains("hangout")
                                    || activityName.contains("messenger") || activityName.contains("google+") ||
                                    activityName.contains("slack"))) {

                                // Messaging-style labels get the short text. Two specific composer
                                // classes are pinned by class name and wrapped in LabeledIntent so
                                // their own label and icon show.
                                if (TextUtils.equals(info.activityInfo.name, "com.twitter.android.composer.ComposerActivity")) {
                                    targetedSendIntent.setPackage(packageName);
                                    targetedSendIntent.putExtra(Intent.EXTRA_TEXT, shortshareMessage);
                                    targetedSendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                    intentList.add(new LabeledIntent(targetedSendIntent, packageName, info.loadLabel(pm), info.icon));
                                } else if (TextUtils.equals(info.activityInfo.name, "com.twitter.android.DMActivity")) {
                                    targetedSendIntent.setPackage(packageName);
                                    targetedSendIntent.putExtra(Intent.EXTRA_TEXT, shortshareMessage);
                                    targetedSendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                    intentList.add(new LabeledIntent(targetedSendIntent, packageName, info.loadLabel(pm), info.icon));
                                } else {
                                    targetedSendIntent.setPackage(packageName);
                                    targetedSendIntent.putExtra(Intent.EXTRA_SUBJECT, shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
                                    targetedSendIntent.putExtra(Intent.EXTRA_TEXT, shortshareMessage);
                                    intentList.add(targetedSendIntent);
                                }
                                Log.d("ShareShort", activityName + " " + packageName + " " + info.activityInfo.name);

                            } else if (activityName != null && activityName.contains("mail")) {
                                // Labels containing mail get the subject and the long text.
                                targetedSendIntent.setPackage(packageName);
                                targetedSendIntent.putExtra(Intent.EXTRA_SUBJECT, shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
                                targetedSendIntent.putExtra(Intent.EXTRA_TEXT, shareIntent.getStringExtra(Intent.EXTRA_TEXT));
                                intentList.add(targetedSendIntent);
                            } else {
                                // Any other target gets the subject and the short text.
                                targetedSendIntent.setPackage(packageName);
                                targetedSendIntent.putExtra(Intent.EXTRA_SUBJECT, shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
                                targetedSendIntent.putExtra(Intent.EXTRA_TEXT, shortshareMessage);
                                intentList.add(targetedSendIntent);
                                Log.d("ShareOther", activityName + " " + packageName + " " + info.activityInfo.name);

                            }
                        }
                        // Offer adding the flight to the calendar
                        Intent calIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // In-app calendar entry aimed at CalendarDialogActivity, carrying the same
                        // subject and text plus the flight fields from populateIntent.
                        calIntent.setType("text/plain");
                        calIntent.setPackage(getPackageName());
                        calIntent.putExtra(Intent.EXTRA_SUBJECT, shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
                        calIntent.putExtra(Intent.EXTRA_TEXT, shareIntent.getStringExtra(Intent.EXTRA_TEXT));
                        calIntent.setClassName(getPackageName(), CalendarDialogActivity.class.getName());
                        mFlight.populateIntent(calIntent);
                        // The in-app calendar option goes first. The chooser is built from
                        // the first entry, so this entry becomes its base intent.
                        intentList.add(0, new LabeledIntent(calIntent, getPackageName(), "Calendar", R.drawable.calendar));

                        // Include the original share intent to ensure there is a vehicle for data
                        intentList.add(1, shareIntent);

                        // Send the "intentList" to Android to assess
                        Intent chooserIntent = Intent.createChooser(intentList.remove(0), "Share flight " + flightTitle);
                        // The remaining entries, including the untargeted original,
                        // are offered as initial intents so every share target still appears.
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

                        // The share event is logged with the flight title before the chooser
                        // opens.
                        Bundle bundle = new Bundle();
                        bundle.putString("flight_name", flightTitle);
                        FAUtil.logEvent(this, "detailed_flight_share", bundle);

                        startActivity(chooserIntent);
                    }

                }
                handled = true;
                break;

            case R.id.menu_save_flight:
                FAUtil.logEvent(this, "detailed_flight_save");

                // Save uses the trip named in the launching intent when both selectedTripName and
                // a non-zero selectedTripId are present; otherwise the trip chooser dialog opens.
                Bundle extras = this.getIntent().getExtras();
                String tripName = extras.getString("selectedTripName");
                long tripId = extras.getLong("selectedTripId");

                if (tripName == null || tripId == 0) {
                    handleSaveFlightAction();
                } else {
                    SaveFlightDialogFragment dialog = new SaveFlightDialogFragment();
                    dialog.setArguments(tripId, tripName, this);
                    dialog.show(getSupportFragmentManager(), "save_flight_to_trip");
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        // Items that neither the helper nor the switch handled go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back writes pending note and alert edits before the default handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateFlight();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes pending notes, alert and calendar values to the flight's row. It returns early when
     * the flight has no row id, or when each pending value is null or equal to the flight's own.
     * mFlight is updated first, so a second call right after sees no change.
     */
    void updateFlight() {
        if (mRowId != null) {

            if (mNewNotes == null || mNewNotes.equals(mFlight.mNotes)) {
                if (mNewAlert == null || mNewAlert.equals(mFlight.mAlert)) {
                    if (mNewCalendar == null || mNewCalendar.equals(mFlight.mCalendar)) {
                        return;
                    }
                }
            }

            String oldAlert = mFlight.mAlert;
            mFlight.mNotes = mNewNotes;
            mFlight.mAlert = mNewAlert;
            mFlight.mCalendar = mNewCalendar;
            ContentValues values = new ContentValues();
            // The row is identified by _id inside the values; the database helper reports success
            // or failure to mUpdateFlightHandler.
            values.put("_id", mRowId);
            values.put("notes", mNewNotes);
            values.put("alert", mNewAlert);
            values.put("calendar", mNewCalendar);
            FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
            db.open();
            try {
                // An update failure is printed and the helper is closed regardless; mFlight
                // already holds the new values.
                db.updateFlight(values, mUpdateFlightHandler);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }

            // If we have push support and the alert field has changed, then we need to
            // tell FlightView that they need to update their auto-notify settings for this flight
            if (Util.isFcmCapable(mCtx) && !mNewAlert.equals(oldAlert)) {
                // With push support and a changed alert, the registrar is told to enable or
                // disable alerts for this flight: "1" enables, any other value disables.
                if (mNewAlert.equals("1")) {
                    Log.d(TAG, "updateFlight() - enabling c2dm alert for: " + mFlight.mAirline + mFlight.mFlightNumber);
                    FnasRegistrar.enableAlert(mCtx, mFlight);
                } else {
                    Log.d(TAG, "updateFlight() - disabling c2dm alert for: " + mFlight.mAirline + mFlight.mFlightNumber);
                    FnasRegistrar.disableAlert(mCtx, mFlight);
                }
            }

        }
    }

    /**
     * Saves the tab, row id, flight fields, measured sizes, offline flag and last refresh time
     * under the keys onCreate reads back.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", mTab.intValue());
        if (mRowId != null) {
            outState.putLong("_id", mRowId.longValue());
            // Pending edits are written while the row id is known, before the activity may be
            // destroyed.
            updateFlight();
        }
        if (mFlight != null)
            outState = mFlight.populateBundle(outState);
        outState.putInt("titlebarheight", mTitleBarHeight);
        outState.putInt("bottombarheightlandscape", mBottomBarHeightLandscape);
        outState.putInt("bottombarheightportrait", mBottomBarHeightPortrait);
        outState.putInt("heightdifference", mHeightDifference);
        if (mOffline != null)
            outState.putBoolean("offline", mOffline);
        if (mLastRefresh != null)
            outState.putString(LAST_REFRESH_TIME, String.valueOf(mLastRefresh.getTime()));
    }

    private void checkFlightCountForRating() {
        // Counts every save that reaches this check; the stored count plus one is written back.
        // The review flag is set at counts 2 and 20 and at every multiple of 50, if the stored
        // rating is below 4 and the dialog has been shown fewer than 5 times. Example: count 100
        // with rating 3.5 and two showings sets the flag.
        Integer trackCount = sharedPreferencesUtil.getInt("flight_track_count") + 1;
        sharedPreferencesUtil.putInt("flight_track_count", trackCount);

        float ourRating = sharedPreferencesUtil.getFloat("rating");
        int ratingDialogShownCount = sharedPreferencesUtil.getInt("rating_dialog_shown_count");
        if (trackCount == 2 || trackCount == 20 || (trackCount % 50) == 0) {
            // This method only sets a preference flag; it shows nothing itself.
            if (ourRating < 4.0f && ratingDialogShownCount < 5) {
                // On the 2nd, 20th and every 50th tracked flight
                // ask the user to provide feedback
                sharedPreferencesUtil.putBoolean("show_review_dialog", true);
            }
        }
    }

    /**
     * The trip chooser dialog and its adapter; handleTripDialogSelection reads the chosen row from
     * the adapter.
     */
    protected Dialog mTripSelectionDialog = null;
    protected SimpleAdapter mTripListAdapter = null;

    /**
     * Shows the trip chooser: a title-less dialog whose list is filled from TripChooser's adapter
     * with one row layout. A row tap dismisses it and adds the flight to that trip.
     */
    public void handleSaveFlightAction() {
        Log.d(TAG, "handleSaveFlightAction()");

        // Inject a rating check in here
        checkFlightCountForRating();

        TripChooser tripChooser = new TripChooser();
        mTripListAdapter = tripChooser.getTripListAdapter(this.mCtx, R.layout.tripchooser_row);

        mTripSelectionDialog = new Dialog(this.mCtx, R.style.Dialog);
        mTripSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTripSelectionDialog.setContentView(R.layout.dialog_listview_title);

        ListView listView = (ListView) mTripSelectionDialog.findViewById(R.id.list);
        listView.setAdapter(mTripListAdapter);
        listView.setOnItemClickListener(this);

        // Wrap-content sizing is set on the dialog window before it is shown.
        mTripSelectionDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mTripSelectionDialog.show();
    }

    /**
     * Dialog button callback; which is treated as a list position.
     */
    public void onClick(DialogInterface dialog, int which) {
        handleTripDialogSelection(which);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chooser is dismissed before the trip screen opens.
        if (mTripSelectionDialog != null) {
            mTripSelectionDialog.dismiss();
        }

        handleTripDialogSelection(position);
    }

    protected void handleTripDialogSelection(int position) {
        // Each adapter item is a string map whose _id string becomes the trip id; addToTrip treats
        // -1 as a new trip.
        Map<String, String> map = (Map<String, String>) mTripListAdapter.getItem(position);
        long tripId = Long.valueOf(map.get("_id"));
        addToTrip(tripId);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress and detaches listeners before the activity goes away.
        destroyProgress(mProgress);
        cleanup();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // ProgressDialogs can leak if not dismissed
        destroyProgress(mProgress);
        // The timer stops so no refresh runs while paused; onResume creates it again.
        destroyTimer();
        if (mNotesText != null) {
            // The notes field's current text becomes the pending notes just before the save.
            mNewNotes = mNotesText.getText().toString();
        }
        updateFlight();
        // Listeners are detached last, after the notes field was read, because cleanup clears
        // mNotesText.
        cleanup();
        super.onPause();
    }

    /**
     * Detaches click, text and checked listeners from the views of the current layout and clears
     * the fields that held the tab-only views. It runs before every rebuild and on pause and
     * destroy; loadView sets new listeners afterwards.
     */
    protected void cleanup() {
        View statusBar = findViewById(R.id.statusbar);
        if (statusBar != null)
            statusBar.setOnClickListener(null);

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

        View elite_departlayout = findViewById(R.id.elite_departairportlayout);
        if (elite_departlayout != null)
            elite_departlayout.setOnClickListener(null);
        View elite_arrivelayout = findViewById(R.id.elite_arriveairportlayout);
        if (elite_arrivelayout != null)
            elite_arrivelayout.setOnClickListener(null);
        View divertLayout = findViewById(R.id.divertairportlayout);
        if (divertLayout != null)
            divertLayout.setOnClickListener(null);
        View recoverLayout = findViewById(R.id.recoverairportlayout);
        if (recoverLayout != null)
            recoverLayout.setOnClickListener(null);
        View arriveLayout2 = findViewById(R.id.arriveairport2layout);
        if (arriveLayout2 != null)
            arriveLayout2.setOnClickListener(null);
        View eliteArriveWeather = findViewById(R.id.elite_arriveweatherlayout);
        if (eliteArriveWeather != null)
            eliteArriveWeather.setOnClickListener(null);
        View arriveWeather = findViewById(R.id.arriveweatherlayout);
        if (arriveWeather != null)
            arriveWeather.setOnClickListener(null);
        View eliteDepartWeather = findViewById(R.id.elite_departweatherlayout);
        if (eliteDepartWeather != null)
            eliteDepartWeather.setOnClickListener(null);
        View departWeather = findViewById(R.id.departweatherlayout);
        if (departWeather != null)
            departWeather.setOnClickListener(null);
        // The notes view is looked up again from the current layout so the watcher is removed from
        // the view it was added to.
        mNotesText = (TextView) findViewById(R.id.notes);
        if (mNotesText != null) {
            mNotesText.removeTextChangedListener(mNotesWatcher);
            mNotesText = null;
        }
        mAlertToggle = (ToggleButton) findViewById(R.id.alerts);
        if (mAlertToggle != null) {
            mAlertToggle.setOnCheckedChangeListener(null);
            mAlertToggle = null;
        }

    }

    /**
     * Key-value targeting for ads: page id, airline and both airports always, the schedule
     * statuses only when non-empty, and a flight-status mapping only when Flight.getStatusMapping
     * returns one.
     */
    public Map<String, String> getDfpTargetingParameters() {
        HashMap<String, String> dfpTargeting = new HashMap<String, String>();
        dfpTargeting.put("pageid", "SFR");
        dfpTargeting.put("al", mFlight.mAirline);
        dfpTargeting.put("depapt", mFlight.mDepartAirport);
        if (mFlight.mDepartSchedStatus != null && !mFlight.mDepartSchedStatus.equals(""))
            dfpTargeting.put("depstat", mFlight.mDepartSchedStatus);
        dfpTargeting.put("arrapt", mFlight.mArriveAirport);
        if (mFlight.mArriveSchedStatus != null && !mFlight.mArriveSchedStatus.equals(""))
            dfpTargeting.put("arrstat", mFlight.mArriveSchedStatus);
        String statusMapping = Flight.getStatusMapping(mFlight.mFlightStatus);
        if (statusMapping != null)
            dfpTargeting.put("fltstat", statusMapping);
        return dfpTargeting;
    }

    /**
     * When the Info tab is left while the notes field has the keyboard, the keyboard is hidden and
     * the notes are saved. Pending edits are then written again, the flight is reloaded, and the
     * details layout is built.
     */
    protected void detailsTabSelected() {
        Log.d(TAG, "detailsTabSelected() - called");
        // Only when leaving the info tab with the keyboard on the notes field: hide the keyboard,
        // take the typed notes and save them.
        if (mTab == TAB_OPTIONS) {
            if (mNotesText != null && mNotesText.isInputMethodTarget()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
                mNewNotes = mNotesText.getText().toString();
                updateFlight();
            }
        }
        mTab = TAB_DETAILS;
        // Pending edits are saved on every switch to details, then populateFields reloads the row
        // and resets the pending values before the layout is rebuilt.
        updateFlight();
        populateFields();
        cleanup();
        loadView(false);
    }

    /**
     * Switches to the map tab. Sizes are measured from the parent of the bottom bar in the layout
     * still on screen, before loadView replaces it, and the map height is reduced by the bottom
     * bar for the current orientation.
     */
    protected void mapTabSelected() {
        Log.d(TAG, "mapTabSelected() - called");
        if (mTab == TAB_OPTIONS && mNotesText != null && mNotesText.isInputMethodTarget()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
            mNewNotes = mNotesText.getText().toString();
        }
        updateFlight();
        View v1 = findViewById(R.id.bottombar);
        if (v1 != null) {
            View v2 = (View) v1.getParent();
            Rect rect = new Rect();
            v2.getDrawingRect(rect);
            mHeight = rect.height();
            mWidth = rect.width();
            // The gap between the display height and the measured parent height is stored for
            // calculateMapSize. Example: a 1920 display and a 1600 parent give 320.
            mHeightDifference = getWindowManager().getDefaultDisplay().getHeight() - mHeight;
        }
        mBottomBarHeightPortrait = v1.getHeight();
        // In the free build the portrait bar height includes a 52 dp ad bar: at density 3.0 that
        // adds 156 px.
        if (Util.isFree(mCtx)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // make room for the 52dp ad bar
            mBottomBarHeightPortrait = (int) (mBottomBarHeightPortrait + metrics.density * 52.0f);
        }
        mBottomBarHeightLandscape = v1.getHeight();
        // Example: a 1600 parent with a 200 portrait bar leaves a map height of 1400.
        if (Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT)
            mHeight -= mBottomBarHeightPortrait;
        else
            mHeight -= mBottomBarHeightLandscape;
        // mTab changes only after measuring, so the cleanup and loadView that follow build the map
        // layout.
        mTab = TAB_MAP;
        cleanup();
        loadView(false);
    }

    protected void optionsTabSelected() {
        Log.d(TAG, "optionsTabSelected() - called");
        // Pending edits are saved before the info tab is built, and loadView fills the notes and
        // alert again from mFlight.
        updateFlight();
        mTab = TAB_OPTIONS;
        cleanup();
        loadView(false);
    }

    /**
     * Copies the notes text into mNewNotes on every change; the other two callbacks do nothing.
     */
    class NotesTextChangedListener implements TextWatcher {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mNewNotes = s.toString();
        }
    }
    /**
     * One shared instance, so cleanup can remove exactly the watcher loadView added.
     */
    private NotesTextChangedListener mNotesWatcher = new NotesTextChangedListener();

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab positions equal the TAB_ constants because onCreate adds the tabs in that order.
        switch (tab.getPosition()) {
            case TAB_DETAILS:
                detailsTabSelected();
                break;

            case TAB_MAP:
                // there is an async task to download the map
                mapTabSelected();
                break;

            case TAB_OPTIONS:
                optionsTabSelected();
                break;

            default:
                break;
        }
        // Ads load on tab change only after the first onResume, which loads them for the starting
        // tab itself.
        if (mOnResumeCalled) {
            loadAds(tab.getPosition());
        }
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Loads or hides the ad area for a tab. With ads off or outside the free build the placeholder
     * is hidden. The landscape map hides it too, and the medium banner is requested only for the
     * portrait details tab.
     */
    protected void loadAds(int tab) {
        if (sharedPreferencesUtil.isAdsEnabled() && Util.isFree(mCtx)) {
            int orientation = Util.getOrientation(this);

            if (tab == TAB_MAP && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                View adPlaceholder = findViewById(R.id.adplaceholder);
                if (adPlaceholder != null) {
                    adPlaceholder.setVisibility(View.GONE);
                }
            } else if (tab == TAB_MAP && orientation == Configuration.ORIENTATION_PORTRAIT) {
                Map<String, String> extraTargets = new HashMap<String, String>();
                extraTargets.put("depapt", mFlight.mDepartAirport);
                extraTargets.put("arrapt", mFlight.mArriveAirport);
                extraTargets.put("al", mFlight.mAirline);
                extraTargets.put("fltstat", mFlight.mFlightStatus);
                extraTargets.put("pageid", "SFR");
            } else {
                Map<String, String> extraTargets = new HashMap<String, String>();
                extraTargets.put("depapt", mFlight.mDepartAirport);
                extraTargets.put("arrapt", mFlight.mArriveAirport);
                extraTargets.put("al", mFlight.mAirline);
                extraTargets.put("fltstat", mFlight.mFlightStatus);
                if (tab == TAB_DETAILS && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AdHelper.getInstance().createLoadMediumBannerAd(this, mAdMediumBanner, 1);
                }
            }
        } else {
            View adPlaceholder = findViewById(R.id.adplaceholder);
            if (adPlaceholder != null) {
                adPlaceholder.setVisibility(View.GONE);
            }
        }
    }

    private class FlightRefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "FlightRefreshTimerTask.run()");
            // Runs on the Timer's own thread, so it only posts a message to mTimerHandler, which
            // refreshes on the main thread where views may be touched.
            mTimerHandler.sendEmptyMessage(0);
        }
    }

    private final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Timer refreshes are silent: no spinner, no offline dialog, and the timer is not
            // restarted.
            refreshFlight(true);
        }
    };

    private final Handler mUpdateFlightHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // what 1 means the database update succeeded; anything else is logged as a failure.
            if (msg.what == 1) {
                Log.d(TAG, "Update flight successful");
            } else {
                Log.d(TAG, "Update flight failed");
            }
        }
    };

    private final Handler mRefreshHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Foreground refresh results; the spinner stops and the timer restarts in
            // refreshHandlerCommon.
            refreshHandlerCommon(msg, false);
        }
    };

    private final Handler mRefreshSilentHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            refreshHandlerCommon(msg, true);
        }
    };

    /**
     * Handles the previous-leg search. On results it opens a new instance of this screen for a leg
     * that arrives at the current departure airport; the loop keeps the last such leg in result
     * order. No match is only logged. In each what 0 case the current view is rebuilt.
     */
    private final Handler mPreviousFlightHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == 0) {
                    // Offline changes are handled as in a foreground refresh: the field follows
                    // the query and the dialog shows when it went offline.
                    if (mOffline.booleanValue() != mFlightQuery.getOffline()) {
                        mOffline = mFlightQuery.getOffline();
                        if (mOffline) {
                            Util.showInfoErrorDialog((Activity) mCtx, "", "No Internet access. Flight information may be outdated.");
                        }
                        // Also don't break onActivityResult
                        Intent intent = new Intent();
                        intent.putExtra("offline", mOffline);
                        setResult(RESULT_OK, intent);
                    }

                    // Go through results and grab the leg arriving at our departure airport
                    FlightResults myResults = mFlightQuery.getResults();
                    if (myResults != null && myResults.getNumFlights() > 0) {
                        // Try loading a new flight view
                        Flight newFlight = null;
                        Flight myFlight = null;
                        for (int i = 0; i < myResults.getNumFlights(); i++) {
                            myFlight = myResults.getFlight(i);

                            if (myFlight.getArrival().getAirportCode().equals(mFlight.mDepartAirport)) {
                                newFlight = myFlight;
                            }
                        }
                        if (newFlight != null) {
                            Intent intent = new Intent(mCtx, SingleFlight.class);
                            UtilFlight myUF = new UtilFlight(mCtx, newFlight);
                            intent = myUF.populateIntent(intent);
                            // The opened screen receives the leg's fields, WMP set to true and
                            // PAGE_PREVFLIGHT as its calling page.
                            intent.putExtra("WMP", true);
                            intent.putExtra(CALLING_PAGE, PAGE_PREVFLIGHT);
                            startActivity(intent);
                        } else {
                            Log.e(TAG, "previousFlightHandler - no previous flights match origin of current flight");
                        }
                    }
                    Log.d(TAG, "refreshHandlerCommon() - schedDepart=" + mFlight.mSchedDepart);
                    destroyProgress(mProgress);
                    cleanup();
                    Log.d(TAG, "refreshHandlerCommon() - calling loadView()");
                    loadView(false);

                } else if (msg.what == 1) {
                    String progressMsg = (String) msg.obj;
                    if (mProgress != null)
                        mProgress.setMessage(progressMsg);
                }
            }
        }
    };

    /**
     * Handles the adjacent-day searches on the looper of the thread that creates the activity. The
     * first result opens a new instance of this screen; with no results a dialog offers Next and
     * Prev, which step mSearchDate one more day, or Close.
     */
    private Handler mNewFlightHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == 0) {
                    if (mOffline.booleanValue() != mFlightQuery.getOffline()) {
                        mOffline = mFlightQuery.getOffline();
                        if (mOffline) {
                            Util.showInfoErrorDialog((Activity) mCtx, "", "No Internet access. Flight information may be outdated.");
                        }
                        // Also don't break onActivityResult
                        Intent intent = new Intent();
                        intent.putExtra("offline", mOffline);
                        setResult(RESULT_OK, intent);
                    }

                    FlightResults myResults = mFlightQuery.getResults();
                    if (myResults != null && myResults.getNumFlights() > 0) {
                        // Try loading a new flight view from the first result
                        Flight newFlight = null;
                        Flight myFlight = null;
                        for (int i = 0; i < myResults.getNumFlights(); i++) {
                            myFlight = myResults.getFlight(i);

                            newFlight = myFlight;
                            break;
                        }
                        if (newFlight != null) {
                            Intent intent = new Intent(mCtx, SingleFlight.class);
                            UtilFlight myUF = new UtilFlight(mCtx, newFlight);
                            intent = myUF.populateIntent(intent);
                            intent.putExtra("WMP", true);
                            intent.putExtra(CALLING_PAGE, PAGE_PREVFLIGHT);
                            startActivity(intent);
                        }
                    } else {
                        // The empty-day message names mSearchDate with its year.
                        String prettyDate = DateUtils.formatDateTime(mCtx, mSearchDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                        builder.setMessage("No flights available for " + prettyDate);
                        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                searchNext();
                                dialog.dismiss();
                            }
                        });
                        builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Prev", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                searchPrev();
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    // The progress is dismissed after the dialog is shown, and the current tab is
                    // rebuilt.
                    destroyProgress(mProgress);
                    cleanup();
                    Log.d(TAG, "refreshHandlerCommon() - calling loadView()");
                    loadView(false);

                } else if (msg.what == 1) {
                    String progressMsg = (String) msg.obj;
                    if (mProgress != null)
                        mProgress.setMessage(progressMsg);
                }
            }
        }
    };

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_flight_singleleg);
    }

    @Override
    public HitInfo getAnalyticsHitInfo() {
        // No hit details are reported when there is no flight.
        HitInfo hitInfo = null;
        if (mFlight != null) {
            hitInfo = new HitInfo();
            hitInfo.setAirlineCode(mFlight.mAirline);
            hitInfo.setDepartureAirportCode(mFlight.mDepartAirport);
            hitInfo.setArrivalAirportCode(mFlight.mArriveAirport);
        }
        return hitInfo;
    }

    @Override
    public void onSaveDialogPositiveClick(DialogFragment dialog, long id) {
        // Inject a rating check in here
        checkFlightCountForRating();
        // Saving into the trip named by the launching intent also counts toward the rating check.
        addToTrip(id);
    }

    @Override
    public void onSaveDialogNegativeClick(DialogFragment dialog) {
        // Declining that trip opens the full trip chooser, which runs the rating check itself.
        handleSaveFlightAction();
    }
}
