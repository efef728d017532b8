/*
 * Shows one airport's pages (arrivals, departures, delays, current weather, seven-day forecast and
 * directions), chosen from the action bar's list navigation. getSpinnerMode works out once per
 * instance which pages exist, from the elite flag, the cached delay summary and the FIDS data.
 * That mode picks the list resource and the offset between spinner positions and the fixed TAB
 * ids: onCreate subtracts it and onNavigationItemSelected adds it back. Each selection reuses or
 * creates its fragment, looked up by tag, and swaps it into the root container. Search intents and
 * cancels are routed to the arrivals or departures flight list, and the selected TAB id survives
 * recreation.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SearchEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnovia.ads.AdHelper;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fragments.Delays;
import com.belnovia.fragments.DirectionsFragment;
import com.belnovia.fragments.FIDS;
import com.belnovia.fragments.SevenDayForecast;
import com.belnovia.search.SearchType;
import com.google.android.gms.maps.GoogleMap;

import java.util.HashMap;
import java.util.Map;

public class SingleAirport extends BaseAppCompatActivity implements ActionBar.OnNavigationListener,
        SearchManager.OnCancelListener, SearchManager.OnDismissListener {
    protected static final String TAG = "SingleAirport";

    /**
     * Spinner modes name which pages are hidden. The ELITENOFIDS and NOTELITE modes both drop
     * arrivals and departures (offset 2), and the *NODELAY variants also drop delays.
     */
    public static final int SPINNERMODE_INIT = -1;
    public static final int SPINNERMODE_ELITE = 0;
    public static final int SPINNERMODE_ELITENODELAY = 1;
    public static final int SPINNERMODE_ELITENOFIDS = 2;
    public static final int SPINNERMODE_ELITENOFIDSORDELAY = 3;
    public static final int SPINNERMODE_NOTELITE = 4;
    public static final int SPINNERMODE_NOTELITENODELAY = 5;

    /**
     * Fixed page ids, independent of spinner position; they are what gets saved and restored, and
     * what onNavigationItemSelected switches on.
     */
    public static final int TAB_ARRIVALS = 0;
    public static final int TAB_DEPARTURES = 1;
    public static final int TAB_DELAYS = 2;
    public static final int TAB_WEATHER = 3;
    public static final int TAB_SEVENDAY = 4;
    public static final int TAB_DIRECTIONS = 5;
    /**
     * Cached result of getSpinnerMode; SPINNERMODE_INIT means it has not been computed yet.
     */
    private int mSpinnerMode = SPINNERMODE_INIT;

    /**
     * Each Page's id equals its TAB constant, and its tag is the fragment tag used to find the
     * fragment again after recreation.
     */
    protected Page ARRIVALS = new Page(TAB_ARRIVALS, "Arrivals", "arrivals");
    protected Page DEPARTURES = new Page(TAB_DEPARTURES, "Departures", "departures");
    protected Page DELAYS = new Page(TAB_DELAYS, "Delays", "delays");
    protected Page WEATHER = new Page(TAB_WEATHER, "Weather", "weather");
    protected Page SEVENDAY = new Page(TAB_SEVENDAY, "7 Day", "sevenday");
    protected Page DIRECTIONS = new Page(TAB_DIRECTIONS, "Directions", "directions");
    /**
     * Identity-compared against the Page fields above to tell which page is showing; null until
     * the first navigation selection.
     */
    protected Page mSelectedPage = null;

    public SingleAirport() {
        skipAdActions = true;
    }

    public static final int PAGE_TOP = 0;
    public static final int PAGE_FLIGHTDETAILS = 1;
    public static final int PAGE_DELAYLIST = 2;
    /**
     * Extra key for the page that launched this screen; activityMap turns these PAGE_* values into
     * activity classes.
     */
    public static final String CALLING_PAGE = "calling_page";

    protected Activity mCtx = null;
    protected String mAirportCode = null;
    protected GoogleMap mMap = null;

    /**
     * Lazily created the first time each page is selected and reused afterwards; arrivals and
     * departures hold FIDS instances.
     */
    protected Fragment mArrivalsFragment = null;
    protected Fragment mDeparturesFragment = null;
    protected Fragment mDelaysFragment = null;
    protected Fragment mCurrentWeather = null;
    protected Fragment mSevenDay = null;
    protected DirectionsFragment mDirections = null;

    /**
     * Set to -1 and not read anywhere in this class.
     */
    protected int mParent = -1;

    private Menu mMenu = null;
    private SubMenu mSubMenu = null;

    /**
     * Ties a TAB id to a display title and a fragment tag.
     */
    public class Page {
        int id;
        String title;
        String tag;

        public Page(int _id, String _title, String _tag) {
            id = _id;
            title = _title;
            tag = _tag;
        }
    }

    /**
     * Cancelling or dismissing search applies an empty query with the current search type to the
     * visible flight list.
     */
    public void onCancel() {
        applySearchResult(SearchType.getId(), "");
    }

    public void onDismiss() {
        applySearchResult(SearchType.getId(), "");
    }

    /**
     * Hides the soft keyboard, then takes the query from the intent data. It falls back to the
     * USER_QUERY extra, and reads QUERY only when USER_QUERY is present but null.
     */
    protected void onNewIntent(Intent intent) {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        String query = intent.getDataString();

        if (query == null &&
                intent.hasExtra(SearchManager.USER_QUERY)) {
            query = intent.getStringExtra(SearchManager.USER_QUERY);
            if (query == null &&
                    intent.hasExtra(SearchManager.QUERY))
                query = intent.getStringExtra(SearchManager.QUERY);
        }

        applySearchResult(SearchType.getId(), query);
        super.onNewIntent(intent);
    }

    /**
     * Only the arrivals and departures pages take search results; on any other page, or before the
     * fragment exists, the query is dropped.
     */
    private void applySearchResult(int type, String query) {
        if (mSelectedPage == ARRIVALS && mArrivalsFragment != null)
            ((FIDS)mArrivalsFragment).applySearchResult(type, query);
        else if (mSelectedPage == DEPARTURES && mDeparturesFragment != null)
            ((FIDS)mDeparturesFragment).applySearchResult(type, query);
    }

    /**
     * Computes the mode once and caches it, so later changes to elite status or the delay list
     * only show up in a new instance. It needs mCtx and mAirportCode to be set first.
     */
    private int getSpinnerMode() {
        if (mSpinnerMode != SPINNERMODE_INIT)
            return mSpinnerMode;

        String delayAirports = Util.getAirportDelaySummary(mCtx);
        boolean inDelayList = false;
        if (delayAirports != null) {
            if (mAirportCode != null) {
                // The delay summary is a pipe-separated list of airport codes, matched
                // case-insensitively; a null summary or a null code means the airport is not in
                // the list.
                String[] sDelayAirports = delayAirports.split("\\|");
                for (int i = 0; i < sDelayAirports.length; i++) {
                    if (mAirportCode.equalsIgnoreCase(sDelayAirports[i])) {
                        inDelayList = true;
                        break;
                    }
                }
            }
        }

        // Non-elite users never get arrivals or departures pages; only the delays page depends on
        // the delay list.
        if (!Util.isElite(mCtx)) {
            if (inDelayList)
                mSpinnerMode = SPINNERMODE_NOTELITE;
            else
                mSpinnerMode = SPINNERMODE_NOTELITENODELAY;
        } else {
            AirportDbHelper db = new AirportDbHelper(mCtx);
            db.open();
            boolean hasFIDS = db.fetchAirportFIDS(mAirportCode);
            db.close();
            // When the database has no FIDS flag for the airport, it falls back to a substring
            // search of the cached FIDS airport string.
            if (!hasFIDS) {
                String fidsAirports = Util.getFidsAirports(mCtx);
                hasFIDS = fidsAirports.contains(mAirportCode);
            }

            if (hasFIDS) {
                if (inDelayList)
                    mSpinnerMode = SPINNERMODE_ELITE;
                else
                    mSpinnerMode = SPINNERMODE_ELITENODELAY;
            } else {
                if (inDelayList)
                    mSpinnerMode = SPINNERMODE_ELITENOFIDS;
                else
                    mSpinnerMode = SPINNERMODE_ELITENOFIDSORDELAY;
            }
        }

        return mSpinnerMode;
    }

    /**
     * Order matters here: mCtx and mAirportCode must be set before the first getSpinnerMode call
     * at the switch below.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(this);
        // When ads are enabled, each display bumps a counter, and an interstitial is shown when
        // the count is a multiple of 3 (the 3rd, 6th, 9th display).
        if (sharedPreferencesUtil.isAdsEnabled() ) {
            sharedPreferencesUtil.increaseKey("single_airport_displayed");
            if (sharedPreferencesUtil.getInt("single_airport_displayed") % 3 == 0) {
                AdHelper.getInstance().createLoadAndShowInterstitialAd(this);
            }
        }
        setContentView(R.layout.singleairport);
        mCtx = this;

        // The starting value is a TAB id and defaults to TAB_DELAYS (2, the same number as
        // PAGE_DELAYLIST); it is turned into a spinner position below.
        int nSelectedItemPosition = PAGE_DELAYLIST;
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            mAirportCode = extras != null ? extras.getString("code") : null;
            if (extras != null) {
                nSelectedItemPosition = extras.getInt(SELECTED_PAGE_ID, PAGE_DELAYLIST);
            }
        }
        // A saved state restores the airport code only when the intent had none, but its saved
        // page id always overrides the intent's.
        if (savedInstanceState != null) {
            if (mAirportCode == null)
                mAirportCode = savedInstanceState.getString("code");
            nSelectedItemPosition = savedInstanceState.getInt(SELECTED_PAGE_ID, nSelectedItemPosition);
        }

        // Converts the TAB id into a spinner position for the current mode. With ELITENODELAY,
        // weather (3) becomes position 2. With NOTELITENODELAY, the default delays (2) gives
        // max(-1, 0) = 0, which is weather.
        switch (getSpinnerMode()) {
        case SPINNERMODE_ELITE:
            break;
        case SPINNERMODE_ELITENODELAY:
            if (nSelectedItemPosition > PAGE_DELAYLIST)
                nSelectedItemPosition--;
            break;
        case SPINNERMODE_ELITENOFIDS:
            nSelectedItemPosition -= 2;
            break;
        case SPINNERMODE_ELITENOFIDSORDELAY:
            nSelectedItemPosition = Math.max(nSelectedItemPosition - 3, 0);
            break;
        case SPINNERMODE_NOTELITE:
            nSelectedItemPosition -= 2;
            break;
        case SPINNERMODE_NOTELITENODELAY:
            nSelectedItemPosition = Math.max(nSelectedItemPosition - 3, 0);
            break;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, null, false, true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            ArrayAdapter<CharSequence> navigationList = null;
            // Each mode has its own string-array resource, whose entries must match the offsets
            // used here and in onNavigationItemSelected.
            switch (getSpinnerMode()) {
            case SPINNERMODE_ELITE:
                navigationList = ArrayAdapter.createFromResource(this, R.array.airports_navigation, R.layout.spinner_whitetext);
                break;
            case SPINNERMODE_ELITENODELAY:
                navigationList = ArrayAdapter.createFromResource(this, R.array.airports_navigation_nodelay, R.layout.spinner_whitetext);
                break;
            case SPINNERMODE_ELITENOFIDS:
                navigationList = ArrayAdapter.createFromResource(this, R.array.airports_navigation_nofids, R.layout.spinner_whitetext);
                break;
            case SPINNERMODE_ELITENOFIDSORDELAY:
                navigationList = ArrayAdapter.createFromResource(this, R.array.airports_navigation_nofidsordelay, R.layout.spinner_whitetext);
                break;
            case SPINNERMODE_NOTELITE:
                navigationList = ArrayAdapter.createFromResource(this, R.array.airports_navigation_notelite, R.layout.spinner_whitetext);
                break;
            case SPINNERMODE_NOTELITENODELAY:
            default:
                navigationList = ArrayAdapter.createFromResource(this, R.array.airports_navigation_notelitenodelay, R.layout.spinner_whitetext);
                break;
            }

            actionBar.setListNavigationCallbacks(navigationList, this);
            // Selecting the item drives onNavigationItemSelected, which is what actually puts the
            // first fragment on screen.
            actionBar.setSelectedNavigationItem(nSelectedItemPosition);
        }
    }

    /**
     * Adds back the mode's offset to turn the spinner position into a TAB id. Under ELITENODELAY,
     * position 2 becomes 3 (weather), while positions 0 and 1 stay arrivals and departures.
     */
    public boolean onNavigationItemSelected(int nSelectedItemPosition, long l) {
        Fragment selectedFragment = null;
        switch (getSpinnerMode()) {
        case SPINNERMODE_ELITE:
            break;
        case SPINNERMODE_ELITENODELAY:
            if (nSelectedItemPosition > 1)
                nSelectedItemPosition++;
            break;
        case SPINNERMODE_ELITENOFIDS:
            nSelectedItemPosition += 2;
            break;
        case SPINNERMODE_ELITENOFIDSORDELAY:
            nSelectedItemPosition += 3;
            break;
        case SPINNERMODE_NOTELITE:
            nSelectedItemPosition += 2;
            break;
        case SPINNERMODE_NOTELITENODELAY:
            nSelectedItemPosition += 3;
            break;
        }
        switch (nSelectedItemPosition) {
        case TAB_ARRIVALS:
            // After recreation the fragment manager may already hold the fragment under its tag,
            // so the field is refilled from it before a new instance is made.
            if (mArrivalsFragment == null) {
                mArrivalsFragment = getSupportFragmentManager().findFragmentByTag(ARRIVALS.tag);
                if (mArrivalsFragment == null) {
                    mArrivalsFragment = new FIDS();
                    Bundle args = new Bundle();
                    // The direction argument tells a FIDS fragment which list to show: 0 is used
                    // for arrivals and 1 for departures.
                    args.putInt("direction", 0);
                    mArrivalsFragment.setArguments(args);
                }
            }
            selectedFragment = mArrivalsFragment;
            mSelectedPage = ARRIVALS;
            break;
        case TAB_DEPARTURES:
            if (mDeparturesFragment == null) {
                mDeparturesFragment = getSupportFragmentManager().findFragmentByTag(DEPARTURES.tag);
                if (mDeparturesFragment == null) {
                    mDeparturesFragment = new FIDS();
                    Bundle args = new Bundle();
                    args.putInt("direction", 1);
                    mDeparturesFragment.setArguments(args);
                }
            }
            selectedFragment = mDeparturesFragment;
            mSelectedPage = DEPARTURES;
            break;
        case TAB_DELAYS:
            if (mDelaysFragment == null) {
                mDelaysFragment = getSupportFragmentManager().findFragmentByTag(DELAYS.tag);
                if (mDelaysFragment == null)
                    mDelaysFragment = new Delays();
            }
            selectedFragment = mDelaysFragment;
            mSelectedPage = DELAYS;
            break;
        case TAB_WEATHER:
            if (mCurrentWeather == null) {
                mCurrentWeather = getSupportFragmentManager().findFragmentByTag(WEATHER.tag);
                if (mCurrentWeather == null)
                    mCurrentWeather = new CurrentWeather();
            }
            selectedFragment = mCurrentWeather;
            mSelectedPage = WEATHER;
            break;
        case TAB_SEVENDAY:
            if (mSevenDay == null) {
                mSevenDay = getSupportFragmentManager().findFragmentByTag(SEVENDAY.tag);
                if (mSevenDay == null)
                    mSevenDay = new SevenDayForecast();
            }
            selectedFragment = mSevenDay;
            mSelectedPage = SEVENDAY;
            break;
        case TAB_DIRECTIONS:
            AirportDbHelper db = new AirportDbHelper(mCtx);
            db.open();
            String geoLocation = db.fetchAirportLatLong(mAirportCode);
            db.close();
            // Directions are only shown when the airport has a usable location
            if (geoLocation != null && !geoLocation.equals("") && !geoLocation.equals(",")) {
                if (mDirections == null) {
                    mDirections = (DirectionsFragment)getSupportFragmentManager().findFragmentByTag(DIRECTIONS.tag);
                    if (mDirections == null)
                        mDirections = new DirectionsFragment();
                }
                selectedFragment = mDirections;
                mSelectedPage = DIRECTIONS;
            }
            break;
        }

        // Replaces whatever is in R.id.root and tags the fragment with the page tag, so the
        // findFragmentByTag lookups above can recover it later.
        if (selectedFragment != null) {
            // Failures in commit, such as IllegalStateException after state has been saved, are
            // only printed, and the previous page stays on screen.
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.root, selectedFragment, mSelectedPage.tag);
                ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * The shared helper gets the first chance at the item. Otherwise the navigate item is
     * forwarded to the directions fragment if one exists, and the superclass gets anything still
     * unhandled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
        if (!handled && item.getItemId() == R.id.menu_navigate) {
            if (mDirections != null)
                mDirections.handleNavigation();
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The navigate action is only inflated while the directions page is the selected one.
        if (mSelectedPage == DIRECTIONS) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.navigate, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mMenu != null &&
                keyCode == KeyEvent.KEYCODE_MENU) {
            mMenu.performIdentifierAction(mSubMenu.getItem().getItemId(), 0);
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public static final String SELECTED_PAGE_ID = "selectedPageId";
    /**
     * Saves the TAB id rather than the spinner position; onCreate converts it back for whatever
     * mode the new instance computes.
     */
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (mSelectedPage != null)
            outBundle.putInt(SELECTED_PAGE_ID, mSelectedPage.id);
    }

    /**
     * Registers this activity for cancel and dismiss so that closing search resets the flight list
     * filter, then opens search with an empty initial query.
     */
    public boolean onSearchRequested() {
        SearchManager sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        sm.setOnCancelListener(this);
        sm.setOnDismissListener(this);
        startSearch("", false, null, false);

        return true;
    }

    public boolean onSearchRequested(SearchEvent searchEvent) {
        return super.onSearchRequested(searchEvent);
    }

    /**
     * Maps the PAGE_* calling-page values to the activity classes they stand for.
     */
    public static Map<Integer, Class<?>> activityMap =
            new HashMap<Integer, Class<?>>();;
    static {
        activityMap.put(PAGE_TOP, FlightViewPhoneActivity.class);
        activityMap.put(PAGE_FLIGHTDETAILS, SingleFlight.class);
        activityMap.put(PAGE_DELAYLIST, AirportDelayList.class);
    }
}
