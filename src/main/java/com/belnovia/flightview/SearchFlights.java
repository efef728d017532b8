package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SearchEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.belnovia.analytics.HitInfo;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.FlightResultsFilterDialogFragment;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

//	Layout for displaying results from a query (list of flight by airline, flight#, date, or by departure and arrival airports) 
//
public class SearchFlights extends BaseAppCompatActivity implements FlightResultsFilterDialogFragment.FlightResultsFilterDialogListener,
	AdapterView.OnItemClickListener, SearchManager.OnCancelListener, SearchManager.OnDismissListener {

	/**
	 * These values match the literal 0, 1 and 2 used in the comparisons throughout this class.
	 */
	public static final int QUERYTYPE_BYFLIGHT = 0;
	public static final int QUERYTYPE_BYROUTE = 1;
	public static final int QUERYTYPE_RANDOM = 2;
	public static final int QUERYTYPE_BYROUTEANDFLIGHT = 3;
	
	private FlightViewDbHelper mDbHelper;	//	TODO: Do we need this in this layout?
	private Context mCtx = null;
	private FlightQuery mQuery = null;	// Any one query only; stored here so it stays around and can be stopped
	private Integer mQueryType = null;
	private String mAirlineFilter = null;

	// Kept statically so the results survive between activity instances.
	private static FlightResults mFlightResults;
	private static final int ACTIVITY_SINGLEFLIGHT = 0;
	
	//	For query by flight number
	private String mAirlineCode = null;
	private String mAirline = null;	//	The display label, we know the abbreviation.
	private String mFlightNumber = null;
	private Integer mDepMonth = null;	//	Used by both query types
	private Integer mDepDay = null;
	private Integer mDepYear = null;
	
	//	For query by origin and destination
	private String mDepTime = null;
	private String mFrom = null;	//	The display label, we know the abbreviation.
	private String mFromCode = null;
	private String mToCode = null;
	private String mTo = null;	//	The display label, we know the abbreviation.
	private String mTime = null;

	//	If only one record comes back, we just show the detail view.
	private Integer mNumFlights = null;
	
	//	The date of the search currently running for the previous/next day buttons.
	private Integer mTempDepYear = null;
	private Integer mTempDepMonth = null;
	private Integer mTempDepDay = null;
	
	ArrayList<HashMap<String, String>> mList = null;
	private SimpleAdapter mAdapter = null;

	private ProgressDialog mProgress = null;
	private TextView mFooterView = null;
	private TextView mFlightsFoundText = null;
	private Boolean mOffline = null;
	private boolean mCancelled = false;

	/**
	 * Lets another screen seed the shared results, so loadView can list them without searching
	 * again.
	 */
	public static void setFlightResults(FlightResults flightResults) {
		mFlightResults = flightResults;
	}

	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// what 0 (or a null message) means the query has finished and its results replace the
        	// shared static results. what 1 carries a progress text in obj.
        	if(msg== null || msg.what == 0){
        		// Have results.
        		mFlightResults = mQuery.getResults();
        		// Clear out the old progress dialog, if necessary, before doing anything else:
        		if (mProgress != null && mProgress.isShowing()) {
        			try {
        				mProgress.dismiss();
        			}
        			catch (Exception e) {
        				// catch silently
        				e.printStackTrace();
        			}
        			mProgress = null;
        		}
        		// If the search was cancelled, don't do anything.
        		if (mCancelled == false) {
        			// Build the list from the newly fetched flight results (a single flight opens the detail view instead).
        			getMultipleFlightResults();
        			//	Take over the searched date, unless the single flight view was opened.
        			if (mFlightResults == null || mFlightResults.getNumFlights() != 1) {
        				// The previous/next searches only wrote the temp date. It becomes the
        				// committed date here, after results arrive. A cancelled search or a
        				// single-result jump leaves the old date in place.
        				mDepYear = mTempDepYear;
        				mDepMonth = mTempDepMonth;
        				mDepDay = mTempDepDay;
        				loadView();	//	Visual (re)set of things that might have changed
        			}
        		}
        		
        	}
        	else if(msg.what == 1){
        		// Update the progress dialog
        		String message = (String)msg.obj;
        		// Progress text is dropped when no dialog is showing.
        		if (mProgress != null) {
        			mProgress.setMessage(message);
        		}
        	}
        }
	};	
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this; // Done to make a context to be accessible to inner classes
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            setupToolbar(actionbar, getString(R.string.flights), true, true);
        }
        // The database helper is opened before the possible finish() below, and onDestroy always
        // closes it.
        mDbHelper = new FlightViewDbHelper(this);
        mDbHelper.open();
        //	This is before setContentView, and before we check the savedInstance, so use the intent to get initial values.
    	Bundle extras = getIntent().getExtras();
    	if (mOffline == null) {
    		if (extras != null) {
    			mOffline = extras.getBoolean("offline");
    		}
    		// Saved state overrides the intent extra. Missing keys read as false.
    		if (savedInstanceState != null) {
    			mOffline = savedInstanceState.getBoolean("offline");
    		}
    		if (mOffline == null) mOffline = false;
    	}        
        if (savedInstanceState != null)
    		mQueryType = savedInstanceState.getInt("querytype");
    	if (mQueryType != null) {
    		//	Rotated
    		if (savedInstanceState != null) 
    			mNumFlights = savedInstanceState.getInt("numflights");
    		if (mQueryType.equals(0)) {
    			if (savedInstanceState != null) {
    				mAirlineCode = savedInstanceState.getString("airline");
    				mFlightNumber = savedInstanceState.getString("flightnumber");
    				mDepMonth = savedInstanceState.getInt("depmonth");
    				mDepDay = savedInstanceState.getInt("depday");
    				mDepYear = savedInstanceState.getInt("depyear");
    			}
    			else {
    				mAirlineCode = null;
    				mFlightNumber = null;
    				mDepMonth = null;
    				mDepDay = null;
    				mDepYear = null;
    			}
    		}
    		else if (mQueryType.equals(1)) {
    			if (savedInstanceState != null) {
    				mFromCode = savedInstanceState.getString("depart");
    				mToCode = savedInstanceState.getString("arrive");
    				mAirlineCode = savedInstanceState.getString("airline");
    				mDepMonth = savedInstanceState.getInt("depmonth");
    				mDepDay = savedInstanceState.getInt("depday");
    				mDepYear = savedInstanceState.getInt("depyear");
        			mDepTime = savedInstanceState.getString("deptime");	//	One of these two should not be null...
        			mTime = savedInstanceState.getString("time");
    			}
    			else {
    				mFromCode = null;
    				mToCode = null;
    				mAirlineCode = null;
    				mDepMonth = null;
    				mDepDay = null;
    				mDepYear = null;
        			mDepTime = null;
        			mTime = null;
    			}
    		}
    		else if (mQueryType.equals(2)) {
    			//	Random?
    			Log.i("SearchFlights", "Random");
    		}
    	}
    	else {
    		// Bundle.getInt returns 0 when the key is missing, so an intent without "querytype" is
    		// treated as a query by flight. Only a missing extras bundle finishes the activity.
    		if (extras != null)
    			mQueryType = extras.getInt("querytype");
    		else
    			mQueryType = null;
        	//	Let the caller be responsible for knowing what values to use for later lookups. We'll
        	//	use them for display and to trigger if we actually do a lookup, we'll handle the encoding. 
        	if (mQueryType == null) {
        		finish();
        		return;
        	}
        	if (mQueryType.equals(0)) {
        		//	Query by flight number and date.
        		mAirlineCode = extras != null ? extras.getString("airline") : null;
        		mFlightNumber = extras != null ? extras.getString("flightnumber") : null;
        		// Months are 0-based, as GregorianCalendar and Calendar.MONTH expect, for example
        		// 0 for January.
        		mDepMonth = extras != null ? extras.getInt("depmonth") : null;
        		mDepDay = extras != null ? extras.getInt("depday") : null;
        		mDepYear = extras != null ? extras.getInt("depyear") : null;
        	}
        	else if (mQueryType.equals(1)) {
        		//  Query by origin and destination.
        		mFromCode = extras != null ? extras.getString("depart") : null;
        		mToCode = extras != null ? extras.getString("arrive") : null;
        		mAirlineCode = extras != null ? extras.getString("airline") : null;
        		mDepMonth = extras != null ? extras.getInt("depmonth") : null;
        		mDepDay = extras != null ? extras.getInt("depday") : null;
        		mDepYear = extras != null ? extras.getInt("depyear") : null;
        		mDepTime = extras != null ? extras.getString("deptime") : null;
        		mTime = extras != null ? extras.getString("time") : null;
        	}
        	else if (mQueryType.equals(2)) {
        		//	Just go do the random search?
        		Log.i("SearchFlights", "Random");
        	}
    	}	//	End of not rotated.
    	// The temp date starts equal to the committed date. The handler copies it back when
    	// results arrive.
    	mTempDepYear = mDepYear;
    	mTempDepMonth = mDepMonth;
    	mTempDepDay = mDepDay;
        
    	//	Let's clean up the airline code a little, since we display that all over the place.
    	if (mAirlineCode == null || mAirlineCode.equals("")) {
    		// See if our flight code contains the airline.
    		if (mFlightNumber == null || mFlightNumber.length() < 2) {
    			// Nope, no airline. Probably ok.
    		} else {
    			// With no airline code, the first two characters of the flight number are taken as
    			// the airline. For example "ua123" gives airline "UA" (after the uppercase below)
    			// and flight "123".
    			mAirlineCode = mFlightNumber.substring(0, 2);
    			mFlightNumber = mFlightNumber.substring(2);
    		}
    	}
    	if (mAirlineCode != null) {
    		mAirlineCode = mAirlineCode.toUpperCase();
        	//	Look up the airline name.
            AirlineDbHelper airlineHelper = new AirlineDbHelper(mCtx);
            airlineHelper.open();
            Cursor c = airlineHelper.fetchAirline(mAirlineCode);
            airlineHelper.close();
            if (c != null) {
            	if (c.getCount() > 0) {
                    int index;
                    // Stash the name.
                    index = c.getColumnIndexOrThrow("label");
                    mAirline = c.getString(index);
            	}
            	c.close();
            }
    	}
        // The empty string is the "unknown" value for name and number from here on. mFrom and mTo
        // stay null when no airport code was given.
        if (mAirline == null)
        	mAirline = new String("");
        if (mFlightNumber == null)
        	mFlightNumber = new String("");

        //	Get the airport names, so we can just call up a full name each time.
        AirportDbHelper airportHelper = new AirportDbHelper(mCtx);
        airportHelper.open();
    	if (mFromCode == null)
    		mFromCode = new String("");
    	else
    		mFrom = airportHelper.fetchAirportName(mFromCode);
    	if (mToCode == null)
    		mToCode = new String("");
    	else
    		mTo = airportHelper.fetchAirportName(mToCode);
		airportHelper.close();
    	
    	// The airline filter only survives through saved state. A new search starts with no
    	// filter.
    	mAirlineFilter = savedInstanceState != null ? savedInstanceState.getString("airlinefilter") : null;
    }

    protected void onResume() {
	   	super.onResume();
        loadView();
    }

    private void loadView() {
		Util.displayControlMessages(this);
		
		// The content view is set again on every call, so all views and click listeners are
		// fetched and wired afresh.
		setContentView(R.layout.searchflights);
		mFlightsFoundText = (TextView) findViewById(R.id.flightsfound);
		findViewById(R.id.querybar).setOnClickListener(view -> onBackPressed());


		//	Whatever labels we need, show them.
    	TextView label1 = (TextView) findViewById(R.id.label1);
    	TextView label2 = (TextView) findViewById(R.id.label2);
    	TextView label3 = (TextView) findViewById(R.id.label3);
    	TextView label4 = (TextView) findViewById(R.id.label4);
    	TextView data1 = (TextView) findViewById(R.id.data1);
    	TextView data2 = (TextView) findViewById(R.id.data2);
    	TextView data3 = (TextView) findViewById(R.id.data3);
    	TextView data4 = (TextView) findViewById(R.id.data4);
    	ImageView imgPrevious = (ImageView) findViewById(R.id.img_prev);
    	ImageView imgNext = (ImageView) findViewById(R.id.img_next);
        TextView searchDate = (TextView) findViewById(R.id.searchDate);
        //	Enable previous and next buttons.
    	imgPrevious.setOnClickListener(new View.OnClickListener() {
  		      public void onClick(View view) {
  		    	  //	Search the previous day.
  		    	  searchPrevious();
  		      }
        });	
    	imgNext.setOnClickListener(new View.OnClickListener() {
  		      public void onClick(View view) {
  		    	  //	Search the next day.
  		    	  searchNext();
  		      }
        });

    	    	
    	if (mQueryType.equals(0)) {
    		label1.setText(R.string.airline_colon);
    		label1.setVisibility(View.VISIBLE);
			if (mAirline != null && !mAirline.equals(""))
				data1.setText(mAirline);
			else
				data1.setText(mAirlineCode);
    		data1.setVisibility(View.VISIBLE);
    		label2.setText(R.string.flightnumber_colon);
    		label2.setVisibility(View.VISIBLE);
			data2.setText(mFlightNumber);
			data2.setVisibility(View.VISIBLE);
    		label3.setText(R.string.departs_colon);
    		label3.setVisibility(View.VISIBLE);
    		//	Let's compose a day of the week, month day date string for the concatenated date.
    		GregorianCalendar gc = new GregorianCalendar(mDepYear, mDepMonth, mDepDay);
			data3.setText(Util.getDayOfWeekAbbrev(gc.get(Calendar.DAY_OF_WEEK)) + ", " + Util.getMonthAbbrev(gc.get(Calendar.MONTH)) + " " + mDepDay);
			//	Do we get rid of the date bar? Or give it a different text format?
    		data3.setVisibility(View.VISIBLE);
    		label4.setVisibility(View.GONE);
    		data4.setVisibility(View.GONE);    		
    	}
    	else if (mQueryType.equals(1)) {
    		label1.setText(R.string.depart_colon);
    		label1.setVisibility(View.VISIBLE);
			data1.setText(mFrom);
			data1.setVisibility(View.VISIBLE);
    		label2.setText(R.string.arrive_colon);
    		label2.setVisibility(View.VISIBLE);
			data2.setText(mTo);
			data2.setVisibility(View.VISIBLE);
    		label3.setText(R.string.time_colon);
    		label3.setVisibility(View.VISIBLE);
			String time = mDepTime != null ? mDepTime + "; " : "";
			//	Get a good string.
    		GregorianCalendar gc = new GregorianCalendar(mDepYear, mDepMonth, mDepDay);
			String day = Util.getDayOfWeekAbbrev(gc.get(Calendar.DAY_OF_WEEK));
			String date = DateUtils.formatDateTime(mCtx, gc.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR |
					DateUtils.FORMAT_ABBREV_MONTH);
            searchDate.setText(DateUtils.formatDateTime(mCtx, gc.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR |
                    DateUtils.FORMAT_ABBREV_MONTH));
			// The result reads as the departure time and "; " when there is one, then the weekday
			// and the short date.
			time += day + ", " + date;
    		//	Let's compose a day of the week, month day date string for the concatenated date.
			data3.setText(time);	
			//	Do we get rid of the date bar? Or give it a different text format?
    		data3.setVisibility(View.VISIBLE);
    		if (mAirline != null && !mAirline.equals("")) {
    			label4.setText(R.string.airline_colon);
      			label4.setVisibility(View.VISIBLE);
    			data4.setText(mAirline);
    			data4.setVisibility(View.VISIBLE);    		
    		}
    		else {
    			label4.setVisibility(View.GONE);	// Remove the whole row, 
    			data4.setVisibility(View.GONE);    		
    		}
    	}
    	
    	// mList is null on the first load or after the filter changed. The shared static results
    	// are tried before going to the network.
    	if (mList == null) {
    		//	Use the cache if it is still around.
    		getMultipleFlightResults();
    	}
    	// The list is still null only when there were no static results at all.
    	if (mList == null) {
    		//	No such luck, our cache got wiped out, rerun the search.
    		performSearch();
    	}
		else {
			displayResults();
		}
        
        loadAdLayout();
	}
	
    private void performSearch() {
		if (!isFinishing()) {
			// Cancelling the progress dialog while the query is still running flags the search as
			// cancelled, so the handler ignores late results, and it closes this screen.
			mProgress = ProgressDialog.show(this, "", "Searching for flights...", true, true, dialog -> {
            	//	Clear the label just in case the call never came back, if we get an answer
            	//	it will update.
                mFlightsFoundText.setText("");
                mFlightsFoundText.setTextColor(getResources().getColor(android.R.color.white));
            	//	Stop the search!
            	if (mQuery != null && mQuery.isRunning()) {
            		mCancelled = true;
            		mQuery.stop();
            		finish();
            	}
            });
	    	mTempDepYear = mDepYear;
	    	mTempDepMonth = mDepMonth;
	    	mTempDepDay = mDepDay;
	    	//	Fire off the flight search request to the service:
	    	String query = Util.getQuery(mCtx, Util.getQueryString(mQueryType, mAirlineCode, mFlightNumber, mDepYear, mDepMonth, mDepDay, mFromCode, mToCode, 
	    			mTime, mCtx));
	    	// Launch the flightResults to fetch the data
	        mQuery = new FlightQuery(this, query, mHandler, new FlightQueryInfo(true));
        }
    }
    
    
    private void searchPrevious() {
		if (!isFinishing()) {
			mFlightsFoundText.setText(getString(R.string.updating));
			mFlightsFoundText.setTextColor(getResources().getColor(android.R.color.white));
			mProgress = ProgressDialog.show(this, "", "Searching for flights...", true, true, new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	//	Clear the label just in case the call never came back, if we get an answer
	            	//	it will update.
	                mFlightsFoundText.setText("");
	                mFlightsFoundText.setTextColor(getResources().getColor(android.R.color.white));
	            	//	Stop the search!
	            	if (mQuery != null && mQuery.isRunning()) {
	            		mCancelled = true;
	            		mQuery.stop();
	            		finish();
	            	}
	            }
	        });
	    	//  Update the day, month and year to be for a day earlier than what we're searching for currently.
	    	GregorianCalendar newDate = new GregorianCalendar(mDepYear, mDepMonth, mDepDay);
	    	// The new day is computed from the committed date, so repeated taps while a search is
	    	// still running step from the same day. Day 1 of month 0 rolls back to day 31 of month
	    	// 11 of the previous year.
	    	newDate.add(Calendar.DAY_OF_MONTH, -1);	//	Pick yesterday
	    	mTempDepYear = newDate.get(Calendar.YEAR);
	    	mTempDepMonth = newDate.get(Calendar.MONTH);
	    	mTempDepDay = newDate.get(Calendar.DAY_OF_MONTH);
	    	//	Fire off the flight search request to the service:
	    	String query = Util.getQuery(mCtx, Util.getQueryString(mQueryType, mAirlineCode, mFlightNumber, mTempDepYear, mTempDepMonth, mTempDepDay, mFromCode, mToCode, 
	    			mTime, mCtx));
	    	// Launch the flightResults to fetch the data
	        mQuery = new FlightQuery(this, query, mHandler, new FlightQueryInfo(true));
        }
    }

    private void searchNext() {
		if (!isFinishing()) {
			mFlightsFoundText.setText(getString(R.string.updating));
			mFlightsFoundText.setTextColor(getResources().getColor(android.R.color.white));
			mProgress = ProgressDialog.show(this, "", "Searching for flights...", true, true, new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	//	Clear the label just in case the call never came back, if we get an answer
	            	//	it will update.
	                mFlightsFoundText.setText("");
	                mFlightsFoundText.setTextColor(getResources().getColor(android.R.color.white));
	            	//	Stop the search!
	            	if (mQuery != null && mQuery.isRunning()) {
	            		mCancelled = true;
	            		mQuery.stop();
	            		finish();
	            	}
	            }
	        });
	    	//  Update the day, month and year to be for a day later than what we're searching for currently.
	    	GregorianCalendar newDate = new GregorianCalendar(mDepYear, mDepMonth, mDepDay);
	    	// Day 28 of month 1 in a non-leap year rolls forward to day 1 of month 2.
	    	newDate.add(Calendar.DAY_OF_MONTH, 1);	//	Add a day
	    	mTempDepYear = newDate.get(Calendar.YEAR);
	    	mTempDepMonth = newDate.get(Calendar.MONTH);
	    	mTempDepDay = newDate.get(Calendar.DAY_OF_MONTH);
	    	//	Fire off the flight search request to the service:
	    	String query = Util.getQuery(mCtx, Util.getQueryString(mQueryType, mAirlineCode, mFlightNumber, mTempDepYear, mTempDepMonth, mTempDepDay, mFromCode, mToCode, 
	    			mTime, mCtx));
	    	// Launch the flightResults to fetch the data
	        mQuery = new FlightQuery(this, query, mHandler, new FlightQueryInfo(true));
        }
    }

	private void displayResults() {
        // The query's offline state is adopted and handed back to the caller as the activity
        // result, so the calling screen sees it too.
        if (mQuery != null && mOffline != mQuery.getOffline()) {
        	//	Update with the latest result, they are pretty sticky, and we want to be responsive.
        	mOffline = mQuery.getOffline();
        	//	Pass the offline state back to the calling page as well.
        	Intent data = new Intent();
            data.putExtra("offline", mOffline);
            setResult(RESULT_OK, data);
        }
    	//	Fill in the flights found text view.
        if (mList == null || mList.isEmpty()) {
        	TextView empty = (TextView) findViewById(android.R.id.empty);
        	empty.setText(R.string.noflightsfound);
        	// An empty list with no query, or with an offline query, is shown as offline in red.
        	// Otherwise the label is simply cleared.
        	if (mQuery == null || mQuery.getOffline()) {
            	mFlightsFoundText.setText(R.string.offline);
            	mFlightsFoundText.setTextColor(getResources().getColor(R.color.fv_red));
        	}
        	else {
            	mFlightsFoundText.setText("");
            	mFlightsFoundText.setTextColor(getResources().getColor(android.R.color.white));
        	}
        }
        else {
        	int n = mList.size();
        	String flightsString = getString(R.string.flightsfound);
        	mFlightsFoundText.setText(n + " " + flightsString);
        	mFlightsFoundText.setTextColor(getResources().getColor(android.R.color.white));
        }
        //  Nothing to list for a random search.
        if (!mQueryType.equals(QUERYTYPE_RANDOM)) {
	     	if (mQueryType.equals(0)) {
	    		TextView label1 = (TextView) findViewById(R.id.label1);
	    		label1.setTextColor(getResources().getColor(R.color.textColor));
	    		label1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
	         	if (mAirlineCode != null && !mAirlineCode.equals("")) {
	         		if (mAirline != null && !mAirline.equals("")) {
	         			label1.setText(mAirline + " (" + mAirlineCode + ") " + mFlightNumber);
	         		}
	         		else {
	         			label1.setText(mAirlineCode + " " + mFlightNumber);
	         		}
	         	}
		     	else {
		     		label1.setText(mFlightNumber);
	         	}
	         	label1.setVisibility(View.VISIBLE);
	         	((TextView)findViewById(R.id.label2)).setVisibility(View.GONE);
	         	((TextView)findViewById(R.id.label3)).setVisibility(View.GONE);
	         	((TextView)findViewById(R.id.label4)).setVisibility(View.GONE);
	         	((TextView)findViewById(R.id.data1)).setVisibility(View.GONE);
	         	((TextView)findViewById(R.id.data2)).setVisibility(View.GONE);
	         	((TextView)findViewById(R.id.data3)).setVisibility(View.GONE);
	         	((TextView)findViewById(R.id.data4)).setVisibility(View.GONE);

	         	mAdapter = new SimpleAdapter(getBaseContext(), mList, R.layout.multileg_row, 
	         		new String[] {"icon", "airline", "flightnumber", "status", "depart", "departlabel", "departdata", "arrive", "arrivelabel", "arrivedata"},
	         		new int[] {R.id.icon, R.id.airline, R.id.flightnumber, R.id.status, R.id.departairport, R.id.departlabel, R.id.depart, R.id.arriveairport, R.id.arrivelabel, R.id.arrive});
	    	}
	    	else if (mQueryType.equals(1)) {
	         	mAdapter = new SimpleAdapter(getBaseContext(), mList, R.layout.flightresult_row, 
	             		new String[] {"icon", "airline", "flightnumber", "status", "scheddepart", "departlabel", "departdata", "arrivelabel", "arrivedata"},
	             		new int[] {R.id.icon, R.id.airline, R.id.flightnumber, R.id.status, R.id.scheddepart, R.id.departlabel, R.id.depart, R.id.arrivelabel, R.id.arrive});
	       	}

	    	// Returning true means the view is fully handled here. Returning false leaves the
	    	// default SimpleAdapter binding in place.
	    	mAdapter.setViewBinder(new android.widget.SimpleAdapter.ViewBinder() {
	    		private View departLabel = null;
	    		public boolean setViewValue(View view, Object data, String textRepresentation) {
	    	    	if (view instanceof ImageView) {
	    	    		// "green" and "red" have their own image; "gray" gets the gray one, so a
	    	    		// reused row does not keep another flight's image.
	    	    		if (textRepresentation.equals("green"))
	    	    			((ImageView) view).setImageResource(R.drawable.icon_green);
	    	    		else if (textRepresentation.equals("red"))
	    	    			((ImageView) view).setImageResource(R.drawable.icon_red);
	    	    		else
	    	    			((ImageView) view).setImageResource(R.drawable.icon_gray);
	    	    		return true;
	    	    	}
	    			if (view.getId() == R.id.status) {
	    	            TextView tv = (TextView) view;
	    				// These statuses are shown in red. Row views are reused, so every other
	    				// status must reset the colour.
	    				if (textRepresentation.equals("Delayed") || textRepresentation.equals("No Takeoff Info - Call Airline") || 
	    						textRepresentation.equals("No Recent Info - Call Airline") || textRepresentation.contains("Recovered") ||
	    						textRepresentation.contains("Diverted") || textRepresentation.equals("Cancelled")) {
	    	        		tv.setTextColor(getResources().getColor(R.color.red));
	    	        		tv.setText(textRepresentation);
	    	        		return true;
	    				}
	    				//	Else, set the status text color back to normal. Some rows can be red!
	    	        	tv.setTextColor(getResources().getColor(R.color.textColor));
	    	            tv.setText(textRepresentation);
	    	            return true;
	    	    	}
	    			// The binder remembers the depart label view so it can hide or show it
	    			// together with the depart time. This only works because "departlabel" comes
	    			// before "departdata" in the key arrays, so the label of the same row is bound
	    			// first; keep that order in both adapters.
	    			if (view.getId() == R.id.departlabel) {
	    				departLabel = view;
	    			}
	    			if (view.getId() == R.id.depart) {
	    	            TextView tv = (TextView) view;
	    				if (textRepresentation == null || textRepresentation.equals("")) {
	    		            tv.setVisibility(View.GONE);
	    		            if (departLabel != null)
	    		            	departLabel.setVisibility(View.GONE);
	    				}
	    				else {
	    		            tv.setText(textRepresentation);
	    		            tv.setVisibility(View.VISIBLE);
	    		            if (departLabel != null) {
	    		            	departLabel.setVisibility(View.VISIBLE);
	    		            }
	    				}
	    				return true;
	    			}
	    			// The value is always written, so a reused row never keeps the previous
	    			// flight's text.
	    			if (view.getId() == R.id.scheddepart || view.getId() == R.id.arrive) {
	   		            TextView tv = (TextView) view;
	   			            tv.setText(textRepresentation != null ? textRepresentation : "");
	   		            return true;
	    			}
					return false;
	    		}
	    	});
	    	try {
	    		ListView list = (ListView) findViewById(R.id.flights_list);
	    		if (list != null) {
	    			if (mAdapter != null)
	    				list.setAdapter(mAdapter);
	    			list.setOnItemClickListener(this);
	    			//	Add the footer
	    			addFooter(list);
	    		}
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
        }
	}
	
    /**
     * In portrait with a query by flight, the in-layout local-time text is shown. Otherwise a
     * footer shows the note.
     */
    private void addFooter(ListView list) {
		TextView localTime = findViewById(R.id.localtime);
		if (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0 && mQueryType.equals(0)) {
			//	Portrait
			if (list.getFooterViewsCount() == 0) {
				list.removeFooterView(mFooterView);
				mFooterView = null;
			}
            localTime.setVisibility(View.VISIBLE);
		}
		else {
			// The local-time note is added as a list footer only once per list.
			if (list.getFooterViewsCount() == 0) {
				//	No footer yet, add the local time note.
				mFooterView = new TextView(mCtx);
				AbsListView.LayoutParams lp = 
					new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				mFooterView.setText(R.string.localtime);
				mFooterView.setLayoutParams(lp);
				mFooterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			    // At a density of 2.0, the 30 dp top padding becomes 60 px.
			    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
			    mFooterView.setPadding(0, height, 0, 0);
				list.addFooterView(mFooterView);
			}
            localTime.setVisibility(View.GONE);
		}
    }
	
	private void getMultipleFlightResults() {
        if (mFlightResults == null) {
			return;
		}
		// The list is created before the branch. A single-flight or random result therefore leaves
		// an empty, non-null list, and loadView will not search again for it.
		mList = new ArrayList<>();
		
		// Exactly one flight, or a random query, opens the detail view for flight 0. Zero flights
		// still takes the list path and produces an empty list.
		if (mFlightResults.getNumFlights() != 1 && !mQueryType.equals(2)) {
			// Fill maps with data
			//	Note, if this is a codeshare, and the calling page is set to not show codeshares,
			//	we need to check for the codeshare and only transfer it over if we should be showing it. 
			int numFlights = mFlightResults.getNumFlights();
			for (int i = 0 ; i < numFlights ; i++) {
				UtilFlight flight = new UtilFlight(mCtx, mFlightResults.getFlight(i));
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				// Codeshare rows are kept only when the preference allows them or the flight
				// carries no codeshare airline.
				if (prefs.mShowCodeshares || flight.mCodeShareAirline == null || flight.mCodeShareAirline.equals("")) {
					// An empty or null filter keeps every airline. Otherwise the airline must
					// match exactly.
					if (mAirlineFilter == null || mAirlineFilter.equals("") || mAirlineFilter.equals(flight.mAirline)) {
						HashMap<String, String> map = new HashMap<>();
						// "index" is the flight's position in mFlightResults, not its position in
						// the list. Rows are filtered and then sorted, so the two differ, and row
						// clicks must go through this value.
						map.put("index", Integer.toString(i));
						map.put("flightnumber", flight.mFlightNumber);
						map.put("airline", flight.mAirline);
						String status = flight.mFlightStatus;
						map.put("status", status);
						//	For green, red and gray icons              							
						int iconStatus = Util.getColorFromStatus(status);
						// 0 maps to green, 1 to red and 2 to gray; any other value leaves the row
						// without an icon key.
						switch (iconStatus) {
						case 0:
	                		map.put("icon", "green");
							break;
						case 1:
	                		map.put("icon", "red");
							break;
						case 2:
							map.put("icon", "gray");							
							break;
						default:
							break;
						}
						map.put("scheddepart", flight.mSchedDepart);
						// String  +  attribute(s) => single text view => join data and time into one, date first
						if (mQueryType.equals(0)) {
							if (flight.mDepartAirport != null) {
								AirportDbHelper airportHelper = new AirportDbHelper(mCtx);
								airportHelper.open();
								map.put("depart", airportHelper.fetchAirportName(flight.mDepartAirport));
								airportHelper.close();
							}
							// When the flight has no depart label, the scheduled departure label
							// and time are shown instead.
							if (flight.mDepartLabel != null && !flight.mDepartLabel.equals("")) {
								map.put("departlabel", flight.mDepartLabel);
								map.put("departdata", Util.timeDateStringLocaleNoYear(flight.mDepartData, mCtx));
							}
							else {
								map.put("departlabel", getString(R.string.scheduleddeparture_colon));
								map.put("departdata", Util.timeDateStringLocaleNoYear(flight.mSchedDepart, mCtx));
							}
						}
						else if (mQueryType.equals(1)) {
							map.put("departlabel", flight.mDepartLabel);
							map.put("departdata", Util.timeDateStringLocaleNoYear(flight.mDepartData, mCtx));
						}
						// "departcompare" is not bound to any view. It only feeds
						// DateTimeComparator.
						map.put("departcompare", flight.mDepartCompare); //hidden column for sorting
						map.put("arrivelabel", flight.mArriveLabel);
						if (mQueryType.equals(0)) {
							if (flight.mArriveAirport != null) {
								map.put("toCode", flight.mArriveAirport);
								AirportDbHelper airportHelper = new AirportDbHelper(mCtx);
								airportHelper.open();
								map.put("arrive", airportHelper.fetchAirportName(flight.mArriveAirport));
								airportHelper.close();
							}
						}
						map.put("arrivedata", Util.timeDateStringLocaleNoYear(flight.mArriveData, mCtx));


						// URL
						if (flight.mMapUrl != null) {
							map.put("mapurl", flight.mMapUrl); // hidden columns for
																				// extras
						}
						// Done with this row
						mList.add(map);
					}
				}
			}
			// Then we sort by the compare date string
			Collections.sort(mList, new DateTimeComparator());
		}
		else {
			//	Just go straight to the single view!
			viewSingleResult(0);
		}
	}
	
	/** Comparator class for sorting chunks by their date string */
	public class DateTimeComparator implements Comparator<HashMap<String, String> > {
		public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
			String key="departcompare";
			String s1 = o1.get(key);
			String s2 = o2.get(key);
	
			Date dateTime1 = parseCompare(s1);
			Date dateTime2 = parseCompare(s2);
			if (dateTime1 != null && dateTime2 != null) {
				return dateTime1.compareTo(dateTime2);
			}
			// A row with no compare string, or one that fails to parse, sorts after the dated rows.
			// Collections.sort is stable, so such rows keep their relative order.
			if (dateTime1 != null) return -1;
			if (dateTime2 != null) return 1;
			return 0;
		}

		private Date parseCompare(String s) {
			if (s == null) return null;
			try {
				return Flight.DATECOMPAREFORMAT.parse(s);
			} catch (ParseException e) {
				// Let's not crash the whole app.
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Closing the search without choosing anything clears the airline in the filter dialog.
	 */
	public void onCancel() {
		//	Clear the airline in the filter dialog.
		if (mFilterDialog != null) {
			mFilterDialog.setAirline("");
		}
	}

	public void onDismiss() {
		//	Clear the airline in the filter dialog.
		if (mFilterDialog != null) {
			mFilterDialog.setAirline("");
		}
	}

	protected void onNewIntent(Intent intent) {
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		// The query comes from the data URI first, then USER_QUERY, then QUERY. It is put into the
		// filter dialog's airline field.
		String query = intent.getDataString();
		if (query == null && intent.hasExtra(SearchManager.USER_QUERY)) {
			query = intent.getStringExtra(SearchManager.USER_QUERY);
		}
		if (query == null && intent.hasExtra(SearchManager.QUERY)) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}
		if (mFilterDialog != null)
			mFilterDialog.setAirline(query);	// Set here.
		super.onNewIntent(intent);
	}
	
	void viewSingleResult(int index) {
		Intent intent = new Intent(SearchFlights.this, SingleFlight.class);
		intent.putExtra("offline", mOffline); //	Set the option to offline if we were offline.
		intent.putExtra("calling_page", 2);
		if (mFlightResults != null) {
			Flight flight = mFlightResults.getFlight(index);
			UtilFlight uFlight = new UtilFlight(mCtx, flight);
			intent = uFlight.populateIntent(intent);
			startActivityForResult(intent, ACTIVITY_SINGLEFLIGHT);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//	If the row is selected, jump into the single flight layout.
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>) mAdapter.getItem(position);
			// Sanity check
			if (map != null) {
				// A missing or non-numeric index throws and is caught below, so the tap does
				// nothing.
				int index = Integer.parseInt(map.get("index"));
				viewSingleResult(index);
			}
		}
		catch (Exception e) {
			// Catch silently, no sense bothering the user
			e.printStackTrace();
		}
	}
	
    /**
     * Dates are stored as ints and restored with getInt. deptime and time are stored only when
     * present.
     */
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("offline", mOffline);
		outState.putInt("querytype", mQueryType);
		if (mFlightResults != null) {
			// Stores how many flights came back (0 when there are none) for the single-result
			// check in onActivityResult.
			mNumFlights = mFlightResults.getNumFlights();
		}
		else {
			mNumFlights = 0;
		}
		outState.putInt("numflights", mNumFlights);
		if (mQueryType.equals(0)) {
			//	By flight number.
			outState.putString("airline", mAirlineCode);
			outState.putString("flightnumber", mFlightNumber);
			outState.putInt("depmonth", mDepMonth);
			outState.putInt("depday", mDepDay);
			outState.putInt("depyear", mDepYear);
		}
		else if (mQueryType.equals(1)) {
			//	By origin and destination 		
			outState.putString("depart", mFromCode);
			outState.putString("arrive", mToCode);
			//	Add these if we've got them. 
			outState.putString("airline", mAirlineCode);
			outState.putInt("depmonth", mDepMonth);
			outState.putInt("depday", mDepDay);
			outState.putInt("depyear", mDepYear);
			if (mDepTime != null)
				outState.putString("deptime", mDepTime);
			if (mTime != null)
				outState.putString("time", mTime);
		}
		else if (mQueryType.equals(2)) {
			//	Random
		}
		outState.putString("airlinefilter", mAirlineFilter);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// When the detail view was opened automatically for a single result or a random query,
    	// this screen has nothing to list, so it closes as well. mNumFlights is only set when the
    	// state is saved or restored.
    	if (requestCode == ACTIVITY_SINGLEFLIGHT && ((mNumFlights != null && mNumFlights == 1) || mQueryType.equals(QUERYTYPE_RANDOM))) {
    		// Back from single flight view? Did we get here from a list with one item?
        	finish();	// Close this, too.
        }
    	super.onActivityResult(requestCode, resultCode, intent);
    	// An offline flag returned by the detail view is adopted and passed on to this screen's
    	// caller.
    	if (intent != null && intent.hasExtra("offline")) {
			mOffline = intent.getBooleanExtra("offline", mOffline);
			Intent data = new Intent();
			data.putExtra("offline", mOffline); // pass it on
			setResult(RESULT_OK, data);
		}
    }

    /**
     * Dismissing the dialog here avoids holding a window after pause. The handler skips the
     * dismiss when mProgress is null.
     */
    protected void onPause() {
    	// If we have an old progress dialog in scope, clear it out on pause:
    	if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			}
			catch (Exception e) {
				// catch silently
				e.printStackTrace();
			}
			mProgress = null;
		}
    	//	It is okay if we leave the query running in the background, if it comes back, it will just update.
		super.onPause();
	}
    
    protected void onDestroy(){
		mDbHelper.close();
    	super.onDestroy();
	}
    
    public void onConfigurationChanged(Configuration newConfig) {
    	// Clear out the progress dialog before the view is reloaded.
    	if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			}
			catch (Exception e) {
				// catch silently
				e.printStackTrace();
			}
			mProgress = null;
		}
    	// onResume rebuilds the layout through loadView. The list is kept, so no new search starts
    	// unless it is null.
    	this.onResume();  //  Reload the view.
    	super.onConfigurationChanged(newConfig);
    }    
    
	/**
	 * "pageid" is always set. The other keys are set only for non-empty codes.
	 */
	public Map<String, String> getDfpTargetingParameters() {
		Map<String,String> flags = new HashMap<>();
		String pageId = "MFR";
		String val = pageId;
		flags.put("pageid", val);
		if (mAirlineCode != null && !mAirlineCode.equals(""))
			flags.put("al", mAirlineCode);
		if (mFromCode != null && !mFromCode.equals(""))
			flags.put("depapt", mFromCode);
		if (mToCode != null && !mToCode.equals(""))
			flags.put("arrapt", mToCode);
		return flags;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	     super.onCreateOptionsMenu(menu);
	     MenuInflater inflater = getMenuInflater();
	     inflater.inflate(R.menu.filter, menu);  // For filters
	     inflater.inflate(R.menu.refresh, menu); // For refresh
	     return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retval = false;
    	// Shared action bar items are handled first; only unhandled items reach the filter and
    	// refresh cases.
    	retval = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if(retval == false) {
	        // Handle item selection
	        int itemId = item.getItemId();
	        if (itemId == R.id.menu_filter) {
	        	handleFilter();
	        	retval = true;
	        }
	        else if (itemId == R.id.menu_refresh) {
	        	// Make sure we know something is going on.
				mFlightsFoundText.setText(getString(R.string.updating));
				// Refresh reruns the search for the committed date.
				mFlightsFoundText.setTextColor(getResources().getColor(android.R.color.white));
				// Do the search again.
	        	performSearch();
	        	retval = true;
	        }
		}
	    return retval == false ? super.onOptionsItemSelected(item) : retval;
	}

	protected void handleFilter() {
		mFilterDialog = new FlightResultsFilterDialogFragment();
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		mFilterDialog.setArguments(this, mAirlineFilter, prefs.mShowCodeshares);
		mFilterDialog.show(getSupportFragmentManager(), "flightresults_filter");
	}

	FlightResultsFilterDialogFragment mFilterDialog = null;
	@Override
	public void onFilterDialogPositiveClick(DialogFragment dialog,
			String filter, boolean showCodeshares) {
		// The codeshare choice is saved in the preferences. Nulling the list makes loadView
		// rebuild it from the stored results with the new filter.
		mAirlineFilter = filter;
		// Persist this setting for future searches and we'll reference it for displays.
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mShowCodeshares = showCodeshares;
		Util.writePreferences(mCtx, prefs);
		//		Refresh the results.
		mList = null;	// Zap the list
		loadView();
	}

	public boolean onSearchRequested() {
		SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		manager.setOnCancelListener(this);
		manager.setOnDismissListener(this);
		// Starts with an empty query, no preselection, no app data and local search.
		startSearch("", false, null, false);
		return true;
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return super.onSearchRequested(searchEvent);
	}
	
	@Override
	public String getAnalyticsScreenName() {
		String screenName = null;
		// Random and other query types report no screen name.
		switch (mQueryType) {
			case QUERYTYPE_BYFLIGHT:
				screenName = getString(R.string.screen_trackflight_listresult_byflight);
				break;
			case QUERYTYPE_BYROUTE:
				screenName = getString(R.string.screen_trackflight_listresult_byroute);
				break;
			default:
				screenName = null;
		}
		return screenName;
	}

	@Override
	public HitInfo getAnalyticsHitInfo() {
		HitInfo info = new HitInfo();
		// Only non-empty codes are passed on.
		if ((mAirlineCode != null) && (mAirlineCode.length() > 0)) {
			info.setAirlineCode(mAirlineCode);
		}
		if ((mFromCode != null) && (mFromCode.length() > 0)) {
			info.setDepartureAirportCode(mFromCode);
		}
		if ((mToCode != null) && (mToCode.length() > 0)) {
			info.setArrivalAirportCode(mToCode);
		}
		return info;
	}
}
