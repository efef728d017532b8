/*
 * Provides the flight-tracking search form as a two-tab fragment: one tab searches by airline and
 * flight number, the other by departure and arrival airports with an optional airline, date and
 * time of day. Form values live in instance fields that are copied to and from the views, the
 * saved-state bundle and tab switches. mQueryType (0 by flight, 1 by route, 2 sample search)
 * chooses which fields searchFlights validates and turns into a query string. searchFlights starts
 * a FlightQuery that reports back through mHandler on the main thread. The handler retries
 * failures, then opens a single-flight screen for one result, a results list for several, or a
 * message dialog.
 */
package com.belnovia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovia.analytics.FAUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.TextDialogFragment;
import com.belnovia.favourites.FavouriteAdapter;
import com.belnovia.favourites.FavouriteClickListener;
import com.belnovia.favourites.FavouriteDialogUtils;
import com.belnovia.favourites.RealmController;
import com.belnovia.fcm.FcmEventHistory;
import com.belnovia.flightview.CalendarView;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SearchFlights;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.search.SearchType;
import com.belnovia.view_utils.HelpPopup;
import com.google.android.material.textfield.TextInputLayout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own tab content factory and tab change listener, so the TabHost calls back into
 * createTabContent and onTabChanged. Because setRetainInstance(true) keeps one instance across
 * rotation, field values outlive the view, and onCreateView and createTabContent refill the new
 * views from them.
 */
