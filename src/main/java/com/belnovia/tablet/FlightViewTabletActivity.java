/*
 * Drives a landscape, tabbed two-pane screen: each tab selection or fragment callback picks a left
 * and a right fragment and swaps them into the two containers in one transaction. Every transition
 * that adds a back-stack entry also pushes the current page id and tab index onto two parallel
 * stacks. handleBackAction pops the fragment back stack and those stacks together, reselecting the
 * earlier tab while backPressed stops a new transition. Requests aimed at a tab that is not
 * showing are parked in per-tab argument bundles and consumed by onTabSelected. Options menus and
 * action modes are rebuilt from currentView, and location fixes, once listening starts, pick the
 * nearest major airport for the weather pane.
 */
package com.belnovia.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fragments.airports.AirportActionsFragment;
import com.belnovia.fragments.airports.AirportArrivalsDeparturesFragment;
import com.belnovia.fragments.airports.AirportContentFragment;
import com.belnovia.fragments.airports.AirportCurrentWeatherFragment;
import com.belnovia.fragments.airports.AirportDelayListFragment;
import com.belnovia.fragments.airports.AirportDelaysFragment;
import com.belnovia.fragments.airports.AirportDirectionsFragment;
import com.belnovia.fragments.airports.AirportOptionsFragment;
import com.belnovia.fragments.airports.AirportSevenDayFragment;
import com.belnovia.fragments.help.HelpContentFragment;
import com.belnovia.fragments.help.HelpDataFragment;
import com.belnovia.fragments.help.HelpListFragment;
import com.belnovia.fragments.help.HelpTermsOfUseFragment;
import com.belnovia.fragments.help.HelpTopicsFragment;
import com.belnovia.fragments.help.OptionsFragment;
import com.belnovia.fragments.home.HomeFragment;
import com.belnovia.fragments.home.HomeTripFragment;
import com.belnovia.fragments.listeners.AirportEventListener;
import com.belnovia.fragments.listeners.ForceBackListener;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.fragments.listeners.HomeEventListener;
import com.belnovia.fragments.listeners.MyTripsEventListener;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.fragments.listeners.TrackFlightEventListener;
import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;
import com.belnovia.fragments.mytrips.TripDetailsFragment;
import com.belnovia.fragments.mytrips.TripListFragment;
import com.belnovia.fragments.options.OptionsAbout3BeamFragment;
import com.belnovia.fragments.options.OptionsAboutFlightViewFragment;
import com.belnovia.fragments.options.OptionsAddEmailFragment;
import com.belnovia.fragments.options.OptionsChangePasswordFragment;
import com.belnovia.fragments.options.OptionsForgotPasswordFragment;
import com.belnovia.fragments.options.OptionsLoginFragment;
import com.belnovia.fragments.options.OptionsManageEmailsFragment;
import com.belnovia.fragments.options.OptionsPrivacyPolicyFragment;
import com.belnovia.fragments.options.OptionsProfileConfirmFragment;
import com.belnovia.fragments.options.OptionsProfileFacebookConfirmFragment;
import com.belnovia.fragments.options.OptionsProfileFragment;
import com.belnovia.fragments.options.OptionsSettingsFragment;
import com.belnovia.fragments.options.OptionsSignupFragment;
import com.belnovia.fragments.options.OptionsSupportFragment;
import com.belnovia.fragments.options.OptionsUpgradeFragment;
import com.belnovia.fragments.statusbar.StatusBarAdFragment;
import com.belnovia.fragments.statusbar.StatusBarStatusFragment;
import com.belnovia.fragments.trackflight.FlightInfoFragment;
import com.belnovia.fragments.trackflight.FlightMapFragment;
import com.belnovia.fragments.trackflight.FlightResultsFragment;
import com.belnovia.fragments.trackflight.FlightSearchFragment;

import java.util.Map;
import java.util.Stack;

/*
 * Tablet activity hosting the tabbed two-pane FlightView screens
 * and the status bar.
 */
