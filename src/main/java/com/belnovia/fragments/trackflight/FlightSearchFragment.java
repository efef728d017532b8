/*
 * Builds a two-tab flight search form, one tab for an airline and flight number and one for a
 * route, and turns the entered text into a query string for a FlightQuery. Entries are checked
 * against airline and airport search names from the local database, and each failed check opens a
 * ModalDialog instead of querying. The query reports back through mHandler: one flight goes
 * straight to the listener's onFlightSelected, and several flights are packed into extras for
 * onShowSearchResults. mQueryType decides which tab's fields searchFlights, setDepartsText and the
 * date picker use, and mOldQueryType brings it back after a sample search or a calendar visit. The
 * query and its progress dialog live in static fields, so a query started before a rotation can be
 * picked up again by the next instance in onCreate.
 */
package com.belnovia.fragments.trackflight;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.CalendarView;
import com.belnovia.flightview_free.FlightQuery;
import com.belnovia.flightview_free.FlightQueryInfo;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.HashMapParcel;
import com.belnovia.flightview_free.ModalDialog;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.SearchFlights;
import com.belnovia.flightview_free.SlashDashAutoCompleteTextView;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fragments.TrackFlight;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.fragments.listeners.TrackFlightEventListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.gcm.GCMEventHistory;
import com.belnovia.search.SearchType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own tab content factory and tab change listener, and it is also the item
 * listener for the time-of-day dialog list.
 */