public class TrackFlight extends Fragment implements
        TabHost.TabContentFactory,
        TabHost.OnTabChangeListener,
        RecordableScreen {

    private static final String TAG = "TrackFlight";

	// Intent results
	public static final int ACTIVITY_CALENDAR = 0;

	// Broadcast intent.
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";

	/**
	 * Latest selectable day, counted from today. The calendar limits picks to today plus this many
	 * days. setDepartsText builds this many labels plus two (yesterday, today and the 350 days
	 * after), so index 351 is the last label.
	 */
	private static final int MAX_LOOKUP_DAYS = 350;

    /**
     * Airport search names, loaded from AirportDbHelper each time the route tab content is built.
     */
    private List<Map<String, String>> mAirportsList = null;

    /**
     * Current search mode: 0 by flight, 1 by route, 2 sample search. It is null only until
     * onCreateView resolves it. Nearly every branch reads it, and onTabChanged and onResume reset
     * it from the selected tab.
     */
    private Integer mQueryType = null;
    /**
     * Mode to return to after a sample search, saved when the sample link is pressed. The handler
     * restores it, falling back to 0 if null, once the sample search is cancelled or ends without
     * results.
     */
    private Integer mOldQueryType = null;

    /**
     * Tab header labels, kept so onTabChanged can swap their colours between the selected and
     * plain look.
     */
    private TextView mByFlightTextView = null;
    private TextView mByRouteTextView = null;

    /**
     * Input fields of both tabs. Each stays null until its tab content has been inflated, so code
     * using them either checks for null or depends on that tab having been shown.
     */
    private EditText mAirlinesFlight = null;
    private EditText mAirlinesRoute = null;
    private EditText mFlightNumberText = null;
    private Spinner mTimeOfDaySpinner = null;
    private EditText mFromText = null;
    private EditText mToText = null;

    /**
     * Static, so a search in progress survives recreation of the fragment. onCreateView reattaches
     * mHandler while it is still running, and cleanup detaches and clears it.
     */
    private static FlightQuery mQuery;
    /**
     * Static progress dialog shared by the handler and the cancel callbacks; the dismissal paths
     * null it after dismissing.
     */
    private static ProgressDialog mProgress;
    private Button mSearch = null;

    /**
     * Tab header and content views, cached by createTabView and createTabContent.
     */
    private View mFlightTab = null;
    private View mFlightTabContent = null;
    private View mRouteTab = null;
    private View mRouteTabContent = null;

    /**
     * Host activity, captured in onCreateView and used as the Context for dialogs, database
     * helpers, preferences and window flags.
     */
    private AppCompatActivity mCtx = null;
    private FlightViewDbHelper mDbHelper;

    /**
     * Tab tags; they are also the values stored as the default track screen preference and in the
     * saved state.
     */
    private static final String TABID_FLIGHT = "byflight";
    private static final String TABID_ROUTE = "byroute";

    /**
     * Offline flag. It comes from the launching intent or the saved state, is reset to false when
     * a search opens a result screen, and is updated from the query so the activity result carries
     * it back.
     */
    private Boolean mOffline = null;
    /**
     * Airline code for each tab. It is filled by setSearchView, by searchFlights parsing, by tab
     * switches and by saved state; the by-flight code is prefixed to the flight number in the
     * query.
     */
    private String mAirlineCode_byFlight = null;
    private String mAirlineCode_byRoute = null;
    private String mFlightNumber = null;
    /**
     * Departure and arrival airport text as entered or restored; searchFlights shortens long
     * entries to three-character codes.
     */
    private String mFrom = null;
    private String mTo = null;

    // By default we are tracking departing flights, not arriving
    private Integer mDeparts_byFlight = 1;		// user input (index into the date list), where today = 1
    /**
     * True to search by departure date, false by arrival date. It chooses between the depdate and
     * arrdate query parameters and sets the date field hint.
     */
    private boolean mDepartSelected_byFlight = true;
    private EditText mDepartsArrivesEdit_byFlight = null;
    /**
     * The resolved date of the last search or restore, computed from the index of whichever tab
     * was handled last; both tabs share these three fields.
     */
    private Integer mDepMonth;		// results (0-11)
    private Integer mDepDay;			// results (1-31)
    private Integer mDepYear;			// results
    private Integer mDeparts_byRoute = 1;		// user input (index into the date list), where today = 1
    private boolean mDepartSelected_byRoute = true;
    private EditText mDepartsArrivesEdit_byRoute = null;
    /**
     * Selected position in the time-of-day spinner, kept across saved state and tab switches so
     * createTabContent can restore the selection.
     */
    private Integer mTime = null;
    /**
     * Hour string sent as dephr for by-route searches, or null when the first spinner entry is
     * chosen.
     */
    private String mTimeOfDay = null;
    /**
     * Last built query string; the handler reuses it to rerun the same request after a network
     * error.
     */
    private String mQueryString = null;
    /**
     * Airline search names, loaded in createTabContent.
     */
    private List<Map<String, String>> mAirlinesList = null;
    /**
     * Set when the user cancels the progress dialog of a running query. The handler then skips all
     * result handling and clears the flag at the end.
     */
    private boolean mCancelled = false;
    /**
     * Tag of the tab shown. onCreateView overwrites it from the default-screen preference, and
     * onTabChanged writes it back there.
     */
    private String mSelectedTab = TABID_FLIGHT;

    // 2 retries.
    private int errorCount;

    // Wait for flight results handler.
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread for messages from FlightQuery. A message with what 1 carries
        // progress text in obj; a null message or what 0 marks the end of a query. The end branch
        // dismisses the dialog, then retries, shows an error or empty-result dialog, or opens a
        // result screen, and finally resets the error count and cancel flag. Branches that start a
        // retry return before that reset, so errorCount keeps counting across attempts.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.what == 0) {
                if(mProgress != null && mProgress.isShowing()) {
                    try {
                        mProgress.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mProgress = null;
                }

                // Let the device sleep again.
                mCtx.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // A cancelled sample search puts the form back into the mode it had before the
                // sample link was pressed.
                if (mCancelled && mQueryType == 2) {
                    mQueryType = mOldQueryType;
                    if (mQueryType == null) {
                        // Just in case mQueryType == null
                        // coming into this function.
                        mQueryType = 0;
                    }
                }

                if (!mCancelled) {
                    FlightResults f = null;
                    if (mQuery != null) {
                        f = mQuery.getResults();
                    }

                    // Results go to SearchFlights through this static setter before any list
                    // screen opens, even when they are null or empty. The intent built further
                    // down carries only the search parameters.
                    SearchFlights.setFlightResults(f);

                    if (f != null && f.getNumFlights() != 0) {
                        // A single result goes straight to the flight details
                        if (f.getNumFlights() == 1) {
                            // One result skips the list. UtilFlight.populateIntent copies the
                            // flight's details into the SingleFlight intent, with calling_page 0
                            // and offline forced to false.
                            Intent singleFlight = new Intent(mCtx, SingleFlight.class);
                            singleFlight.putExtra("calling_page", 0);
                            mOffline = false;
                            singleFlight.putExtra("offline", mOffline);

                            Flight flight = f.getFlight(0);
                            Intent populated = new UtilFlight(mCtx, flight).populateIntent(singleFlight);

                            // A trip selection passed to this activity's own intent is forwarded
                            // to the flight screen. A missing long extra reads as 0 and is not
                            // forwarded.
                            if (mCtx.getIntent() != null && mCtx.getIntent().getExtras() != null) {
                                String tripName = mCtx.getIntent().getExtras().getString("selectedTripName");
                                if (tripName != null) {
                                    populated.putExtra("selectedTripName", tripName);
                                }

                                long tripId = mCtx.getIntent().getExtras().getLong("selectedTripId");
                                if (tripId != 0L) {
                                    populated.putExtra("selectedTripId", tripId);
                                }
                            }

                            startActivity(populated);
                        }
                    }
                    else if (mQuery != null && mQuery.getOffline()) {
                        // The query reported no network access, so no retry is attempted and only
                        // the message is shown.
                        TextDialogFragment text = new TextDialogFragment();
                        text.setMessage("No internet access.  Check your network connections and try again.  If problem persists please contact support.");
                        text.show(mCtx.getSupportFragmentManager(), "text");
                    }
                    else if(mQuery != null && mQuery.getException() != null) {
                        // Counts failed attempts for the current search. The first exception makes
                        // it 1 and retries, and the second makes it 2 and retries. The third makes
                        // it 3 and falls through to logging and the error dialog, so three
                        // requests are made in all.
                        errorCount++;

                        // Try up to 2 times before failing the request.
                        if (errorCount <= 2) {
                            initRetryProgress(errorCount);
                            mCtx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            // Reruns the saved mQueryString with this same handler, so the new
                            // attempt reports back here.
                            mQuery = new FlightQuery(mCtx, mQueryString, this, new FlightQueryInfo(true));
                            return;
                        }

                        // The failure is recorded only after the last retry, as text holding the
                        // exception type, the request parameters and the stack trace.
                        String eventMessage = generateEventMessage(mQuery.getException(), mQuery.getExceptionType(), mQuery.getExceptionURL());
                        FcmEventHistory.addEvent(mCtx, eventMessage);

                        TextDialogFragment text = new TextDialogFragment();
                        text.setMessage(getString(R.string.flightsearch_connection));
                        text.show(mCtx.getSupportFragmentManager(), "text");

                    }
                    else if (mQueryType == 0 && mFlightNumber != null && !mFlightNumber.equals("")) {
                        // No results for flight specified
                        TextDialogFragment text = new TextDialogFragment();
                        // A flight-number search with no result names the combined code and
                        // number; airline AB with number 12 shows as AB12.
                        text.setMessage("No flights found for Flight " + mAirlineCode_byFlight + mFlightNumber);
                        text.show(mCtx.getSupportFragmentManager(), "text");
                    }
                    else {
                        // Retry a random search up to 5 times
                        if (mQueryType == 2 && mRandomSearches < 5) {
                            // The sample search found nothing, so another random query runs. The
                            // counter starts at 0 from the sample click, and the test lets it pass
                            // at 0 to 4. Up to five reruns therefore follow the first query before
                            // the no-match dialog appears.
                            mRandomSearches++;
                            // searchFlights builds a fresh random query and a new progress dialog.
                            // Returning here skips the mode restore below, so mQueryType stays 2
                            // for the rerun.
                            searchFlights();

                            Log.d(TAG, "Retrying random search #" + mRandomSearches);

                            return;
                        }

                        TextDialogFragment text = new TextDialogFragment();
                        text.setMessage("No matching flight found.");
                        text.show(mCtx.getSupportFragmentManager(), "text");
                    }
                }

                // A sample search that ended without results also falls back to the saved type.
                if (mQueryType == 2 && (mQuery == null || mQuery.getResults() == null
                        || mQuery.getResults().getNumFlights() == 0)) {
                    mQueryType = mOldQueryType;
                    if (mQueryType == null) {
                        mQueryType = 0;
                    }
                }

                // Reset error count.
                errorCount = 0;

				// Retain offline search result.
				if (mQuery != null) {
					// The query's offline state is stored and returned to the calling activity as
					// its result, but only when it differs from the current flag.
					if (mOffline != mQuery.getOffline()) {
						mOffline = mQuery.getOffline();
						Intent ret = new Intent();
						ret.putExtra("offline", mOffline);
						mCtx.setResult(Activity.RESULT_OK, ret);
					}
				}
                
                // Several results open the list screen. For the flight and route modes, the search
                // parameters are added as extras; for any other mode, only offline and querytype
                // are sent.
                if (mQuery != null && 
                		mQuery.getResults() != null &&
                		mQuery.getResults().getNumFlights() > 1 &&
                		!mCancelled) {
                	
                	Intent launchNextActivity = new Intent(mCtx, SearchFlights.class);
                	mOffline = false;
                	launchNextActivity.putExtra("offline", mOffline);
                	launchNextActivity.putExtra("querytype", mQueryType);
                	
                	switch (mQueryType) {
                    case 1:
                		launchNextActivity.putExtra("depart", mFrom);
                		launchNextActivity.putExtra("arrive", mTo);
                		launchNextActivity.putExtra("airline", mAirlineCode_byRoute);
                        launchNextActivity.putExtra("depmonth", mDepMonth);
                        launchNextActivity.putExtra("depday", mDepDay);
                        launchNextActivity.putExtra("depyear", mDepYear);
                        // Sends the spinner's visible label as deptime, alongside the hour string
                        // in time; reading the spinner requires the route tab content to exist.
                        launchNextActivity.putExtra("deptime", mTimeOfDaySpinner.getSelectedItem().toString());
                        launchNextActivity.putExtra("time", mTimeOfDay);
                        break;
                        
                	case 0:
                		launchNextActivity.putExtra("airline", mAirlineCode_byFlight);
                        launchNextActivity.putExtra("flightnumber", mFlightNumber);
                        launchNextActivity.putExtra("depmonth", mDepMonth);
                        launchNextActivity.putExtra("depday", mDepDay);
                        launchNextActivity.putExtra("depyear", mDepYear);
                        break;                	
                	}

                    // A failure to start the list screen is printed and otherwise ignored.
                    try {
                        startActivity(launchNextActivity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                // Cleared here so that the next search's completion is handled normally.
                mCancelled = false;
            }
            else if (msg.what == 1) {
                // Progress update: obj holds the new dialog text, which is dropped if no dialog is
                // shown.
                String m = (String)msg.obj;

                if (mProgress != null) {
                    mProgress.setMessage(m);
                }
            }
        }

        // Builds the event text for a failed query. Exception type 1 becomes PARSE, 0 becomes
        // RETRIEVE, and anything else UNKNOWN; the request parameters and the full stack trace,
        // printed into a StringWriter, follow.
        private String generateEventMessage(Exception ex, int exceptionType, String url) {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            String type;
            if (exceptionType == 1) {
                type = "PARSE";
            }
            else if (exceptionType == 0) {
                type = "RETRIEVE";
            }
            else {
                type = "UNKNOWN";
            }

            StringBuilder builder = new StringBuilder(150);
            builder.append("Error Type: ").append(type).append("\n").append("Params: ").append(url)
                    .append("\n").append(errors.toString());

            return builder.toString();
        }
    };

    // Random search retry count.
    private int mRandomSearches = 0;

    /**
     * Opens CalendarView preset to the current tab's date, computed as today plus index minus one
     * days (index 1 is today, index 3 is two days ahead). The depart/arrive choice is passed
     * along, and the picked date returns through onActivityResult under ACTIVITY_CALENDAR.
     */
    private View.OnClickListener mDepartsOnClick = v -> {
        Calendar departsDate = Calendar.getInstance();
        boolean isDepartSelected;

        if (mQueryType == 0) {
            departsDate.add(Calendar.DATE, mDeparts_byFlight-1);
            isDepartSelected = mDepartSelected_byFlight;
        }
        else {
            departsDate.add(Calendar.DATE, mDeparts_byRoute-1);
            isDepartSelected = mDepartSelected_byRoute;
        }

        // These bounds match the date list built by setDepartsText, which also runs from yesterday
        // to MAX_LOOKUP_DAYS ahead.
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.DATE, -1);

        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.DATE, MAX_LOOKUP_DAYS);

        Intent i = new Intent(mCtx, CalendarView.class);
        i.putExtra("date", departsDate.getTime().getTime());
        i.putExtra("earliest", minDate.getTime().getTime());
        i.putExtra("earliest_message", "This app cannot track flights earlier than yesterday.");
        i.putExtra("latest", maxDate.getTime().getTime());
        i.putExtra("latest_message", "This app cannot track flights later than " + MAX_LOOKUP_DAYS + " days from today.");
        i.putExtra("depart_selected", isDepartSelected);

        startActivityForResult(i, ACTIVITY_CALENDAR);
    };

    /**
     * Keeps the same instance across configuration changes, so the search state held in fields,
     * including the static query, is not rebuilt from scratch on rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true); // Retains fragment through a screen rotate
    }

    /**
     * Resolves the offline flag and the query type, restores form values from saved state, and
     * reattaches a running query. It then picks the opening tab from preferences and builds the
     * TabHost with both tabs. This runs before the tab content exists, so the restored values only
     * reach the views when createTabContent fills them in.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mCtx = (AppCompatActivity) getActivity();

        // Since this is a fragment, add options menu
        setHasOptionsMenu(true);

        Bundle extras = null;
        Intent intent = mCtx.getIntent();

        if(intent != null) {
            extras = mCtx.getIntent().getExtras();

            // If mOffline hasn't been determined yet and there are extras then get it
            // If mOffline has been determined and there is a memory bundle then get it.
            // This should prevent a value that has already been set from being overwritten in onCreate.
            if (mOffline == null) {
                // Saved state is applied after the intent extras, so it wins when both are
                // present. Neither is read once the retained instance already holds a value.
                if (extras != null) { mOffline = extras.getBoolean("offline"); }
                if (savedInstanceState != null) { mOffline = savedInstanceState.getBoolean("offline"); }
            }
        }

        // If offline mOffline is still null then make it false.
        if (mOffline == null) { mOffline = false; }

        // Determine query type
        if (mQueryType == null) {
            // Bundle.getInt returns 0 for a missing key, so any non-null saved state yields a
            // value here and the intent extras are then not consulted.
            mQueryType = savedInstanceState != null ? savedInstanceState.getInt("querytype") : null;
        }

        if (mQueryType == null) {
            mQueryType = extras != null ? extras.getInt("querytype") : null;
        }

        // Sample mode is never restored; both it and an unresolved type fall back to by-flight.
        if (mQueryType == null || mQueryType == 2) {
            mQueryType = 0;
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("airline_byflight"))
                mAirlineCode_byFlight = savedInstanceState.getString("airline_byflight");

            if (savedInstanceState.containsKey("airline_byroute"))
                mAirlineCode_byRoute = savedInstanceState.getString("airline_byroute");

            if (savedInstanceState.containsKey("flightnumber"))
                mFlightNumber = savedInstanceState.getString("flightnumber");

            // Each saved day index is converted back to a calendar date counted from today. The
            // by-route block runs after this one, so when both indexes are saved, mDepYear,
            // mDepMonth and mDepDay end up holding the route date.
            if (savedInstanceState.containsKey("departs_byflight")) {
                mDeparts_byFlight = savedInstanceState.getInt("departs_byflight");
                Calendar departs = new GregorianCalendar();
                departs.add(Calendar.DATE, mDeparts_byFlight-1);
                mDepYear = departs.get(Calendar.YEAR);
                mDepMonth = departs.get(Calendar.MONTH);
                mDepDay = departs.get(Calendar.DAY_OF_MONTH);
            }

            if (savedInstanceState.containsKey("departselected_byflight")) {
                mDepartSelected_byFlight = savedInstanceState.getBoolean("departselected_byflight");
            }

            if (savedInstanceState.containsKey("departs_byroute")) {
                mDeparts_byRoute = savedInstanceState.getInt("departs_byroute");
                Calendar departs = new GregorianCalendar();
                departs.add(Calendar.DATE, mDeparts_byRoute-1);
                mDepYear = departs.get(Calendar.YEAR);
                mDepMonth = departs.get(Calendar.MONTH);
                mDepDay = departs.get(Calendar.DAY_OF_MONTH);
            }

            if (savedInstanceState.containsKey("departselected_byroute")) {
                mDepartSelected_byRoute = savedInstanceState.getBoolean("departselected_byroute");
            }

            if (savedInstanceState.containsKey("depart")) {
                mFrom = savedInstanceState.getString("depart");
            }

            if (savedInstanceState.containsKey("arrive")) {
                mTo = savedInstanceState.getString("arrive");
            }

            if (savedInstanceState.containsKey("timeofday")) {
                mTime = savedInstanceState.getInt("timeofday");
            }

            if (savedInstanceState.containsKey("selectedTab")) {
                mSelectedTab = savedInstanceState.getString("selectedTab");
            }
        }

        // A query still running from before recreation gets a new progress dialog and is pointed
        // at this instance's handler, so its result arrives here.
        if (mQuery != null && mQuery.isRunning()) {
            initProgress();
            mQuery.setHandler(mHandler);
        }

        // Always attach to default app screen.
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        // The stored default screen, not the saved selectedTab read above, decides the opening
        // tab. An empty preference is first set to the by-flight tab and written back.
        if (prefs.mDefaultTrackScreen.equals("")) {
            prefs.mDefaultTrackScreen = TABID_FLIGHT;
            Util.writePreferences(mCtx, prefs);
        }
        mSelectedTab = prefs.mDefaultTrackScreen;

        // Provide a layout for the tab screen.
        View v = inflater.inflate(R.layout.tabcontent_base, container, false);
        
        // setup() has to run before addTab when the TabHost comes from an inflated layout.
        TabHost tabHost = v.findViewById(android.R.id.tabhost);
        tabHost.setup();

        // Both tabs use this fragment as the content factory, so the TabHost calls
        // createTabContent with the tag when it needs each tab's content view.
        mFlightTab = createTabView(v.getContext(), TABID_FLIGHT);
        tabHost.addTab(tabHost.newTabSpec(TABID_FLIGHT).setIndicator(mFlightTab).setContent(this));

        mRouteTab = createTabView(v.getContext(), TABID_ROUTE);
        tabHost.addTab(tabHost.newTabSpec(TABID_ROUTE).setIndicator(mRouteTab).setContent(this));

        tabHost.setOnTabChangedListener(this);
        tabHost.setCurrentTabByTag(mSelectedTab);

        return v;
    }

	/**
	 * Builds a tab header from the shared header layout. The by-flight label starts in the title
	 * colour and is right-aligned; the by-route label starts in the plain text colour and is
	 * left-aligned. Both labels are stored for onTabChanged. The text view's layout params are
	 * cast to LinearLayout.LayoutParams, so the header layout must place it inside a LinearLayout.
	 */
	protected View createTabView(final Context context, final String tag) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_header_phone_trackflight, null);
        TextView tv = view.findViewById(R.id.tabtext);

        if (tag.equals(TABID_FLIGHT)) {
            tv.setText(getString(R.string.byflight));
            tv.setTextColor(getResources().getColor(R.color.titleColor));
            mByFlightTextView = tv;

            // Set gravity to RIGHT
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
            lp.gravity = Gravity.RIGHT;
            tv.setLayoutParams(lp);
        }
        else if (tag.equals(TABID_ROUTE)) {
            tv.setText(getString(R.string.byroute));
            tv.setTextColor(getResources().getColor(R.color.textColor));
            mByRouteTextView = tv;

            // Set gravity to LEFT
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
            lp.gravity = Gravity.LEFT;
            tv.setLayoutParams(lp);
        }

        return view;
	}
	
	/**
	 * Inflates one tab's form and wires its fields to the search view, date picker, search button
	 * and sample link, refilling them from the fields restored earlier. The TabHost calls it with
	 * one of the two tab tags, and the tag must be one of them, since the view returned is used
	 * for lookups below.
	 */
	public View createTabContent(String tag) {
        View ret = null;

        if (tag.equals(TABID_FLIGHT)) {
            LayoutInflater inflater = LayoutInflater.from(mCtx);
            ret = inflater.inflate(R.layout.track_by_flight, null);
            mFlightTabContent = ret;
        }
        else if (tag.equals(TABID_ROUTE)) {
            LayoutInflater inflater = LayoutInflater.from(mCtx);
            ret = inflater.inflate(R.layout.track_by_route, null);
            mRouteTabContent = ret;
        }

        Util.displayControlMessages(mCtx);

        TextView.OnEditorActionListener onAutoComplete = (v, actionId, keyEvent) -> {
            // Dismiss the autocomplete suggestions on ENTER key down
            if (actionId == EditorInfo.IME_NULL) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    AutoCompleteTextView field = (AutoCompleteTextView) v;
                    field.setListSelection(0);
                }

                return true;
            }
            else {
                return false;
            }
        };

        // Airline search names are read fresh from the database on each call; the helper is opened
        // and closed around the single fetch.
        AirlineDbHelper airlineDbHelper = new AirlineDbHelper(mCtx);
        airlineDbHelper.open();
        mAirlinesList = airlineDbHelper.fetchAllAirlineSearchnamesList();
        airlineDbHelper.close();

        String[] from_airlines = new String[] { "searchname" };
        int[] to_airlines = new int[] { android.R.id.text1 };
        new SimpleAdapter(mCtx, mAirlinesList, android.R.layout.simple_list_item_1, from_airlines, to_airlines);

        if (tag.equals(TABID_FLIGHT)) {
        	// Sets the shared SearchType value to 0, the same value the airline fields set before
        	// opening the search view.
        	SearchType.setValue(0);
        	
            mFlightNumberText = ret.findViewById(R.id.flightnumber);
            if (mFlightNumberText != null) {
                //Restore value.
            	if (mFlightNumber != null) {
                    mFlightNumberText.setText(mFlightNumber);
                }

                mFlightNumberText.clearFocus();
            }

            mAirlinesFlight = ret.findViewById(R.id.airline);
            if (mAirlinesFlight != null) {
                // Opening the airline search first makes the flight number field unfocusable.
                // setSearchView makes it focusable again and moves focus there once a code comes
                // back. SearchType records the value and the view id so the pick is routed to this
                // field.
                mAirlinesFlight.setOnClickListener(v -> {
                    // Disable Flight Number EditText focus while the
                    // airline search is open
                    mFlightNumberText.setFocusable(false);
                    mFlightNumberText.setFocusableInTouchMode(false);

                    // Show hint
                    TextInputLayout airlineLayout = mCtx.findViewById(R.id.airlineLayout);
                    // The layout is looked up on the activity rather than on this tab's view;
                    // enabling its hint shows the floating label while the search is open.
                    airlineLayout.setHintEnabled(true);

                    v.requestFocus();

                    // Open the appropriate search window
                    SearchType.setValue(0);
                    SearchType.setId(v.getId());

                    // Open the search view
                    getActivity().onSearchRequested();
                });

                //Restore value.
                if (mAirlineCode_byFlight != null)
                    mAirlinesFlight.setText(mAirlineCode_byFlight);
            }

            ImageView lookup = ret.findViewById(R.id.airlineLookup);
            if (lookup != null) {
            	// The lookup icon reuses the airline field's click handling through performClick.
            	lookup.setOnClickListener(v -> mAirlinesFlight.performClick());
            }

            // The date field hint reads departs or arrives, following whichever kind of date the
            // last calendar pick chose.
            mDepartsArrivesEdit_byFlight = ret.findViewById(R.id.departstext_byflight);
            if (mDepartsArrivesEdit_byFlight != null) {
                // Set initial text
                if (mDepartSelected_byFlight) {
                    mDepartsArrivesEdit_byFlight.setHint(getString(R.string.departs));
                } else {
                    mDepartsArrivesEdit_byFlight.setHint(getString(R.string.arrives));
                }
            }
        }
        else if (tag.equals(TABID_ROUTE)) {
            View btnAddFavourite = ret.findViewById(R.id.btn_add_favourite);
            RecyclerView recyclerViewFavourites = ret.findViewById(R.id.recycler_favourites);
            NestedScrollView nestedscroll_trackflight = ret.findViewById(R.id.nested_scrollview);

            // Picking a saved route fills both airport fields with airport-city text and scrolls
            // the form to the top. searchFlights later keeps the first three characters as the
            // airport code.
            FavouriteClickListener listener = favId -> {
                mFromText.setText(favId.getFromAirport() + "-" + favId.getFromCity());
                mToText.setText(favId.getToAirport() + "-" + favId.getToCity());
                nestedscroll_trackflight.fullScroll(NestedScrollView.FOCUS_UP);
            };

           recyclerViewFavourites.setAdapter(new FavouriteAdapter(RealmController.getInstance()
                    .getFavouriteRoutes(), listener));
            // The favourites list is rebuilt with a new adapter when the add dialog reports
            // completion, so a newly added route appears.
            btnAddFavourite.setOnClickListener(v -> new FavouriteDialogUtils(getActivity())
                    .showDialog(() -> {
                        FavouriteAdapter adapter = new FavouriteAdapter(RealmController.getInstance()
                                .getFavouriteRoutes(), listener);
                        recyclerViewFavourites.setAdapter(adapter);
                    }));

            mAirlinesRoute = ret.findViewById(R.id.airlineByRoute);
            if (mAirlinesRoute != null) {
                // The route airline search uses SearchType value 0, like the by-flight field, with
                // this view's id so the result is routed back here.
                mAirlinesRoute.setOnClickListener(v -> {
                    // Open the appropriate search window
                    SearchType.setValue(0);
                    SearchType.setId(v.getId());

                    // Open the search view
                    getActivity().onSearchRequested();
                });

                //Restore value.
                if (mAirlineCode_byRoute != null)
                    mAirlinesRoute.setText(mAirlineCode_byRoute);
            }

            ImageView lookup = ret.findViewById(R.id.airlineByRouteLookup);
            if (lookup != null) {
                lookup.setOnClickListener(v -> mAirlinesRoute.performClick());
            }

            AirportDbHelper dbHelper = new AirportDbHelper(mCtx);
            dbHelper.open();
            mAirportsList = dbHelper.fetchAllAirportSearchnamesList();
            dbHelper.close();

            String[] from_airports = new String[] { "searchname" };
            int[] to_airports = new int[] { android.R.id.text1 };
            new SimpleAdapter(mCtx, mAirportsList, android.R.layout.simple_list_item_1, from_airports, to_airports);

            mFromText = ret.findViewById(R.id.from);
            if (mFromText != null) {
                // The departure airport search uses SearchType value 1. After a pick,
                // setSearchView opens the arrival search automatically.
                mFromText.setOnClickListener(v -> {
                    // Open the appropriate search window
                    SearchType.setValue(1);
                    SearchType.setId(v.getId());

                    // Open the search view
                    getActivity().onSearchRequested();
                });

                //Restore value.
                if (mFrom != null)
                    mFromText.setText(mFrom);
            }

            ImageView lookup1 = ret.findViewById(R.id.fromLookup);
            if (lookup1 != null) {
            	lookup1.setOnClickListener(v -> mFromText.performClick());
            }

            mToText = ret.findViewById(R.id.to);
            if (mToText != null) {
                // The arrival airport search uses SearchType value 2.
                mToText.setOnClickListener(v -> {
                    // Open the appropriate search window
                    SearchType.setValue(2);
                    SearchType.setId(v.getId());

                    // Open the search view
                    getActivity().onSearchRequested();
                });

                //Restore value.
                if (mTo != null)
                    mToText.setText(mTo);
            }

            ImageView lookup2 = ret.findViewById(R.id.toLookup);
            if (lookup2 != null) {
            	// The arrival lookup icon swaps the two airports instead of opening a search.
            	lookup2.setOnClickListener(v -> airportQuickSwap());
            }

            // Spinner item layout; a white-text variant is used when Util.isDroid2Global() returns
            // true.
            int resource = R.layout.spinner;

            //Workaround for Droid 2 screens
            if (Util.isDroid2Global()) {
              resource = R.layout.spinner_whitetext;
            }

            // Setup the timeofday spinner
            mTimeOfDaySpinner = ret.findViewById(R.id.timeofday);
            if (mTimeOfDaySpinner != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, resource);
                adapter.setDropDownViewResource(R.layout.spinnerblack);
                // Entries come from the timesofday array. searchFlights depends on the array's
                // order to map each position to an hour string.
                String[] timesofday = getResources().getStringArray(R.array.timesofday);

                for (int i = 0; i < timesofday.length; i++) {
                    adapter.add(timesofday[i]);
                }

                mTimeOfDaySpinner.setAdapter(adapter);
                // Restore value.
                if (mTime != null)
                    mTimeOfDaySpinner.setSelection(mTime);
            }

            mDepartsArrivesEdit_byRoute = ret.findViewById(R.id.departstext_byroute);
            if (mDepartsArrivesEdit_byRoute != null) {
                // Set initial text
                if (mDepartSelected_byRoute) {
                    mDepartsArrivesEdit_byRoute.setHint(getString(R.string.departs));
                } else {
                    mDepartsArrivesEdit_byRoute.setHint(getString(R.string.arrives));
                }
            }
        }

        // Only the current mode's date field gets the calendar listener and its label here. The
        // other tab's field is wired by onTabChanged when that tab is selected.
        if (mQueryType == 0) {
            if (mDepartsArrivesEdit_byFlight != null) {
                mDepartsArrivesEdit_byFlight.setOnClickListener(mDepartsOnClick);
                setDepartsText(mDepartsArrivesEdit_byFlight);
            }
        } 
        else if (mQueryType == 1) {
            if (mDepartsArrivesEdit_byRoute != null) {
                mDepartsArrivesEdit_byRoute.setOnClickListener(mDepartsOnClick);
                setDepartsText(mDepartsArrivesEdit_byRoute);
            }
        }

        // Both tab layouts must contain a view with id departs, because it is used without a null
        // check.
        View departsButton = ret.findViewById(R.id.departs);
        departsButton.setOnClickListener(mDepartsOnClick);

        mSearch = ret.findViewById(R.id.search);
        if (mSearch != null) {
            mSearch.setOnClickListener(v -> searchFlights());
        }

        TextView sample = ret.findViewById(R.id.sample);
        if (sample != null) {
            // Sample link: resets the rerun counter, saves the current mode for the handler to
            // restore, and searches in mode 2.
            sample.setOnClickListener(v -> {
                mRandomSearches = 0;			// reset random search count
                mOldQueryType = mQueryType;		// save off the current query type
                mQueryType = 2;		// make query by random
                searchFlights();
            });
        }
        return ret;
    }

    /**
     * Swaps the departure and arrival text with a fade. The animation fades out over 200 ms, then
     * repeats once in reverse to fade back in, and the texts swap at the repeat point while both
     * fields are invisible. The texts are read before it starts, and one Animation object drives
     * both fields. Only the displayed text changes; mFrom and mTo pick it up when searchFlights or
     * saved state reads the fields.
     */
    private void airportQuickSwap() {
        final String swappedTo = mFromText.getText().toString();
        final String swappedFrom = mToText.getText().toString();

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f);
        fadeOut.setDuration(200);
        fadeOut.setRepeatCount(1);
        fadeOut.setRepeatMode(Animation.REVERSE);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {}

            @Override
            public void onAnimationRepeat(Animation anim) {
                mFromText.setText(swappedFrom);
                mToText.setText(swappedTo);
            }

            @Override
            public void onAnimationEnd(Animation anim) {}
        });

         mFromText.startAnimation(fadeOut);
         mToText.startAnimation(fadeOut);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed() && getView()!=null) {
            TextView pressToSampleButton = mByFlightTextView.findViewById(R.id.sample);
        }
    }

    /**
     * Receives the code picked in the search view, along with the id of the field that opened it.
     * It stores the code in the matching field and text view, hides the keyboard and clears focus.
     * Each target accepts both its text field id and its lookup icon id. mFlightNumberText must
     * already exist, since its focus is restored before the switch, whichever field was searched.
     */
    public void setSearchView(int id, String code) {
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getActivity() != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        // Re-enable Flight Number EditText focus now that the
        // search view is closed
        mFlightNumberText.setFocusable(true);
        mFlightNumberText.setFocusableInTouchMode(true);

        switch (id) {
        case R.id.airline:
        case R.id.airlineLookup:
            mAirlineCode_byFlight = code;

            if (mAirlinesFlight != null) {
                mAirlinesFlight.setText(code);

                // Hide keyboard
                imm.hideSoftInputFromWindow(mAirlinesFlight.getWindowToken(), 0);

                // Defocus the airlines text field
                mAirlinesFlight.clearFocus();

                // Move focus to flight# text field
                mFlightNumberText.requestFocus();
                // After an airline pick, the flight number field takes focus, and flag 1 requests
                // the keyboard as an implicit show.
                imm.showSoftInput(mFlightNumberText, 1);
            }

            break;
        case R.id.airlineByRoute:
        case R.id.airlineByRouteLookup:
            mAirlineCode_byRoute = code;

            if (mAirlinesRoute != null) {
                mAirlinesRoute.setText(code);

                // Hide keyboard
                imm.hideSoftInputFromWindow(mAirlinesRoute.getWindowToken(), 0);

                // Defocus the airlines text field
                mAirlinesRoute.clearFocus();
            }
            break;
        case R.id.from:
        case R.id.fromLookup:
            mFrom = code;

            if (mFromText != null) {
                // After the departure code is set, the arrival search opens 100 ms later through a
                // click on the To field, which repeats the SearchType setup for the arrival
                // airport.
                mFromText.setText(code);

                // Hide keyboard
                imm.hideSoftInputFromWindow(mFromText.getWindowToken(), 0);

                // Defocus the departure airport text field
                mFromText.clearFocus();

                // Automatically advance the user to the To airport.
                new Handler(Looper.getMainLooper()).postDelayed(() -> mToText.performClick(), 100);
            }
            break;
        case R.id.to:
        case R.id.toLookup:
            mTo = code;

            if (mToText != null) {
                mToText.setText(code);

                // Hide keyboard
                imm.hideSoftInputFromWindow(mToText.getWindowToken(), 0);

                // Defocus the arrival airport text field
                mToText.clearFocus();
            }
            break;
        }
    }

    /**
     * Rebuilds 352 date labels starting from yesterday and shows, on the given field, the label at
     * the current mode's index. Index 0 reads Yesterday, 1 Today and 2 Tomorrow. Later indexes use
     * the day-of-week abbreviation, and each label ends with a short month-day date, so index 5 is
     * four days after today. An index outside 0 to 351 leaves the field text unchanged.
     */
    private void setDepartsText(TextView textfield) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.spinner);
        adapter.setDropDownViewResource(R.layout.spinnerblack);

        Calendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, -1);    //Start yesterday

        // Add 352 entries to the list, starting yesterday
        for (int i = 0; i < (MAX_LOOKUP_DAYS + 2); i++) {
            StringBuilder text = new StringBuilder();

            if (i == 0) {
                text.append("Yesterday, ");
            }
            else if (i == 1) {
                text.append("Today, ");
            }
            else if (i == 2) {
                text.append("Tomorrow, ");
            }
            else {
                int dayOfWeek = tomorrow.get(Calendar.DAY_OF_WEEK);
                text.append(Util.getDayOfWeekAbbrev(dayOfWeek));
                text.append(", ");
            }

            text.append(DateUtils.formatDateTime(mCtx, tomorrow.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

            adapter.add(text.toString());

            tomorrow.add(Calendar.DATE, 1);
        }

        // Restore value.
		if (mQueryType == 0) {
            // The index is chosen by mode rather than by which field was passed, so callers pass
            // the field that matches mQueryType.
            if (mDeparts_byFlight != null && mDeparts_byFlight < adapter.getCount() && mDeparts_byFlight >= 0) {
                textfield.setText(adapter.getItem(mDeparts_byFlight));
            }
        } else {
            if (mDeparts_byRoute != null && mDeparts_byRoute < adapter.getCount() && mDeparts_byRoute >= 0) {
                textfield.setText(adapter.getItem(mDeparts_byRoute));
            }
        }
	}

    /**
     * Validates the current mode's fields, builds a query string and starts a FlightQuery whose
     * completion message goes to mHandler. Invalid input shows a dialog and returns before any
     * query or progress dialog starts. Mode 0 parses an airline code and flight number; mode 1
     * parses airport codes, an optional airline and an hour; mode 2 asks for one flight with
     * acid=random.
     */
    private void searchFlights() {

        if (mQueryType == 0) {
            // The airline field may hold just a code or a code followed by other text; the parsing
            // below reduces it to a code.
            String airline = mAirlinesFlight.getText().toString().trim();
            mFlightNumber = mFlightNumberText.getText().toString();
            mFlightNumber = Util.removeWhiteSpace(mFlightNumber);

            // Only a completely empty form is rejected here; a missing airline or a missing number
            // is caught by the later checks.
            if ((airline == null || airline.equals("")) &&
                (mFlightNumber == null || mFlightNumber.equals(""))) {
            	TextDialogFragment text = new TextDialogFragment();
                text.setMessage("Please enter an airline and flight number.");
                text.show(mCtx.getSupportFragmentManager(), "text");

                return;
            }

            // The code is extracted by position. 'AB Name' (space at index 2) gives AB, and 'ABC
            // Name' (space at index 3) gives ABC. Any other entry longer than two characters, such
            // as 'AB123', takes its first two characters.
            if (airline.length() > 2) {
                // Extract airline code and flight number

                if (airline.charAt(2) == ' ') {
                    mAirlineCode_byFlight = airline.substring(0, 2).trim();
                }
                else if ((airline.length() > 3) &&
                        (airline.charAt(3) == ' ')) {
                    mAirlineCode_byFlight = airline.substring(0, 3).trim();
                }
                else {
                    mAirlineCode_byFlight = airline.substring(0, 2);
                }

                // Validate airline
                AirlineDbHelper airlineDbHelper = new AirlineDbHelper(mCtx);
                airlineDbHelper.open();
                // The code must resolve to a non-empty search name in the airline database;
                // otherwise the input is rejected.
                String name = airlineDbHelper.fetchAirlineSearchName(mAirlineCode_byFlight);
                airlineDbHelper.close();

                // Null is returned if airline doesn't exist
                if (name == null || name.equals("")) {
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("The airline entered is invalid. Please enter it again.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }

                // If the airline contains characters of the airline name
                // then we probably have the flight number attached also
                if (!name.equals(airline)) {
                    // Check for flightnumber1airline1 syntax
                    // Extract numeric value and use as flight number
                    String number = airline.substring(mAirlineCode_byFlight.length()).trim();
                    // Trace for 'AB123' with an empty number field: the code is AB and the
                    // remainder 123 is all digits, so the field is reset to AB and the flight
                    // number becomes 123. A typed number is appended after those digits.
                    if (number.matches("\\d+")) {
                        mAirlinesFlight.setText(mAirlineCode_byFlight);
                        mFlightNumber = number + mFlightNumber;
                    }
                    else if (airline.length() == 3) {
                        // A three-character entry with no space and no trailing digits, such as
                        // 'ABC', is taken whole as the code once the two-character lookup has
                        // succeeded.
                        mAirlineCode_byFlight = airline;
                    }
                    else if (airline.length() > 3 && name.length() > 3 &&
                            name.substring(0,4).equalsIgnoreCase(airline.substring(0,4))) {
                        // UA v. UAX
                        // We don't have the real airline code. We just have a real prefix.
                    }
                    else {
                    	// The remaining entries are rejected. These are longer than three
                    	// characters and neither end in digits nor share their first four
                    	// characters with the stored name, ignoring case.
                    	TextDialogFragment text = new TextDialogFragment();
                        text.setMessage("The airline entered is invalid. Please enter it again.");
                        text.show(mCtx.getSupportFragmentManager(), "text");

                        return;
                    }
                }
            }
            else {
                // Handle entering airline as numeric
                if ((airline == null || airline.equals(""))
                        && mFlightNumber.matches("\\d+")) {
                	// When the airline is at most two characters long, an empty airline is
                	// rejected if the number is all digits; otherwise the airline text becomes the
                	// code as typed.
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("Please enter an airline.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }

                mAirlineCode_byFlight = airline;
            }

            if (mFlightNumber == null || mFlightNumber.equals("")) {
            	TextDialogFragment text = new TextDialogFragment();
                text.setMessage("Please enter a flight number.");
                text.show(mCtx.getSupportFragmentManager(), "text");

                return;
            }

            // The date index becomes a calendar date: index 1 adds 0 days to today, and index 0
            // goes back to yesterday.
            Calendar departs = new GregorianCalendar();
            departs.add(Calendar.DATE, mDeparts_byFlight-1);
            mDepYear = departs.get(Calendar.YEAR);
            mDepMonth = departs.get(Calendar.MONTH);
            mDepDay = departs.get(Calendar.DAY_OF_MONTH);

            // Example: code AB, number 12, departing, month index 2 and day 5 give
            // ?acid=AB12&depdate= followed by the year and 0305. The month is shifted from 0-11 to
            // 1-12, and month and day are padded to two digits.
            StringBuilder queryString = new StringBuilder();
            queryString.append("?acid=").append(mAirlineCode_byFlight).append(mFlightNumber);

            if (mDepartSelected_byFlight) {
                queryString.append("&depdate=");
            }
            else {
            	queryString.append("&arrdate=");
            }

            queryString.append(mDepYear);

            if (mDepMonth + 1 < 10) {
            	queryString.append("0");
            }

            queryString.append(mDepMonth + 1);

            if (mDepDay < 10) {
            	queryString.append("0");
            }

            queryString.append(mDepDay);

            // Util.getQuery turns the parameter string into the request handed to FlightQuery; the
            // result is kept for retries.
            mQueryString = Util.getQuery(mCtx, queryString.toString());

            Bundle params = new Bundle();
            params.putString("departure_day", String.valueOf(mDepDay));
            params.putString("departure_month", String.valueOf(mDepMonth));
            params.putString("departure_year", String.valueOf(mDepYear));
            params.putString("airline_code", String.valueOf(mAirlineCode_byFlight));
            params.putString("flight_number", String.valueOf(mFlightNumber));

            // This event is logged only for by-flight searches, while the route event at the end
            // is logged for every search that passes validation.
            FAUtil.logEvent(getActivity(), "track_by_flight_find_flight_clicked", params);

			Log.d("TrackFlight", "query url: " + mQueryString);
        }
        else if (mQueryType == 1) {
            String departs = mFromText.getText().toString().trim();
            String arrives = mToText.getText().toString().trim();
            String airline = mAirlinesRoute.getText().toString().trim();

            // As on the flight tab, only an entirely empty form is rejected at once; each field
            // gets its own check below.
            if ((airline == null || airline.equals(""))
                && (departs == null || departs.equals(""))
                && (arrives == null || arrives.equals(""))) {
            	TextDialogFragment text = new TextDialogFragment();
                text.setMessage("Please enter departure and arrival airports.");
                text.show(mCtx.getSupportFragmentManager(), "text");

                return;
            }

            // A departure entry longer than three characters is reduced to its first three
            // characters as the code, which must have a search name in the airport database.
            if (departs.length() > 3) {
                // Extract airport code
                mFrom = departs.substring(0, 3).trim();

                // Validate airport
                AirportDbHelper dbHelper = new AirportDbHelper(mCtx);
                dbHelper.open();
                String name = dbHelper.fetchAirportSearchName(mFrom);
                dbHelper.close();

                // Null is returned if airport doesn't exist
                if (name == null) {
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("The departure airport entered is invalid. Please enter it again.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }

                // Exactly four characters are kept whole. Longer text is accepted only if its
                // first five characters match the stored search name, ignoring case, and then the
                // three-character code is kept. Anything else is rejected.
                if (departs.length() == 4) {
                    mFrom = departs;
                }
                else if (departs.length() > 4 && name.length() > 4 &&
                        name.substring(0,5).equalsIgnoreCase(departs.substring(0,5))) {
                    // FMG v. FMGX
                    // We don't have the real airport code. We just have a real prefix.
                }
                else {
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("The departure airport entered is invalid. Please enter it again.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }
            }
            else {
                // Enforce for all entries.
                if (departs == null || departs.equals("")) {
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("Please enter a departure airport.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }

                // Entries of one or two characters are rejected. Exactly three characters are used
                // as typed, without a database check.
                if (departs.length() < 3) {
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("The departure airport entered is invalid. Please enter it again.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }

                mFrom = departs;
            }

            if (arrives.length() > 3) {
                // Extract airport code
                mTo = arrives.substring(0, 3).trim();

                // Validate airport
                AirportDbHelper dbHelper = new AirportDbHelper(mCtx);
                dbHelper.open();
                String name = dbHelper.fetchAirportSearchName(mTo);
                dbHelper.close();

                // Null is returned if airport doesn't exist
                if (name == null) {
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("The arrival airport entered is invalid. Please enter it again.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }

                // Arrival text equal to the stored search name is accepted at once; otherwise the
                // four-character and five-character prefix rules apply.
                if (!name.equals(arrives)) {
                    if (arrives.length() == 4) {
                        mTo = arrives;
                    }
                    else if (arrives.length() > 4 && name.length() > 4 &&
                            name.substring(0,5).equalsIgnoreCase(arrives.substring(0,5))) {
                        // FMG v. FMGX
                        // We don't have the real airport code. We just have a real prefix.
                    }
                    else {
                    	TextDialogFragment text = new TextDialogFragment();
                        text.setMessage("The arrival airport entered is invalid. Please enter it again.");
                        text.show(mCtx.getSupportFragmentManager(), "text");

                        return;
                    }
                }
            }
            else {
                // Enforce for all entries.
                if (arrives == null || arrives.equals("")) {
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("Please enter an arrival airport.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }

                if (arrives.length() < 3) {
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("The arrival airport entered is invalid. Please enter it again.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }

                mTo = arrives;
            }

            // The optional route airline is parsed like the by-flight airline, except that
            // trailing digits are not split off as a flight number.
            if (airline.length() > 2) {
                // Extract airline code and flight number

                if (airline.charAt(2) == ' ') {
                    mAirlineCode_byRoute = airline.substring(0, 2).trim();
                }
                else if ((airline.length() > 3) &&
                         (airline.charAt(3) == ' ')) {
                    mAirlineCode_byRoute = airline.substring(0, 3).trim();
                }
                else {
                    mAirlineCode_byRoute = airline.substring(0, 2);
                }

                // Validate airline
                AirlineDbHelper airlineDbHelper = new AirlineDbHelper(mCtx);
                airlineDbHelper.open();
                String name = airlineDbHelper.fetchAirlineSearchName(mAirlineCode_byRoute);
                airlineDbHelper.close();

                // Null is returned if airline doesn't exist
                if (name == null || name.equals("")) {
                	TextDialogFragment text = new TextDialogFragment();
                    text.setMessage("The airline entered is invalid. Please enter it again.");
                    text.show(mCtx.getSupportFragmentManager(), "text");

                    return;
                }

                // If the airline contains characters of the airline name
                // then we probably have the flight number attached also
                if (!name.equals(airline)) {
                    if (airline.length() == 3) {
                        mAirlineCode_byRoute = airline;
                    }
                    else if (airline.length() > 3 && name.length() > 3 &&
                            name.substring(0,4).equalsIgnoreCase(airline.substring(0,4))) {
                        // UA v. UAX
                        // We don't have the real airline code. We just have a real prefix.
                    }
                    else {
                    	TextDialogFragment text = new TextDialogFragment();
                        text.setMessage("The airline entered is invalid. Please enter it again.");
                        text.show(mCtx.getSupportFragmentManager(), "text");

                        return;
                    }
                }
            }
            else {
                // An airline of up to two characters, including an empty field, is used as typed.
                mAirlineCode_byRoute = airline;
            }

            Calendar depart = new GregorianCalendar();
            depart.add(Calendar.DATE, mDeparts_byRoute-1);
            mDepYear = depart.get(Calendar.YEAR);
            mDepMonth = depart.get(Calendar.MONTH);
            mDepDay = depart.get(Calendar.DAY_OF_MONTH);

            // Maps the spinner label to an hour by comparing it with the same string array.
            // Position 0 gives no hour filter, and positions 1 to 6 give 0800, 1130, 1500, 1900,
            // 2030 and 0300. A label that matches none leaves mTimeOfDay as it was.
            String timeofday = (String) mTimeOfDaySpinner.getSelectedItem();
            String[] times = getResources().getStringArray(R.array.timesofday);

            if (timeofday.equals(times[0])) {
                mTimeOfDay = null;
            }
            else if (timeofday.equals(times[1])) {
                mTimeOfDay = "0800";
            }
            else if (timeofday.equals(times[2])) {
                mTimeOfDay = "1130";
            }
            else if (timeofday.equals(times[3])) {
                mTimeOfDay = "1500";
            }
            else if (timeofday.equals(times[4])) {
                mTimeOfDay = "1900";
            }
            else if (timeofday.equals(times[5])) {
                mTimeOfDay = "2030";
            }
            else if (timeofday.equals(times[6])) {
                mTimeOfDay = "0300";
            }

            StringBuilder queryString = new StringBuilder();
            // Example: ABC to DEF on airline XY, departing, with the 0800 entry, gives
            // ?depap=ABC&arrap=DEF&al=XY&depdate= then the eight-digit date and &dephr=0800.
            queryString.append("?depap=").append(mFrom).append("&arrap=").append(mTo);
            if (mAirlineCode_byRoute != null) {
            	queryString.append("&al=").append(mAirlineCode_byRoute);
            }

            if (mDepartSelected_byRoute) {
            	queryString.append("&depdate=");
            }
            else {
            	queryString.append("&arrdate=");
            }

            queryString.append(mDepYear);

            if (mDepMonth + 1 < 10) {
            	queryString.append("0");
            }

            queryString.append(mDepMonth+1);

            if (mDepDay < 10) {
            	queryString.append("0");
            }

            queryString.append(mDepDay);

            if (mTimeOfDay != null) {
            	queryString.append("&dephr=").append(mTimeOfDay);
            }

            mQueryString = Util.getQuery(mCtx, queryString.toString());
        }
        else if (mQueryType == 2) {
            StringBuilder queryString = new StringBuilder();
            // Sample mode asks for one random flight, restricted to the airline from
            // fetchRandomAirlineCode when the database returns one.
            queryString.append("?acid=random&simplestatus=A&numberofflights=1");

            AirlineDbHelper dbHelper = new AirlineDbHelper(mCtx);
            dbHelper.open();
            String airline = dbHelper.fetchRandomAirlineCode();
            dbHelper.close();

            if (airline != null) {
                queryString.append("&al=").append(airline);
            }

            mQueryString = Util.getQuery(mCtx, queryString.toString());
        }

        // Every mode that passes validation ends here. The cancelable dialog is shown, the screen
        // stays on until the handler clears the flag, and the query starts. The static mQuery is
        // replaced, and the handler reads results from whichever query is current.
        initProgress();
        mCtx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mQuery = new FlightQuery(mCtx, mQueryString, mHandler, new FlightQueryInfo(true));

        // Analytics parameters go through String.valueOf, so unset fields appear as the text null,
        // and values this search did not touch keep whatever earlier searches left.
        Bundle params = new Bundle();
        params.putString("departure_day", String.valueOf(mDepDay));
        params.putString("departure_month", String.valueOf(mDepMonth));
        params.putString("departure_year", String.valueOf(mDepYear));
        params.putString("airline_code", String.valueOf(mAirlineCode_byRoute));
        params.putString("flight_number", String.valueOf(mFlightNumber));
        params.putString("time_of_day", String.valueOf(mTimeOfDay));
        params.putString("from", String.valueOf(mFrom));
        params.putString("to", String.valueOf(mTo));

        FAUtil.logEvent(getActivity(), "track_by_route_find_flight_clicked", params);
    }

    /**
     * Shows the cancelable search dialog unless the activity is finishing. Cancelling it stops a
     * running query and sets mCancelled, so the handler ignores results if a completion message
     * still arrives.
     */
    private void initProgress() {
        if (!mCtx.isFinishing()) {
            mProgress = ProgressDialog.show(mCtx, "", "Searching for flights...", true, true, dialog -> {
                // Stop thread
                if (mQuery != null && mQuery.isRunning()) {
                    mCancelled = true;				// set a flag
                    mQuery.stop();
                }
            });
        }
    }

    /**
     * Replaces the current dialog with one showing the retry number out of 2, with the same cancel
     * behaviour as initProgress; nothing is shown while the activity is finishing.
     */
    private void initRetryProgress(int retry) {
        if (!mCtx.isFinishing()) {
            if (mProgress != null && mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mProgress = ProgressDialog.show(mCtx, "", "Network connection error, retry " + retry + " of 2", true, true, dialog -> {
                if (mQuery != null && mQuery.isRunning()) {
                    mCancelled = true;
                    mQuery.stop();
                }
            });
        }
    }

    /**
     * Dismisses the progress dialog and drops the reference to it; the query itself is not stopped
     * here.
     */
    @Override
    public void onPause() {
    	
    	// Dismiss the progress dialog.
    	if(mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mProgress = null;
        }
    	
    	if(mDbHelper != null) {
    		mDbHelper.close();
    		mDbHelper = null;
    	}
        
        super.onPause();
    }

    /**
     * Handles the CalendarView result. The picked date becomes a whole-day offset from today,
     * stored through setCalendarSelection, and the depart_selected extra updates the current
     * mode's flag and field hint. Both extras are optional and handled independently.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ACTIVITY_CALENDAR) {
            if (intent != null && intent.hasExtra("date")) {
                long date = intent.getLongExtra("date", -1);
                if (date != -1) {
                    // Compare both dates at 2 am to count the whole days between them
                	Calendar refreshBoundry = GregorianCalendar.getInstance();
                	refreshBoundry.set(Calendar.HOUR_OF_DAY, 2);
                	refreshBoundry.set(Calendar.MINUTE, 0);
                	refreshBoundry.set(Calendar.SECOND, 0);

                	Calendar selectedBoundry = GregorianCalendar.getInstance();
                	Date selected = new Date(date);
                	selectedBoundry.setTime(selected);
                	selectedBoundry.set(Calendar.HOUR_OF_DAY, 2);
                	selectedBoundry.set(Calendar.MINUTE, 0);
                	selectedBoundry.set(Calendar.SECOND, 0);

                    Date rb = refreshBoundry.getTime();
                    long t1 = rb.getTime();

                    Date sb = selectedBoundry.getTime();
                    long t2 = sb.getTime();

                    // Both times are set to 02:00 of their day, so the time of day drops out. The
                    // extra second pushes the value away from zero, and the 0.1 margin absorbs
                    // days an hour short. Tomorrow gives (86400000 + 1000) / 86400000 + 0.1, about
                    // 1.1, floored to 1; yesterday gives about -0.9, floored to -1. A 23-hour day
                    // (82801000 ms) gives about 1.058, which is still 1.
                    double offset = t2 - t1;
                    double millisInADay = 24 * 60 * 60 * 1000;	// 86400000
                    double threshhold = .1f;
                    if(offset > 0) {
                    	offset += 1000;
                    }
                    else {
                    	offset -= 1000;
                    }

                    offset /= millisInADay;
                    offset += threshhold;
                    double days = Math.floor(offset);

                    setCalendarSelection(days);
                }
            }
            
            if (intent != null && intent.hasExtra("depart_selected")) {
                // This extra is populated by the CalendarView.

                if (mQueryType == 0) {
                	// The flag is stored for whichever mode is current now, which is the tab that
                	// opened the calendar.
                	mDepartSelected_byFlight = intent.getBooleanExtra("depart_selected", true);
                	
                    if (mDepartsArrivesEdit_byFlight != null) {
                        if (mDepartSelected_byFlight) {
                        	mDepartsArrivesEdit_byFlight.setHint(getString(R.string.departs));
                        }
                        else {
                        	mDepartsArrivesEdit_byFlight.setHint(getString(R.string.arrives));
                        }
                    }
                }
                else if (mQueryType == 1) {
                	mDepartSelected_byRoute = intent.getBooleanExtra("depart_selected", true);
                	
                    if (mDepartsArrivesEdit_byRoute != null) {
                        if (mDepartSelected_byRoute) {
                        	mDepartsArrivesEdit_byRoute.setHint(getString(R.string.departs));
                        }
                        else {
                        	mDepartsArrivesEdit_byRoute.setHint(getString(R.string.arrives));
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the current field texts back into the fields and saves the non-empty ones, along with
     * the date indexes, depart flags, spinner position and tab. Sample mode is saved as the mode
     * it replaced, matching onCreateView, which never restores mode 2.
     */
    @Override
    public void onSaveInstanceState(Bundle extras) {
        super.onSaveInstanceState(extras);

        if (extras == null){
            return;
        }

        if (mQueryType != null) {
            if (mQueryType != 2) {
                extras.putInt("querytype", mQueryType);
            }
            else {
                extras.putInt("querytype", mOldQueryType);
            }
        }

        if (mOffline != null)
            extras.putBoolean("offline", mOffline);

        if (mAirlinesFlight != null) {
            mAirlineCode_byFlight = mAirlinesFlight.getText().toString();
            if (mAirlineCode_byFlight != null && !mAirlineCode_byFlight.equals("")) {
                extras.putString("airline_byflight", mAirlineCode_byFlight);
            }
        }

        if (mAirlinesRoute != null) {
            mAirlineCode_byRoute = mAirlinesRoute.getText().toString();
            if (mAirlineCode_byRoute != null && !mAirlineCode_byRoute.equals("")) {
                extras.putString("airline_byroute", mAirlineCode_byRoute);
            }
        }

        if (mFlightNumberText != null) {
            mFlightNumber = mFlightNumberText.getText().toString();
            if (mFlightNumber != null && !mFlightNumber.equals("")) {
                extras.putString("flightnumber", mFlightNumber);
            }
        }

        if (mDeparts_byFlight != null) {
            extras.putInt("departs_byflight", mDeparts_byFlight);
        }

        extras.putBoolean("departselected_byflight", mDepartSelected_byFlight);

        if (mDeparts_byRoute != null) {
            extras.putInt("departs_byroute", mDeparts_byRoute);
        }

        extras.putBoolean("departselected_byroute", mDepartSelected_byRoute);

        if (mFromText != null) {
            mFrom = mFromText.getText().toString();
            if (mFrom != null && !mFrom.equals("")) {
                extras.putString("depart", mFrom);
            }
        }

        if (mToText != null) {
            mTo = mToText.getText().toString();
            if (mTo != null && !mTo.equals("")) {
                extras.putString("arrive", mTo);
            }
        }

        if (mTimeOfDaySpinner != null) {
            mTime = mTimeOfDaySpinner.getSelectedItemPosition();
            if (mTime != null) {
                extras.putInt("timeofday", mTime);
            }
        }

        if (mSelectedTab != null) {
            extras.putString("selectedTab", mSelectedTab);
        }
    }

    /**
     * Dismisses any dialog, closes a helper if one is held, and releases views and listeners
     * through cleanup before the base class runs.
     */
    @Override
    public void onDestroy() {
        // Some other cleanup happens in cleanup()

        if(mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mProgress = null;
        }

        if(mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }

        cleanup();

        super.onDestroy();
    }
    
    /**
     * Besides detaching the query, removes click listeners and clears the cached view fields. The
     * date fields, search button, sample link and lookup icons are handled only while getView()
     * still returns the view.
     */
    protected void cleanup() {
        // mQuery contains references to Activity content
    	// so clear the handler so it doesn't get used.
    	if(mQuery != null) {
    		mQuery.setHandler(null);
    		mQuery = null;
    	}
    	
    	if(mFromText != null) {
    		mFromText.setOnClickListener(null);
            mFromText = null;
        }
    	
    	if(mToText != null) {
    		mToText.setOnClickListener(null);
            mToText = null;
        }
    	
    	if(mAirlinesFlight != null) {
    		mAirlinesFlight.setOnClickListener(null);
            mAirlinesFlight = null;
        }
    	
    	if(mAirlinesRoute != null) {
    		mAirlinesRoute.setOnClickListener(null);
            mAirlinesRoute = null;
        }    	

    	if(mByFlightTextView != null) {
    		mByFlightTextView.setOnClickListener(null);
    		mByFlightTextView = null;
    	}
    	
    	if(mByRouteTextView != null) {
    		mByRouteTextView.setOnClickListener(null);
    		mByRouteTextView = null;
    	}
        
        View v = getView();
        if (v != null) {
        	// Get rid of OnClickListeners for depart date
        	// textview for each tab.
            if (mDepartsArrivesEdit_byFlight != null) {
                mDepartsArrivesEdit_byFlight.setOnClickListener(null);
                mDepartsArrivesEdit_byFlight = null;
            }
            if (mDepartsArrivesEdit_byRoute != null) {
                mDepartsArrivesEdit_byRoute.setOnClickListener(null);
                mDepartsArrivesEdit_byRoute = null;
            }

            TextView sample = v.findViewById(R.id.sample);
            if (sample != null) {
                sample.setOnClickListener(null);
            }

            if (mSearch != null) {
                mSearch.setOnClickListener(null);
                mSearch = null;
            }

            ImageView lookup = v.findViewById(R.id.fromLookup);
            if (lookup != null) {
            	lookup.setOnClickListener(null);
            }

            lookup = v.findViewById(R.id.toLookup);
            if (lookup != null) {
            	lookup.setOnClickListener(null);
            }

            lookup = v.findViewById(R.id.airlineLookup);
            if (lookup != null) {
            	lookup.setOnClickListener(null);
            }
        }
    }

    /**
     * Stores a day offset from today as a list index for the current mode: offset 0 becomes 1
     * (Today) and offset -1 becomes 0 (Yesterday). It then refreshes that mode's date label. In
     * mode 2, the offset goes to the route index and no label changes.
     */
    public void setCalendarSelection(double days) {

        if (mQueryType == 0) {
            mDeparts_byFlight = (int) days + 1;
        }
        else {
            mDeparts_byRoute = (int) days + 1;
        }

        if (mQueryType == 0) {
            if (mDepartsArrivesEdit_byFlight != null) {
                setDepartsText(mDepartsArrivesEdit_byFlight);
            }
        }
        else if (mQueryType == 1) {
            if (mDepartsArrivesEdit_byRoute != null) {
                setDepartsText(mDepartsArrivesEdit_byRoute);
            }
        }
    }
    
    /**
     * Builds targeting key-values from the current search: pageid TFF whenever a mode is known,
     * plus the first two characters of the airline code. Route searches also get the first three
     * characters of each airport. Codes shorter than those lengths are left out; a null mode
     * returns an empty map, and mode 2 gets only pageid.
     */
    public Map<String, String> getDfpTargetingParameters() {
        Map<String, String> dfpTargetingParams = new HashMap<>();

        if(mQueryType == null) {
            return dfpTargetingParams;
        }

        dfpTargetingParams.put("pageid", "TFF");

        if (mQueryType == 0) {
            if((mAirlineCode_byFlight != null) && (mAirlineCode_byFlight.length() >= 2)) {
                dfpTargetingParams.put("al", mAirlineCode_byFlight.substring(0, 2));
            }
        }
        else if (mQueryType == 1) {
            if((mAirlineCode_byRoute != null) && (mAirlineCode_byRoute.length() >= 2)) {
                dfpTargetingParams.put("al", mAirlineCode_byRoute.substring(0, 2));
            }

            if((mFrom != null) && (mFrom.length() >= 3)) {
                dfpTargetingParams.put("depapt", mFrom.substring(0, 3));
            }

            if((mTo != null) && (mTo.length() >= 3)) {
                dfpTargetingParams.put("arrapt", mTo.substring(0, 3));
            }
        }

        Log.d(TAG, "DFP = " + dfpTargetingParams.toString());
        return dfpTargetingParams;
    }

    /**
     * Keeps the mode, colours and stored values in step with the visible tab. Leaving a tab copies
     * its field texts into the instance fields, and the mode becomes 0 or 1. The new tab's date
     * field gets its listener and label, and the tab is saved as the default screen for the next
     * onCreateView.
     */
    @Override
    public void onTabChanged(String tabId) {
        if (tabId.equals(TABID_FLIGHT)) {
            FAUtil.logEvent(getActivity(), "track_by_flight_clicked");

            if (mByRouteTextView != null) {
                mByRouteTextView.setTextColor(getResources().getColor(R.color.textColor));
            }

            if (mByFlightTextView != null) {
                mByFlightTextView.setTextColor(getResources().getColor(R.color.titleColor));
            }
            
            // Retain search field values if arriving from route view.
            if (mQueryType == 1) {
            	// Arriving from the route tab: hides the keyboard of whichever field holds input,
            	// then captures the route values so createTabContent or saved state can restore
            	// them.
            	InputMethodManager imm;
            	imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
            	
            	// Hide keyboard
            	if (mFromText != null && mFromText.isInputMethodTarget()) {
            		imm.hideSoftInputFromWindow(mFromText.getWindowToken(), 0);
            	}
            	else if (mToText != null && mToText.isInputMethodTarget()) {
                    imm.hideSoftInputFromWindow(mToText.getWindowToken(), 0);
                }
            	else if (mAirlinesFlight != null && mAirlinesFlight.isInputMethodTarget()) {
                    imm.hideSoftInputFromWindow(mAirlinesFlight.getWindowToken(), 0);
                }

                if (mFromText != null) { mFrom = mFromText.getText().toString(); }
                if (mToText != null) { mTo = mToText.getText().toString(); }
                // The route airline is copied from its field only when a code was already stored.
                if (mAirlineCode_byRoute != null && mAirlinesRoute != null) { mAirlineCode_byRoute = mAirlinesRoute.getText().toString(); }
                if (mTimeOfDaySpinner != null) { mTime = mTimeOfDaySpinner.getSelectedItemPosition(); }
            }
            
            if(mQueryType != 0) {
                mQueryType = 0;
            }

            mSelectedTab = TABID_FLIGHT;
        }
        else if (tabId.equals(TABID_ROUTE)) {
            FAUtil.logEvent(getActivity(), "track_by_route_clicked");

            if (mByFlightTextView != null) {
                mByFlightTextView.setTextColor(getResources().getColor(R.color.textColor));
            }

            if (mByRouteTextView != null) {
                mByRouteTextView.setTextColor(getResources().getColor(R.color.titleColor));
            }

            // Retain search field values if arriving from flight view.
            if (mQueryType == 0) {
            	InputMethodManager imm;
            	imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
            	
            	// Hide keyboard
            	if (mAirlinesFlight != null && mAirlinesFlight.isInputMethodTarget()) {
            		imm.hideSoftInputFromWindow(mAirlinesFlight.getWindowToken(), 0);
            	}
            	else if (mFlightNumberText.isInputMethodTarget()) {
                    imm.hideSoftInputFromWindow(mFlightNumberText.getWindowToken(), 0);
                }
            	
            	if (mAirlinesFlight != null) { mAirlineCode_byFlight = mAirlinesFlight.getText().toString(); }
            	// The flight number field is read without a null check, so the flight tab content
            	// must exist whenever by-flight mode is left.
            	mFlightNumber = mFlightNumberText.getText().toString();
            }
            
            if(mQueryType != 1) {
                mQueryType = 1;
            }

            mSelectedTab = TABID_ROUTE;
        }

        HashMap<String,String> targets = new HashMap<>();

        // getView() is null while onCreateView is still building the TabHost; createTabContent
        // wires the date field in that case.
        if (mQueryType == 0 && getView() != null) {
            if (mDepartsArrivesEdit_byFlight != null) {
                mDepartsArrivesEdit_byFlight.setOnClickListener(mDepartsOnClick);
                setDepartsText(mDepartsArrivesEdit_byFlight);
            }
        }
        else if (mQueryType == 1 && getView() != null) {
            if (mDepartsArrivesEdit_byRoute != null) {
                mDepartsArrivesEdit_byRoute.setOnClickListener(mDepartsOnClick);
                setDepartsText(mDepartsArrivesEdit_byRoute);
            }
        }

        // Save default app screen.
	    Util.FVPreferences prefs = Util.readPreferences(mCtx);
	    // Every tab switch is written to preferences, so the last tab viewed opens next time.
	    prefs.mDefaultTrackScreen = mSelectedTab;
	    Util.writePreferences(mCtx, prefs);
    }

    /**
     * Adds the help menu item and shows this fragment's action bar title.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.airport_help, menu);
        super.onCreateOptionsMenu(menu,inflater);
        ActionBarHelper.showActionBarTitle(this, true);
    }

    /**
     * The help item opens the trip help popup; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.airport_help:
                HelpPopup hp = new HelpPopup(getActivity());
                hp.showTripHelpPopup();
                isHandled = true;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes the mode from the selected tab on every resume, which also replaces a mode 2 left
     * behind by a sample search that opened a result screen.
     */
    @Override
    public void onResume(){
        super.onResume();

        if(mSelectedTab.equals(TABID_FLIGHT)) {
            mQueryType = 0;
        }
        else if(mSelectedTab.equals(TABID_ROUTE)) {
            mQueryType = 1;
        }
    }

    /**
     * Screen name reported for analytics, taken from a string resource.
     */
    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_trackflight_searchform);
    }

    /**
     * No extra hit data is supplied for this screen.
     */
    @Override
    public HitInfo getAnalyticsHitInfo() {
        return null;
    }

}