@SuppressLint("NewApi")
public class FlightViewTabletActivity extends SherlockFragmentActivity implements
	ActionBar.TabListener, HomeEventListener, TrackFlightEventListener, AirportEventListener,
	StatusBarEventListener, MyTripsEventListener, HelpEventListener,
	TripFlightOnCheckedListener, ForceBackListener {

	/**
	 * Bundle key holding the page id a tab should open with; getInt returns 0 (PAGE_HOME) once a
	 * bundle has been cleared, and onTabSelected treats that as the tab's default page.
	 */
	private static final String ARG_VIEW="View";

	protected static final String LOG_TAG = FlightViewTabletActivity.class.getSimpleName();

	/**
	 * Tags set on the five action-bar tabs in onCreate; onTabSelected compares them with equals to
	 * decide which pane pair to show.
	 */
	public final static String TRACK_FLIGHT_TAB = "track_flight_tab";
	public final static String MY_TRIPS_TAB = "my_trips_tab";
	public final static String HOME_TAB = "home_tab";
	public final static String AIRPORTS_TAB = "airports_tab";
	public final static String OPTIONS_TAB = "options_tab";


	/**
	 * Page ids stored in currentView and on previousViews; they drive menu inflation, item routing
	 * and back handling. They are separate from the small airport view ids 1, 2, 3, 4 and 6 that
	 * onAirportChangeView maps to airport pages.
	 */
	private final static int PAGE_HOME = 0;
	private final static int PAGE_FLIGHT_SEARCH = 1;
	private final static int PAGE_FLIGHT_DETAILS = 2;
	private final static int PAGE_TRIPS_DETAILS = 3;
	private final static int PAGE_AIRPORTS_DELAYMAP = 4;
	public final static int PAGE_AIRPORTS_ARRIVALS = 5;
	public final static int PAGE_AIRPORTS_DEPARTURES = 6;
	public final static int PAGE_AIRPORTS_CURRENTWEATHER = 7;
	private final static int PAGE_AIRPORTS_SEVENDAYWEATHER = 8;
	private final static int PAGE_AIRPORTS_DIRECTIONS = 9;
	private final static int PAGE_AIRPORTS_DELAYLIST = 10;
	public final static int PAGE_AIRPORTS_DELAYS = 11;
	public final static int PAGE_HELPTOPICS = 12;
	public final static int PAGE_HELPTIPS_LIST = 13;
	public final static int PAGE_HELPTIPS_DETAILS = 14;
	public final static int PAGE_HELPITINTIPS_LIST = 15;
	public final static int PAGE_HELPITINTIPS_DETAILS = 16;
	public final static int PAGE_HELPVALUES_LIST = 17;
	public final static int PAGE_HELPVALUES_DETAILS = 18;
	public final static int PAGE_HELPTERMS_LIST = 19;
	public final static int PAGE_HELPTERMS_DETAILS = 20;
	public final static int PAGE_HELPFAADELAYS_LIST = 21;
	public final static int PAGE_HELPFAADELAYS_DETAILS = 22;
	public final static int PAGE_HELPFAQ_LIST = 23;
	public final static int PAGE_HELPFAQ_DETAILS = 24;
	public final static int PAGE_OPTIONSSUPPORT = 25;
	public final static int PAGE_OPTIONSSETTINGS = 26;
	public final static int PAGE_OPTIONSLOGIN = 27;
	public final static int PAGE_OPTIONSFORGOTPW = 28;
	public final static int PAGE_OPTIONSSIGNUP = 29;
	public final static int PAGE_OPTIONSPROFILE = 30;
	public final static int PAGE_OPTIONSPROFILECONFIRM = 31;
	public final static int PAGE_OPTIONSPROFILEFACEBOOKCONFIRM = 32;
	public final static int PAGE_OPTIONSCHANGEPW = 33;
	public final static int PAGE_OPTIONSMANAGEEMAILS = 34;
	public final static int PAGE_OPTIONSADDEMAIL = 35;
	public final static int PAGE_OPTIONSABOUTFLIGHTVIEW = 36;
	public final static int PAGE_OPTIONSABOUT3BEAM = 37;
	public final static int PAGE_OPTIONSTERMSOFUSE = 38;
	public final static int PAGE_OPTIONSUPGRADE = 39;
	public final static int PAGE_OPTIONSPRIVACYPOLICY = 40;
	public final static int PAGE_OPTIONSHELP = 41;
	public final static int PAGE_OPTIONS = 42;

	/**
	 * Airport view id for the delay map; PAGE_ALL_OTHERS + 1 is the delay list. As a page id in
	 * onOptionsItemSelected it marks items that are simply reported as handled.
	 */
	public static final int PAGE_ALL_OTHERS = 100;
	/**
	 * 120000 milliseconds; isBetterLocation treats fixes further apart than this as significantly
	 * newer or older.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Back-stack entry names for airport transitions; isOptionsTag matches five of them, so back
	 * pops through those but stops at the delay map and delay list names.
	 */
	private static final String TAG_OPTIONS_ARRIVALS="airports_arrivals";
	private static final String TAG_OPTIONS_DEPARTURES="airports_departures";
	private static final String TAG_OPTIONS_SEVENDAY="airports_sevenday";
	private static final String TAG_OPTIONS_DELAYS="airports_delays";
	private static final String TAG_OPTIONS_DELAYMAP="airports_map";
	private static final String TAG_OPTIONS_DELAYLIST="airports_delaylist";
	private static final String TAG_OPTIONS_CURRENTWEATHER="airports_currentweather";


    /**
     * Fragments are created lazily and kept in these fields, so returning to a page reuses the
     * same instance; menu handlers test them for null before forwarding actions.
     */
    TripListFragment tripListFragment;
	TripDetailsFragment tripDetailsFragment;
	HomeFragment homeFragment;
	HomeTripFragment homeTripFragment;
    FlightSearchFragment flightSearchFragment;
    FlightResultsFragment flightResultsFragment;
	FlightMapFragment flightMapFragment;
    FlightInfoFragment flightDetailsFragment;


	AirportActionsFragment airportActionsFragment;
	AirportContentFragment airportContentFragment;
	AirportOptionsFragment airportOptionsFragment;
	AirportArrivalsDeparturesFragment airportArrivalsFragment;
	AirportArrivalsDeparturesFragment airportDeparturesFragment;
	AirportCurrentWeatherFragment airportCurrentWeatherFragment;
	AirportSevenDayFragment airportSevenDayFragment;
	AirportDelaysFragment airportDelaysFragment;
	AirportDirectionsFragment airportDirectionsFragment;

	HelpDataFragment helpDataFragment;
	HelpContentFragment helpContentFragment;

	OptionsFragment optionsFragment;
	OptionsSupportFragment optionsSupportFragment;
	OptionsSettingsFragment optionsSettingsFragment;
	OptionsLoginFragment optionsLoginFragment;
	OptionsForgotPasswordFragment helpForgotPasswordFragment;
	OptionsSignupFragment optionsSignupFragment;
	OptionsChangePasswordFragment helpChangePasswordFragment;
	OptionsProfileFragment optionsProfileFragment;
	OptionsProfileConfirmFragment optionsProfileConfirmFragment;
	OptionsProfileFacebookConfirmFragment optionsProfileFacebookConfirmFragment;
	OptionsManageEmailsFragment helpManageEmailsFragment;
	OptionsAddEmailFragment helpAddEmailFragment;
	OptionsAboutFlightViewFragment optionsAboutFVFragment;
	OptionsAbout3BeamFragment optionsAbout3BFragment;
	HelpTermsOfUseFragment helpTermsOfUseFragment;
	OptionsUpgradeFragment optionsUpgradeFragment;
	OptionsPrivacyPolicyFragment optionsPrivacyPolicyFragment;


	/**
	 * Help topic lists cached per pane: getHelpTopicsFragment hands out the left one for location
	 * 0 and the right one for location 1.
	 */
	HelpTopicsFragment rightTopicsFragment;
	HelpTopicsFragment leftTopicsFragment;
	HelpListFragment rightHelpListFragment;
	HelpListFragment leftHelpListFragment;

	/**
	 * Page id of the pane pair now showing; set at the end of each transition and restored from
	 * previousViews on back.
	 */
	protected int currentView;
	/**
	 * Index of the selected tab, one of the TAB_ constants, recorded next to currentView on each
	 * forward transition.
	 */
	protected int currentTab;
	/**
	 * True while handleBackAction selects an earlier tab, so onTabSelected only records the tab
	 * and neither starts a transition nor pushes history.
	 */
	protected boolean backPressed=false;
	protected boolean redrawMenu=false;
	/**
	 * Per-tab requests: a caller stores a page id under ARG_VIEW (and for airports a code) and
	 * selects the tab; onTabSelected reads the entry and clears or removes it.
	 */
	protected Bundle homeArguments;
	protected Bundle trackflightArguments;
	protected Bundle airportsArguments;
	protected Bundle tripArguments;
	protected Bundle helpArguments;
	/**
	 * Parallel history stacks: each forward transition with a back-stack entry pushes the old page
	 * id and tab index together, and back pops them in pairs.
	 */
	protected Stack<Integer> previousViews;
	protected Stack<Integer> previousTabs;
	/**
	 * Set while handleShowFlightIntent runs; onTabSelected does nothing and onTabReselected acts
	 * only while it is true.
	 */
	protected boolean mHandlingAlert=false;

	/**
	 * Edit action mode for trips or the profile; the merge mode is held separately, and
	 * destroyActionMode nulls both when either ends.
	 */
	protected ActionMode mActionMode;
	ActionMode mActionModeMerge=null;
	/**
	 * Set by onSaveInstanceState and reset in onCreate and onResume; while true, transactions are
	 * built but commit is skipped, since FragmentTransaction.commit throws once state has been
	 * saved.
	 */
	private boolean mOnSaveInstanceStateCalled;

	/**
	 * Tab indices in the order onCreate adds the tabs, so TAB_HELP (4) selects the Options tab.
	 */
	private final static int TAB_HOME=0;
	private final static int TAB_MYTRIPS=1;
	private final static int TAB_TRACKFLIGHT=2;
	private final static int TAB_AIRPORTS=3;
	private final static int TAB_HELP=4;

	/**
	 * Static, so the ad fragments outlive this activity instance and setupStatusBar reuses them
	 * rather than creating new ones.
	 */
	private static SherlockFragment statusBarAd1Fragment;
	private static SherlockFragment statusBarAd2Fragment;

	StatusBarStatusFragment statusBarStatusFragment;



	/**
	 * Static accessors for the two shared ad fragments; either is null until setupStatusBar has
	 * run in the free build.
	 */
	public static SherlockFragment getAd1Fragment() {
		return statusBarAd1Fragment;
	}
	public static SherlockFragment getAd2Fragment() {
		return statusBarAd2Fragment;
	}


	/**
	 * Sets up the window, the default page for each tab, the five tabs and the status bar, then
	 * chooses the starting screen from the intent extras: signup or login opens an Options page, a
	 * passed flight leaves the track tab set to open its details, and otherwise the track tab is
	 * selected.
	 */
	public void onCreate(Bundle savedInstanceState) {
		mOnSaveInstanceStateCalled=false;
		Log.d(LOG_TAG, "onCreate() - begin");
		super.onCreate(savedInstanceState);
		boolean singleFlight_exists=false;
		boolean signup=false;
		boolean login=false;

		Intent i = getIntent();
		Bundle extras = i.getExtras();

		// Absent keys leave signup and login false.
		if (extras.containsKey("signup"))
			signup = extras.getBoolean("signup");

		if (extras.containsKey("login"))
			login = extras.getBoolean("login");

		// Device models matched by these name tests run full screen.
		if (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.startsWith("KF")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists from API level 9 and lets the screen follow
		// either landscape direction; older releases get fixed landscape.
		if (Build.VERSION.SDK_INT >= 9)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.tablet_main_activity);

		// Pan the window rather than resize it when the keyboard opens, and keep the keyboard
		// hidden at start.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// save arguments
		previousViews = new Stack<Integer>();
		previousTabs = new Stack<Integer>();
		// Default opening pages: home for Home, the delay map for Airports, flight search for
		// Track and the topics page for Options.
		homeArguments = new Bundle();
		homeArguments.putInt(ARG_VIEW, PAGE_HOME);
		airportsArguments = new Bundle();
		airportsArguments.putInt(ARG_VIEW, PAGE_AIRPORTS_DELAYMAP);
		trackflightArguments = new Bundle();
		trackflightArguments.putInt(ARG_VIEW, PAGE_FLIGHT_SEARCH);
		// An airline extra means the intent carries a single flight: its fields are copied into
		// the track bundle and the page is switched to details, so selecting the track tab opens
		// that flight.
		if (extras.containsKey("airline")) {
			// we have single flight data to start with
			singleFlight_exists = true;
			UtilFlight f=new UtilFlight(extras);
			f.populateBundle(trackflightArguments);
			trackflightArguments.putInt(ARG_VIEW, PAGE_FLIGHT_DETAILS);
		}
		helpArguments = new Bundle();
		helpArguments.putInt(ARG_VIEW, PAGE_HELPTOPICS);

		ActionBar actionBar = getSupportActionBar();
		// Without an action bar there are no tabs, and none of the tab, status bar or
		// starting-page setup below runs.
		if (actionBar == null) {			
			Log.d(getLocalClassName(), "device with no action bar");
		}
		else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("FlightView");
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);

			// add tabs
			View v = createTabView(this, "Home",
					getResources().getDrawable(R.drawable.home));
			// Each tab gets a custom header view and a tag; the add order fixes the TAB_ indices
			// later passed to setSelectedNavigationItem.
			actionBar.addTab(actionBar.newTab().setCustomView(v).setTabListener(this).setTag(HOME_TAB));


			v = createTabView(this, "Trips", 
					getResources().getDrawable(R.drawable.mytrips));
			actionBar.addTab(actionBar.newTab().setCustomView(v).setTabListener(this).setTag(MY_TRIPS_TAB));

			v = createTabView(this, "Track",
					getResources().getDrawable(R.drawable.trackflight));
			actionBar.addTab(actionBar.newTab().setCustomView(v).setTabListener(this).setTag(TRACK_FLIGHT_TAB));

			v = createTabView(this, "Airports", 
					getResources().getDrawable(R.drawable.airports));
			actionBar.addTab(actionBar.newTab().setCustomView(v).setTabListener(this).setTag(AIRPORTS_TAB));

			v = createTabView(this, "Options",
					getResources().getDrawable(R.drawable.options));
			actionBar.addTab(actionBar.newTab().setCustomView(v).setTabListener(this).setTag(OPTIONS_TAB));

			setupStatusBar();

			// if opening signup view, change to options tab
			if (signup) {
				// Selecting index 4 runs onTabSelected for Options, then the signup page replaces
				// what it showed without adding history because addTransaction is false.
				getSupportActionBar().setSelectedNavigationItem(TAB_HELP);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Util.loginFromHome(this, true);
				changeToOptionsSignupPage(ft, false);
			}
			// if opening login view change to options tab
			else if (login) {
				getSupportActionBar().setSelectedNavigationItem(TAB_HELP);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Util.loginFromHome(this, true);
				changeToOptionsLoginView(ft, false);
			}
			else if (!singleFlight_exists) {
				// With no signup, login or flight extra, start on the track tab, which shows the
				// flight search pane pair.
				actionBar.setSelectedNavigationItem(TAB_TRACKFLIGHT);
			}

			// if logged in, make sure user profile is confirmed
			if (Util.loggedIn(this)) {
				// if logged in but not confirmed, go get confirmation
				if (!Util.isProfileConfirmed(this)) {
					// A logged-in user whose profile is not confirmed is sent to the confirm page,
					// again without a history push.
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					changeToOptionsProfileConfirmPage(ft, false);
				}
				// otherwise clear the back stack
				else {
					// Otherwise the history gathered by the tab selections above is dropped, so
					// back from the first screen finishes the activity.
					previousViews.clear();
					previousTabs.clear();
				}
			}
			// clear the back stack
			else {
				previousViews.clear();
				previousTabs.clear();
			}
		}
	}

	/**
	 * Builds a tab header with the given label and icon, using an alternate layout when
	 * Util.isKindleForFormatting() is true; padding on the inflated root is removed.
	 */
	protected View createTabView(Context context,String text, Drawable icon) {
		View v;
		if (Util.isKindleForFormatting()) {
			v = LayoutInflater.from(context).inflate(R.layout.tabs_header_tablet_kfhd7, null);
		}
		else {
			v = LayoutInflater.from(context).inflate(R.layout.tabs_header_tablet, null);
		}
		v.setPadding(0, 0, 0, 0);
		final TextView tv = (TextView) v.findViewById(R.id.tabtext);
		tv.setText(text);
		final ImageView iv = (ImageView) v.findViewById(R.id.tabicon);
		iv.setImageDrawable(icon);
		return v;
	}
	/**
	 * Fills the status bar. The free build shows the ad layout with the status fragment between
	 * two ad fragments, each ad given an instanceId argument of 0 or 1; otherwise only the status
	 * fragment goes into the no-ads layout. Existing fragment instances are reused.
	 */
	private void setupStatusBar() {
		View withads=findViewById(R.id.statusbar_withads);
		View noads=findViewById(R.id.statusbar_noads);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (Util.isFree(this)) {
			withads.setVisibility(View.VISIBLE);
			noads.setVisibility(View.GONE);
			// add status fragment
			if (statusBarStatusFragment==null)
				statusBarStatusFragment=new StatusBarStatusFragment();
			ft.replace(R.id.fragment2, statusBarStatusFragment, "statusbar_status");

			// adview #1
			if (statusBarAd1Fragment==null) {
				statusBarAd1Fragment = new StatusBarAdFragment();
				Bundle args=new Bundle();
				args.putInt("instanceId", 0);
				statusBarAd1Fragment.setArguments(args);
			}
			ft.replace(R.id.fragment1, statusBarAd1Fragment, "statusbar_ad_1");

			// adview #2
			if (statusBarAd2Fragment==null) {
				statusBarAd2Fragment = new StatusBarAdFragment();
				Bundle args=new Bundle();
				args.putInt("instanceId", 1);
				statusBarAd2Fragment.setArguments(args);
			}
			ft.replace(R.id.fragment3, statusBarAd2Fragment, "statusbar_ad_2");
		}
		else {
			withads.setVisibility(View.GONE);
			noads.setVisibility(View.VISIBLE);
			// add status fragment
			if (statusBarStatusFragment==null)
				statusBarStatusFragment=new StatusBarStatusFragment();
			ft.replace(R.id.fragment2_noads, statusBarStatusFragment, "statusbar_status");
		}
		// Skip commit once state has been saved, as every transition here does.
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
	}

	/**
	 * Re-registers location updates if a manager was created earlier, then handles a pending
	 * show-flight action stored by onNewIntent: cancels the alert notification, clears the action
	 * and opens the flight's details.
	 */
	public void onResume() {
		mOnSaveInstanceStateCalled=false;
		Log.d(LOG_TAG, "onResume");
		Intent i = getIntent();
		if (i!=null) {
			String action=i.getAction();
			Bundle extras=i.getExtras();
			Log.d(LOG_TAG, "(after super) action=" +
					action + ", extras="+String.valueOf(extras!=null));
		}
		else
			Log.d(LOG_TAG, "intent is null");
		super.onResume();

		// re-register location listeners that were registered before the pause
		if (mLocationManager!=null) {
			// Requests use a 1000 ms minimum time and a 100 m minimum distance; a failure for one
			// provider is logged and does not stop registration of the other.
			try {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						1000, 100, mNetworkLocationListener);
			}
			catch (Exception ex) {
				Log.e("Airports","Error calling requestLocationUpdates(network)",ex);
			}
			try {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						1000, 100, mGPSLocationListener);
			}
			catch (Exception ex) {
				Log.e("Airports","Error calling requestLocationUpdates(gps)",ex);
			}
		}

		i = getIntent();
		if (i!=null) {
			String action=i.getAction();
			Bundle extras=i.getExtras();
			Log.d(LOG_TAG, "(after super) action=" +
					action + ", extras="+String.valueOf(extras!=null));
		}
		else
			Log.d(LOG_TAG, "(after super) intent is null");
		
		if (i!=null) {
			String action=i.getAction();
			if ((action!=null) && action.equals("com.belnovia.SHOWFLIGHT")) {
				// if there is an alert flight in there, clear the
				//  notification
				Bundle extras=i.getExtras();
				if (extras!=null) {
					// Only an intent with a non-empty alert_received string has a notification to
					// cancel; getInt yields 0 when notification_id is absent, and 0 is skipped.
					String flight_string = extras.getString("alert_received");
					if ((flight_string!=null) && (!flight_string.equals(""))) {
			            Integer id = null;
						if (extras != null)
					        id = extras.getInt("notification_id");

						if ((id!=null) && (id!=0)) {
			                NotificationManager notifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			                notifyMgr.cancel(id);
						}
					}		
				}
				
				// clear the action
				setIntent(getIntent().setAction(null));
				
				// go to single flight screen
				trackflightArguments=new Bundle();
				// The action was cleared just above so a later onResume does not open this flight
				// again. The bundle starts at flight search and is filled from the extras only
				// when an airline is present; changeToSingleFlightDetailsView builds its flight
				// from it either way.
				trackflightArguments.putInt(ARG_VIEW, PAGE_FLIGHT_SEARCH);
				if ((i.getExtras()!=null) &&
						i.getExtras().containsKey("airline")) {
					UtilFlight f=new UtilFlight(i.getExtras());
					f.populateBundle(trackflightArguments);
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				changeToSingleFlightDetailsView(ft, trackflightArguments, true);
			}
		}
	}

	/**
	 * Stops both location listeners so no fixes arrive while paused; onResume registers them
	 * again.
	 */
	public void onPause() {
		Log.d(LOG_TAG, "onPause");
		if (mLocationManager!=null) {
			mLocationManager.removeUpdates(mNetworkLocationListener);
			mLocationManager.removeUpdates(mGPSLocationListener);
		}
		super.onPause();
	}

	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	protected void onRestoreInstanceState(Bundle bundle) {
		Log.d(LOG_TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Marks that state is saved so later transitions skip commit until the next onResume.
	 */
	protected void onSaveInstanceState(Bundle icicle) {
		mOnSaveInstanceStateCalled=true;
		Log.d(LOG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(icicle);
	}


	/**
	 * Returns true without inflating; the menu is built in onPrepareOptionsMenu from currentView
	 * each time it is shown.
	 */
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return true;
	}
	public boolean onPrepareOptionsMenu (com.actionbarsherlock.view.Menu menu) {
		// Start from an empty menu so items from the previous page do not remain.
		menu.clear();

		com.actionbarsherlock.view.MenuInflater menuInflator = getSupportMenuInflater();

		switch (currentView) {
		case PAGE_HOME:
			menuInflator.inflate(R.menu.refresh, menu);
			break;
		case PAGE_FLIGHT_SEARCH:
			menuInflator.inflate(R.menu.refresh, menu);
			menuInflator.inflate(R.menu.filter, menu);
			break;
		case PAGE_FLIGHT_DETAILS:
			menuInflator.inflate(R.menu.refresh, menu);
			menuInflator.inflate(R.menu.save_flight, menu);
			menuInflator.inflate(R.menu.share, menu);
			// The call item appears only if the shown flight's airline has a database row with a
			// non-empty phonefree or phoneother value.
			boolean displayContactDetails=false;
			if (flightDetailsFragment!=null) {
				UtilFlight mFlight = flightDetailsFragment.getFlight();
				if (mFlight!=null) {
					String airline_code = mFlight.mAirline;
					if (airline_code!=null) {
						// check database for contact info
						FlightViewDbHelper dbHelper = new FlightViewDbHelper(this);
						dbHelper.open();
						Cursor airlineCursor = dbHelper.fetchAirline(airline_code);
						dbHelper.close();
						if (airlineCursor!=null) {
							if (airlineCursor.getCount() > 0) {
								String phoneFree = airlineCursor.getString(airlineCursor.getColumnIndexOrThrow("phonefree"));
								String phoneOther = airlineCursor.getString(airlineCursor.getColumnIndexOrThrow("phoneother"));
								if ((null!=phoneFree && !phoneFree.equals("")) ||
										(null!=phoneOther && !phoneOther.equals("")))
									displayContactDetails=true;
							}
							airlineCursor.close();
						}
					}
				}
			}
			if (displayContactDetails)
				menuInflator.inflate(R.menu.call_contact, menu);
			break;
		case PAGE_TRIPS_DETAILS:
			menuInflator.inflate(R.menu.refresh, menu);
			menuInflator.inflate(R.menu.add_trip, menu);
			// Share and edit need at least one trip, and merge also needs a logged-in user; add
			// trip and add flight are always offered.
			if (tripListFragment!=null && tripListFragment.getTripCount()>0) {
				menuInflator.inflate(R.menu.share, menu);
				menuInflator.inflate(R.menu.edit_trip, menu);
				if (Util.loggedIn(this))
					menuInflator.inflate(R.menu.merge_trips, menu);
			}
			menuInflator.inflate(R.menu.add_flight, menu);
			break;
		// Arrivals and departures add filter and sort, then fall through to the refresh item
		// shared by every airport page.
		case PAGE_AIRPORTS_ARRIVALS:
		case PAGE_AIRPORTS_DEPARTURES:
			menuInflator.inflate(R.menu.filter, menu);
			menuInflator.inflate(R.menu.sort, menu);
		case PAGE_AIRPORTS_DELAYMAP:
		case PAGE_AIRPORTS_CURRENTWEATHER:
		case PAGE_AIRPORTS_SEVENDAYWEATHER:
		case PAGE_AIRPORTS_DIRECTIONS:
		case PAGE_AIRPORTS_DELAYLIST:
		case PAGE_AIRPORTS_DELAYS:
			menuInflator.inflate(R.menu.refresh, menu);
			break;
		case PAGE_OPTIONSSUPPORT:
			menuInflator.inflate(R.menu.support, menu);
			menuInflator.inflate(R.menu.refresh, menu);
			break;
		// The profile page offers only the edit item.
		case PAGE_OPTIONSPROFILE:
			menuInflator.inflate(R.menu.edit_trip, menu);
		default:
			break;
		}
		return true;
	}

	/**
	 * Hides the keyboard, then routes the item by currentView; the home/up item always acts as
	 * back. The boolean returned tells the framework whether the item was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result=false;
		hideKeyboard();

		if (item.getItemId()==android.R.id.home) {
			// this is the "back" item, do what back would do
			handleBackAction();
			result=true;
		}
		else {
			switch (currentView) {
			case PAGE_HOME:
				result=true;
				break;
			case PAGE_FLIGHT_SEARCH:
				handleFlightSearchActions(item);
				result=true;
				break;
			case PAGE_FLIGHT_DETAILS:
				handleFlightDetailsActions(item);
				result=true;
				break;
			case PAGE_TRIPS_DETAILS:
				handleTripDetailsActions(currentView, item);
				result=true;
				break;
			case PAGE_AIRPORTS_ARRIVALS:
			case PAGE_AIRPORTS_DEPARTURES:
			case PAGE_AIRPORTS_DELAYMAP:
			case PAGE_AIRPORTS_CURRENTWEATHER:
			case PAGE_AIRPORTS_SEVENDAYWEATHER:
			case PAGE_AIRPORTS_DIRECTIONS:
			case PAGE_AIRPORTS_DELAYLIST:
			case PAGE_AIRPORTS_DELAYS:
				handleAirportsActions(currentView, item);
				result=true;
				break;
			// Support items are forwarded, but result stays false for this page.
			case PAGE_OPTIONSSUPPORT:
				handleSupportActions(item);
				break;
			// Profile items are handled, then fall through to the PAGE_ALL_OTHERS case, which
			// marks them handled.
			case PAGE_OPTIONSPROFILE:
				handleProfileActions(item);
			case PAGE_ALL_OTHERS:
				result=true;
				break;
			default:
				break;
			}
		}
		return result;
	}


	/**
	 * Refresh on the home page only logs which home fragment is missing; any other id is logged as
	 * unknown.
	 */
	protected void handleHomeActions(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId()==R.id.menu_refresh) {
			Log.d(LOG_TAG, "handle action: refresh, fragment: home");
			if (homeFragment==null)
				Log.e(LOG_TAG, "Attempt to refresh HomeFragment when it's null, this should never happen");
			if (homeTripFragment==null)
				Log.e(LOG_TAG, "Attempt to refresh HomeFragment when it's null, this should never happen");
		}
		else {
			Log.e(LOG_TAG, "request to handle unknown action - id:"+
					item.getItemId()+", fragment: flighresults");
		}
	}

	/**
	 * Refresh goes to the search fragment and filter to the results fragment; when the target
	 * fragment is null the attempt is only logged.
	 */
	protected void handleFlightSearchActions(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId()==R.id.menu_refresh) {
			Log.d(LOG_TAG, "handle action: refresh, fragment: flightresults");
			if (flightSearchFragment==null)
				Log.e(LOG_TAG, "Attempt to refresh FlightSearchFragment when it's null, this should never happen");
			else
				flightSearchFragment.handleRefreshAction();
		}
		else if (item.getItemId()==R.id.menu_filter) {
			Log.d(LOG_TAG, "handle action: filter, fragment: flightresults");
			if (flightResultsFragment==null)
				Log.e(LOG_TAG, "Attempt to filter FlightResultsFragment when it's null, this should never happen");
			else
				flightResultsFragment.handleFilterAction();
		}	
		else {
			Log.e(LOG_TAG, "request to handle unknown action - id:"+
					item.getItemId()+", fragment: flighresults");
		}
	}

	/**
	 * All four actions go to the info fragment, but only when both the info and the map fragments
	 * exist.
	 */
	protected void handleFlightDetailsActions(com.actionbarsherlock.view.MenuItem item) {
		if (flightMapFragment!=null && flightDetailsFragment!=null) {
			if (item.getItemId()==R.id.menu_refresh) {
				Log.d(LOG_TAG, "handle action: refresh, fragment: flightdetails");
				flightDetailsFragment.handleRefreshAction();
			}
			else if (item.getItemId()==R.id.menu_share) {
				Log.d(LOG_TAG, "handle action: share, fragment: flightdetails");
				flightDetailsFragment.handleShareAction();
			}
			else if (item.getItemId()==R.id.menu_save_flight) {
				Log.d(LOG_TAG, "handle action: saveflight, fragment: flightdetails");
				flightDetailsFragment.handleSaveFlightAction();
			}
			else if (item.getItemId()==R.id.menu_call) {
				Log.d(LOG_TAG, "handle action: callcontact, fragment: flightedetails");
				flightDetailsFragment.handleCallAirline();
			}
			else {
				Log.e(LOG_TAG, "request to handle unknown action - id:"+
						item.getItemId()+", fragment: flighresults");
			}
		}
		else
			Log.e(LOG_TAG, "Attempt to perform action with id: "+
					item.getItemId()+" when flightDetails and flightMap are null, this should never happen");
	}

	/**
	 * Refresh is sent to the right-pane fragment of the given airport page; filter and sort exist
	 * only on arrivals and departures and are ignored on other pages.
	 */
	protected void handleAirportsActions(int currentView, com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId()==R.id.menu_refresh) {
			Log.d(LOG_TAG, "handle action: refresh, fragment: airports");
			switch (currentView) {
			case PAGE_AIRPORTS_ARRIVALS:
				if (airportArrivalsFragment==null) 
					Log.e(LOG_TAG, "Attempt to refresh AirportArrivalsFragment when its null, this should never happen");
				else 
					airportArrivalsFragment.handleRefreshAction();
				break;
			case PAGE_AIRPORTS_DEPARTURES:
				if (airportDeparturesFragment==null) 
					Log.e(LOG_TAG, "Attempt to refresh AirportDeparturesFragment when its null, this should never happen");
				else 
					airportDeparturesFragment.handleRefreshAction();
				break;
			case PAGE_AIRPORTS_CURRENTWEATHER:
				if (airportCurrentWeatherFragment==null) 
					Log.e(LOG_TAG, "Attempt to refresh AirportCurrentWeatherFragment when its null, this should never happen");
				else 
					airportCurrentWeatherFragment.handleRefreshAction();
				break;
			case PAGE_AIRPORTS_SEVENDAYWEATHER:
				if (airportSevenDayFragment==null) 
					Log.e(LOG_TAG, "Attempt to refresh AirportSevenDayFragment when its null, this should never happen");
				else 
					airportSevenDayFragment.handleRefreshAction();
				break;
			case PAGE_AIRPORTS_DELAYS:
				if (airportDelaysFragment==null) 
					Log.e(LOG_TAG, "Attempt to refresh AirportDelaysFragment when its null, this should never happen");
				else 
					airportDelaysFragment.handleRefreshAction();
				break;
			case PAGE_AIRPORTS_DELAYMAP:
				if (airportContentFragment==null) 
					Log.e(LOG_TAG, "Attempt to refresh AirportContentFragment when its null, this should never happen");
				else 
					airportContentFragment.handleRefreshAction();
				break;
			case PAGE_AIRPORTS_DELAYLIST:
				if (airportDelayListFragment==null) 
					Log.e(LOG_TAG, "Attempt to refresh the AirportDelayListFragment when its null, this should never happen");
				else 
					airportDelayListFragment.handleRefreshAction();
				break;
			case PAGE_AIRPORTS_DIRECTIONS:
				if (airportDirectionsFragment==null) 
					Log.e(LOG_TAG, "Attempt to refresh AirportDirectionsFragment when its null, this should never happen");
				else 
					airportDirectionsFragment.handleRefreshAction();
				break;
			default:
				Log.e(LOG_TAG, "request to handle action - id:"+
						item.getItemId()+" with unknown fragment view:"+currentView);
				break;
			}
		}
		else if (item.getItemId()==R.id.menu_filter) {
			switch (currentView) {
			case PAGE_AIRPORTS_ARRIVALS:
				if (airportArrivalsFragment!=null) 
					airportArrivalsFragment.handleFilter();
				break;
			case PAGE_AIRPORTS_DEPARTURES:
				if (airportDeparturesFragment!=null) 
					airportDeparturesFragment.handleFilter();
				break;
			default:
				break;
			}		
		}
		else if (item.getItemId()==R.id.menu_sort) {
			switch (currentView) {
			case PAGE_AIRPORTS_ARRIVALS:
				if (airportArrivalsFragment!=null) 
					airportArrivalsFragment.handleSort();
				break;
			case PAGE_AIRPORTS_DEPARTURES:
				if (airportDeparturesFragment!=null) 
					airportDeparturesFragment.handleSort();
				break;
			default:
				break;
			}		
		}
		else {
			Log.e(LOG_TAG, "request to handle unknown action - id:"+
					item.getItemId()+", fragment: airports");
		}
	}

	/**
	 * Trip actions need the trip list fragment; when it is null every item, not only refresh, is
	 * just logged.
	 */
	protected void handleTripDetailsActions(int currentView, com.actionbarsherlock.view.MenuItem item) {
		if (tripListFragment==null) 
			Log.e(LOG_TAG, "Attempt to refresh TripList when its null, this should never happen");
		else {
			switch (item.getItemId()) {
			case R.id.menu_refresh:
				tripListFragment.refreshFlightData(false);
				break;
			case R.id.menu_share:
				tripListFragment.handleShareAction();
				break;

			case R.id.menu_add_trip:
				handleAddTrip();
				break;
			case R.id.menu_add_flight:
				handleAddFlightAction();
				break;
			case R.id.menu_edit_trip:
				handleTripEditAction();
				break;
			case R.id.menu_merge_trips:
				handleTripMergeAction();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds a trip through the list fragment, shows the details Info tab with reset dates, and
	 * opens the edit action mode so the new trip can be saved or deleted.
	 */
	private void handleAddTrip() {
		if (tripListFragment!=null) {
			// add new trip
			tripListFragment.addNewTrip();
			if (tripDetailsFragment!=null) {
				// Show Info tab
				tripDetailsFragment.changeSelectedTab("info");
				// add dates for new trip
				tripDetailsFragment.resetTripDates();
			}

			// put trip in edit mode
			mActionMode = startActionMode(mActionModeCallback);

			// refresh menu
			invalidateOptionsMenu();
		}
	}
	/**
	 * Support page items: refresh, send and reset; unknown ids and a null support fragment are
	 * ignored.
	 */
	private void handleSupportActions(com.actionbarsherlock.view.MenuItem item) {
		if (optionsSupportFragment!=null) {
			switch (item.getItemId())
			{
			case R.id.menu_refresh:
				optionsSupportFragment.refresh();
				break;
			case R.id.menu_send:
				optionsSupportFragment.sendEmail();
				break;
			case R.id.menu_reset:
				optionsSupportFragment.resetPush();
				break;
			}
		}
	}
	/**
	 * Only the edit item does anything, and only when the profile fragment exists.
	 */
	protected void handleProfileActions(com.actionbarsherlock.view.MenuItem item) {
		if (optionsProfileFragment==null) 
			Log.e(LOG_TAG, "Attempt to refresh TripList when its null, this should never happen");
		else {
			switch (item.getItemId()) {
			case R.id.menu_edit_trip:
				handleProfileEditAction();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Puts the profile in edit mode and starts the shared edit action mode; its save item checks
	 * currentView and saves the profile rather than a trip.
	 */
	private void handleProfileEditAction() {
		if (optionsProfileFragment!=null) {
			// put profile in edit mode
			optionsProfileFragment.enableEditMode();
			optionsProfileFragment.refresh();
			mActionMode = startActionMode(mActionModeCallback);

			// refresh menu
			invalidateOptionsMenu();
		}

	}

	/**
	 * Reselecting a tab does nothing except while an alert is being handled, when the track tab
	 * reopens the page stored in trackflightArguments and then clears it.
	 */
	public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab,
			FragmentTransaction arg1) {
		if (mHandlingAlert) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (tab.getTag().equals(TRACK_FLIGHT_TAB)) {
				if (!backPressed) {
					int view=trackflightArguments.getInt(ARG_VIEW);
					if (view==PAGE_FLIGHT_SEARCH)
						changeToTrackFlightSearchView(ft, true);
					else if (view==PAGE_FLIGHT_DETAILS)
						changeToSingleFlightDetailsView(ft, trackflightArguments, true);
					trackflightArguments.clear();
				}
				currentTab=(TAB_TRACKFLIGHT);
			}
			redrawOptionsMenu();
		}
	}

	/**
	 * Central tab switch: unless an alert is being handled, builds the pane pair for the chosen
	 * tab from its stored request. While backPressed is true only currentTab changes, because
	 * handleBackAction has already popped the fragments and restored currentView.
	 */
	public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab,
			FragmentTransaction arg1) {
		if (!mHandlingAlert) {
			hideKeyboard();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (tab.getTag().equals(HOME_TAB)) {
				if (!backPressed) {
					changeToHomeView(ft, true);
					homeArguments.clear();
				}
				currentTab=(TAB_HOME);
			}
			else if (tab.getTag().equals(TRACK_FLIGHT_TAB)) {
				if (!backPressed) {
					// getInt gives 0 (PAGE_HOME) after the bundle was cleared on an earlier visit,
					// which opens search; clearing again means a stored details page is shown only
					// once.
					int view=trackflightArguments.getInt(ARG_VIEW);
					if (view==PAGE_FLIGHT_DETAILS)
						changeToSingleFlightDetailsView(ft, trackflightArguments, true);
					else if (view==PAGE_FLIGHT_SEARCH || view==PAGE_HOME)
						changeToTrackFlightSearchView(ft, true);
					trackflightArguments.clear();
				}
				currentTab=(TAB_TRACKFLIGHT);
			}
			else if (tab.getTag().equals(MY_TRIPS_TAB)) {
				// The trips tab is built here rather than through a changeTo method, always with a
				// mytrips back-stack entry and a history push.
				if (!backPressed) {
					if (tripListFragment==null)
						tripListFragment = new TripListFragment();
					if (tripDetailsFragment==null)
						tripDetailsFragment = new TripDetailsFragment();
					ft.replace(R.id.fragment_container_left, tripListFragment, "trip_list");
					ft.replace(R.id.fragment_container_right, tripDetailsFragment, "trip_details");
					ft.addToBackStack("mytrips");
					if (!mOnSaveInstanceStateCalled)
						ft.commit();
					previousViews.add(new Integer(currentView));
					previousTabs.add(new Integer(currentTab));
					currentView=PAGE_TRIPS_DETAILS;
				}
				currentTab=(TAB_MYTRIPS);
			}
			else if (tab.getTag().equals(AIRPORTS_TAB)
					|| tab.getTag().equals(HOME_TAB)) {
				// The home tag is matched by the first branch, so this branch runs for the
				// airports tag.
				if (!backPressed) {
					// The code and page are read before the bundle is cleared, so a stored request
					// opens once; a later visit finds view 0 and falls to the default branch.
					int view=airportsArguments.getInt(ARG_VIEW);
					String airportCode=airportsArguments.getString("code");
					airportsArguments.clear();
					if (view==PAGE_AIRPORTS_ARRIVALS)
						changeToArrivalsView(ft, airportCode, true);
					else if (view==PAGE_AIRPORTS_DEPARTURES)
						changeToDeparturesView(ft, airportCode, true);
					else if (view==PAGE_AIRPORTS_CURRENTWEATHER)
						changeToCurrentWeatherView(ft, airportCode, true);
					else if (view==PAGE_AIRPORTS_DELAYS)
						changeToAirportDelaysView(ft, airportCode, true);
					else {
						// if forced PAGE_AIRPORTS, show Airport Weather view or Delay Map view
						// depending on whether they're in the UK
						Util.FVPreferences p = Util.readPreferences(this);
						// With no stored request, a home preference of United Kingdom gives the
						// weather front page for the preferred airport; any other preference gives
						// the delay map.
						if (p.mHome!=null &&
								p.mHome.equals("United Kingdom")) {
							airportCode = p.mAirport;

							// With no preferred airport, LHR is shown first and location listening
							// starts, so updateLocation can later swap in the nearest major
							// airport.
							if (airportCode==null ||
									airportCode.equals("")) {
								airportCode = "LHR";


								// create the location manager so we can get location for "closest airport"
								mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

								// register listener for network GPS fixes
								try {
									mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
											1000, 100, mNetworkLocationListener);
								}
								catch (Exception ex) {
									Log.e("Airports","Error calling requestLocationUpdates(network)",ex);
								}

								// register listener for GPS fixes
								try {
									mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
											1000, 100, mGPSLocationListener);
								}
								catch (Exception ex) {
									Log.e("Airports","Error calling requestLocationUpdates(gps)",ex);
								}
							}

							changeToAirportFrontWeather(ft, airportCode, true);
						}
						else {
							changeToAirportsDelayMapView(ft, true);
						}
					}
				}
				currentTab=(TAB_AIRPORTS);
			}
			else if (tab.getTag().equals(OPTIONS_TAB)) {
				if (!backPressed) {
					// ARG_VIEW is removed after reading; a missing value reads as 0, so the switch
					// takes its default and shows the options landing page.
					int view=helpArguments.getInt(ARG_VIEW);
					helpArguments.remove(ARG_VIEW);
					switch (view) {
					case PAGE_OPTIONSLOGIN:
						changeToOptionsLoginView(ft, true);
						break;
					case PAGE_OPTIONSSETTINGS:
						changeToOptionsSettingsPage(ft, true);
						break;
					case PAGE_OPTIONSPROFILE:
						changeToOptionsProfilePage(ft, true);
						break;
					case PAGE_OPTIONSPROFILECONFIRM:
						changeToOptionsProfileConfirmPage(ft, true);
						break;
					case PAGE_OPTIONSPROFILEFACEBOOKCONFIRM:
						changeToOptionsProfileFacebookConfirmPage(ft, true);
						break;
					case PAGE_OPTIONSSIGNUP:
						changeToOptionsSignupPage(ft, true);
						break;
					default:
						changeToOptionsPage(ft, true);
						break;
					}
				}
				currentTab=(TAB_HELP);
			}
			// Rebuild the menu for whatever page the selection ended on.
			redrawOptionsMenu();
		}
	}
	public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab arg0,
			FragmentTransaction arg1) {
		// do nothing
	}

	/**
	 * Single point through which transitions and back handling ask for a menu rebuild.
	 */
	protected void redrawOptionsMenu() {
		invalidateOptionsMenu();
	}

	/**
	 * Opens the flight named by an alert intent with mHandlingAlert set, so the tab change below
	 * skips onTabSelected's transitions. A saved flight id is looked up first, falling back to
	 * flight fields in the extras; an AlertsError extra opens the support page instead.
	 */
	protected void handleShowFlightIntent(Intent i) {
		Log.d(LOG_TAG, "handleShowFlightIntent - begin");
		mHandlingAlert=true;

		UtilFlight f = null;
		Bundle extras = i.getExtras();
		if (extras!=null) {
			Log.d(LOG_TAG, "handleShowFlightItent - has extras");

			// clear the notification of a received alert
			String flight_string = extras.getString("alert_received");
			if ((flight_string!=null) && (!flight_string.equals(""))) {
				Integer id = null;
				if (extras != null)
					id = extras.getInt("notification_id");

				if ((id!=null) && (id!=0)) {
					NotificationManager notifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					notifyMgr.cancel(id);
				}
			}		

			// if after error, reenter app at support page
			if (extras.containsKey("AlertsError")) {
				changeToOptionsSupportPage(getSupportFragmentManager().beginTransaction(), true);
			}
			else {
				// if the flight id is passed, look up the details
				if (extras.containsKey("_id")) {
					long mFlightId = extras.getLong("_id");
					// An id of -1 means no saved flight; the cursor and helper are closed in
					// finally even if the lookup throws.
					if (mFlightId!=-1) {
						FlightViewDbHelper dbHelper = new FlightViewDbHelper(this);
						Cursor flightCursor=null;
						try {
							dbHelper.open();
							flightCursor = dbHelper.fetchFlight(mFlightId);
							if ((flightCursor != null) && (flightCursor.getCount()>0)) {
								f = new UtilFlight(flightCursor);
							}
						}
						catch (Exception ex) {
							Log.e(LOG_TAG, "exception retrieving flight for notification", ex);
						}
						finally {
							if (flightCursor!=null) {
								flightCursor.close();
							}
							dbHelper.close();
						}
					}
				}

				// if there's no saved flight, see if the flight details got passed
				if ((f==null) && (extras.containsKey("airline")))
					f = new UtilFlight(extras);

				// if a valid flight has been passed in, show flight details view
				if (f!=null) {
					// Shows the details panes first, then selects the trips tab; because
					// mHandlingAlert is true, onTabSelected leaves the details panes in place.
					onTripFlightSelected(f);
					getSupportActionBar().setSelectedNavigationItem(TAB_MYTRIPS);
				}
			}
		}
		else
			Log.d(LOG_TAG, "handleShowFlightItent - has extras");

		// make sure it's cleared for the next resume
		setIntent(null);
		// Clearing the intent above and this flag keeps onResume and tab selection from reacting
		// to the same alert again.
		mHandlingAlert=false;
	}


	/**
	 * Search selections are handled at once; show-flight intents are only stored, and onResume,
	 * which follows onNewIntent, processes them.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		String action = intent.getAction();
		Log.d(LOG_TAG, "onNewIntent() called with action="+action);

		if ("com.belnovia.search.SELECTED".equals(action)) {
			handleSearchIntent(intent);
		}
		else if (action != null && action.equals("com.belnovia.SHOWFLIGHT")) {
			// postpone handling the alert until onResume
			setIntent(intent);
		}
		else
			super.onNewIntent(intent);
	}

	/**
	 * Passes the selected lookup string to the fragment that owns the current page; on the delay
	 * map it also opens that airport. Other pages ignore it, and the intent is cleared afterwards.
	 */
	protected void handleSearchIntent(Intent intent) {
		String lookupSelection = intent.getDataString();
		if (currentView==PAGE_FLIGHT_SEARCH) {
			Log.d(LOG_TAG, "handling search intent for TrackFlight, data="+lookupSelection);
			flightSearchFragment.setLookupSelection(lookupSelection);
		}
		else if (currentView==PAGE_AIRPORTS_DELAYMAP) {
			Log.d(LOG_TAG, "handling search intent for Airports, data="+lookupSelection);
			airportActionsFragment.setLookupSelection(lookupSelection);
			onAirportSelected(lookupSelection);
		}
		else if (currentView==PAGE_OPTIONSSIGNUP) {
			Log.d(LOG_TAG, "handling search intent for Signup, data="+lookupSelection);
			optionsSignupFragment.setLookupSelection(lookupSelection);
		}
		else if (currentView==PAGE_OPTIONSPROFILE) {
			Log.d(LOG_TAG, "handling search intent for Profile, data="+lookupSelection);
			optionsProfileFragment.setLookupSelection(lookupSelection);
		}
		setIntent(null);
	}

	/**
	 * Fragment requests to go back take the same path as the back key and the home item.
	 */
	@Override
	public void onGoBack() {
		handleBackAction();
	}

	/**
	 * Lets a fragment go back without finishing the activity when there is no history, by passing
	 * false.
	 */
	@Override
	public void onGoBack(boolean exitIfNoStack) {
		handleBackAction(exitIfNoStack);
	}

	public void onBackPressed() {
		handleBackAction();
	}

	private void handleBackAction() {
		handleBackAction(true);
	}

	/**
	 * Pops the fragment back stack and the page/tab history together. Help list pages pop to the
	 * options_help entry; airport option pages pop every consecutive options-tagged entry and then
	 * the same number of history pairs; other pages pop one. With no history and exitIfNoStack
	 * true, the activity finishes.
	 */
	private void handleBackAction(boolean exitIfNoStack) {
		hideKeyboard();

		FragmentManager fm = getSupportFragmentManager();
		boolean isHelpView = isHelpView();
		boolean isAirportOptionsView = isAirportsOptionsView();
		int optionsCount=0;

		// popBackStack with flag 0 removes the entries above options_help and keeps that entry,
		// returning to the options help page.
		if (isHelpView)
			fm.popBackStack("options_help", 0);
		else if (isAirportOptionsView) {
			// need to pop until we get to a non-options back stack entry
			boolean done=false;
			// Example: delay map, then arrivals, then current weather leaves two options-tagged
			// entries on top; both are popped, optionsCount reaches 2, and two history pairs are
			// popped below, landing on the delay map.
			while (!done) {
				int count = fm.getBackStackEntryCount();
				if (count>0) {
					String tag=fm.getBackStackEntryAt(count-1).getName();
					if (isOptionsTag(tag)) {
						// The immediate pop is needed so the next loop pass reads the new top
						// entry.
						fm.popBackStackImmediate();
						optionsCount++;
					}
					else
						done=true;
				}
				else
					done=true;
			}
			// done popping
		}
		else
			fm.popBackStack();
		if (previousViews.isEmpty() &&
				previousTabs.isEmpty()) {
			if (exitIfNoStack)
				finish();
		}
		else {
			// backPressed makes onTabSelected only record the tab while the earlier tab is
			// selected again.
			backPressed=true;
			// need to update tab accordingly
			if (isAirportOptionsView) {
				for (int i=0;i<optionsCount; i++) {
					currentView=(previousViews.pop().intValue());
					getSupportActionBar().setSelectedNavigationItem(previousTabs.pop()
							.intValue());
				}
			}
			else {
				currentView=(previousViews.pop().intValue());
				getSupportActionBar().setSelectedNavigationItem(previousTabs.pop()
						.intValue());
			}

			// For help lists, keep popping history pairs until the options help page or an empty
			// stack is reached, matching the fragment pop above.
			if (isHelpView) {
				while (currentView!=PAGE_OPTIONSHELP
						&& !previousViews.empty()) {
					currentView=(previousViews.pop().intValue());
					getSupportActionBar().setSelectedNavigationItem(previousTabs.pop()
							.intValue());
				}
			}

			backPressed=false;

			// make sure to redraw the menu
			redrawOptionsMenu();
		}
	}

	/**
	 * True for the five airport option entry names; the delay map and delay list names are left
	 * out, so back stops at them.
	 */
	protected boolean isOptionsTag(String tag) {
		boolean result=false;
		if (tag.equals(TAG_OPTIONS_ARRIVALS) ||
				tag.equals(TAG_OPTIONS_CURRENTWEATHER) ||
				tag.equals(TAG_OPTIONS_DEPARTURES) ||
				tag.equals(TAG_OPTIONS_SEVENDAY) ||
				tag.equals(TAG_OPTIONS_DELAYS))
			result=true;
		return result;
	}

	/**
	 * Help list pages; back from these returns to the options help page.
	 */
	protected boolean isHelpView() {
		boolean result=false;
		switch (currentView) {
		case PAGE_HELPTIPS_LIST:
		case PAGE_HELPITINTIPS_LIST:
		case PAGE_HELPVALUES_LIST:
		case PAGE_HELPTERMS_LIST:
		case PAGE_HELPFAADELAYS_LIST:
		case PAGE_HELPFAQ_LIST:
			result=true;
			break;
		}
		return result;
	}

	/**
	 * Options pages reached from the options list.
	 */
	protected boolean isOptionsView() {
		boolean result=false;
		switch (currentView) {
		case PAGE_OPTIONSSUPPORT:
		case PAGE_OPTIONSSETTINGS:
		case PAGE_OPTIONSABOUTFLIGHTVIEW:
		case PAGE_OPTIONSABOUT3BEAM:
		case PAGE_OPTIONSTERMSOFUSE:
		case PAGE_OPTIONSUPGRADE:
		case PAGE_OPTIONSHELP:
			result=true;
			break;
		}
		return result;
	}

	/**
	 * Airport pages shown beside the airport options list; the delay map and delay list use the
	 * actions list instead and are excluded.
	 */
	protected boolean isAirportsOptionsView() {
		boolean result=false;
		switch (currentView) {
		case PAGE_AIRPORTS_ARRIVALS:
		case PAGE_AIRPORTS_DEPARTURES:
		case PAGE_AIRPORTS_CURRENTWEATHER:
		case PAGE_AIRPORTS_SEVENDAYWEATHER:
		case PAGE_AIRPORTS_DIRECTIONS:
		case PAGE_AIRPORTS_DELAYS:
			result=true;
			break;
		}
		return result;
	}

	/**
	 * Selects the trips tab (index 1), then marks the row in both trip fragments.
	 */
	public void onHomeTripSelected(long rowId) {
		getSupportActionBar().setSelectedNavigationItem(1);
		onTripSelected(rowId);
	}

	/**
	 * Marks the trip row in whichever trip fragments exist.
	 */
	public void onTripSelected(long rowId) {

		if (tripListFragment!=null)
			tripListFragment.setSelectedTrip(rowId);
		if (tripDetailsFragment!=null)
			tripDetailsFragment.setSelectedTrip(rowId);

	}

	/**
	 * Switches to trips and marks the trip, creating the list fragment if the tab switch has not.
	 */
	public void onAddFlightToTrip(long rowId) {

		getSupportActionBar().setSelectedNavigationItem(TAB_MYTRIPS);
		if ( tripListFragment==null)
			tripListFragment = new TripListFragment();
		tripListFragment.setSelectedTrip(rowId);
	}

	/**
	 * Copies the flight into a bundle and shows its details with history.
	 */
	public void onFlightSelected(UtilFlight f) {
		Bundle a = new Bundle();
		f.populateBundle(a);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		changeToSingleFlightDetailsView(ft, a, true);
	}

	/**
	 * From the home trip list: selects the track tab, then shows the flight's details without
	 * adding another history entry.
	 */
	public void onHomeTripFlightSelected(UtilFlight f) {
		getSupportActionBar().setSelectedNavigationItem(TAB_TRACKFLIGHT);
		Bundle a = new Bundle();
		f.populateBundle(a);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		changeToSingleFlightDetailsView(ft, a, false);
	}

	/**
	 * Ends any trip edit mode before leaving the trip list for flight details.
	 */
	public void onTripFlightSelected(UtilFlight f) {

		// if in trip list view, dismiss action bar
		if (mActionMode!=null)
			mActionMode.finish();

		onFlightSelected(f);
	}

	/**
	 * Opens an airport from home. A code found as a substring of the delay summary counts as
	 * delayed. On the airports tab the delays or weather page opens directly; otherwise the
	 * request is stored for onTabSelected, and a delays request falls back to weather when there
	 * is no delay.
	 */
	public void onHomeAirportSelected(int view, String code) {
		// check for delay summary first
		boolean hasDelay=false;

		// if it's in the delay summary, it's got a delay
		String weather = Util.getAirportDelaySummary(this);
		if (weather!=null && weather.contains(code))
			hasDelay=true;

		if (currentTab==TAB_AIRPORTS) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (hasDelay) {
				changeToAirportDelaysView(ft, code, true);
			} else {
				changeToCurrentWeatherView(ft, code, true);
			}
		}
		else {
			airportsArguments.putString("code", code);
			if (view==PAGE_AIRPORTS_DELAYS) {
				if (hasDelay) {
					airportsArguments.putInt(ARG_VIEW, PAGE_AIRPORTS_DELAYS);
				}
				else {
					airportsArguments.putInt(ARG_VIEW, PAGE_AIRPORTS_CURRENTWEATHER);
				}
			}
			else
				airportsArguments.putInt(ARG_VIEW, view);
			getSupportActionBar().setSelectedNavigationItem(TAB_AIRPORTS);
		}
	}

	/**
	 * Like onHomeAirportSelected, but the page is always chosen by delay status.
	 */
	public void onAirportSelected(String code) {
		// check for delay summary first
		boolean hasDelay=false;

		// if it's in the delay summary, it's got a delay
		String weather = Util.getAirportDelaySummary(this);
		if (weather!=null && weather.contains(code))
			hasDelay=true;

		if (currentTab==TAB_AIRPORTS) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (hasDelay) {
				changeToAirportDelaysView(ft, code, true);
			} else {
				changeToCurrentWeatherView(ft, code, true);
			}
		}
		else {
			airportsArguments.putString("code", code);
			if (hasDelay)
				airportsArguments.putInt(ARG_VIEW, PAGE_AIRPORTS_DELAYS);
			else
				airportsArguments.putInt(ARG_VIEW, PAGE_AIRPORTS_CURRENTWEATHER);
			getSupportActionBar().setSelectedNavigationItem(TAB_AIRPORTS);
		}
	}

	/**
	 * Stores a weather request for the code and switches to Airports, where onTabSelected opens
	 * it.
	 */
	public void onWeatherSelected(String code) {
		// selected from front page, show weather page
		airportsArguments.putString("code", code);
		airportsArguments.putInt(ARG_VIEW, PAGE_AIRPORTS_CURRENTWEATHER);
		getSupportActionBar().setSelectedNavigationItem(TAB_AIRPORTS);
	}
	
	// airport code paired with its distance from the current location
	public class AirportEntry implements Comparable<Object> {

		/**
		 * Distance as returned by Util.calculateDistance, and the airport code it belongs to.
		 */
		private double mDistance=0;
		private String mCode=null;
		
		public AirportEntry(double distance, String code) {
			mDistance=distance;
			mCode=code;
		}
		/**
		 * Orders by distance with Double.compare; a null or non-AirportEntry argument compares
		 * equal (0).
		 */
		@Override
		public int compareTo(Object another) {
			int result=0;
			if (another!=null && another instanceof AirportEntry) {
				AirportEntry oa = (AirportEntry)another;
				result=Double.compare(mDistance, oa.mDistance);
			}
			return result;
		}
		/**
		 * Produces the code, a space and the distance; code ABC at 12.5 gives ABC 12.5.
		 */
		public String toString() {
			StringBuilder sb=new StringBuilder();
			sb.append(mCode);
			sb.append(" ");
			sb.append(mDistance);
			return sb.toString();
		}
		
		public String getCode() {
			return mCode;
		}
	}

	// location-listener members
	private LocationManager mLocationManager;
	// last location found
	private Location mLocation=null; 

	/**
	 * Network and GPS listeners both feed updateLocation; the other callbacks only log.
	 */
	LocationListener mNetworkLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			updateLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("Network", "onStatusChanged");
		}

		public void onProviderEnabled(String provider) {
			Log.d("Network", "onProviderEnabled");
		}

		public void onProviderDisabled(String provider) {
			Log.d("Network", "onProviderDisabled");
		}
	};
	LocationListener mGPSLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			updateLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("GPS", "onStatusChanged");
		}

		public void onProviderEnabled(String provider) {
			Log.d("GPS", "onProviderEnabled");
		}

		public void onProviderDisabled(String provider) {
			Log.d("GPS", "onProviderDisabled");
		}
	};

	/**
	 * Picks the best of the incoming fix and the last known network and GPS fixes using
	 * isBetterLocation. If that beats the stored mLocation it is stored, every major airport is
	 * measured from it, and the nearest code is sent to the weather fragment as view 3, current
	 * weather.
	 */
	private void updateLocation(Location gpsLocation) {
		Location netLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location location=gpsLocation;

		if (isBetterLocation(netLocation, location))
			location=netLocation;
		netLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (isBetterLocation(netLocation, location))
			location=netLocation;
		// get db
		FlightViewDbHelper dbhelper = new FlightViewDbHelper(this);
		dbhelper.open();

		// A null best fix, or one no better than the stored fix, leaves everything unchanged.
		if (location!=null &&
				(isBetterLocation(location, mLocation))) {

			mLocation=location;
			if (mLocation!=null) {
				AirportEntry airportClosest=null;

				// Starting at Double.MAX_VALUE lets the first airport become the closest; ties
				// keep the earlier row because the test is strict.
				double distanceClosest=Double.MAX_VALUE;

				Cursor airportCursor = dbhelper.fetchMajorAirports();

				// loop through each and run calcs
				if (airportCursor!=null) {
					airportCursor.moveToFirst();
					while (!airportCursor.isAfterLast()) {
						// Coordinates are stored as strings and parsed per row.
						double mTo_lat = Double.parseDouble(airportCursor.getString(airportCursor.getColumnIndexOrThrow("latitude")));
						double mTo_lng = Double.parseDouble(airportCursor.getString(airportCursor.getColumnIndexOrThrow("longitude")));

						double curDistance = Util.calculateDistance(mLocation.getLatitude(), mLocation.getLongitude(), mTo_lat, mTo_lng);
						AirportEntry airport = new AirportEntry(curDistance,
								airportCursor.getString(airportCursor.getColumnIndexOrThrow("code")));
						if (curDistance < distanceClosest) {
							airportClosest=airport;
							distanceClosest=curDistance;
						}
						airportCursor.moveToNext();
					}

					airportCursor.close();
				}

				// get the closest airport in the lot
				if (airportClosest!=null) {
					// change the arguments which changes the weather view
					Bundle arguments=new Bundle();
					arguments.putString("code", airportClosest.getCode());
					// 3 is the airport view id for current weather, as in
					// changeToCurrentWeatherView.
					arguments.putInt(ARG_VIEW, 3);
					if (airportCurrentWeatherFragment!=null)
						airportCurrentWeatherFragment.updateArguments(arguments);
				}
			}
		}
		dbhelper.close();
	}

	/**
	 * Returns true when location should replace currentBestLocation: any fix beats null, a fix
	 * over two minutes newer wins, one over two minutes older loses, and within that window
	 * accuracy decides, with the provider as a tie-breaker.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean result=false;

		if (location==null) {
			// null locations are never better than the current one
		}
		else if (currentBestLocation==null) {
			// current best location is null, we'll take whatever comes our way
			result=true;
		}      
		else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer)
				result= true;
			// If the new location is more than two minutes older, it must be worse
			else if (isSignificantlyOlder)
				result= false;
			else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				// accuracyDelta is truncated to int, and a positive delta means the new fix is
				// less accurate. Example: new 50 m against old 300 m gives -250, more accurate,
				// true; new 400 m against old 150 m, one minute newer from the same provider,
				// gives 250, over 200, so false.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate)
					result= true;
				else if (isNewer && !isLessAccurate)
					result= true;
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
					result= true;
			}
		}
		return result;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Provider names compared so that two nulls match.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Shows the home and home trip panes, creating them with empty arguments on first use; with
	 * addTransaction the change gets a back-stack entry and a history pair.
	 */
	protected void changeToHomeView(FragmentTransaction ft, boolean addTransaction) {
		Bundle args = new Bundle();
		if (homeFragment==null) {
			homeFragment = new HomeFragment();
			homeFragment.setArguments(args);
		}
		if (homeTripFragment==null) {
			homeTripFragment = new HomeTripFragment();
			homeTripFragment.setArguments(args);
		}
		ft.replace(R.id.fragment_container_left, homeFragment, "home");
		ft.replace(R.id.fragment_container_right, homeTripFragment, "home_trip");

		if (addTransaction)
			ft.addToBackStack("home");
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_HOME);
	}


	/**
	 * Airport view 1, arrivals: the options fragment is reused with the new bundle and a new
	 * arrivals fragment is created on each call. The entry name is an options tag, so back pops it
	 * together with adjacent option pages.
	 */
	protected void changeToArrivalsView(FragmentTransaction ft, String code, boolean addTransaction) {
		Bundle bundle = new Bundle();
		bundle.putString("code", code);
		bundle.putInt(ARG_VIEW, 1);
		if (airportOptionsFragment==null) {
			airportOptionsFragment = new AirportOptionsFragment();
			airportOptionsFragment.setArguments(bundle);
		} else {
			airportOptionsFragment.updateArguments(bundle);
		}
		airportArrivalsFragment = new AirportArrivalsDeparturesFragment();
		airportArrivalsFragment.setArguments(bundle);

		ft.replace(R.id.fragment_container_left, airportOptionsFragment, "airport_options");
		ft.replace(R.id.fragment_container_right, airportArrivalsFragment, "airport_arrivalsdepartures");
		if (addTransaction)
			ft.addToBackStack(TAG_OPTIONS_ARRIVALS);
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_AIRPORTS_ARRIVALS);
	}

	/**
	 * Airport view 2, departures, sharing the right-pane tag with arrivals; both fragments are
	 * reused once created.
	 */
	protected void changeToDeparturesView(FragmentTransaction ft, String code, boolean addTransaction) {
		Bundle bundle = new Bundle();
		bundle.putString("code", code);
		bundle.putInt(ARG_VIEW, 2);
		if (airportOptionsFragment==null) {
			airportOptionsFragment = new AirportOptionsFragment();
			airportOptionsFragment.setArguments(bundle);
		} else {
			airportOptionsFragment.updateArguments(bundle);
		}

		if (airportDeparturesFragment==null) {
			airportDeparturesFragment = new AirportArrivalsDeparturesFragment();
			airportDeparturesFragment.setArguments(bundle);
		} else
			airportDeparturesFragment.updateArguments(bundle);

		ft.replace(R.id.fragment_container_left, airportOptionsFragment, "airport_options");
		ft.replace(R.id.fragment_container_right, airportDeparturesFragment, "airport_arrivalsdepartures");
		if (addTransaction)
			ft.addToBackStack(TAG_OPTIONS_DEPARTURES);
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_AIRPORTS_DEPARTURES);
	}

	/**
	 * Airport view 3; this weather fragment is the one updateLocation later updates with the
	 * nearest airport.
	 */
	protected void changeToCurrentWeatherView(FragmentTransaction ft, String code, boolean addTransaction) {
		Bundle bundle = new Bundle();
		bundle.putString("code", code);
		bundle.putInt(ARG_VIEW, 3);

		if (airportOptionsFragment==null) {
			airportOptionsFragment = new AirportOptionsFragment();
			airportOptionsFragment.setArguments(bundle);
		} else
			airportOptionsFragment.updateArguments(bundle);

		if (airportCurrentWeatherFragment==null) {
			airportCurrentWeatherFragment = new AirportCurrentWeatherFragment();
			airportCurrentWeatherFragment.setArguments(bundle);
		} else
			airportCurrentWeatherFragment.updateArguments(bundle);

		ft.replace(R.id.fragment_container_left, airportOptionsFragment, "airport_options");
		ft.replace(R.id.fragment_container_right, airportCurrentWeatherFragment, "airport_currentweather");
		if (addTransaction)
			ft.addToBackStack(TAG_OPTIONS_CURRENTWEATHER);
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_AIRPORTS_CURRENTWEATHER);
	}

	/**
	 * Weather front page: a new actions list in PAGE_ALL_OTHERS mode on the left instead of the
	 * options list, current weather on the right. It is recorded as the current weather page under
	 * that page's options tag.
	 */
	protected void changeToAirportFrontWeather(FragmentTransaction ft, String code, boolean addTransaction) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_VIEW, PAGE_ALL_OTHERS);
		airportActionsFragment = new AirportActionsFragment(PAGE_ALL_OTHERS);
		airportActionsFragment.setArguments(bundle);

		bundle = new Bundle();
		bundle.putString("code", code);
		bundle.putInt(ARG_VIEW, 3);

		if (airportCurrentWeatherFragment==null) {
			airportCurrentWeatherFragment = new AirportCurrentWeatherFragment();
			airportCurrentWeatherFragment.setArguments(bundle);
		} else
			airportCurrentWeatherFragment.updateArguments(bundle);

		ft.replace(R.id.fragment_container_left, airportActionsFragment, "airport_actions");
		ft.replace(R.id.fragment_container_right, airportCurrentWeatherFragment, "airport_currentweather");
		if (addTransaction)
			ft.addToBackStack(TAG_OPTIONS_CURRENTWEATHER);
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_AIRPORTS_CURRENTWEATHER);
	}

	/**
	 * Airport view 4, the seven-day forecast.
	 */
	protected void changeToSevenDayWeatherView(FragmentTransaction ft, String code, boolean addTransaction) {
		Bundle bundle = new Bundle();
		bundle.putString("code", code);
		bundle.putInt(ARG_VIEW, 4);

		if (airportOptionsFragment==null) {
			airportOptionsFragment = new AirportOptionsFragment();
			airportOptionsFragment.setArguments(bundle);
		} else
			airportOptionsFragment.updateArguments(bundle);

		if (airportSevenDayFragment==null) {
			airportSevenDayFragment = new AirportSevenDayFragment();
			airportSevenDayFragment.setArguments(bundle);
		} else
			airportSevenDayFragment.updateArguments(bundle);

		ft.replace(R.id.fragment_container_left, airportOptionsFragment, "airport_options");
		ft.replace(R.id.fragment_container_right, airportSevenDayFragment, "airport_sevenday");
		if (addTransaction)
			ft.addToBackStack(TAG_OPTIONS_SEVENDAY);
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_AIRPORTS_SEVENDAYWEATHER);
	}

	/**
	 * Delay map: a new actions list in PAGE_ALL_OTHERS mode beside the reused content fragment;
	 * its entry name is not an options tag.
	 */
	protected void changeToAirportsDelayMapView(FragmentTransaction ft, boolean addTransaction) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_VIEW, PAGE_ALL_OTHERS);
		airportActionsFragment = new AirportActionsFragment(PAGE_ALL_OTHERS);
		airportActionsFragment.setArguments(bundle);

		if (airportContentFragment==null)
			airportContentFragment = new AirportContentFragment();

		ft.replace(R.id.fragment_container_left, airportActionsFragment, "airport_actions");
		ft.replace(R.id.fragment_container_right, airportContentFragment, "airport_content");
		if (addTransaction)
			ft.addToBackStack(TAG_OPTIONS_DELAYMAP);
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_AIRPORTS_DELAYMAP);
	}
	/**
	 * Right pane for the delay list, created lazily by changeToAirportsDelayList.
	 */
	AirportDelayListFragment airportDelayListFragment;
	/**
	 * Delay list: actions list in mode PAGE_ALL_OTHERS + 1 (101) beside the delay list fragment.
	 */
	protected void changeToAirportsDelayList(FragmentTransaction ft, boolean addTransaction) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_VIEW, PAGE_ALL_OTHERS+1);
		airportActionsFragment = new AirportActionsFragment(PAGE_ALL_OTHERS+1);
		airportActionsFragment.setArguments(bundle);

		if (airportDelayListFragment==null)
			airportDelayListFragment = new AirportDelayListFragment();

		ft.replace(R.id.fragment_container_left, airportActionsFragment, "airport_actions");
		ft.replace(R.id.fragment_container_right, airportDelayListFragment, "delay_list");
		if (addTransaction)
			ft.addToBackStack(TAG_OPTIONS_DELAYLIST);
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_AIRPORTS_DELAYLIST);
	}

	/**
	 * Airport view 6, delays; the right pane carries the delay_list tag, as on the delay list
	 * page.
	 */
	protected void changeToAirportDelaysView(FragmentTransaction ft, String code, boolean addTransaction) {
		Bundle bundle = new Bundle();
		bundle.putString("code", code);
		bundle.putInt(ARG_VIEW, 6);
		if (airportOptionsFragment==null) {
			airportOptionsFragment = new AirportOptionsFragment();
			airportOptionsFragment.setArguments(bundle);
		} else {
			airportOptionsFragment.updateArguments(bundle);
		}

		if (airportDelaysFragment==null) {
			airportDelaysFragment = new AirportDelaysFragment();
			airportDelaysFragment.setArguments(bundle);
		} else
			airportDelaysFragment.updateArguments(bundle);

		ft.replace(R.id.fragment_container_left, airportOptionsFragment, "airport_options");
		ft.replace(R.id.fragment_container_right, airportDelaysFragment, "delay_list");
		if (addTransaction)
			ft.addToBackStack(TAG_OPTIONS_DELAYS);
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_AIRPORTS_DELAYS);
	}

	/**
	 * Search on the left, results on the right, both reused once created; the menu is rebuilt for
	 * the search page.
	 */
	protected void changeToTrackFlightSearchView(FragmentTransaction ft, boolean addTransaction) {
		if (flightSearchFragment==null) {
			flightSearchFragment = new FlightSearchFragment();
		}
		if (flightResultsFragment==null) {
			flightResultsFragment = new FlightResultsFragment();
		}

		ft.replace(R.id.fragment_container_left, flightSearchFragment, "flight_search");
		ft.replace(R.id.fragment_container_right, flightResultsFragment, "flight_results");
		if (addTransaction)
			ft.addToBackStack("flightsearch");
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(PAGE_FLIGHT_SEARCH);

		redrawOptionsMenu();
	}

	/**
	 * Shows one flight's details and map. New fragments are made only when none exists or the
	 * flight differs from the shown one in airline, flight number, departure airport or departure
	 * comparison field; both always receive the arguments. Example: refreshing the same flight
	 * while on details leaves updateFrags false, so no transaction, history push or menu rebuild
	 * happens.
	 */
	protected void changeToSingleFlightDetailsView(FragmentTransaction ft, Bundle arguments, boolean addTransaction) {
		boolean updateFrags=false;
		UtilFlight argFlight=new UtilFlight(arguments);

		if (flightDetailsFragment==null) {
			// create new fragment
			flightDetailsFragment=new FlightInfoFragment();
			updateFrags=true;
		}
		else {
			// compare current flight to passed flight

			UtilFlight oldFlight = flightDetailsFragment.getFlight();
			if (oldFlight==null ||
					!oldFlight.mAirline.equals(argFlight.mAirline) ||
					!oldFlight.mFlightNumber.equals(argFlight.mFlightNumber) ||
					!oldFlight.mDepartAirport.equals(argFlight.mDepartAirport) ||
					!oldFlight.mDepartCompare.equals(argFlight.mDepartCompare)) {
				flightDetailsFragment = new FlightInfoFragment();
				updateFrags=true;
			}
		}
		flightDetailsFragment.updateData(arguments);

		if (flightMapFragment==null) {
			flightMapFragment = new FlightMapFragment();
		}
		else {
			// only reload fragment if flight has changed
			if (updateFrags) {
				flightMapFragment = new FlightMapFragment();
			}
		}
		flightMapFragment.updateData(arguments);

		// Coming from any other page forces the replace even for the same flight, since its panes
		// are not showing.
		if (currentView!=PAGE_FLIGHT_DETAILS)
			updateFrags=true;

		if (updateFrags) {
			ft.replace(R.id.fragment_container_left, flightDetailsFragment, "flight_details");
			ft.replace(R.id.fragment_container_right, flightMapFragment, "flight_map");
			if (addTransaction)
				ft.addToBackStack("flightdetails");
			if (!mOnSaveInstanceStateCalled)
				ft.commit();
			if (addTransaction) {
				previousViews.add(new Integer(currentView));
				previousTabs.add(new Integer(currentTab));
			}
			currentView=(PAGE_FLIGHT_DETAILS);

			redrawOptionsMenu();
		}
	}

	/**
	 * Returns the cached topics list for the pane (0 left, 1 right), creating it on first use; any
	 * other location returns null. A selectedItem of -1 leaves the current selection.
	 */
	protected HelpTopicsFragment getHelpTopicsFragment(int mLocation, int selectedItem) {
		HelpTopicsFragment result=null;
		if (mLocation==0) {
			if (leftTopicsFragment==null) {
				leftTopicsFragment = new HelpTopicsFragment();
				leftTopicsFragment.setLocation(0); // left
			}
			result=leftTopicsFragment;
		}
		if (mLocation==1)  {
			if (rightTopicsFragment==null) {
				rightTopicsFragment = new HelpTopicsFragment();
				rightTopicsFragment.setLocation(1); // right
			}
			result=rightTopicsFragment;
		}
		if (result!=null) {
			if (selectedItem!=-1) {
				result.setSelectedItem(selectedItem);
			}
		}
		return result;
	}

	/**
	 * Getters create each options fragment on first call and return the same instance afterwards,
	 * so changePage reuses it.
	 */
	public OptionsFragment getOptionsFragment() {
		if (optionsFragment==null)
			optionsFragment = new OptionsFragment();
		return optionsFragment;
	}

	public OptionsSupportFragment getOptionsSupportFragment() {
		if (optionsSupportFragment==null)
			optionsSupportFragment = new OptionsSupportFragment();
		return optionsSupportFragment;
	}
	public OptionsSettingsFragment getOptionsSettingsFragment() {
		if (optionsSettingsFragment==null)
			optionsSettingsFragment = new OptionsSettingsFragment();
		return optionsSettingsFragment;
	}


	public OptionsLoginFragment getOptionsLoginFragment() {
		if (optionsLoginFragment==null)
			optionsLoginFragment = new OptionsLoginFragment();
		return optionsLoginFragment;
	}

	public OptionsForgotPasswordFragment getHelpForgotPasswordFragment() {
		if (helpForgotPasswordFragment==null)
			helpForgotPasswordFragment = new OptionsForgotPasswordFragment();
		return helpForgotPasswordFragment;
	}

	public OptionsSignupFragment getOptionsSignupFragment() {
		if (optionsSignupFragment==null)
			optionsSignupFragment = new OptionsSignupFragment();
		return optionsSignupFragment;
	}

	public OptionsChangePasswordFragment getHelpChangePasswordFragment() {
		if (helpChangePasswordFragment==null)
			helpChangePasswordFragment = new OptionsChangePasswordFragment();
		return helpChangePasswordFragment;
	}

	public OptionsProfileFragment getOptionsProfileFragment() {
		if (optionsProfileFragment==null)
			optionsProfileFragment = new OptionsProfileFragment();
		return optionsProfileFragment;
	}

	public OptionsProfileConfirmFragment getOptionsProfileConfirmFragment() {
		if (optionsProfileConfirmFragment==null)
			optionsProfileConfirmFragment = new OptionsProfileConfirmFragment();
		return optionsProfileConfirmFragment;
	}

	public OptionsProfileFacebookConfirmFragment getOptionsProfileFacebookConfirmFragment() {
		if (optionsProfileFacebookConfirmFragment==null)
			optionsProfileFacebookConfirmFragment = new OptionsProfileFacebookConfirmFragment();
		return optionsProfileFacebookConfirmFragment;
	}

	public OptionsManageEmailsFragment getHelpManageEmailsFragment() {
		if (helpManageEmailsFragment==null)
			helpManageEmailsFragment = new OptionsManageEmailsFragment();
		return helpManageEmailsFragment;
	}

	public OptionsAddEmailFragment getHelpAddEmailFragment() {
		if (helpAddEmailFragment==null)
			helpAddEmailFragment = new OptionsAddEmailFragment();
		return helpAddEmailFragment;
	}

	public OptionsAboutFlightViewFragment getOptionsAboutFVFragment() {
		if (optionsAboutFVFragment==null)
			optionsAboutFVFragment = new OptionsAboutFlightViewFragment();
		return optionsAboutFVFragment;
	}

	/**
	 * On first creation the about fragment is given the resource id R.id.aboutcontent under
	 * helptextid.
	 */
	public OptionsAbout3BeamFragment getOptionsAbout3BFragment() {
		if (optionsAbout3BFragment==null) {
			optionsAbout3BFragment = new OptionsAbout3BeamFragment();
			Bundle arguments=new Bundle();
			arguments.putInt("helptextid", R.id.aboutcontent);
			optionsAbout3BFragment.setArguments(arguments);
		}
		return optionsAbout3BFragment;
	}

	public HelpTermsOfUseFragment getHelpTermsOfUseFragment() {
		if (helpTermsOfUseFragment==null)
			helpTermsOfUseFragment = new HelpTermsOfUseFragment();
		return helpTermsOfUseFragment;
	}

	public OptionsUpgradeFragment getOptionsUpgradeFragment() {
		if (optionsUpgradeFragment==null)
			optionsUpgradeFragment = new OptionsUpgradeFragment();
		return optionsUpgradeFragment;
	}

	public OptionsPrivacyPolicyFragment getOptionsPrivacyPolicyFragment() {
		if (optionsPrivacyPolicyFragment==null)
			optionsPrivacyPolicyFragment = new OptionsPrivacyPolicyFragment();
		return optionsPrivacyPolicyFragment;
	}


	/**
	 * Shared help text fragment; each call switches it to helpItem, the same index as the topic
	 * selected on the left.
	 */
	protected HelpDataFragment getHelpDataFragment(int helpItem) {
		if (helpDataFragment==null)
			helpDataFragment = new HelpDataFragment();
		helpDataFragment.setHelpItem(helpItem);
		return helpDataFragment;

	}

	protected HelpContentFragment getHelpContentFragment() {
		if (helpContentFragment==null) {
			helpContentFragment = new HelpContentFragment();
		}
		return helpContentFragment;
	}

	/**
	 * Options landing page: selection cleared in the options list, help content on the right.
	 */
	protected void changeToOptionsPage(FragmentTransaction ft, boolean addTransaction) {
		OptionsFragment o = getOptionsFragment();
		o.clearSelection();
		changePage(PAGE_OPTIONS, "options", o, getHelpContentFragment(), "options", "help_content", ft, addTransaction);
	}


	/**
	 * Help list pages pair the left topics list, selected at index n, with the help data fragment
	 * showing item n, for n from 0 to 5.
	 */
	protected void changeToHelpTipsListPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_HELPTIPS_LIST, "helptips_list", getHelpTopicsFragment(0, 0),
				getHelpDataFragment(0), "help_topics", "helpscreen", ft, addTransaction);
	}

	protected void changeToHelpItinTipsListPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_HELPITINTIPS_LIST, "helpitintips_list", getHelpTopicsFragment(0, 1),
				getHelpDataFragment(1), "help_topics", "helpscreen", ft, addTransaction);
	}
	protected void changeToHelpValuesListPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_HELPVALUES_LIST, "helpvalues_list", getHelpTopicsFragment(0, 2),
				getHelpDataFragment(2), "help_topics", "helpscreen", ft, addTransaction);
	}

	protected void changeToHelpTermsListPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_HELPTERMS_LIST, "helpterms_list", getHelpTopicsFragment(0, 3),
				getHelpDataFragment(3), "help_topics", "helpscreen", ft, addTransaction);
	}

	protected void changeToHelpFAADelaysListPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_HELPFAADELAYS_LIST, "helpfaadelays_list", getHelpTopicsFragment(0, 4),
				getHelpDataFragment(4), "help_topics", "helpscreen", ft, addTransaction);
	}

	protected void changeToHelpFAQListPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_HELPFAQ_LIST, "helpfaq_list", getHelpTopicsFragment(0, 5),
				getHelpDataFragment(5), "help_topics", "helpscreen", ft, addTransaction);
	}

	/**
	 * Options list on the left and the right-pane topics list with its selection unchanged; its
	 * entry name options_help is where back from help lists stops.
	 */
	protected void changeToOptionsHelpPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSHELP, "options_help", getOptionsFragment(),
				getHelpTopicsFragment(1, -1), "options", "help_topics", ft, addTransaction);
	}
	/**
	 * Each options page puts the shared options list on the left and its own fragment on the
	 * right, under its own entry name.
	 */
	protected void changeToOptionsSupportPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSSUPPORT, "options_support", getOptionsFragment(),
				getOptionsSupportFragment(), "options", "options_support", ft, addTransaction);
	}

	protected void changeToOptionsSettingsPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSSETTINGS, "options_settings", getOptionsFragment(),
				getOptionsSettingsFragment(), "options", "options_support", ft, addTransaction);
	}

	protected void changeToOptionsLoginView(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSLOGIN, "options_login", getOptionsFragment(),
				getOptionsLoginFragment(), "options", "options_login", ft, addTransaction);
	}

	protected void changeToOptionsForgotPasswordView(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSFORGOTPW, "options_forgotpw", getOptionsFragment(),
				getHelpForgotPasswordFragment(), "options", "options_forgotpw", ft, addTransaction);
	}

	protected void changeToOptionsSignupPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSSIGNUP, "options_signup", getOptionsFragment(),
				getOptionsSignupFragment(), "options", "options_signup", ft, addTransaction);
	}

	protected void changeToOptionsChangePasswordView(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSCHANGEPW, "options_changepw", getOptionsFragment(),
				getHelpChangePasswordFragment(), "options", "options_login", ft, addTransaction);
	}

	protected void changeToOptionsProfilePage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSPROFILE, "options_profile", getOptionsFragment(),
				getOptionsProfileFragment(), "options", "options_profile", ft, addTransaction);
	}

	protected void changeToOptionsProfileConfirmPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSPROFILECONFIRM, "options_profileconfirm", getOptionsFragment(),
				getOptionsProfileConfirmFragment(), "options", "options_profileconfirm", ft, addTransaction);
	}

	protected void changeToOptionsProfileFacebookConfirmPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSPROFILEFACEBOOKCONFIRM, "options_profilefacebookconfirm", getOptionsFragment(),
				getOptionsProfileFacebookConfirmFragment(), "options", "options_profilefacebookconfirm", ft, addTransaction);
	}

	protected void changeToOptionsManageEmailsView(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSMANAGEEMAILS, "options_manageemails", getOptionsFragment(),
				getHelpManageEmailsFragment(), "options", "options_profile", ft, addTransaction);
	}

	protected void changeToOptionsAddEmailView(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSADDEMAIL, "options_addemail", getOptionsFragment(),
				getHelpAddEmailFragment(), "options", "options_forgotpw", ft, addTransaction);
	}

	protected void changeToOptionsAbout3BeamPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSABOUT3BEAM, "options_about_3beam", getOptionsFragment(),
				getOptionsAbout3BFragment(), "options", "options_about_flightview", ft, addTransaction);
	}

	protected void changeToOptionsAboutFVPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSABOUTFLIGHTVIEW, "options_about_fv", getOptionsFragment(),
				getOptionsAboutFVFragment(), "options", "options_about_flightview", ft, addTransaction);
	}

	protected void changeToOptionsTermsOfUsePage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSTERMSOFUSE, "help_termsofuse", getOptionsFragment(),
				getHelpTermsOfUseFragment(), "options", "help_termsofuse", ft, addTransaction);
	}

	protected void changeToOptionsUpgradePage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSUPGRADE, "options_upgrade", getOptionsFragment(),
				getOptionsUpgradeFragment(), "options", "options_upgrade", ft, addTransaction);
	}

	protected void changeToOptionsPrivacyPolicyPage(FragmentTransaction ft, boolean addTransaction) {
		changePage(PAGE_OPTIONSPRIVACYPOLICY, "options_privacypolicy", getOptionsFragment(),
				getOptionsPrivacyPolicyFragment(), "options", "options_about_privacy_policy", ft, addTransaction);
	}

	/**
	 * Common transition for help and options pages. A null ft starts a new transaction, which lets
	 * onHelpItemSelected pass null. Both panes are replaced; with addTransaction the entry is
	 * named backStackKey and the old page and tab are pushed before currentView becomes pageID.
	 */
	protected void changePage(int pageID, String backStackKey,
			SherlockFragment leftFragment,
			SherlockFragment rightFragment, 
			String tagLeft, String tagRight,
			FragmentTransaction ft, boolean addTransaction) {

		if (ft==null)
			ft = getSupportFragmentManager().beginTransaction();

		ft.replace(R.id.fragment_container_left, leftFragment, tagLeft);
		ft.replace(R.id.fragment_container_right, rightFragment, tagRight);
		if (addTransaction)
			ft.addToBackStack(backStackKey);
		if (!mOnSaveInstanceStateCalled)
			ft.commit();
		if (addTransaction) {
			previousViews.add(new Integer(currentView));
			previousTabs.add(new Integer(currentTab));
		}
		currentView=(pageID);
		// make sure to redraw the menu
		redrawOptionsMenu();
	}

	/**
	 * Maps a page id from the help or options list to its transition, always with history; unknown
	 * ids do nothing.
	 */
	public void onHelpItemSelected(int which, String tag, int location) {
		switch (which) {
		case PAGE_HELPTIPS_LIST:
			changeToHelpTipsListPage(null, true);
			break;
		case PAGE_HELPITINTIPS_LIST:
			changeToHelpItinTipsListPage(null, true);
			break;
		case PAGE_HELPVALUES_LIST:
			changeToHelpValuesListPage(null, true);
			break;
		case PAGE_HELPTERMS_LIST:
			changeToHelpTermsListPage(null, true);
			break;
		case PAGE_HELPFAADELAYS_LIST:
			changeToHelpFAADelaysListPage(null, true);
			break;
		case PAGE_HELPFAQ_LIST:
			changeToHelpFAQListPage(null, true);
			break;
		case PAGE_OPTIONSHELP:
			changeToOptionsHelpPage(null, true);
			break;
		case PAGE_OPTIONSSUPPORT:
			changeToOptionsSupportPage(null, true);
			break;
		case PAGE_OPTIONSSETTINGS:
			changeToOptionsSettingsPage(null, true);
			break;
		case PAGE_OPTIONSLOGIN:
			changeToOptionsLoginView(null, true);
			break;
		case PAGE_OPTIONSFORGOTPW:
			changeToOptionsForgotPasswordView(null, true);
			break;
		case PAGE_OPTIONSSIGNUP:
			changeToOptionsSignupPage(null, true);
			break;
		case PAGE_OPTIONSPROFILE:
			changeToOptionsProfilePage(null, true);
			break;
		case PAGE_OPTIONSPROFILECONFIRM:
			changeToOptionsProfileConfirmPage(null, true);
			break;
		case PAGE_OPTIONSPROFILEFACEBOOKCONFIRM:
			changeToOptionsProfileFacebookConfirmPage(null, true);
			break;
		case PAGE_OPTIONSCHANGEPW:
			changeToOptionsChangePasswordView(null, true);
			break;
		case PAGE_OPTIONSMANAGEEMAILS:
			changeToOptionsManageEmailsView(null, true);
			break;
		case PAGE_OPTIONSADDEMAIL:
			changeToOptionsAddEmailView(null, true);
			break;
		case PAGE_OPTIONSABOUTFLIGHTVIEW:
			changeToOptionsAboutFVPage(null, true);
			break;
		case PAGE_OPTIONSABOUT3BEAM:
			changeToOptionsAbout3BeamPage(null, true);
			break;
		case PAGE_OPTIONSTERMSOFUSE:
			changeToOptionsTermsOfUsePage(null, true);
			break;

		case PAGE_OPTIONSUPGRADE:
			changeToOptionsUpgradePage(null, true);
			break;

		case PAGE_OPTIONSPRIVACYPOLICY:
			changeToOptionsPrivacyPolicyPage(null, true);
			break;
		}
	}

	/**
	 * Airport view ids from the options and actions lists: 1 arrivals, 2 departures, 3 current
	 * weather, 4 seven day, 6 delays, PAGE_ALL_OTHERS the delay map and PAGE_ALL_OTHERS + 1 the
	 * delay list; other values are ignored.
	 */
	public void onAirportChangeView(int view, String code) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// view ids are the airport options page ids
		switch (view) {
		case 1:
			changeToArrivalsView(ft, code, true);
			break;
		case 2:
			changeToDeparturesView(ft, code, true);
			break;
		case 3:
			changeToCurrentWeatherView(ft, code, true);
			break;
		case 4:
			changeToSevenDayWeatherView(ft, code, true);
			break;
		case 6:
			changeToAirportDelaysView(ft, code, true);
			break;
		case PAGE_ALL_OTHERS+1:
			changeToAirportsDelayList(ft, true);
			break;
		case PAGE_ALL_OTHERS:
			changeToAirportsDelayMapView(ft, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the edit action mode menu in step with the check boxes: when any trip or flight is
	 * checked the delete item is added once, and when none is the menu is reset to save only.
	 */
	public void onTripOrFlightChecked() {
		// if an action mode is running, check flights and trips
		if (mActionMode!=null) {
			boolean hasFlightsChecked=false; 
			boolean hasTripsChecked=false;

			if (tripDetailsFragment!=null) {
				if (tripDetailsFragment.getCheckedFlightCount()>0)
					hasFlightsChecked=true;
			}

			if (tripListFragment!=null) {
				if (tripListFragment.getCheckedTripCount()>0)
					hasTripsChecked=true;
			}

			// add the delete option if anything is checked
			if (hasTripsChecked || hasFlightsChecked) {
				// only update the options if edit options are not already displayed

				// edit options are showing if there is a delete item
				boolean displayingEditMenu=false;
				// Finding the delete item shows it is already present, so a second copy is not
				// inflated.
				if (mActionMode.getMenu().findItem(R.id.context_menu_delete)!=null)
					displayingEditMenu=true;
				if (!displayingEditMenu) {
					MenuInflater inflater = mActionMode.getMenuInflater();
					inflater.inflate(R.menu.context_menu_delete, mActionMode.getMenu());
				}
			}

			// if nothing is checked, clear the menu and reset save
			if (!(hasTripsChecked || hasFlightsChecked)) {
				mActionMode.getMenu().clear();
				MenuInflater inflater = mActionMode.getMenuInflater();
				inflater.inflate(R.menu.context_menu_save, mActionMode.getMenu());
			}
		}
	}

	/**
	 * Merge mode: the list enters edit mode on prepare, and the merge item asks the list to merge
	 * the checked trips.
	 */
	private ActionMode.Callback mActionModeMergeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		public boolean onCreateActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu_merge, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		public boolean onPrepareActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
			if (tripListFragment!=null) {
				tripListFragment.toggleEditMode(true);
			}
			return true;
		}

		// Called when the user selects a contextual menu item
		public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
			boolean result=true;
			switch (item.getItemId()) {
			case R.id.context_menu_merge:
				if (tripListFragment != null)
					tripListFragment.handleMergeTrips();
				break;
			default:
				result=false;
				break;
			}
			return result;
		}

		// Called when the user exits the action mode
		public void onDestroyActionMode(ActionMode mode) {
			destroyActionMode();
		}
	};

	/**
	 * Edit mode for trips and the profile: save, plus delete when something is already checked at
	 * prepare time.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		public boolean onCreateActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu_save, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		public boolean onPrepareActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
			// Turns on check boxes in both trip fragments before counting the checked ones.
			toggleEditMode(true);

			// if in trip mode, flight mode, or trip list mode, show the
			// delete button if anything is clicked
			boolean hasCheckedFlights=false;
			if (tripDetailsFragment!=null) {
				int count = tripDetailsFragment.getCheckedFlightCount();
				if (count>0)
					hasCheckedFlights=true;
			}

			boolean hasCheckedTrips=false;
			if (tripListFragment!=null) {
				int tripCount = tripListFragment.getCheckedTripCount();
				if (tripCount>0)
					hasCheckedTrips=true;
			}

			// add the delete option if anything is checked
			if ((hasCheckedTrips || hasCheckedFlights)) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_menu_delete, menu);
			}

			return true;
		}

		// Called when the user selects a contextual menu item
		public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
			boolean result=true;
			switch (item.getItemId()) {
			// Save writes the profile on the profile page, otherwise the trip details, then
			// finishes the mode, which runs destroyActionMode.
			case R.id.context_menu_save:
				if (currentView==PAGE_OPTIONSPROFILE) {
					if (optionsProfileFragment!=null) {
						optionsProfileFragment.disableEditMode(true);
						optionsProfileFragment.refresh();
					}
				}
				else {
					if (tripDetailsFragment != null)
						tripDetailsFragment.handleSave();
				}
				mode.finish(); // Action picked, so close the CAB
				break;
			case R.id.context_menu_delete:
				// show confirmation to user before deletion
				handleTripAndFlightDelete();
				break;

			default:
				result=false;
				break;
			}
			return result;
		}

		// Called when the user exits the action mode
		public void onDestroyActionMode(ActionMode mode) {
			destroyActionMode();
		}
	};

	/**
	 * Shared teardown for both action modes: leaves trip edit mode, hides the keyboard, drops both
	 * mode references, and on the profile page leaves profile edit mode with false and refreshes.
	 */
	protected void destroyActionMode() {
		toggleEditMode(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mActionMode=null;
		mActionModeMerge=null;
		if (currentView==PAGE_OPTIONSPROFILE) {
			if (optionsProfileFragment!=null) {
				optionsProfileFragment.disableEditMode(false);
				optionsProfileFragment.refresh();
			}
		}
		// refresh menu
		invalidateOptionsMenu();
		hideKeyboard();
	}

	/**
	 * Asks before deleting; the dialog cannot be dismissed without a choice. Yes deletes checked
	 * trips, then checked flights, and refreshes both panes; both buttons finish the edit mode.
	 */
	private void handleTripAndFlightDelete() {
		// dialog displays confirmation
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_trip_and_flight);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (tripListFragment!=null)
					tripListFragment.handleDeleteCheckedTrips();
				if (tripDetailsFragment!=null)
					tripDetailsFragment.handleDeleteCheckedFlights();
				if (tripListFragment!=null)
					tripListFragment.refreshView(true);
				if (tripDetailsFragment!=null)
					tripDetailsFragment.refresh();
				mActionMode.finish();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				mActionMode.finish();
			}
		});

		builder.show();
	}



	/**
	 * Switches check-box edit mode on whichever trip fragments exist.
	 */
	private void toggleEditMode(boolean editing) {
		// switch edit mode on both trip fragments
		if (tripListFragment!=null) {
			tripListFragment.toggleEditMode(editing);
		}
		if (tripDetailsFragment!=null) {
			tripDetailsFragment.toggleEditMode(editing);
		}
	}

	/**
	 * Hides the soft keyboard from the focused view; with no focused view nothing is done.
	 */
	private void hideKeyboard() {
		// Check if no view has focus:
		InputMethodManager inputManager = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE); 
		View view = this.getCurrentFocus();
		if (view != null)
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0); 
	}

	/**
	 * Refreshes the trip list after an edit, passing false.
	 */
	public void onEditTripAction() {
		if (tripListFragment!=null)
			tripListFragment.refreshView(false);
	}


	/**
	 * Back forced by a fragment, handled like the back key.
	 */
	public void onBackForced() {
		handleBackAction();
	}

	/**
	 * Creates the results pane if needed and reloads it with the search arguments.
	 */
	@Override
	public void onShowSearchResults(Bundle arguments) {
		// show a list of results matching the passed in parameters
		if (flightResultsFragment==null) {
			flightResultsFragment = new FlightResultsFragment();
		}
		flightResultsFragment.reloadView(arguments);
	}

	/**
	 * Lets the flight fragments register themselves, so menu actions and refreshes reach the
	 * instances they set.
	 */
	public void setFlightInfoFragment(FlightInfoFragment flightInfoFragment) {
		this.flightDetailsFragment=flightInfoFragment;
	}
	public void setFlightMapFragment(FlightMapFragment flightMapFragment) {
		this.flightMapFragment=flightMapFragment;
	}

	/**
	 * Stores the options page to open, then selects the Options tab; onTabSelected reads and
	 * removes the entry.
	 */
	public void onOptionsLoginSelected() {
		helpArguments.putInt(ARG_VIEW, PAGE_OPTIONSLOGIN);
		getSupportActionBar().setSelectedNavigationItem(TAB_HELP);
	}

	public void onOptionsSignupSelected() {
		helpArguments.putInt(ARG_VIEW, PAGE_OPTIONSSIGNUP);
		getSupportActionBar().setSelectedNavigationItem(TAB_HELP);
	}
	public void onOptionsProfileSelected() {
		helpArguments.putInt(ARG_VIEW, PAGE_OPTIONSPROFILE);
		getSupportActionBar().setSelectedNavigationItem(TAB_HELP);
	}

	/**
	 * Refreshes home after a profile change.
	 */
	public void onProfileUpdated() {
		if (homeFragment!=null)
			homeFragment.refresh();
	}

	/**
	 * After a merge, refreshes the list and details, then ends merge mode; its teardown clears
	 * both mode references.
	 */
	public void onMergeComplete() {
		// merge is complete, update trip list
		if (tripListFragment!=null) {
			tripListFragment.refreshView(true, false);
		}

		// refresh trip details in case it were open
		// this way both places get updated
		if (tripDetailsFragment!=null) {
			tripDetailsFragment.refresh();
		}

		// clear the action mode
		if (mActionModeMerge!=null) {
			mActionModeMerge.finish();
		}
	}
	/**
	 * Forwards results to the active Session, except that a cancelled result for the request code
	 * checked here closes the session and clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session activeSession = Session.getActiveSession();
		if (activeSession!=null) {
			// if the user cancelled login, close active session
			if ((requestCode==64206) && (resultCode==Activity.RESULT_CANCELED)) {
				activeSession.close();
				Session.setActiveSession(null);
			}
			else {
				activeSession.onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}
	/**
	 * Merge mode is held separately so onMergeComplete can finish it.
	 */
	private void handleTripMergeAction() {
		// put trips in merge mode
		mActionModeMerge = startActionMode(mActionModeMergeCallback);
	}

	/**
	 * Starts the same edit mode used for new trips.
	 */
	private void handleTripEditAction() {
		// put trip in edit mode
		mActionMode = startActionMode(mActionModeCallback);
	}
	/**
	 * Resets the track request to search; selecting the track tab then shows the search panes.
	 */
	public void handleAddFlightAction() {
		trackflightArguments.clear();
		trackflightArguments.putInt(ARG_VIEW, PAGE_FLIGHT_SEARCH);
		getSupportActionBar().setSelectedNavigationItem(TAB_TRACKFLIGHT);
	}

	/**
	 * Sends ad parameters to both shared ad fragments, cast to StatusBarAdFragment because the
	 * static fields are typed as SherlockFragment.
	 */
	public void setAdParameters(Map<String, String> adParms) {
		if (statusBarAd1Fragment!=null)
			((StatusBarAdFragment)statusBarAd1Fragment).loadAd(adParms);
		if (statusBarAd2Fragment!=null)
			((StatusBarAdFragment)statusBarAd2Fragment).loadAd(adParms);
	}

	/**
	 * Status bar updates are dropped while no status fragment exists.
	 */
	public void onUpdatedNow() {
		if (statusBarStatusFragment!=null)
			statusBarStatusFragment.updatedNow();
	}

	public void onSetStatus(String status) {
		if (statusBarStatusFragment!=null)
			statusBarStatusFragment.setStatus(status);
	}

	/**
	 * Refreshes the map with the flight's fields, passing true as the extra updateData argument.
	 */
	@Override
	public void onFlightRefresh(UtilFlight f) {
		if (flightMapFragment==null)
			Log.e(LOG_TAG, "Attempt to perform flight refresh when flightMap is null, this should never happen");
		else {
			Bundle arguments=new Bundle();
			f.populateBundle(arguments);
			flightMapFragment.updateData(arguments,true);
		}
	}
}