public class FlightSearchFragment extends SherlockFragment implements TabHost.TabContentFactory, TabHost.OnTabChangeListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	
	public static final String TAG = "flight_search";
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
	/**
	 * Extra key read from a SEARCH_RESULT activity result; its value goes to setLookupSelection.
	 */
	public static final String LOOKUP_SELECTION = "lookup_selection";

	/**
	 * Logs go out under TrackFlight's simple class name rather than this fragment's name.
	 */
	private static final String LOG_TAG = TrackFlight.class.getSimpleName();
	
	/**
	 * Request codes that onActivityResult switches on; the departs row starts the calendar with
	 * ACTIVITY_CALENDAR.
	 */
	private static final int ACTIVITY_CALENDAR = 0;
	private static final int SEARCH_RESULT = 1;
	/**
	 * Sets the calendar's latest date (today plus 350 days) and the length of the label list in
	 * setDepartsText: 350 + 2 = 352 entries, from yesterday through today plus 350.
	 */
	private static final int MAX_LOOKUP_DAYS = 350;
	/**
	 * Static so that a query and its progress dialog outlive one fragment instance; onCreate of a
	 * new instance shows progress again and moves a still-running query onto its own handler.
	 */
	private static ProgressDialog mProgress = null;
	private static FlightQuery mQuery = null;
	
	/**
	 * Opened for reading just before each lookup and closed right after it; no connection is held
	 * between calls.
	 */
	private FlightViewDbHelper mDbHelper;
	private List<Map<String, String>> mAirportsList = null;
	// Query type: 0 = by flight number, 1 = by route, 2 = sample flight
	private int mQueryType = -1;
	/**
	 * Holds the tab's query type while a sample search or the calendar activity temporarily
	 * changes mQueryType, so it can be put back afterwards.
	 */
	private int mOldQueryType = -1;
	private TextView mByFlightTextView = null;
	private TextView mByRouteTextView = null;
	private SlashDashAutoCompleteTextView mAirlinesByRoute = null;
	private SlashDashAutoCompleteTextView mAirlinesByFlight = null;
	private EditText mFlightNumberText = null;
	private TextView mTimeOfDayText = null;
	private SlashDashAutoCompleteTextView mFromText = null;
	private SlashDashAutoCompleteTextView mToText = null;
	private Button mSearch = null;
	private TextView mDepartsTextByRoute = null;
	private TextView mDepartsTextByFlight = null;
	private Context mCtx = null;
	/**
	 * Stays null until onCreate sets it; afterwards it follows the offline state of the last
	 * finished query.
	 */
	private Boolean mOffline = null;
	private String mAirlineCode_byFlight = null;
	private String mAirlineCode_byRoute = null;
	private String mFlightNumber = null;
	/**
	 * Set from a day offset each time a query is built; the month is zero-based like
	 * Calendar.MONTH, so 0 means January.
	 */
	private Integer mDepMonth;
	private Integer mDepDay;
	private Integer mDepYear;
	private String mFrom = null;
	private String mTo = null;
	/**
	 * Day offset for the by-flight date, where 0 is yesterday and 1 is today. It is also the index
	 * into the labels built by setDepartsText.
	 */
	private Integer mDeparts_byFlight = 1;
	/**
	 * True sends the date as depdate and false sends it as arrdate; the label on screen reads
	 * departs or arrives to match.
	 */
	private boolean mDepartSelected_byFlight = true;
	private TextView mDepartsArrives_byFlight = null;
	/**
	 * Same meaning as the by-flight pair above, but kept separately for the route tab.
	 */
	private Integer mDeparts_byRoute = 1;
	private boolean mDepartSelected_byRoute = true;
	private TextView mDepartsArrives_byRoute = null;
	/**
	 * mTimeString is the label shown for the time of day. mTimeOfDay is the matching hhmm code
	 * sent as dephr, or null for the first entry.
	 */
	private CharSequence mTimeString = null;
	private String mTimeOfDay = null;
	/**
	 * The last query built by searchFlights; refreshes and network retries send it again as it is.
	 */
	private String mQueryString = null;
	private List<Map<String,String>> mAirlinesList = null;
	
	/**
	 * Set when the user cancels the progress dialog. The handler then skips result handling and
	 * clears the flag for the next search.
	 */
	private boolean mCancelled = false;
	
	protected TrackFlightEventListener mListener = null;
	protected StatusBarEventListener mStatusListener = null;
	protected ArrayAdapter<CharSequence> mTimesAdapter = null;
	
	/**
	 * Stays set on the instance, so a fragment whose view is rebuilt reopens on the last chosen
	 * tab.
	 */
	private String mSelectedTab = null;
	protected static final String TAG_TAB_BYNUMBER = "bynumber";
	protected static final String TAG_TAB_BYROUTE = "byroute";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Inflated without attaching; the framework adds the returned view to container itself.
        View v = inflater.inflate(R.layout.fragment_tabcontent_left, container, false);

        // Fragment should add to ActionBar
		setHasOptionsMenu(true);
		
		// The departs/arrives flags are restored here as well as in onCreate. Without a saved
		// value each keeps its default of true (departs).
		String key = "departselected_byflight";
		if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
			mDepartSelected_byFlight = savedInstanceState.getBoolean(key);					
		}
		key = "departselected_byroute";
		if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
			mDepartSelected_byRoute = savedInstanceState.getBoolean(key);					
		}

		// Must exist before the tabs are added: adding the first tab makes it current, which
		// builds its content through createTabContent, and that reads airlines from this helper.
		mDbHelper = new FlightViewDbHelper(getSherlockActivity());

		TabHost tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        tabHost.setup();
        
        // Tab for flight number information
        View infoTab = createTabView(v.getContext(), getString(R.string.byflight));
        // Both tabs use this fragment as their content factory, so each tab's view is built by
        // createTabContent with that tab's tag.
        tabHost.addTab(tabHost.newTabSpec(TAG_TAB_BYNUMBER).setIndicator(infoTab).setContent(this));

        // Tab for flight route information
        View detailsTab = createTabView(v.getContext(), getString(R.string.byroute));
        tabHost.addTab(tabHost.newTabSpec(TAG_TAB_BYROUTE).setIndicator(detailsTab).setContent(this));

        // Registered after both tabs are added, so selecting the first tab during addTab does not
        // reach onTabChanged.
        tabHost.setOnTabChangedListener(this);
        
        // mSelectedTab is non-null only when this instance has already shown a tab. Switching here
        // builds that tab if needed and calls onTabChanged, because the listener is now
        // registered.
        if (mSelectedTab != null) {
        	tabHost.setCurrentTabByTag(mSelectedTab);
        } else {
        	mSelectedTab = TAG_TAB_BYNUMBER;
        }
        mCtx=getActivity();
        
		return v;
	}

	/**
	 * Whenever a tab is chosen, the other tab's field text is copied into the cached fields so
	 * that setupByNumberView or setupByRouteView can put it back if the view is rebuilt. It also
	 * records the new query type and hides the keyboard.
	 */
	@Override
	public void onTabChanged(String s) {
		mSelectedTab = s;
		if (s.equals(TAG_TAB_BYROUTE)) {
			mQueryType = 1;
			hideKeyboard();
			// Leaving the flight tab is the only way onto the route tab, so these views already
			// exist here.
			mAirlineCode_byFlight = mAirlinesByFlight.getText().toString();
			mFlightNumber = mFlightNumberText.getText().toString();
		}
		else if (s.equals(TAG_TAB_BYNUMBER)) {
			mQueryType = 0;
			hideKeyboard();
			mFrom = mFromText.getText().toString();
			mTo = mToText.getText().toString();
			mAirlineCode_byRoute = mAirlinesByRoute.getText().toString();
			mTimeString = mTimeOfDayText.getText();
		}
	}
	
	/**
	 * Only the field that currently holds the input method has its keyboard hidden. The null
	 * checks matter because a tab's fields stay null until that tab has been built.
	 */
	protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (mAirlinesByFlight != null && mAirlinesByFlight.isInputMethodTarget()) {
        	imm.hideSoftInputFromWindow(mAirlinesByFlight.getWindowToken(), 0);
        }
        if (mFlightNumberText != null && mFlightNumberText.isInputMethodTarget()) {
        	imm.hideSoftInputFromWindow(mFlightNumberText.getWindowToken(), 0);
        }
        if (mFromText != null && mFromText.isInputMethodTarget()) {
        	imm.hideSoftInputFromWindow(mFromText.getWindowToken(), 0);
        }
        if (mToText != null && mToText.isInputMethodTarget()) {
        	imm.hideSoftInputFromWindow(mToText.getWindowToken(), 0);
        }
        if (mAirlinesByRoute != null && mAirlinesByRoute.isInputMethodTarget()) {
        	imm.hideSoftInputFromWindow(mAirlinesByRoute.getWindowToken(), 0);
        }
	}
	
	/**
	 * The host activity must implement both listener interfaces. If it does not, attaching fails
	 * at once with a ClassCastException whose message names the missing interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (TrackFlightEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement TrackFlightEventListener");
		}
		try {
			mStatusListener = (StatusBarEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
		}
	}
	
	/**
	 * Builds the view shown on a tab, a label inside the tabs_header_left layout. With a null
	 * parent the root's XML layout params are not applied, and the padding is zeroed so the label
	 * fills the indicator.
	 */
	protected View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_header_left, null);
        view.setPadding(0, 0, 0, 0);
        TextView tabText = (TextView) view.findViewById(R.id.tabsText);
        tabText.setText(text);
        return view;
    }
	  
	/**
	 * This will be called when we've clicked on a tab.
	 * Inflate (create) its view and set up the fields as appropriate.
	 * @param tag defines whether we're selecting by route or by flight number
	 */
	@Override
	public View createTabContent(String tag) {
		// Both tab layouts are built by the same code below. A new airline adapter and a new set
		// of shared listeners are made on each call.
		Activity activity = getActivity();
		View view = null;
		
		if (tag.equals(TAG_TAB_BYROUTE)) {
			view = LayoutInflater.from(activity).inflate(R.layout.fragment_flight_byroute, null);
		} else if (tag.equals(TAG_TAB_BYNUMBER)) {
			view = LayoutInflater.from(activity).inflate(R.layout.fragment_flight_bynumber, null);
		}

        // Enter on a hardware keyboard arrives with action id 0 (EditorInfo.IME_NULL). On key-up
        // the first dropdown row is highlighted. Returning true consumes both the down and up
        // events; other actions pass through to the default handling.
        TextView.OnEditorActionListener enterToValidate = new TextView.OnEditorActionListener() {
        	/** Captures pressing enter in a field and
        	 * selecting the top item in the dropdown
        	 */
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		if (actionId == 0) {
        			if (event.getAction() == KeyEvent.ACTION_UP) {
        				AutoCompleteTextView auto = (AutoCompleteTextView) v;
        				auto.setListSelection(0);
        			}
        			return true;
        		} else {
        			return false;
        		}
        	}
        };
        
        // The airline search names are read once for each tab build and feed the airline field on
        // either tab.
        mDbHelper.openRead();
		mAirlinesList = mDbHelper.fetchAllAirlineSearchnamesList();
        mDbHelper.closeRead();
								
        // Airlines adapter shared by airline fields (mAirlinesByFlight, mAirlinesByRoute)
        String[] from = new String[] {"searchname"};
        int[] to = new int[] {android.R.id.text1};
		SimpleAdapter airlinesAdapter = new SimpleAdapter(activity, mAirlinesList, R.layout.autocomplete_item, from, to);

        // Set up the lookup button to bring up airline search dialog
        ImageView lookup = (ImageView) view.findViewById(R.id.airlineLookup);
        // The layouts without this button return null here, so the check keeps them from failing.
        if (lookup != null) {
        	lookup.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// SearchType is a shared value that setLookupSelection reads later to decide
        			// which field gets the chosen suggestion; 0 means the airline field.
        			SearchType.setValue(0);	// airline lookup
        			getActivity().onSearchRequested();
        		}
        	});
        }
        
        // Set up the 'departs' row
        View departsLayout = view.findViewById(R.id.departs);
        // The whole departs row and its text view (wired in the tab setup methods) both open the
        // same calendar picker.
        departsLayout.setOnClickListener(mDepartsOnClick);
        
        // Set up the search button
        mSearch = (Button) view.findViewById(R.id.search);
        mSearch.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v) {
        		searchFlights();	
        	}
        });
        
        // Set up the sample flights arrow
        TextView sample = (TextView)view.findViewById(R.id.sample);
        // Only layouts that contain the sample link set this listener.
        if (sample != null) {
        	sample.setOnClickListener(new View.OnClickListener() {
        		
                public void onClick(View v) {
                	// The current type is saved so the handler can restore it once the sample
                	// search finishes or is cancelled. Type 2 makes searchFlights build a
                	// random-flight query.
                	mOldQueryType = mQueryType;
                	mQueryType = 2;
            		searchFlights();
                }
            });
        }
        
		// The tab-specific setup runs last because it uses the airline adapter and the enter
		// handler built above.
		if (tag.equals(TAG_TAB_BYROUTE)) {
			// Get active views and set up 'by route' tab field listeners
			setupByRouteView(view, enterToValidate, airlinesAdapter);
		} else if (tag.equals(TAG_TAB_BYNUMBER)) {
			// Get active views and set up 'by number' tab field listeners
			setupByNumberView(view, enterToValidate, airlinesAdapter);
		}
		
		return view;
	}

	/**
	 * Wires the route tab. Airline, From and To each get autocomplete, a focus listener that sets
	 * SearchType (0 airline, 1 departure, 2 arrival, matching setLookupSelection) and an optional
	 * lookup button. Text cached from an earlier view (mAirlineCode_byRoute, mFrom, mTo,
	 * mTimeString) is put back.
	 */
	protected void setupByRouteView(View view, TextView.OnEditorActionListener enterToValidate, SimpleAdapter airlinesAdapter) {
		Activity activity = getActivity();
		
		// Get and hide the 'Track by Route' field
		View titleView = view.findViewById(R.id.trackbyroute);
		if (titleView != null) {
			titleView.setVisibility(View.GONE);
		}
		
		// Set the query type
		mQueryType = 1;

		// Set up the Airlines by Route field
		mAirlinesByRoute = (SlashDashAutoCompleteTextView) view.findViewById(R.id.airlineByRoute);
		mAirlinesByRoute.setAdapter(airlinesAdapter);
		mAirlinesByRoute.setOnEditorActionListener(enterToValidate);		
		mAirlinesByRoute.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAirlinesByRoute.setListSelection(position);	// Set the selection to the item position
				mAirlinesByRoute.dismissDropDown();	// Dismiss the drop down after selection
			}
		});
		
		// Set this field for Airline Lookup when we focus on it
		mAirlinesByRoute.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(0);
				}
			}
		});

		// Hide soft keyboard
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mAirlinesByRoute.isInputMethodTarget()) {
        	imm.hideSoftInputFromWindow(mAirlinesByRoute.getWindowToken(), 0);
        }

        // Set the hint text for the airline field
        mAirlinesByRoute.setHint(R.string.optional);

        // Set the text value if we had one set from before
        if (mAirlineCode_byRoute != null) {
        	mAirlinesByRoute.setText(mAirlineCode_byRoute);
        }

        // Airports adapter shared by the 'From' and 'To' fields
        mDbHelper.openRead();
		mAirportsList = mDbHelper.fetchAllAirportSearchnamesList();
        mDbHelper.closeRead();

        String[] from = new String[] {"searchname"};
        int[] to = new int[] {android.R.id.text1};
        SimpleAdapter airportsAdapter = new SimpleAdapter(activity, mAirportsList, android.R.layout.simple_list_item_1, from, to);
		
		// Set up the 'From' field
        mFromText = (SlashDashAutoCompleteTextView) view.findViewById(R.id.from);
        mFromText.setAdapter(airportsAdapter);
        mFromText.setOnEditorActionListener(enterToValidate);
        mFromText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mFromText.setListSelection(position);	// Set the selection to the item position
				mFromText.dismissDropDown();	// Dismiss the drop down after selection
			}
		});

		// Set this field for departure Airport Lookup when we focus on it
        mFromText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(1);
				}
			}
		});

        if (mFrom != null) {
        	mFromText.setText(mFrom);
        }
        
        // Set up the lookup button for the departure airport
        ImageView fromLookup = (ImageView) view.findViewById(R.id.fromLookup);
        if (fromLookup != null) {
        	fromLookup.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			SearchType.setValue(1);
        			getActivity().onSearchRequested();
        		}
        	});
        }
        
		// Set up the 'To' field
        mToText = (SlashDashAutoCompleteTextView) view.findViewById(R.id.to);
        mToText.setAdapter(airportsAdapter);
        mToText.setOnEditorActionListener(enterToValidate);
        mToText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mToText.setListSelection(position);	// Set the selection to the item position
				mToText.dismissDropDown();	// Dismiss the drop down after selection
			}
		});

		// Set this field for arrival Airport Lookup when we focus on it
        mToText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(2);
				}
			}
		});
        if (mTo != null) {
        	mToText.setText(mTo);
        }
        
        // Set up the lookup button for the arrival airport
        ImageView toLookup = (ImageView) view.findViewById(R.id.toLookup);
        if (toLookup != null) {
        	toLookup.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			SearchType.setValue(2);
        			getActivity().onSearchRequested();
        		}
        	});
        }
        
        // Set up the time of day row
        mTimesAdapter = new ArrayAdapter<CharSequence>(activity, R.layout.timeofday_chooser_row);
        String[] timeStrings = getResources().getStringArray(R.array.timesofday);
        for (int i = 0; i < timeStrings.length; i++) {
        	mTimesAdapter.add(timeStrings[i]);
        }
        mTimeOfDayText = (TextView) view.findViewById(R.id.timeofday);
        if (mTimeOfDayText != null) {
        	mTimeOfDayText.setOnClickListener(mTimeOfDayOnClick);
        }
        // mTimeString comes from a saved state or from leaving this tab earlier; otherwise the
        // first label is used, which sends no dephr.
        if (mTimeString == null) {
        	// By default the first time of day is selected
        	setTimeOfDay(timeStrings[0]);
        } else {
        	setTimeOfDay(mTimeString);
        }
        
        // Set up the departs row
        mDepartsTextByRoute = (TextView) view.findViewById(R.id.departstext);		
        mDepartsTextByRoute.setOnClickListener(mDepartsOnClick);
        setDepartsText();
        
        // Set up the 'departs/arrives' selection
        mDepartsArrives_byRoute = (TextView) view.findViewById(R.id.departsarrives);
        // Shows the departs/arrives choice that was restored or picked in the calendar.
        if (mDepartSelected_byRoute) 
    		mDepartsArrives_byRoute.setText(getString(R.string.departs));
    	else 
    		mDepartsArrives_byRoute.setText(getString(R.string.arrives));
        
		hideKeyboard();
	}

	/**
	 * Matches the label against R.array.timesofday by position and stores the hour code. For
	 * example, a label equal to entry 2 gives "1130", and entry 0 gives null, so no dephr is sent.
	 * A label that matches none of the first seven entries leaves mTimeOfDay unchanged but is
	 * still shown.
	 */
	protected void setTimeOfDay(CharSequence value) {
		if (value == null) {
			return; // Reject null value
		}

		String[] timesOfDay = getResources().getStringArray(R.array.timesofday);
		if (value.equals(timesOfDay[0])) {
			mTimeOfDay = null;
		} else if (value.equals(timesOfDay[1])) {
			mTimeOfDay = "0800";
		} else if (value.equals(timesOfDay[2])) {
			mTimeOfDay = "1130";
		} else if (value.equals(timesOfDay[3])) {
			mTimeOfDay = "1500";
		} else if (value.equals(timesOfDay[4])) {
			mTimeOfDay = "1900";
		} else if (value.equals(timesOfDay[5])) {
			mTimeOfDay = "2030";
		} else if (value.equals(timesOfDay[6])) {
			mTimeOfDay = "0300";
		}

		// mTimeOfDayText may be null, so check it first
		if (mTimeOfDayText != null) {
			mTimeOfDayText.setText(value);
		}
	}

	/**
	 * Wires the flight tab: the flight number field, the airline autocomplete with its lookup
	 * focus listener, the departs label and the departs/arrives text. Cached text from an earlier
	 * view is put back.
	 */
	protected void setupByNumberView(View view, TextView.OnEditorActionListener enterToValidate, SimpleAdapter airlinesAdapter) {
		// Get and hide the 'Track by Flight' field
		View titleView = view.findViewById(R.id.trackbyflight);
		if (titleView != null) {
			titleView.setVisibility(View.GONE);
		}

		// Set the query type
		mQueryType = 0;
		
		// Set up the flight number field
		mFlightNumberText = (EditText) view.findViewById(R.id.flightnumber);
        if (mFlightNumber != null) {
        	mFlightNumberText.setText(mFlightNumber);
        }
        
        // Set up the airline field
        mAirlinesByFlight = (SlashDashAutoCompleteTextView) view.findViewById(R.id.airline);
		mAirlinesByFlight.setAdapter(airlinesAdapter);
		mAirlinesByFlight.setOnEditorActionListener(enterToValidate);		
		mAirlinesByFlight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAirlinesByFlight.setListSelection(position);	// Set the selection to the item position
				mAirlinesByFlight.dismissDropDown();	// Dismiss the drop down after selection
			}
		});
				
		// Set this field for Airline Lookup when we focus on it
		mAirlinesByFlight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(0);
				}
			}
		});

		// Set the hint text for the airline field
		mAirlinesByFlight.setHint(R.string.required);

		// Set the text value if we had one set from before
        if (mAirlineCode_byFlight != null) {
        	mAirlinesByFlight.setText(mAirlineCode_byFlight);
        }
        
        // Set up the departs row
        mDepartsTextByFlight = (TextView) view.findViewById(R.id.departstext);		
        mDepartsTextByFlight.setOnClickListener(mDepartsOnClick);
        setDepartsText();

        // Set up the "departs" or "arrives" option
        mDepartsArrives_byFlight = (TextView) view.findViewById(R.id.departsarrives);
        if (mDepartSelected_byFlight) 
    		mDepartsArrives_byFlight.setText(getString(R.string.departs));
    	else 
    		mDepartsArrives_byFlight.setText(getString(R.string.arrives));
        
		hideKeyboard();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is a new empty Bundle, so the lookups below that fall back on it give the defaults
		// false and 0.
		Bundle extras = new Bundle();
		
		// A non-null value means this instance already ran onCreate, so the offline flag is kept.
		// Otherwise a saved value wins over the default.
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

        // Order of sources: saved state, then the empty bundle (which gives 0). Any result of -1
        // or 2 becomes 0, so a sample search is never resumed.
        if (mQueryType == -1) {
                mQueryType = (savedInstanceState != null) ? savedInstanceState.getInt("querytype") : -1;
        }
        if (mQueryType == -1) {
                mQueryType = (extras != null) ? extras.getInt("querytype") : -1;
        }
        if ((mQueryType == -1) ||
                (mQueryType == 2)) {
                mQueryType = 0;
        }
		
		// Handle rotate here:
		if (savedInstanceState != null) {
			String key;
			key = "airline_byflight";
			if (savedInstanceState.containsKey(key)) {
				mAirlineCode_byFlight = savedInstanceState.getString(key);					
			}
			key = "airline_byroute";
			if (savedInstanceState.containsKey(key)) {
				mAirlineCode_byRoute = savedInstanceState.getString(key);					
			}
			key = "flightnumber";
			if (savedInstanceState.containsKey(key)) {
				mFlightNumber = savedInstanceState.getString(key);					
			}				
			// The offset is turned back into a date counted from today, so offset 1 means today on
			// the day of the restore. Both this branch and the route branch write the same date
			// fields, so the route values win when both keys exist; searchFlights recomputes them
			// before each query anyway.
			key = "departs_byflight";
			if (savedInstanceState.containsKey(key)) {
				mDeparts_byFlight = savedInstanceState.getInt(key);
				Calendar departs = new GregorianCalendar();
				departs.add(Calendar.DATE, mDeparts_byFlight.intValue()-1);
				mDepYear = departs.get(Calendar.YEAR);
				mDepMonth = departs.get(Calendar.MONTH);
				mDepDay = departs.get(Calendar.DATE);
			}		
			key = "departselected_byflight";
			if (savedInstanceState.containsKey(key)) {
				mDepartSelected_byFlight = savedInstanceState.getBoolean(key,true);					
			}	
			key = "departs_byroute";
			if (savedInstanceState.containsKey(key)) {
				mDeparts_byRoute = savedInstanceState.getInt(key);
				Calendar departs = new GregorianCalendar();
				departs.add(Calendar.DATE, mDeparts_byRoute.intValue()-1);
				mDepYear = departs.get(Calendar.YEAR);
				mDepMonth = departs.get(Calendar.MONTH);
				mDepDay = departs.get(Calendar.DATE);
			}		
			key = "departselected_byroute";
			if (savedInstanceState.containsKey(key)) {
				mDepartSelected_byRoute = savedInstanceState.getBoolean(key,true);					
			}	
			key = "depart";
			if (savedInstanceState.containsKey(key)) {
				mFrom = savedInstanceState.getString(key);					
			}	
			key = "arrive";
			if (savedInstanceState.containsKey(key)) {
				mTo = savedInstanceState.getString(key);					
			}	
			key = "timeofday";
			if (savedInstanceState.containsKey(key)) {
				mTimeString = savedInstanceState.getString(key);					
			}	
		}
				
		// A static query from an earlier instance that is still running gets a new progress
		// dialog, and its messages are sent to this instance's handler.
		if (mQuery != null && mQuery.isRunning()) {
			this.initProgress();
			mQuery.setHandler(this.mHandler);
		}
	}

	/**
	 * Rebuilds all 352 day labels, starting yesterday, so that a list index equals the stored day
	 * offset. Index 0 reads "Yesterday, ", 1 "Today, ", 2 "Tomorrow, ", and later entries use
	 * Util's day-of-week abbreviation, each followed by a month-and-day date with no year.
	 */
	private void setDepartsText() {
		ArrayAdapter<CharSequence> dates = new ArrayAdapter<CharSequence>(getActivity(),R.layout.spinner);
		dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Calendar cal = new GregorianCalendar();
		// Starting one day back is what makes offset 0 mean yesterday and offset 1 mean today.
		cal.add(Calendar.DAY_OF_MONTH,-1);
		
		for(int i = 0; i < MAX_LOOKUP_DAYS + 2; i++) {

			StringBuilder sb = new StringBuilder();

			switch (i) {
				case 0: 
					sb.append("Yesterday, ");
					break;
				case 1: 
					sb.append("Today, ");
					break;
				case 2: 
					sb.append("Tomorrow, ");
					break;
				default:
					sb.append(Util.getDayOfWeekAbbrev(cal.get(Calendar.DAY_OF_WEEK)) + ", ");
					break;
			}
			
			sb.append(DateUtils.formatDateTime(getActivity(), cal.getTimeInMillis(), 
			DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
			
			dates.add(sb.toString());
			// Moves the calendar one day forward for each label.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// mQueryType picks which tab's label is updated, so callers set it to that tab first. An
		// offset outside 0 to 351 leaves the label as it was.
		if (mQueryType == 0) {
			if ((mDeparts_byFlight != null) && (mDeparts_byFlight.intValue() < dates.getCount()) && (mDeparts_byFlight.intValue() >= 0)) {
				mDepartsTextByFlight.setText(dates.getItem(mDeparts_byFlight.intValue()));
			}
		} else {
			if ((mDeparts_byRoute != null) && (mDeparts_byRoute.intValue() < dates.getCount()) && (mDeparts_byRoute.intValue() >= 0)) {
				mDepartsTextByRoute.setText(dates.getItem(mDeparts_byRoute.intValue()));
			}
		}			
	}
	
	 /**
	  * Kept in a field so that onItemClick can close the dialog after a row is chosen.
	  */
	 protected Dialog mTimeOfDayDialog = null;

	/**
	 * Handle a time of day selection from a dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// `which` param is the zero based index of the row selected
		handleTimeOfDaySelection(which);
	}
	
	/**
	 * Handle result of our selection dialog called from mTimeOfDayOnClick below.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog exists only after the time-of-day row has been tapped, hence the null check.
		if (mTimeOfDayDialog != null) {
			mTimeOfDayDialog.dismiss();
		}
		handleTimeOfDaySelection(position);
	}
	
	/**
	 * Looks up the label by row position in mTimesAdapter, which is built only with the route tab,
	 * and then applies it through setTimeOfDay.
	 */
	protected void handleTimeOfDaySelection(final int selected) {		
		// Set mTimeString and set mTimeOfDay as appropriate
		mTimeString = mTimesAdapter.getItem(selected);
		setTimeOfDay(mTimeString);
	}
	
	// Click listener for the time of day
	private View.OnClickListener mTimeOfDayOnClick = new View.OnClickListener() {
		// A new dialog is built on every tap, using mCtx and listing mTimesAdapter. This fragment
		// is the list's item listener, so the chosen position reaches onItemClick.
		public void onClick(View v) {
			
			// Dialog to choose a time of day
			mTimeOfDayDialog = new Dialog(mCtx, R.style.Dialog); 
			mTimeOfDayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mTimeOfDayDialog.setContentView(R.layout.dialog_listview);

			ListView list = (ListView) mTimeOfDayDialog.findViewById(R.id.list);		
			
			list.setAdapter(mTimesAdapter);
			list.setOnItemClickListener(FlightSearchFragment.this);

			// The width is fixed in pixels and the height wraps the list.
			mTimeOfDayDialog.getWindow().setLayout(375, WindowManager.LayoutParams.WRAP_CONTENT);	
			mTimeOfDayDialog.show();
		}
	};
	
	/**
	 * Sends mQueryString again without checking the fields. A new FlightQuery replaces the static
	 * one and reports to mHandler, the same way searchFlights does.
	 */
	public void handleRefreshAction() {
		mStatusListener.onSetStatus(getString(R.string.updating));	
		initProgress();
		mQuery = new FlightQuery(mCtx,mQueryString,mHandler, new FlightQueryInfo(true));
	}
	
	/**
	 * Reads the fields of the tab given by mQueryType, checks them, and stores the parsed codes in
	 * fields that the handler later puts into the results extras. Each failed check opens a
	 * ModalDialog and returns before any query starts. On success the parameters go through
	 * Util.getQuery and a new FlightQuery is started.
	 */
	private void searchFlights() {
		if (mQueryType == 0) {
			// Handle the 'byflight' query type here:
			// 
			String airline = mAirlinesByFlight.getText().toString().trim();
			// All whitespace is removed from the flight number, while the airline text is only
			// trimmed at its ends.
			mFlightNumber = Util.removeWhiteSpace(mFlightNumberText.getText().toString());

			// Do the error checking first before anything else
			if ((airline == null || airline.equals("")) && (mFlightNumber == null || mFlightNumber.equals(""))) {	
				Intent dlg = new Intent(mCtx, ModalDialog.class);
				dlg.putExtra("message", "Please enter an airline and flight number.");
				dlg.putExtra("button", "OK");
				startActivity(dlg);
				return;
			} 
			
			// Text longer than two characters is read as a code followed by a name: a space at
			// index 2 gives a two-letter code and a space at index 3 gives a three-letter code.
			// For example, "AB 123" gives "AB". If neither index holds a space, the code field
			// keeps the value it already had.
			if (airline.length() > 2) {
				if (airline.charAt(2) == ' ') {
					mAirlineCode_byFlight = airline.substring(0,2).trim();
				} else if (airline.length() > 3) {
					if (airline.charAt(3) == ' ') {
						mAirlineCode_byFlight = airline.substring(0,3).trim();
					}	
				} 

				// Check our database for this airline code
				mDbHelper.openRead();
				String airlineName = mDbHelper.fetchAirlineSearchName(mAirlineCode_byFlight);
				mDbHelper.closeRead();
				
				// A code with no search name in the database, or an empty one, is rejected.
				if (airlineName == null || airlineName.equals("")) {
					// Not found in the database,
					// or no search name associated with that airline code.
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message", "The airline entered is invalid. Please enter it again.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return; 
				}
				
				// When the text is not exactly the stored search name: digits after the code are
				// taken as the flight number (for "AB 123" the rest "123" goes in front of the
				// flight number field). Exactly three characters become the code. Longer text must
				// share its first four characters with the stored name, ignoring case. Anything
				// else is invalid.
				if (!airlineName.equals(airline)) {
					// We do not have an exact match of the airline search name
					String flightNumber = airline.substring((airline.length() > 3 && airline.charAt(3) == ' ') ? 3 : 2).trim();

					if (flightNumber.matches("\\d+")) {
						// Writes the bare code back into the lookup field that SearchType
						// currently points to, so the field no longer shows the digits.
						setLookupSelection(mAirlineCode_byFlight);
						mFlightNumber = flightNumber + mFlightNumber;
					} else if (airline.length() == 3) {
						mAirlineCode_byFlight = airline;
					} else if (airline.length() > 3 && airlineName.length() > 3) {
						if (!airlineName.substring(0,4).equalsIgnoreCase(airline.substring(0,4))) {
							Intent dlg = new Intent(mCtx, ModalDialog.class);
							dlg.putExtra("message", "The airline entered is invalid. Please enter it again.");
							dlg.putExtra("button", "OK");
							startActivity(dlg);
							return; 
						}
					} else {
						Intent dlg = new Intent(mCtx, ModalDialog.class);
						dlg.putExtra("message", "The airline entered is invalid. Please enter it again.");
						dlg.putExtra("button", "OK");
						startActivity(dlg);
						return; 
					}
				}
			} else {
				// Airline text of two characters or fewer is used as the code as it is. An empty
				// airline is refused only when the flight number is all digits, so an empty
				// airline with number "AB123" passes with an empty code and gives acid=AB123.
				if ((airline == null || airline.equals("")) && mFlightNumber.matches("\\d+")) {
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message", "Please enter an airline.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return;						
				}	
				
				mAirlineCode_byFlight = airline;
			}

			
			// Reached after the airline checks, so digits taken from the airline text already
			// count as a flight number here.
			if (mFlightNumber == null || mFlightNumber.equals("")) {
				// They're missing a flight number, catch that now before we 
				// try to query the server:
				Intent dlg = new Intent(mCtx, ModalDialog.class);
				dlg.putExtra("message","Please enter a flight number.");
				dlg.putExtra("button", "OK");
				startActivity(dlg);
				return;
			} 
						
			// Offset 1 is today, so the date added is offset minus 1 days. For offset 0 the date
			// is yesterday.
			Calendar departs = new GregorianCalendar();			
			departs.add(Calendar.DATE, mDeparts_byFlight.intValue()-1);
			mDepYear = departs.get(Calendar.YEAR);
			mDepMonth = departs.get(Calendar.MONTH);
			mDepDay = departs.get(Calendar.DATE);

			StringBuilder uriBuilder = new StringBuilder();

			// The code and number are joined with no separator, so "AB" and "123" give acid=AB123.
			uriBuilder.append("?acid=").append(mAirlineCode_byFlight).append(mFlightNumber);
			if (mDepartSelected_byFlight) 
				uriBuilder.append("&depdate=");
			else
				uriBuilder.append("&arrdate=");
			uriBuilder.append(mDepYear);
			// Calendar months are zero-based
			if (mDepMonth + 1 < 10) {
				uriBuilder.append("0");
			}
			uriBuilder.append(mDepMonth + 1);
			if (mDepDay < 10) {
				uriBuilder.append("0");
			}
			uriBuilder.append(mDepDay);

			mQueryString = Util.getQuery(mCtx, uriBuilder.toString());
			Log.d("TrackFlight", "query url: " + mQueryString);
		} else if (mQueryType == 1) {
			// Handle the 'byroute' query type here:
			// 									
			String from = mFromText.getText().toString().trim();
			String to = mToText.getText().toString().trim();
			String airline = mAirlinesByRoute.getText().toString().trim();

			// Do the error checking first before anything else
			if ((airline == null || airline.equals("")) && (from == null || from.equals(""))		    
					&& (to == null || to.equals(""))) {
				Intent dlg = new Intent(mCtx, ModalDialog.class);
				dlg.putExtra("message", "Please enter departure and arrival airports.");
				dlg.putExtra("button", "OK");
				startActivity(dlg);
				return;
			} 

			// Now the departure airport code :
			if (from.length() > 3) {
				mFrom = from.substring(0,3).trim();

				// Check our database for this airport code
				mDbHelper.openRead();
				String fromName = mDbHelper.fetchAirportSearchName(mFrom);
				mDbHelper.closeRead();
				
				if (fromName == null) {
					// Not found in the database,
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message", "The departure airport entered is invalid. Please enter it again.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return; 
				}
					
				// Invalid airport code entered if either these are true:
				// 1. no match in the db for the entered code
				// 2. the airport name is too short for the entered data to match
				//    or the first five letters of the stored match differ from the entered code.
				if (from.length() == 4) {
					mFrom = from;
				} else if (from.length() > 4 && fromName.length() > 4) {
					if (!fromName.substring(0,5).equalsIgnoreCase(from.substring(0,5))) {
						Intent dlg = new Intent(mCtx, ModalDialog.class);
						dlg.putExtra("message", "The departure airport entered is invalid. Please enter it again.");
						dlg.putExtra("button", "OK");
						startActivity(dlg);
						return; 
					}
				} else {
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message", "The departure airport entered is invalid. Please enter it again.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return; 
				}
			} else {
				// no from airport entered
				if (from == null || from.equals("")) {
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message","Please enter a departure airport.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return;
				} else if (from.length() < 3) {
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message", "The departure airport entered is invalid. Please enter it again.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return; 
				} else {
					mFrom = from;
				}
			}

			// Now the arrival airport code:				
			if (to.length() > 3) {
				// Same prefix and database rules as the departure airport.
				mTo = to.substring(0,3).trim();

				// Check our database for this airport code
				mDbHelper.openRead();
				String toName = mDbHelper.fetchAirportSearchName(mTo);
				mDbHelper.closeRead();
				
				if (toName == null) {
					// Not found in the database,
					// or no search name associated with that airport code.
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message", "The arrival airport entered is invalid. Please enter it again.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return; 
				}
					
				// Invalid airport code entered if either these are true:
				// 1. no match in the db for the entered code
				// 2. the airport name is too short for the entered data to match
				//    or the first five letters of the stored match differ from the entered code.
				if (!toName.equals(to)) {				
					// We do not have an exact match of the airport search name
					if (to.length() == 4) {
						mTo = to;
					} else if (to.length() > 4 && toName.length() > 4) {
						if (!toName.substring(0,5).equalsIgnoreCase(to.substring(0,5))) {
							Intent dlg = new Intent(mCtx, ModalDialog.class);
							dlg.putExtra("message", "The arrival airport entered is invalid. Please enter it again.");
							dlg.putExtra("button", "OK");
							startActivity(dlg);
							return; 
						}
					} else {
						Intent dlg = new Intent(mCtx, ModalDialog.class);
						dlg.putExtra("message", "The arrival airport entered is invalid. Please enter it again.");
						dlg.putExtra("button", "OK");
						startActivity(dlg);
						return; 
					}
				}
			} else {
			
				// Same length rules as the departure airport: empty or shorter than three
				// characters is refused, and three characters are used without a lookup.
				if (to == null || to.equals("")) {
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message","Please enter an arrival airport.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return;
				} else if (to.length() < 3) {
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message", "The arrival airport entered is invalid. Please enter it again.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return; 
				} else {
					mTo = to;
				}
			}
					
			// Now the optional airline code
			if (airline.length() > 2) {
				if (airline.charAt(2) == ' ') {
					mAirlineCode_byRoute = airline.substring(0,2).trim();
				} else if (airline.length() > 3) {
					if (airline.charAt(3) == ' ') {
						mAirlineCode_byRoute = airline.substring(0,3).trim();
					}	
				} 

				// Check our database for this airline code
				mDbHelper.openRead();
				String airlineName = mDbHelper.fetchAirlineSearchName(mAirlineCode_byRoute);
				mDbHelper.closeRead();
				
				if (airlineName == null || airlineName.equals("")) {
					// Not found in the database,
					// or no search name associated with that airline code.
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message", "The airline entered is invalid. Please enter it again.");
					dlg.putExtra("button", "OK");
					startActivity(dlg);
					return; 
				}
				
				if (!airlineName.equals(airline)) {
					// We do not have an exact match of the airline search name
					if (airline.length() == 3) {
						mAirlineCode_byRoute = airline;
					} else if (airline.length() > 3 && airlineName.length() > 3) {
						if (!airlineName.substring(0,4).equalsIgnoreCase(airline.substring(0,4))) {
							Intent dlg = new Intent(mCtx, ModalDialog.class);
							dlg.putExtra("message", "The airline entered is invalid. Please enter it again.");
							dlg.putExtra("button", "OK");
							startActivity(dlg);
							return; 
						}
					} else {
						Intent dlg = new Intent(mCtx, ModalDialog.class);
						dlg.putExtra("message", "The airline entered is invalid. Please enter it again.");
						dlg.putExtra("button", "OK");
						startActivity(dlg);
						return; 
					}
				}
			} else {
				// Short or empty airline text is used as it is.
				mAirlineCode_byRoute = airline;	
			}
				
			Calendar departs = new GregorianCalendar();			
			departs.add(Calendar.DATE, mDeparts_byRoute.intValue()-1);
			mDepYear = departs.get(Calendar.YEAR);
			mDepMonth = departs.get(Calendar.MONTH);
			mDepDay = departs.get(Calendar.DATE);

			StringBuilder uriBuilder = new StringBuilder();

			// Builds depap and arrap, the optional al filter, then depdate or arrdate as yyyymmdd,
			// and dephr only when a time other than the first is chosen.
			uriBuilder.append("?depap=").append(mFrom);
			uriBuilder.append("&arrap=").append(mTo);
			if (mAirlineCode_byRoute != null) {
				uriBuilder.append("&al=").append(mAirlineCode_byRoute);
			}
			if (mDepartSelected_byRoute) 
				uriBuilder.append("&depdate=");
			else
				uriBuilder.append("&arrdate=");
			uriBuilder.append(mDepYear);
			// Calendar months are zero-based
			if (mDepMonth + 1 < 10) {
				uriBuilder.append("0");
			}
			uriBuilder.append(mDepMonth + 1);
			if (mDepDay < 10) {
				uriBuilder.append("0");
			}
			uriBuilder.append(mDepDay);
			if (mTimeOfDay != null) {
				uriBuilder.append("&dephr=").append(mTimeOfDay);
			}

			mQueryString = Util.getQuery(mCtx, uriBuilder.toString());

		} else if (mQueryType == 2) {
			
			String airlineCode;
			
			// Handle the 'random flight' query type here:
			//
			StringBuilder uriBuilder = new StringBuilder();
			// Asks for one random flight. A random airline code from the database is added as a
			// filter when one is found.
			uriBuilder.append("?acid=random&simplestatus=A&numberofflights=1");
			
			mDbHelper.openRead();
			airlineCode = mDbHelper.fetchRandomAirlineCode();	// optional
			mDbHelper.closeRead();
			
			if (airlineCode != null) {
				uriBuilder.append("&al=").append(airlineCode);
			}
			mQueryString = Util.getQuery(mCtx, uriBuilder.toString());
		}
		
		// Every query type ends here: status text, progress dialog, then a new static query that
		// reports to mHandler.
		mStatusListener.onSetStatus(getString(R.string.updating));	
		initProgress();
		mQuery = new FlightQuery(mCtx, mQueryString, mHandler, new FlightQueryInfo(true));
		
		this.hideKeyboard();
	}

	   /**
	    * No dialog is shown while the activity is finishing. The dialog can be cancelled by the
	    * user, and cancelling stops the query only if it is still running, setting mCancelled so
	    * the handler skips the results.
	    */
	   private void initProgress() {
		   if(!getActivity().isFinishing()) {
			   mProgress = ProgressDialog.show(getActivity(), "", "Searching for flights...", true, true,
					   new DialogInterface.OnCancelListener() {
					   public void onCancel(DialogInterface dialog) {
						   					   
						   if (mQuery != null && mQuery.isRunning()) {
							   mCancelled = true;
							   mQuery.stop();
						   }  
					   }			   
					   });
		   }
	   }

	   /**
	    * Replaces any visible progress dialog with one that shows the attempt number, for example
	    * "retry 1 of 2". Cancelling it behaves as in initProgress.
	    */
	   private void initRetryProgress(int num) {
		   if(!getActivity().isFinishing()) {
			   if (mProgress != null && mProgress.isShowing()) {
				   try {
					   mProgress.dismiss();
				   } catch (Exception e) {
					   e.printStackTrace();
				   }
			   }

			   mProgress = ProgressDialog.show(getActivity(), "", "Network connection error, retry " + num + ""
					   + " of 2", true, true,
					   new DialogInterface.OnCancelListener() {
				   public void onCancel(DialogInterface dialog) {	
					   if (mQuery != null && mQuery.isRunning()) {
						   mCancelled = true;
						   mQuery.stop();
					   }
				   }			   
					   });
		   }
	   }

	  /**
	   * Counts failures with an exception for the current search; it is reset to 0 after each
	   * handled completion.
	   */
	  private int errorCount = 0;
	  /**
	   * A message with what 0, or a null message, means the query has finished. What 1 carries a
	   * progress string in obj that is shown in the dialog.
	   */
	  private Handler mHandler = new Handler()
	   {
	       @Override
	       public void handleMessage(Message msg)
	       {
	    	   if (msg == null || msg.what == 0) {
	    		   ArrayList<HashMapParcel> parcelResults = null;
	    		   
				   // A cancelled sample search gives the tab its own query type back, falling back
				   // to 0 if none was saved.
				   if (mCancelled && mQueryType == 2) {
					   mQueryType = mOldQueryType;
					   if (mQueryType == -1) {
						   mQueryType = 0;
					   }
				   }
					
		    	   if (!mCancelled) {    		   
		    		   FlightResults flightResults = null;
		    		   
		    		   if (mQuery != null) {
		    			   flightResults = mQuery.getResults();
		    		   }

		    		   // Order of checks for no results: offline gives a connection message. An
		    		   // exception is retried, and on the third failure it is logged and reported.
		    		   // A flight-tab search with a number names that flight in the message.
		    		   // Anything else shows the generic message.
		    		   if (flightResults == null || flightResults.getNumFlights() == 0) {
		    			   // Display "no flights found" alert
		    			   Intent dlg = new Intent(mCtx, ModalDialog.class);

		    			   if (mQuery.getOffline()) {
		    				   // There was some kind of connection error
		    				   dlg.putExtra("message","Error retrieving flight results.  Check your internet access and try again.  If problem persists please contact support.");
		    				   dlg.putExtra("button", "OK");
		    				   startActivity(dlg);						
		    			   } else if (mQuery.getException() != null) {
		    				   // Trace: the first exception sets the count to 1 and shows "retry 1
		    				   // of 2", the second sets 2 and shows "retry 2 of 2", and the third
		    				   // sets 3, which is greater than 2, so the event is recorded in
		    				   // GCMEventHistory and the user sees the connection error.
		    				   errorCount++;
		    				   if (errorCount > 2) {
		    					   // Show error message to user (network connection error)
		    					   String event = generateEventMessage(mQuery.getException(),
		    							   mQuery.getExceptionType(),
		    							   mQuery.getExceptionURL());
		    					   GCMEventHistory.addEvent(mCtx, event);
		    					   dlg.putExtra("message", getString(R.string.flightsearch_connection));
		    					   dlg.putExtra("button", "OK");
		    					   startActivity(dlg);
		    				   } else {
		    					   // Try the request again up to 2 times
		    					   initRetryProgress(errorCount);
									mQuery = new FlightQuery(mCtx,
											mQueryString, mHandler, new FlightQueryInfo(true));
									// Returning early skips the reset below, so errorCount keeps
									// counting across retries and the retry dialog stays up.
									return;
								}
							} else if (mQueryType == 0
									&& mFlightNumber != null && !mFlightNumber.equals("")) {
								//report to the user if they entered a flight number
								dlg.putExtra("message", "No flights found for Flight "
										+ mAirlineCode_byFlight + mFlightNumber);
								dlg.putExtra("button", "OK");
								startActivity(dlg);
							} else {
								dlg.putExtra("message", "No matching flight found.");
								dlg.putExtra("button", "OK");
								startActivity(dlg);
							}
						} else if (flightResults.getNumFlights() == 1) {
							Flight f = flightResults.getFlight(0);							
							UtilFlight flight = new UtilFlight(mCtx,f);
							mListener.onFlightSelected(flight);
						} else {
							// Each flight is turned into a parcel for the results extras; null
							// parcels are left out.
							parcelResults = new ArrayList<HashMapParcel>();
							for (int i = 0; i < flightResults.getNumFlights(); i++) {
								Flight f = flightResults.getFlight(i);	
								UtilFlight flight = new UtilFlight(mCtx,f);
								HashMapParcel parcel = flight.getHashMapParcel();
								if (parcel != null) {
									parcelResults.add(parcel);
								}
							}
						}
					}
					
					// mProgress is static, so it is cleared here as well as dismissed, which keeps
					// a later instance from reusing a closed dialog.
					if (mProgress != null && mProgress.isShowing()) {
						try {
							mProgress.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						mProgress = null;
					}

					// Keeps mOffline in line with the finished query's offline state.
					if (mQuery != null && mOffline.booleanValue() != mQuery.getOffline()) {		
						mOffline = mQuery.getOffline();
						Intent returnIntent = new Intent();
						returnIntent.putExtra("offline",mOffline);
					}
								
					// The fields added depend on the query type. A sample search still has type 2
					// at this point, so only the common fields and the flights are sent.
					if (parcelResults != null && !mCancelled) {
						Intent i = new Intent(mCtx,SearchFlights.class);
						mOffline = false;
						i.putExtra("offline", mOffline);
						i.putExtra("querytype",mQueryType);					
						
						switch (mQueryType) {
						case 0:	// by flight number
							i.putExtra("airline",mAirlineCode_byFlight);
							i.putExtra("flightnumber",mFlightNumber);
							i.putExtra("depmonth", mDepMonth);
							i.putExtra("depday", mDepDay);
							i.putExtra("depyear", mDepYear);
							break;
						case 1:	// by route
							i.putExtra("depart",mFrom);
							i.putExtra("arrive",mTo);
							i.putExtra("airline",mAirlineCode_byRoute);
							i.putExtra("depmonth", mDepMonth);
							i.putExtra("depday", mDepDay);
							i.putExtra("depyear", mDepYear);
							i.putExtra("deptime",mTimeString);
							i.putExtra("time",mTimeOfDay);
							break;
						}
					
						i.putParcelableArrayListExtra("flightsparcel", parcelResults);
						mListener.onShowSearchResults(i.getExtras());
					}
					// A finished sample search hands control back to the tab's own query type.
					if (mQueryType == 2) {
						mQueryType = mOldQueryType;
						if (mQueryType == -1) {
							mQueryType = 0;
						}
					}
					// Clears the per-search flags so the next search starts fresh.
					mCancelled = false;
					errorCount = 0;
				} else if (msg.what == 1) {
					// The progress text comes from the query. It is ignored when no dialog is
					// showing, for example while the activity is finishing.
					String messageString = (String) msg.obj;
					if (mProgress != null) {
						mProgress.setMessage(messageString);
					}
				}
			}

			// Exception type 1 is labelled PARSE and 0 RETRIEVE; any other value is UNKNOWN. The
			// result holds three parts: the type line, a "Params:" line with the URL, and the full
			// stack trace.
			private String generateEventMessage(Exception e, int exceptionType, String url) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String type = "UNKNOWN";
				if (exceptionType == 1) {
					type = "PARSE";
				} else if (exceptionType == 0) {
					type = "RETRIEVE";
				}

				StringBuilder sb = new StringBuilder(150);
				sb.append("Error Type: ").append(type).append("\n");
				sb.append("Params: ").append(url).append("\n");
				sb.append(sw.toString());

				return sb.toString();
			}
		};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The dialog belongs to the activity's window, so it is closed here. The query itself
		// keeps running, and onCreate of a new instance shows progress again if it is still
		// running.
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A sample search is saved as the type it replaced, matching onCreate's rule that type 2
		// is never restored.
		if (mQueryType != 2) {
			outState.putInt("querytype", mQueryType);
		} else {
			outState.putInt("querytype", mOldQueryType);
		}
		outState.putBoolean("offline", mOffline);		
		// Live field text is copied into the cached fields and saved only when it is not empty, so
		// onCreate keeps its defaults for empty fields.
		if (mAirlinesByFlight != null) {			
			mAirlineCode_byFlight = mAirlinesByFlight.getText().toString();
			if (mAirlineCode_byFlight != null && !mAirlineCode_byFlight.equals("")) {
				outState.putString("airline_byflight", mAirlineCode_byFlight);
			}			
		}
		if (mAirlinesByRoute != null) {			
			mAirlineCode_byRoute = mAirlinesByRoute.getText().toString();
			if (mAirlineCode_byRoute != null && !mAirlineCode_byRoute.equals("")) {
				outState.putString("airline_byroute", mAirlineCode_byRoute);
			}			
		}
		if (mFlightNumberText != null) {			
			mFlightNumber = mFlightNumberText.getText().toString();
			if (mFlightNumber != null && !mFlightNumber.equals("")) {
				outState.putString("flightnumber", mFlightNumber);
			}			
		}
		if (mDeparts_byFlight != null) {			
			outState.putInt("departs_byflight", mDeparts_byFlight);
		}
		if (mDeparts_byRoute != null) {			
			outState.putInt("departs_byroute", mDeparts_byRoute);
		}
		if (mFromText != null) {			
			mFrom = mFromText.getText().toString();
			if (mFrom != null && !mFrom.equals("")) {
				outState.putString("depart", mFrom);
			}			
		}
		if (mToText != null) {			
			mTo = mToText.getText().toString();
			if (mTo != null && !mTo.equals("")) {
				outState.putString("arrive", mTo);
			}			
		}
		// The time-of-day label is always saved once the route tab exists, even when it is the
		// first entry.
		if (mTimeOfDayText != null) {			
			mTimeString = mTimeOfDayText.getText();
			outState.putString("timeofday", mTimeString.toString());			
		}
		
	}

	@Override
	public void onDestroy() {
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
		// cleanup runs after the dialog is dismissed and before the framework's destroy step,
		// while getActivity still returns the activity.
		cleanup();
		super.onDestroy();
	}

	/**
	 * Detaches the static query from this instance's handler. The query is kept only when it is
	 * still running and the activity is not finishing, so a recreated fragment can pick it up in
	 * onCreate. Field listeners and adapters are released, and the view fields are set to null.
	 */
	protected void cleanup() {
		Util.clearDrawableCallback(getActivity(), R.id.airscape);
		
		if (mQuery != null) {
			mQuery.setHandler(null);
			if (getActivity().isFinishing() || !mQuery.isRunning()) {
				mQuery = null;
			}
		}

		if (mFromText != null) {
			mFromText.setOnEditorActionListener(null);
			mFromText.setOnItemClickListener(null);
			mFromText.setAdapter((SimpleAdapter) null);
			mFromText = null;
		}
		if (mToText != null) {
			mToText.setOnEditorActionListener(null);
			mToText.setOnItemClickListener(null);
			mToText.setAdapter((SimpleAdapter) null);
			mToText = null;
		}
		
		if (mAirlinesByFlight != null) {
			mAirlinesByFlight.setOnClickListener(null);
			mAirlinesByFlight = null;			
		}
		if (mAirlinesByRoute != null) {
			mAirlinesByRoute.setOnClickListener(null);
			mAirlinesByRoute = null;			
		}
		if (mByFlightTextView != null) {
			mByFlightTextView.setOnClickListener(null);
			mByFlightTextView = null;
		}
		if (mByRouteTextView != null) {
			mByRouteTextView.setOnClickListener(null);
			mByRouteTextView = null;
		}
		if (mDepartsTextByFlight != null) {
			mDepartsTextByFlight.setOnClickListener(null);
			mDepartsTextByFlight = null;
		}
		if (mDepartsTextByRoute != null) {
			mDepartsTextByRoute.setOnClickListener(null);
			mDepartsTextByRoute = null;
		}
	}

	/**
	 * Opens CalendarView at the date for the current tab's offset. The allowed range runs from
	 * yesterday to today plus MAX_LOOKUP_DAYS, and the current departs/arrives choice is passed
	 * along. The query type is saved first so onActivityResult can restore it and update the right
	 * tab.
	 */
	private View.OnClickListener mDepartsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			
			Calendar setDate = Calendar.getInstance();
			boolean departSelected;
			if (mQueryType == 0) {
				setDate.add(Calendar.DATE, mDeparts_byFlight.intValue()-1);
				departSelected = mDepartSelected_byFlight;
			} else {
				setDate.add(Calendar.DATE, mDeparts_byRoute.intValue()-1);
				departSelected = mDepartSelected_byRoute;
			}

			Calendar firstDate = Calendar.getInstance();
			firstDate.add(Calendar.DATE, -1);
			
			Calendar lastDate = Calendar.getInstance();
			lastDate.add(Calendar.DATE, MAX_LOOKUP_DAYS);

			Intent i = new Intent(mCtx,CalendarView.class);
			i.putExtra("date",setDate.getTime().getTime());
			i.putExtra("earliest", firstDate.getTime().getTime());
			i.putExtra("earliest_message", "This app cannot track flights earlier than yesterday.");
			i.putExtra("latest",lastDate.getTime().getTime());
			i.putExtra("latest_message", "This app cannot track flights later than " + MAX_LOOKUP_DAYS + " days from today.");
			i.putExtra("depart_selected", departSelected);
			
			mOldQueryType = mQueryType;
			FlightSearchFragment.this.startActivityForResult(i, ACTIVITY_CALENDAR);
		}
	};

	/**
	 * The query type is restored before the switch because the calendar branch uses it to choose
	 * which tab's offset and label to update.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Restore the query type saved before the other activity was started
		if (mOldQueryType != -1) {
			mQueryType = mOldQueryType;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_CALENDAR:
			if ((data != null) && (data.hasExtra("date"))) {
				long time = data.getLongExtra("date",-1);	
				if (time != -1) {
					
					// Both dates are set to 02:00 so their difference is a whole number of days,
					// give or take a daylight-saving hour.
					Calendar today = GregorianCalendar.getInstance();
					today.set(Calendar.HOUR_OF_DAY, 2);
					today.set(Calendar.MINUTE, 0);
					today.set(Calendar.SECOND, 0);
					
					Calendar selected = GregorianCalendar.getInstance();
					selected.setTime(new Date(time));
					selected.set(Calendar.HOUR_OF_DAY, 2);
					selected.set(Calendar.MINUTE, 0);
					selected.set(Calendar.SECOND, 0);
					
					// The ±1000 ms nudge and the +0.1 before flooring round to the nearest day.
					// Tomorrow: (86,400,000 + 1000) / 86,400,000 gives about 1.00001, floored to
					// 1, so offset 2. Today: -1000 gives about -0.00001, plus 0.1 floors to 0, so
					// offset 1. Yesterday floors to -1, so offset 0. A 23-hour day gives about
					// 0.958 + 0.1, still 1.
					double difference = selected.getTime().getTime() - today.getTime().getTime();
					if (difference > 0) difference += 1000;
					else difference -= 1000;
					long oneDay = 24*60*60*1000;
					difference = difference / oneDay;
					difference = Math.floor(difference + 0.1f);
					if (mQueryType == 0) {
						mDeparts_byFlight = Integer.valueOf((int)difference + 1);
						if (data.hasExtra("depart_selected")) {
							mDepartSelected_byFlight = data.getBooleanExtra("depart_selected", true);
							if (mDepartSelected_byFlight)
								mDepartsArrives_byFlight.setText(getString(R.string.departs));
							else
								mDepartsArrives_byFlight.setText(getString(R.string.arrives));
						}
					} else {
						mDeparts_byRoute = Integer.valueOf((int)difference + 1);
						if (data.hasExtra("depart_selected")) {
							mDepartSelected_byRoute = data.getBooleanExtra("depart_selected", true);
							if (mDepartSelected_byRoute)
								mDepartsArrives_byRoute.setText(getString(R.string.departs));
							else
								mDepartsArrives_byRoute.setText(getString(R.string.arrives));
							
						}
					}
					// Refreshes the current tab's label from the new offset.
					setDepartsText();	
				}
			}
			break;
		case SEARCH_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				// Places the chosen suggestion into the field that SearchType points to.
				setLookupSelection(data.getStringExtra(LOOKUP_SELECTION));
			}
			break;
		default:
			// Any other request code only updates the offline flag, and only when the result
			// carries it.
			if ((data != null) && (data.hasExtra("offline"))) {
				mOffline = data.getBooleanExtra("offline", mOffline);
				Intent returnIntent = new Intent();
				returnIntent.putExtra("offline",mOffline);				
			}
			break;	
		}
	}
	
	// A search item has been selected
	public void setLookupSelection(String selection) {
		
		// SearchType decides which field gets the text: 0 is the airline field of the current tab,
		// 1 is From and 2 is To. An empty or null selection changes no field, but the keyboard is
		// still hidden and SearchType is reset to 0.
		Log.d(LOG_TAG, "search suggestion selected: " + selection);
		
		if (selection != null && !selection.equals("")) {
			switch (SearchType.getValue()) {
				case 0:	// airline
					// If we were on the flight number tab
					if (mQueryType == 0) {
						setSelectionAndClearDropDown(mAirlinesByFlight, selection);
					} else {
						setSelectionAndClearDropDown(mAirlinesByRoute, selection);
					}
					break;				
					
				case 1:	// departure airport
					setSelectionAndClearDropDown(mFromText, selection);
					break;

				case 2:	// arrival airport
					setSelectionAndClearDropDown(mToText, selection);
					break;
					
				default:
					break;
			}
		}
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		SearchType.setValue(0);	// Reset
	}
	
	/**
	 * The adapter is removed while the text is set, so filtering does not open the dropdown over
	 * the chosen value, and is then put back. Only SimpleAdapter and ArrayAdapter are reattached;
	 * any other adapter type stays detached.
	 */
	private void setSelectionAndClearDropDown(AutoCompleteTextView textView, String selection) {		
		
		ListAdapter adapter = textView.getAdapter();
		textView.setAdapter((SimpleAdapter) null);
		
		textView.setText(selection);
		textView.requestFocus();
		
		if (adapter instanceof SimpleAdapter) {
			textView.setAdapter((SimpleAdapter) adapter);						
		} else if (adapter instanceof ArrayAdapter) {
			textView.setAdapter((ArrayAdapter) adapter);						
		}
	}
	
}
