/*
 * Shows one airport's pages (arrivals, departures, delays, weather, seven-day forecast,
 * directions) in a single activity, switching between them through an action-bar drop-down list.
 * getSpinnerMode decides once per instance which entries the list offers, using the stored delay
 * summary, the elite flag and FIDS availability, and onCreate picks the matching string-array
 * resource for that mode. onNavigationItemSelected converts a list position back to a TAB_
 * constant, then finds or creates that page's fragment and swaps it into R.id.root under the page
 * tag. onCreate applies the inverse conversion to the requested start page, and
 * onSaveInstanceState stores the unshifted TAB_ id so a recreated activity reopens the same page.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fragments.Delays;
import com.belnovia.fragments.DirectionsFragment;
import com.belnovia.fragments.FIDS;
import com.belnovia.fragments.SevenDayForecast;
import com.belnovia.phone.FlightViewPhoneActivity;
import com.google.android.gms.maps.GoogleMap;

import java.util.HashMap;
import java.util.Map;

public class SingleAirport extends BaseSherlockActivity implements ActionBar.OnNavigationListener {
	protected static final String TAG = SingleAirport.class.getSimpleName();

	/**
	 * Maps PAGE_ ids to activity classes; it is filled once in the static block below.
	 */
	public static Map<Integer, Class<?>> activityMap = new HashMap<Integer, Class<?>>();

	// INTENT VALUES
	public static final String SELECTED_PAGE_ID = "selectedPageId";
	public static final String CALLING_PAGE = "calling_page";

	public static final int PAGE_TOP = 0;
	public static final int PAGE_FLIGHTDETAILS = 1;
	public static final int PAGE_DELAYLIST = 2;

	// SPINNER CASES
	public static final int SPINNERMODE_INIT = -1;
	public static final int SPINNERMODE_ELITE = 0;
	public static final int SPINNERMODE_ELITENODELAY = 1;
	public static final int SPINNERMODE_ELITENOFIDS = 2;
	public static final int SPINNERMODE_ELITENOFIDSORDELAY = 3;
	public static final int SPINNERMODE_NOTELITE = 4;
	public static final int SPINNERMODE_NOTELITENODELAY = 5;

	// NAVIGATION INFO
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
	
	static {
		activityMap.put(PAGE_TOP, FlightViewPhoneActivity.class);
		activityMap.put(PAGE_FLIGHTDETAILS, SingleFlight.class);
		activityMap.put(PAGE_DELAYLIST, AirportDelayList.class);
	}

	/**
	 * One navigation entry: id is its TAB_ constant and title its label, while tag is the fragment
	 * tag used both to look up an existing fragment and when replacing it into R.id.root.
	 */
	public class Page {
		int id;
		String title;
		String tag;

		public Page(final int id, final String title, final String tag) {
			this.id = id;
			this.title = title;
			this.tag = tag;
		}
	}

	protected Page ARRIVALS = new Page(TAB_ARRIVALS, "Arrivals", "arrivals");
	protected Page DEPARTURES = new Page(TAB_DEPARTURES, "Departures","departures");
	protected Page DELAYS = new Page(TAB_DELAYS, "Delays", "delays");
	protected Page WEATHER = new Page(TAB_WEATHER, "Weather", "weather");
	protected Page SEVENDAY = new Page(TAB_SEVENDAY, "7 Day", "sevenday");
	protected Page DIRECTIONS = new Page(TAB_DIRECTIONS, "Directions","directions");

	protected Page mSelectedPage = null;

	/**
	 * Sets the base-class skipAdActions flag before onCreate runs.
	 */
	public SingleAirport() {
		skipAdActions = true;
	}

	// /////////////////////////////////////////////////////////////////////
	// Initialization
	// /////////////////////////////////////////////////////////////////////
	protected Activity mCtx = null;
	protected String mAirportCode = null;
	protected GoogleMap mMap = null;
	protected Fragment mArrivalsFragment = null;
	protected Fragment mDeparturesFragment = null;
	protected Fragment mDelaysFragment = null;
	protected Fragment mCurrentWeather = null;
	protected Fragment mSevenDay = null;
	protected DirectionsFragment mDirections = null;
	protected int mParent = -1;

	// Determines (once) which navigation entries are available for this airport
	private int getSpinnerMode() {
		// Needs mCtx and mAirportCode, so it must not run before onCreate has set them; every
		// later call returns the cached mode.
		if (mSpinnerMode != SPINNERMODE_INIT)
			return mSpinnerMode;
		boolean haveDelays = false;
		// The delay summary is a '|'-separated list of airport codes, and the airport counts as
		// having delays only on an exact, case-insensitive match with one of them.
		String delayairports = Util.getAirportDelaySummary(mCtx);
		if (delayairports != null) {
			String[] da = delayairports.split("\\|");
			for (int i = 0; i < da.length; i++) {
				if (mAirportCode.equalsIgnoreCase(da[i])) {
					haveDelays = true;
					break;
				}
			}
		}

		// Non-elite users get no FIDS entries at all, so only the delay check decides their mode.
		if (!Util.isElite(mCtx))
			mSpinnerMode = haveDelays ? SPINNERMODE_NOTELITE : SPINNERMODE_NOTELITENODELAY;
		else {
			// The database flag is checked first; only if it is false does the code fall back to a
			// substring test on the list from Util.getFidsAirports.
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			dbHelper.open();
			boolean haveFIDS = dbHelper.fetchAirportFIDS(mAirportCode);
			dbHelper.close();
			if (!haveFIDS) {
				String SpinnerFIDS = Util.getFidsAirports(mCtx);
				haveFIDS = SpinnerFIDS.contains(mAirportCode);
			}
			if (haveFIDS)
				mSpinnerMode = haveDelays ? SPINNERMODE_ELITE : SPINNERMODE_ELITENODELAY;
			else
				mSpinnerMode = haveDelays ? SPINNERMODE_ELITENOFIDS : SPINNERMODE_ELITENOFIDSORDELAY;
		}
		return mSpinnerMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.singleairport);
		mCtx = this;

		// The start page defaults to Delays unless the intent or the saved state names another
		// TAB_ id.
		int airportStartPage = SingleAirport.TAB_DELAYS;
		if (getIntent() != null) {
			Bundle extras = this.getIntent().getExtras();
			mAirportCode = extras != null ? extras.getString("code") : null;
			if (extras != null) {
				airportStartPage = extras.getInt(SELECTED_PAGE_ID, airportStartPage);
			}
		}
		
		// A saved page id wins over the intent's, while the saved airport code is used only when
		// the intent carried none.
		if (savedInstanceState != null) {
			if (mAirportCode == null)
				mAirportCode = savedInstanceState.getString("code");
			airportStartPage = savedInstanceState.getInt(SELECTED_PAGE_ID, airportStartPage);
		}

		// Adjust if one of the beginning entries is crud
		switch (getSpinnerMode()) {
		case SPINNERMODE_NOTELITENODELAY:
		case SPINNERMODE_ELITENOFIDSORDELAY:
			// These modes drop the first three entries, so the id is lowered by 3 and clamped at
			// 0; the default TAB_DELAYS (2) becomes position 0, which maps forward to TAB_WEATHER.
			airportStartPage = Math.max(0, airportStartPage - 3); break;
		case SPINNERMODE_NOTELITE:
		case SPINNERMODE_ELITENOFIDS:
			// These modes drop arrivals and departures, so TAB_DELAYS (2) becomes position 0.
			airportStartPage -= 2; break;
		case SPINNERMODE_ELITENODELAY:
			// Only delays is missing here, so ids after it move up one: TAB_WEATHER (3) becomes
			// position 2. The case then falls through to default.
			if (airportStartPage > TAB_DELAYS)
				airportStartPage--;
		default:
			break;
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			setupActionBar(ab, null, false, true);
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			SpinnerAdapter mSpinnerAdapter = null;
			
			// The list resource must match the mode, because onNavigationItemSelected decodes
			// positions by the same mode; an unknown mode falls to the full list.
			switch (getSpinnerMode()) {
			default:
			case SPINNERMODE_ELITE:
				mSpinnerAdapter = ArrayAdapter.createFromResource(this,
						R.array.airports_navigation,
						android.R.layout.simple_spinner_dropdown_item);
				break;
			case SPINNERMODE_ELITENODELAY:
				mSpinnerAdapter = ArrayAdapter.createFromResource(this,
						R.array.airports_navigation_nodelay,
						android.R.layout.simple_spinner_dropdown_item);
				break;
			case SPINNERMODE_ELITENOFIDS:
				mSpinnerAdapter = ArrayAdapter.createFromResource(this,
						R.array.airports_navigation_nofids,
						android.R.layout.simple_spinner_dropdown_item);
				break;
			case SPINNERMODE_ELITENOFIDSORDELAY:
				mSpinnerAdapter = ArrayAdapter.createFromResource(this,
						R.array.airports_navigation_nofidsordelay,
						android.R.layout.simple_spinner_dropdown_item);
				break;
			case SPINNERMODE_NOTELITE:
				mSpinnerAdapter = ArrayAdapter.createFromResource(this,
						R.array.airports_navigation_notelite,
						android.R.layout.simple_spinner_dropdown_item);
				break;
			case SPINNERMODE_NOTELITENODELAY:
				mSpinnerAdapter = ArrayAdapter.createFromResource(this,
						R.array.airports_navigation_notelitenodelay,
						android.R.layout.simple_spinner_dropdown_item);
				break;
			}
			ab.setListNavigationCallbacks(mSpinnerAdapter, this);
			// Selects the converted start position; fragments are loaded only in
			// onNavigationItemSelected, the listener registered just above.
			ab.setSelectedNavigationItem(airportStartPage);
		}
	}

	
	
	// /////////////////////////////////////////////////////////////////////
	// Events
	// /////////////////////////////////////////////////////////////////////

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Turns a list position into a TAB_ id and shows that page's fragment; it returns true
		// even when no fragment is shown.
		Fragment frag = null;

		// Reverses the start-page conversion in onCreate. Example: in ELITENOFIDS mode position 0
		// becomes TAB_DELAYS (2), and in ELITENODELAY mode position 2 becomes TAB_WEATHER (3).
		switch (getSpinnerMode()) {
		case SPINNERMODE_NOTELITENODELAY:
		case SPINNERMODE_ELITENOFIDSORDELAY:
			itemPosition += 3; break;
		case SPINNERMODE_NOTELITE:
		case SPINNERMODE_ELITENOFIDS:
			itemPosition += 2; break;
		case SPINNERMODE_ELITENODELAY:
			if (itemPosition >= TAB_DELAYS)
				itemPosition++;
		default:
			break;
		}

		switch (itemPosition) {
		case TAB_ARRIVALS: // arrivals
			// Each page's fragment comes first from its field and then from the fragment manager
			// by tag, which finds fragments the manager restored after recreation. A new fragment
			// is made only when both lookups fail, so each page keeps a single fragment.
			if (mArrivalsFragment == null) {
				mArrivalsFragment = getSupportFragmentManager().findFragmentByTag(
						ARRIVALS.tag);
				if (mArrivalsFragment == null) {
					mArrivalsFragment = new FIDS();
					Bundle args = new Bundle();
					// FIDS serves both lists; direction 0 is passed for arrivals and 1 for
					// departures.
					args.putInt("direction", 0);
					mArrivalsFragment.setArguments(args);
				}
			}
			frag = mArrivalsFragment;
			mSelectedPage = ARRIVALS;
			break;

		case TAB_DEPARTURES: // departures
			if (mDeparturesFragment == null) {
				mDeparturesFragment = getSupportFragmentManager()
						.findFragmentByTag(DEPARTURES.tag);
				if (mDeparturesFragment == null) {
					mDeparturesFragment = new FIDS();
					Bundle args = new Bundle();
					args.putInt("direction", 1);
					mDeparturesFragment.setArguments(args);
				}
			}

			frag = mDeparturesFragment;
			mSelectedPage = DEPARTURES;
			break;

		case TAB_DELAYS: // delays
			if (mDelaysFragment == null) {
				mDelaysFragment = getSupportFragmentManager().findFragmentByTag(
						DELAYS.tag);
				if (mDelaysFragment == null) {
					mDelaysFragment = new Delays();
				}
			}
			frag = mDelaysFragment;
			mSelectedPage = DELAYS;
			break;

		case TAB_WEATHER:
			if (mCurrentWeather == null) {
				mCurrentWeather = getSupportFragmentManager().findFragmentByTag(
						WEATHER.tag);
				if (mCurrentWeather == null) {
					mCurrentWeather = new CurrentWeather();
				}
			}
			frag = mCurrentWeather;
			mSelectedPage = WEATHER;
			break;

		case TAB_SEVENDAY:
			if (mSevenDay == null) {
				mSevenDay = getSupportFragmentManager().findFragmentByTag(
						SEVENDAY.tag);
				if (mSevenDay == null) {
					mSevenDay = new SevenDayForecast();
				}
			}
			frag = mSevenDay;
			mSelectedPage = SEVENDAY;
			break;

		case TAB_DIRECTIONS:
			// Directions are offered only when the database holds a usable coordinate string;
			// null, an empty string or a bare ',' means there is no location.
			boolean showDirections = true;
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			dbHelper.open();
			String airportLatLong = dbHelper.fetchAirportLatLong(mAirportCode);
			dbHelper.close();
			if (airportLatLong == null || airportLatLong.equals("") || airportLatLong.equals(","))
				showDirections = false;
			// Without a location frag stays null, so the current fragment and mSelectedPage are
			// left unchanged.
			if (showDirections) {
			if (mDirections == null) {
				mDirections = (DirectionsFragment) getSupportFragmentManager()
						.findFragmentByTag(DIRECTIONS.tag);
				if (mDirections == null) {
					mDirections = new DirectionsFragment();
				}
			}
				frag = mDirections;
				mSelectedPage = DIRECTIONS;
			}
			break;

		}

		// replace removes whatever is in R.id.root and tags the new fragment with the page tag,
		// which the tag lookups above depend on.
		if (frag != null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.root, frag, mSelectedPage.tag);
			ft.commit();
		}
		return true;
	}
	
	// /////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////
	// MENUS
	// /////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared items are handled by ActionBarHelper, with the phone main screen as parent; the
		// navigate item is handled here only when the helper declines.
		Class<?> parent = FlightViewPhoneActivity.class;
		
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, parent);

		if (!result) {
			switch (item.getItemId()) {
			case R.id.menu_navigate:
				// mDirections stays null until the directions page has been shown once.
				if (mDirections != null) {
					mDirections.handleNavigation();
				}
				break;
			}
		}

		// result is still false after menu_navigate, so the base class also receives that item.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The navigate item is added only while the directions page is selected.
		if (mSelectedPage == DIRECTIONS)
			getSupportMenuInflater().inflate(R.menu.navigate, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// /////////////////////////////////////////////////////////////////////
	// Initialization and Lifecycle
	// /////////////////////////////////////////////////////////////////////

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the TAB_ id rather than the list position, so onCreate can repeat its mode-based
		// conversion after recreation; nothing is stored before a page has been shown.
		super.onSaveInstanceState(savedInstanceState);
		if (mSelectedPage != null)
			savedInstanceState.putInt(SELECTED_PAGE_ID, mSelectedPage.id);
	}
}
