/*
 * Runs the phone screen as five action-bar tabs, each backed by one fragment that is created once,
 * added to R.id.root under a tag, and then attached or detached as tabs change. onTabSelected and
 * onTabUnselected drive the load methods and record mSelectedTab, which is saved across recreation
 * and decides which fragment receives search data. A search intent launches SearchResults for a
 * result; the chosen value is stored in onActivityResult and handed to the current tab's fragment
 * in onResume. onResume also acts on intent extras: it can select a tab, open signup or login
 * once, or show a flight.
 */
package com.belnovia.flightview;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.fragments.Airports;
import com.belnovia.fragments.Home;
import com.belnovia.fragments.MyTrips;
import com.belnovia.fragments.Options;
import com.belnovia.fragments.TrackFlight;
import com.belnovia.fragments.listeners.HomeAddTripListener;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;

public class FlightViewPhoneActivity extends BaseAppCompatActivity implements ActionBar.TabListener,
		HomeAddTripListener {

	private static final String LOG_TAG = FlightViewPhoneActivity.class.getSimpleName();

	/**
	 * Request code that onActivityResult matches to recognise the SearchResults reply.
	 */
	private static final int ACTIVITY_SEARCH_RESULT = 1;
	

	public static final String SELECTED_TAB = "selected_tab";
	public static final String TAG_HOME = "home";
	public static final String TAG_TRACK = "trackflight";
	public static final String TAG_TRIPS = "trips";
	public static final String TAG_AIRPORTS = "airports";
	public static final String TAG_OPTIONS = "options";
	/**
	 * PAGE_ values equal the positions given to addTab, so they line up with tab.getPosition() and
	 * setSelectedNavigationItem.
	 */
	public static final int PAGE_HOME = 0;
	public static final int PAGE_MYTRIPS = 1;
	public static final int PAGE_TRACKFLIGHT = 2;
	public static final int PAGE_AIRPORTS = 3;
	public static final int PAGE_OPTIONS = 4;

	/**
	 * Starts on Track; a saved state in onCreate and every onTabSelected overwrite it.
	 */
	protected int mSelectedTab = PAGE_TRACKFLIGHT;
	
	/**
	 * Each cached fragment stays null until its tab is first shown, then holds the instance that
	 * is reattached on later selections.
	 */
	protected Home homeFragment = null;
	protected TrackFlight trackFlightFragment = null;
	protected Airports airportsFragment = null;
	protected MyTrips tripsFragment = null;
	protected Options optionsFragment = null;

	/**
	 * Set in onActivityResult and consumed once in onResume together with mSearchLookupData.
	 */
	protected boolean mShowAirportOptions = false;
	protected String mSearchLookupData = null;
	
	/**
	 * Keeps signup and login from opening more than once, and is saved so a recreated activity
	 * does not open them again.
	 */
	private boolean mSignupDisplayed = false;
	
	public FlightViewPhoneActivity() {
		skipAdActions = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_main_activity);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			setupToolbar(ab, "FlightView", true, false);
			
			View homeTab = createTabView(this, "Home", getResources().getDrawable(R.drawable.home));
			ab.addTab(ab.newTab()
					.setCustomView(homeTab)
					.setTabListener(this),0,false);
			View tripsTab = createTabView(this, "Trips", getResources().getDrawable(R.drawable.mytrips));
			ab.addTab(ab.newTab()
					.setCustomView(tripsTab)
					.setTabListener(this),1,false);
			View trackTab = createTabView(this, "Track", getResources().getDrawable(R.drawable.trackflight));
			ab.addTab(ab.newTab()
					.setCustomView(trackTab)
					.setTabListener(this),2,true);
			View airportsTab = createTabView(this, "Airports", getResources().getDrawable(R.drawable.airports));
			ab.addTab(ab.newTab()
					.setCustomView(airportsTab)
					.setTabListener(this),3,false);
			View optionsTab = createTabView(this, "Options", getResources().getDrawable(R.drawable.options));
			ab.addTab(ab.newTab()
					.setCustomView(optionsTab)
					.setTabListener(this),4,false);
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			// A -1 from getInt means no tab was saved, so the Track default stays.
			if (savedInstanceState != null) {
				// Restore value of members from saved state
				int tab = savedInstanceState.getInt(SELECTED_TAB, -1);
				if (tab != -1) {
					mSelectedTab = tab;
				}
				
				mSignupDisplayed = savedInstanceState.getBoolean("signupDisplayed", false);
			}
			
			// Selecting a tab fires onTabSelected, which loads its fragment; with no saved state
			// this shows PAGE_TRACKFLIGHT.
			ab.setSelectedNavigationItem(mSelectedTab);	
		}		
		
		Util.readPreferences(this);
		
		// This runs on every onCreate, so a logged-in user with an unconfirmed profile sees
		// ProfileConfirm each time the activity is created.
		if (Util.loggedIn(this) && !Util.isProfileConfirmed(this)) {
			Intent i = new Intent(this, ProfileConfirm.class);
			startActivity(i);
		}
	}
	
	@Override
	public void loadAdLayout() {
		super.loadAdLayout();
	}

	protected View createTabView(Context context, String text, Drawable icon)
	{
		// The view is inflated without a parent because the action bar takes it as the tab's
		// custom view.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_header_phone, null);
		view.setPadding(0,0,0,0);
		
	    TextView tabText = (TextView) view.findViewById(R.id.tabtext);
		tabText.setText(text);
		
		ImageView tabIcon = (ImageView) view.findViewById(R.id.tabicon);
		tabIcon.setImageDrawable(icon);
		
		return view;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Positions follow the addTab order; the fragment is queued on ft before mSelectedTab is
		// updated.
		switch (tab.getPosition()) {		
		case 0:
			loadHomeFragment(ft);
			mSelectedTab = 0;
			break;
		case 1:
			loadTripsFragment(ft);
			mSelectedTab = 1;
			break;
		case 2:
			loadTrackFragment(ft);
			mSelectedTab = 2;
			break;
		case 3:
			loadAirportsFragment(ft);
			mSelectedTab = 3;
			break;			
		case 4:
			loadOptionsFragment(ft);
			mSelectedTab = 4;
			break;
		default:
			break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Detaching keeps the fragment instance in the manager, so a later load method reattaches
		// it; the null check covers a tab that was never shown.
		switch (tab.getPosition()) {
		case 0:
			if (homeFragment != null) {
				ft.detach(homeFragment);
			}
			break;
		case 1:
			if (tripsFragment != null) {
				ft.detach(tripsFragment);
			}
			break;
		case 2:
			if (trackFlightFragment != null) {
				ft.detach(trackFlightFragment);
			}
			break;
		case 3:
			if (airportsFragment != null) {
				ft.detach(airportsFragment);
			}
			break;
		case 4:
			if (optionsFragment != null) {
				ft.detach(optionsFragment);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tapping the tab that is already selected does nothing.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * There are three cases: a cached fragment is reattached; otherwise one the fragment manager
	 * restored under TAG_HOME is adopted; otherwise a new one is added with that tag so later
	 * lookups find it instead of adding a duplicate.
	 */
	protected void loadHomeFragment(FragmentTransaction ft) {
		if (homeFragment == null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_HOME);
			if (f != null) {
				homeFragment = (Home) f;
				ft.attach(homeFragment);
			} else {
				homeFragment = new Home();			
				ft.add(R.id.root, homeFragment, TAG_HOME);
			}
		} else {
			ft.attach(homeFragment);
		}
	}

	protected void loadTrackFragment(FragmentTransaction ft) {	
		if (trackFlightFragment == null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_TRACK);
			if (f != null) {
				trackFlightFragment = (TrackFlight) f;
				ft.attach(trackFlightFragment);
			} else {
				trackFlightFragment = new TrackFlight();			
				ft.add(R.id.root, trackFlightFragment, TAG_TRACK);
			}
		} else {
			ft.attach(trackFlightFragment);
		}
	}
	
	protected void loadTripsFragment(FragmentTransaction ft) {
		if (tripsFragment == null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_TRIPS);
			if (f != null) {
				tripsFragment = (MyTrips) f;
				ft.attach(tripsFragment);
			} else {			
				tripsFragment = new MyTrips();			
				ft.add(R.id.root, tripsFragment, TAG_TRIPS);
			}
		} else {
			ft.attach(tripsFragment);
		}
	}
		
	protected void loadAirportsFragment(FragmentTransaction ft) {
		if (airportsFragment == null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_AIRPORTS);
			if (f != null) {
				airportsFragment = (Airports) f;
				ft.attach(airportsFragment);
			} else {
				airportsFragment = new Airports();			
				ft.add(R.id.root, airportsFragment, TAG_AIRPORTS);
			}
		} else {
			ft.attach(airportsFragment);
		}
	}
	
	protected void loadOptionsFragment(FragmentTransaction ft) {
		if (optionsFragment == null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_OPTIONS);
			if (f != null) {
				optionsFragment = (Options) f;
				ft.attach(optionsFragment);
			} else {
				optionsFragment = new Options();			
				ft.add(R.id.root, optionsFragment, TAG_OPTIONS);
			}
		} else {
			ft.attach(optionsFragment);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent lets onResume read the new extras through getIntent().
		setIntent(intent);
		handleIntent(intent);
	}

	protected void handleIntent(Intent intent) {
		if (intent != null) {
			Log.d(LOG_TAG, "handling intent: " + intent.getAction());
			// The query is forwarded to SearchResults, and the stored intent is cleared so
			// onResume does not act on it again.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				Intent searchIntent = new Intent(this, SearchResults.class);
				searchIntent.putExtra(SearchManager.QUERY, query);
		    	setIntent(null);
		    	Log.d(LOG_TAG, "starting search results activity with search string: " + query);
		    	startActivityForResult(searchIntent, ACTIVITY_SEARCH_RESULT);				
			} else if ("com.belnovia.search.SELECTED".equals(intent.getAction())) {
			    handleSearchIntent(intent);
			} else {
	            super.onNewIntent(intent);
	        }
	    }
	}
	
	protected void handleSearchIntent(Intent intent) {
		String data = intent.getDataString();
    	handleSearch(data);
    	setIntent(null);
	}
	
	protected void handleSearch(String data) {
		// Only the Track, Home and Airports tabs use the data; on Trips or Options it is dropped.
		// The selected tab's fragment field must already be set by onTabSelected.
		if (mSelectedTab == PAGE_TRACKFLIGHT) {
		    Log.d(LOG_TAG, "handling search intent for TrackFlight, data=" + data);
			trackFlightFragment.setSearchView(SearchType.getId(), data);
		} else if (mSelectedTab == PAGE_HOME) {
		    Log.d(LOG_TAG, "handling search intent for Home, data=" + data);
			homeFragment.setFavoriteAirport(data);
		} else if (mSelectedTab == PAGE_AIRPORTS) {
		    Log.d(LOG_TAG, "handling search intent for Airports, data=" + data);
			airportsFragment.airportOptions(data);
		}		
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_TAB, mSelectedTab);
		outState.putBoolean("signupDisplayed", mSignupDisplayed);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		
		case ACTIVITY_SEARCH_RESULT:
			if (resultCode == RESULT_OK) {
				// Only RESULT_OK stores a selection; it is applied in onResume, which runs after
				// this callback when the activity comes back.
				mSearchLookupData = data.getStringExtra("lookup_selection");
				mShowAirportOptions = true;
			}
			break;
		}
	}

	@Override
	public void onHomeAddTripSelected() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// Position 1 is PAGE_MYTRIPS, so this switches to the Trips tab.
			ab.setSelectedNavigationItem(1);
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();        

        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            Bundle extras = getIntent().getExtras();
        	
            // The extra is removed after use so later resumes do not force the same tab again.
            int tab = extras.getInt(SELECTED_TAB, -1);
            if (tab != -1) {
                getIntent().removeExtra(SELECTED_TAB);
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setSelectedNavigationItem(tab);
                }
            }
            
            // Signup is checked before login, and launching it sets mSignupDisplayed, so when both
            // extras are true only Signup opens.
            if (!mSignupDisplayed && extras.containsKey("signup") && extras.getBoolean("signup")) {
            	extras.remove("signup");
            	mSignupDisplayed = true;
            	Intent i = new Intent(this, Signup.class);
            	startActivity(i);
            }
            
            if (!mSignupDisplayed && extras.containsKey("login") && extras.getBoolean("login")) {
            	extras.remove("login");
            	mSignupDisplayed = true;
            	Intent i = new Intent(this, Login.class);
            	startActivity(i);
            }
            
            if (getIntent().getAction() != null && getIntent().getAction().equals("com.belnovia.SHOWFLIGHT"))
            {
            	// Clear the action so the flight is shown only once
            	setIntent (getIntent().setAction(null));

        		// UtilFlight is built from the extras and copies the flight into the SingleFlight
        		// intent through populateIntent.
        		UtilFlight flight = new UtilFlight(extras);
				Intent i = new Intent(this, SingleFlight.class);
				i = flight.populateIntent(i);

				startActivity(i);
            }
        }
 
        // The pending SearchResults selection is delivered once to whichever tab is current.
        if (mShowAirportOptions) {
        	mShowAirportOptions = false;
			handleSearch(mSearchLookupData);
        }
    }
}
