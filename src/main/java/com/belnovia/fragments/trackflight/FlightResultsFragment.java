/*
 * Shows the results of a flight search as a list. A flight-number query (type 0) lists the legs of
 * one flight, a route query (type 1) lists the flights between two airports, and a random query
 * (type 2) goes straight to a single flight. updateViewData copies the query fields from a Bundle
 * and resolves airline and airport names through FlightViewDbHelper. reloadView then fills the
 * query bar, getMultipleFlightResults turns the flights into row maps, and displayResults binds
 * those rows with a SimpleAdapter. A refresh starts a FlightQuery whose messages reach mHandler,
 * which stores mFlightResults and rebuilds the list. The host activity has to implement both
 * listener interfaces.
 */
package com.belnovia.fragments.trackflight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.belnovia.dialog.FlightResultsFilterDialogFragment;
import com.belnovia.flightview_free.FlightQuery;
import com.belnovia.flightview_free.FlightQueryInfo;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.HashMapParcel;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.SingleFlight;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.fragments.listeners.TrackFlightEventListener;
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

public class FlightResultsFragment extends SherlockListFragment implements FlightResultsFilterDialogFragment.FlightResultsFilterDialogListener {

	public static final String TAG = "flight_results";
	public static final String LOG_TAG = FlightResultsFragment.class.getSimpleName();
	
	/**
	 * Values for showResultsHeader; any value other than HEADER_ROUTE or HEADER_MULTILEG hides
	 * both headers, the same as HEADER_NONE.
	 */
	private static final int HEADER_NONE = -1;
	private static final int HEADER_ROUTE = 0;
	private static final int HEADER_MULTILEG = 1;
	
    /**
     * Request code that onActivityResult checks.
     */
    private static final int ACTIVITY_SINGLEFLIGHT = 0;
    
    /**
     * 0 = flight-number query, 1 = route query, 2 = random query. The value stays -1 until a
     * Bundle supplies one, and displayResults builds no adapter for -1 or 2.
     */
    private int mQueryType = -1;
    private SherlockFragmentActivity mCtx = null;
    /**
     * Flights passed in under "flightsparcel". They feed the list and viewSingleResult only while
     * mFlightResults is null.
     */
    private ArrayList<HashMapParcel> mFlightParcels = null;
    private FlightQuery mQuery = null;
    /**
     * Row maps built by getMultipleFlightResults. Each map keeps its flight's source position
     * under "index", so a click still finds the right flight after filtering and sorting.
     */
    ArrayList<HashMap<String, String>> mList = null;
    private String mAirlineCode = null;
	private String mAirline = null;
    private String mFlightNumber = null;
    /**
     * mDepMonth is zero-based, as GregorianCalendar expects; handleRefreshAction adds one before
     * writing it into the query.
     */
    private Integer mDepMonth = null;
    private Integer mDepDay = null;
    private Integer mDepYear = null;
    private String mDepTime = null;
    private String mFromCode = null;
    private String mFrom = null;
    private String mToCode = null;
    private String mTo = null;
    /**
     * Sent as the dephr parameter when a route query is refreshed; mDepTime is only used in the
     * text shown in the query bar.
     */
    private String mTime = null;
    private Integer mNumFlights = null;
    /**
     * A Boolean, so null means no bundle has set it yet; updateViewData turns null into false.
     */
    private Boolean mOffline = null;
    /**
     * Set when the user cancels the progress dialog while a query is running. mHandler then still
     * stores the results but does not rebuild the list.
     */
    private boolean mCancelled = false;
    /**
     * Airline code to filter on. Null or empty shows every airline; any other value keeps only
     * rows whose f.mAirline is exactly equal to it.
     */
    private String mAirlineFilter = null;
    private SimpleAdapter mAdapter = null;
    
    /**
     * Results of the latest FlightQuery. Once set, they take precedence over mFlightParcels in
     * both row building and viewSingleResult.
     */
    private FlightResults mFlightResults = null;
    
    private FlightViewDbHelper mDbHelper;
    
    private ProgressDialog mProgress = null;
    
    private TrackFlightEventListener mListener = null;
	private StatusBarEventListener mStatusListener = null;

	/**
	 * Casts the host to both listener interfaces. Each cast failure is rethrown with a message
	 * naming the missing interface, so a wrongly wired host fails at attach time rather than at
	 * the first callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
        try {
            mListener = (TrackFlightEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TrackFlightEventListener");
        }
        
        try {
        	mStatusListener = (StatusBarEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StatusBarEventListener");
        }
	}
	
	/**
	 * Saved state is applied first and the arguments second. When both exist, the arguments' query
	 * type and flight parcels replace the saved ones, because updateViewData overwrites those
	 * fields from any non-null bundle.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_flight_results, container, false);
		
    	setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		
        // Must be set before updateViewData runs, because updateViewData builds FlightViewDbHelper
        // from mCtx.
        mCtx = (SherlockFragmentActivity)getActivity();
        
		updateViewData(savedInstanceState);
		updateViewData(getArguments());

		return(v);
	}

	/**
	 * With a null bundle nothing is copied, but the names are still resolved from the current
	 * fields; reloadView(null) depends on this. Bundle.getInt returns 0 for a missing key, so
	 * absent date keys become 0 rather than null. Missing string keys give null, and a missing
	 * offline key gives false.
	 */
	public void updateViewData(Bundle extras) {
		// check essentially if a new query has been made (currently)
		if (extras != null ) {
    		// A bundle without "querytype" yields 0, which means a flight-number query.
    		mQueryType = extras.getInt("querytype");

            if (mQueryType == 0) {
                mAirlineCode = (extras != null ? extras.getString("airline") : null);
                mFlightNumber = (extras != null ? extras
                        .getString("flightnumber") : null);
                mDepMonth = (extras != null ? extras.getInt("depmonth") : null);
                mDepDay = (extras != null ? extras.getInt("depday") : null);
                mDepYear = (extras != null ? extras.getInt("depyear") : null);
            } else if (mQueryType == 1) {
                mFromCode = (extras != null ? extras.getString("depart") : null);
                mToCode = (extras != null ? extras.getString("arrive") : null);
                mAirlineCode = (extras != null ? extras.getString("airline") : null);
                mDepMonth = (extras != null ? extras.getInt("depmonth") : null);
                mDepDay = (extras != null ? extras.getInt("depday") : null);
                mDepYear = (extras != null ? extras.getInt("depyear") : null);
                mDepTime = (extras != null ? extras.getString("deptime") : null);
                mTime = (extras != null ? extras.getString("time") : null);
            } else if (mQueryType == 2) {
                // TODO number of flights to get
                Log.d(LOG_TAG, "Random");
            }
            
            // Replaced on every non-null bundle, and set to null when the key is absent.
            mFlightParcels = extras
                    .getParcelableArrayList("flightsparcel");

            mOffline = extras.getBoolean("offline");

            // Overwritten only when the key is present, so a filter chosen in the dialog survives
            // bundles that do not carry one.
            if (extras.containsKey("airlinefilter")) {
                mAirlineFilter = extras.getString("airlinefilter");
            }
    	
    	}

        if (mOffline == null) {
            mOffline = false;
        }
		
        // Get the flight number if one is set, must be done before anything else
        if ((mAirlineCode == null || mAirlineCode.equals(""))
                && mFlightNumber != null && mFlightNumber.length() >= 2) {
            mAirlineCode = mFlightNumber.substring(0, 2);
            mFlightNumber = mFlightNumber.substring(2);
        }
        
        // A new helper is created on every call. It is opened and closed here, and
        // getMultipleFlightResults reopens it around each airport lookup.
        mDbHelper = new FlightViewDbHelper(mCtx);
        
        try {
        	mDbHelper.open();
        	if (mAirlineCode != null) {
                // The uppercased code is also what the query bar shows and what refresh sends.
                mAirlineCode = mAirlineCode.toUpperCase();
                Cursor c = mDbHelper.fetchAirline(mAirlineCode);
                if (c != null) {
                    // The label is read only when the cursor has rows.
                    if (c.getCount() > 0) {
                        mAirline = c
                                .getString(c
                                        .getColumnIndexOrThrow("label"));
                    }
                    c.close();
                }
            }
            // Empty strings replace nulls so later equals and append calls need no null checks.
            // mFrom and mTo are looked up only when their codes are present; otherwise they stay
            // as they are.
            if (mAirline == null) {
                mAirline = new String("");
            }

            if (mFlightNumber == null) {
                mFlightNumber = new String("");
            }
            if (mFromCode == null) {
                mFromCode = new String("");
            } else {
                mFrom = mDbHelper.fetchAirportName(mFromCode);
            }

            if (mToCode == null) {
                mToCode = new String("");
            } else {
                mTo = mDbHelper.fetchAirportName(mToCode);
            }
        } catch(Throwable t) {
        	t.printStackTrace();
        } finally {
        	if(mDbHelper != null) {
        		mDbHelper.close();
        	}
        }
	}

	/**
	 * Rebuilds the whole view on each resume from the stored fields, because the argument is null.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		reloadView(null);
	}
	
	/**
	 * Counts the rows in the adapter, that is, the rows left after filtering; returns 0 before any
	 * adapter exists.
	 */
	public int getResultsCount() {
		int result = 0;
		
		if (mAdapter != null) {
			result = mAdapter.getCount();
		}
		
		return(result);
	}
	
	/**
	 * The headers are looked up in the activity rather than in this fragment's view, and either
	 * one may be absent, so each is null-checked.
	 */
	protected void showResultsHeader(int header) {
	    // Note: listheader is actually only on handsets
	    
		View routeHeader = mCtx.findViewById(R.id.listheader);
		View multilegHeader = mCtx.findViewById(R.id.multilegHeader);
		
		if (header == HEADER_ROUTE) {
			if (routeHeader != null)
			{
				routeHeader.setVisibility(View.VISIBLE);
			}
			if (multilegHeader != null)
			{
				multilegHeader.setVisibility(View.GONE);
			} 
		}
		else if (header == HEADER_MULTILEG) {
			if (routeHeader != null)
			{
				routeHeader.setVisibility(View.GONE);
			}
			if (multilegHeader != null)
			{
				multilegHeader.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (routeHeader != null)
			{
				routeHeader.setVisibility(View.GONE);
			}
			if (multilegHeader != null)
			{
				multilegHeader.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The steps run in this order: control messages, field update, query bar labels, row building,
	 * then binding. Rows must be built before displayResults reads mList.
	 */
	public void reloadView(Bundle arguments) {
		
		/* make sure any messages are displayed; doesn't have to be in initial create */
		Util.displayControlMessages(mCtx);
		
		View v = this.getView();
		
		/*
		 * Throw away any changes to the arguments; they are stored internally in this class now
		 */
		updateViewData(arguments);
			
		TextView departValue = (TextView) v.findViewById(R.id.departvalue);
		TextView arriveValue = (TextView) v.findViewById(R.id.arrivevalue);
		TextView timeLabel = (TextView) v.findViewById(R.id.timelabel);
		TextView timeValue = (TextView) v.findViewById(R.id.timevalue);
		TextView departLabel = (TextView) v.findViewById(R.id.departlabel);
        TextView arriveLabel = (TextView) v.findViewById(R.id.arrivelabel);
        TextView flightNumber = (TextView) v.findViewById(R.id.flightnumber);
                
        // Flight-number query: the depart slot shows the airline name, falling back to the code
        // when no name was found. The arrive slot is relabelled for the flight number, which
        // appears in its own view.
        if (mQueryType == 0) {
            if (departLabel != null) {
                departLabel.setText(R.string.airline_colon);
            }
            if (departValue != null) {
                if (mAirline != null && !mAirline.equals("")) {
                	departValue.setText(mAirline);
                } else {
                	departValue.setText(mAirlineCode);
                }
            }
            if (arriveLabel != null) {
                arriveLabel.setText(R.string.flightnumber2);
            }
            if (arriveValue != null) {
            	arriveValue.setVisibility(View.GONE);
            }
            if (flightNumber != null) {
            	flightNumber.setVisibility(View.VISIBLE);
            	flightNumber.setText(mFlightNumber);
            }
            
            if (timeLabel != null) {
            	timeLabel.setText(R.string.date_colon);
            }
            
            showResultsHeader(HEADER_MULTILEG);
        } else if (mQueryType == 1) {
            if (departLabel != null) {
                departLabel.setText(R.string.depart_colon);
            }
            if (departValue != null) {
            	departValue.setText(mFrom);
            }
            if (arriveLabel != null) {
                arriveLabel.setText(R.string.arrive_colon);
            }
            
            if (flightNumber != null) {
            	flightNumber.setVisibility(View.GONE);
            }
            if (arriveValue != null) {
            	arriveValue.setVisibility(View.VISIBLE);
            	arriveValue.setText(mTo);
            }
            
            if (timeLabel != null) {
            	timeLabel.setText(R.string.time_colon);
            }
            
            showResultsHeader(HEADER_ROUTE);
        }

        // Builds the time text. A route query with no departure time gives "Any; " followed by the
        // weekday abbreviation, ", ", and the date without the year. The literal text "null" also
        // counts as no time.
        if (mQueryType == 1 || mQueryType == 0) {
            StringBuilder sb = new StringBuilder();
            if (mQueryType == 1) {
                if (mDepTime == null || mDepTime.equals("null")
                        || mDepTime.equals("")) {
                    sb.append("Any; ");
                } else {
                    sb.append(mDepTime).append("; ");
                }
            }
            // The Integer fields are unboxed here. The month is passed zero-based, which matches
            // the +1 applied in handleRefreshAction.
            Calendar depDate = new GregorianCalendar(mDepYear, mDepMonth, mDepDay);
            sb.append(Util.getDayOfWeekAbbrev(depDate.get(Calendar.DAY_OF_WEEK))).append(", ");
            sb.append(DateUtils.formatDateTime(getActivity(), depDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
                           | DateUtils.FORMAT_NO_YEAR
                           | DateUtils.FORMAT_ABBREV_MONTH));
    
            timeValue.setText(sb.toString());
        }

        // With a single flight or a random query, this opens the flight directly and returns
        // before filling mList.
        getMultipleFlightResults();

        displayResults(); 
	}
	
	/**
	 * Sets the status text and query bar from mList, then picks the row layout and key-to-view
	 * mapping for the query type.
	 */
	private void displayResults() {
        // Copies the query's offline flag into mOffline, so later single-flight handling carries
        // the mode the query actually used.
        if (mQuery != null && mOffline != mQuery.getOffline()) {
            mOffline = mQuery.getOffline();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("offline", mOffline);
        }

        View v = this.getView();
        
        View infoHeader = v.findViewById(R.id.querybar);
        
        // For example, three rows produce the status "3 " followed by the flightsfound string.
        if (mList != null && !mList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(mList.size()).append(" ").append(getString(R.string.flightsfound));
    		mStatusListener.onSetStatus(sb.toString());

    		if (infoHeader != null) {
        		infoHeader.setVisibility(View.VISIBLE);
        	}
         } else {
            // android.R.id.empty is the view a list fragment shows when its list has no rows.
            TextView ce = (TextView) v.findViewById(android.R.id.empty);
            ce.setText(R.string.noflightsfound);
            
            if (infoHeader != null) {
        		infoHeader.setVisibility(View.GONE);
        	}
            
            showResultsHeader(HEADER_NONE);
            
            mStatusListener.onSetStatus("");
        }
	
		/* random queries have nothing related to displaying flights here */
		if (mQueryType != 2 && mQueryType != -1) {
			// Flight-number rows show the airport of each leg; route rows show a status icon and
			// the flight number instead.
			if (mQueryType == 0) {
				mAdapter = new SimpleAdapter(
						mCtx,
						mList,
						R.layout.multileg_row_tablet,
						new String[] { "status", "depart",
								"scheddepart", "departdata", "arrive",
								"schedarrive", "arrivedata" }, new int[] {
								R.id.status, R.id.departAirport,
								R.id.departure, R.id.departure_updated,
								R.id.arrivalAirport, R.id.arrival,
								R.id.arrival_updated });
			} else if (mQueryType == 1) {
				mAdapter = new SimpleAdapter(
						mCtx,
						mList,
						R.layout.flightresult_row_tablet,
						new String[] { "icon", "flightnumber",
								"status", "scheddepart", "departdata",
								"schedarrive", "arrivedata" }, new int[] {
								R.id.icon, R.id.acid, R.id.status,
								R.id.departure, R.id.departure_updated,
								R.id.arrival, R.id.arrival_updated });
			}
			
			// Returns true for each view it sets itself. For any view that is not an ImageView,
			// the status view or one of the four time views, it returns false so SimpleAdapter
			// binds the value normally.
			mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
	            //Override the setViewValue method of the SimpleAdapter trough the setViewBinder method
	            @Override
	            public boolean setViewValue(View view, Object data,
	                    String textRepresentation) {
	                boolean bound = false;
	                if ((view instanceof ImageView) && bound == false) { // Check whether it's an ImageView
	                    // "red" gives the red icon; every other value, including "gray", gives the
	                    // green icon.
	                    if (textRepresentation.equals("red")) {
	                        ((ImageView) view)
	                                .setImageResource(R.drawable.icon_red);
	                    } else {
	                        ((ImageView) view)
	                                .setImageResource(R.drawable.icon_green);
	                    }
	                    bound = true;
	                } else if (view.getId() == R.id.status) {
	                	TextView tv = (TextView) view;
	                	// The statuses listed here are drawn in orange; any other status is drawn
	                	// in white with a normal typeface.
	                	if (textRepresentation.equals("Delayed")
	                			|| textRepresentation.equals("No Takeoff Info - Call Airline")
	                			|| textRepresentation.equals("No Recent Info - Call Airline")
	                			|| textRepresentation.contains("Recovered")
	                			|| textRepresentation.contains("Diverted")
	                			|| textRepresentation.equals("Cancelled")) {
	                		tv.setTextColor(getResources().getColor(R.color.tablet_orange));
	                		tv.setText(textRepresentation);
	                		bound = true;
	                	}
	                	else {
	                		tv.setTextColor(getResources().getColor(R.color.white));
	                		tv.setTypeface(null, Typeface.NORMAL);
	                		tv.setText(textRepresentation);
	                		bound = true;
	                	}
	                } else if (view.getId() == R.id.departure || view.getId() == R.id.departure_updated || view.getId() == R.id.arrival || view.getId() == R.id.arrival_updated) {
	                	TextView tv = (TextView) view;
	                	int index = textRepresentation.indexOf(',');
	                	if (index != -1) {
	                		tv.setText(textRepresentation.substring(0, index));
	                	}
	                	else {
	                		tv.setText(textRepresentation);
	                	}
	                	bound = true;
	                }
	                return bound;
	            }
	        });
					
			setListAdapter(mAdapter);
		}
	}
	
	/**
	 * Uses mFlightResults when a query has returned and mFlightParcels otherwise. If both are
	 * null, mList is left as it was.
	 */
	private void getMultipleFlightResults() {
        boolean useResults = false;

        if (mFlightResults != null || mFlightParcels != null) {
            if (mFlightResults != null) {
                useResults = true;
            }
            
            mList = new ArrayList<HashMap<String, String>>();
            
            // One flight, or any random query, skips the list and opens flight 0. mList is then
            // left as the new empty list.
            if (useResults) {
                if (mFlightResults.getNumFlights() == 1
                        || mQueryType == 2) {
                    viewSingleResult(0);
                    return;
                }
            } else {
                if (mFlightParcels.size() == 1
                        || mQueryType == 2) {
                    viewSingleResult(0);
                    return;
                }
            }
            
            int numFlights;
            if (useResults) {
                numFlights = mFlightResults.getNumFlights();
            } else {
                numFlights = mFlightParcels.size();
            }
            UtilFlight f;
            String status;

            HashMap<String, String> h = null;
            Util.FVPreferences prefs = Util.readPreferences(mCtx);

            // i is the position in the source list and is stored before any filtering, so "index"
            // always points back into mFlightResults or mFlightParcels.
            for (int i = 0; i < numFlights; i++) {
            	if (useResults) {
                    f = new UtilFlight(mCtx, mFlightResults.getFlight(i));
                } else {
                    f = new UtilFlight(mFlightParcels.get(i));
                }
            	
                // Codeshare flights are skipped unless the showCodeshares preference is on; the
                // airline filter is applied after that.
                if (prefs.mShowCodeshares || (f.mCodeShareAirline == null || f.mCodeShareAirline.equals(""))) {
                    if ( mAirlineFilter == null || mAirlineFilter.equals("") || mAirlineFilter.equals(f.mAirline)) {
                        h = new HashMap<String, String>();
                        h.put("index", Integer.toString(i));
                 
                        h.put("flightnumber", f.mAirline + " "
                                + f.mFlightNumber);
                        status = f.mFlightStatus;
                        h.put("status", status);
                        // Color codes 0, 1 and 2 map to green, red and gray; any other code leaves
                        // the row without an "icon" key.
                        switch (Util.getColorFromStatus(status)) {
                        case 0:
                            h.put("icon", "green");
                            break;
                        case 2:
                            h.put("icon", "gray");
                            break;
                        case 1:
                            h.put("icon", "red");
                            break;
                        }
                        h.put("scheddepart", f.mSchedDepart);
                        h.put("schedarrive", f.mSchedArrive);
                        // Legs of a flight-number query show city and state for each airport. The
                        // helper is opened and closed around each lookup, and an SQLException is
                        // only logged, which leaves the key unset.
                        if (mQueryType == 0) {
                            String airportCodeString = f.mDepartAirport;
                            if (airportCodeString != null) {
                                try {
                                	mDbHelper.open();
                                    h.put("depart", mDbHelper.fetchAirportCityState(airportCodeString));
                                } catch (SQLException e) {
                                    Log.e(LOG_TAG, "error looking up airport name", e);
                                } finally {
                                	mDbHelper.close();
                                }
                            }
                            // When the flight has no departure label, the row falls back to the
                            // scheduled-departure label and uses the scheduled time as its
                            // departure data.
                            String departLabel = f.mDepartLabel;
                            // TODO: do in constructor--get rid of string
                            // comparisons
                            if (departLabel != null
                                    && !departLabel.equals("")) {
                                h.put("departlabel", departLabel);
                                h.put("departdata", f.mDepartData);
                            } else {
                                h.put("departlabel", getString(R.string.scheduleddeparture_colon));
                                h.put("departdata", f.mSchedDepart);
                            }
                        }

                        // This is the key DateTimeComparator sorts on.
                        h.put("departcompare", f.mDepartCompare);
                        
                        h.put("arrivelabel", f.mArriveLabel);
                        if (mQueryType == 0) {
                            String airportCodeString = f.mArriveAirport;
                            if (airportCodeString != null) {
                                h.put("toCode", airportCodeString);
                                try {
                                	mDbHelper.open();
                                    h.put("arrive", mDbHelper.fetchAirportCityState(airportCodeString));
                                } catch (SQLException e) {
                                    Log.e(LOG_TAG, "error looking up airport name", e);
                                } finally {
                                	mDbHelper.close();
                                }
                            }
                        }
                        // Route rows reach this point without "departdata", so it is filled here.
                        // Arrival data stays blank when the label is exactly "Scheduled Arrival:",
                        // which shows an arrival time only when it differs from the schedule.
                        String arriveData = "";
                        if (!h.containsKey("departdata")) {
                            h.put("departdata", f.mDepartData);
                        }
                        if (!f.mArriveLabel.equals("Scheduled Arrival:")) {
                            arriveData = f.mArriveData;
                        }
                        h.put("arrivedata", arriveData);
                        
                        String mapUrl = f.mMapUrl;
                        if (mapUrl != null) {
                            h.put("mapurl", mapUrl);
                        }
                        mList.add(h);
                    }
                }
            }
            // Orders rows by departure. Rows the comparator cannot compare keep their relative
            // order, because Collections.sort is stable.
            Collections.sort(mList, new DateTimeComparator());
        }
	}
	
	/**
	 * Parses "departcompare" with Flight.DATECOMPAREFORMAT. Returns 0 when either value is missing
	 * or fails to parse, so those rows count as equal to any other row.
	 */
	public class DateTimeComparator implements Comparator<HashMap<String, String>>
	{
	    public int compare(HashMap<String, String> object1, HashMap<String, String> object2)
	    {
	    	int i = 0;
	    	String dateString1 = object1.get("departcompare");
	    	String dateString2 = object2.get("departcompare");
	    	
	    	if (dateString1 != null && dateString2 != null) {
	    		try {
			    	Date date1 = Flight.DATECOMPAREFORMAT.parse(dateString1);
			    	Date date2 = Flight.DATECOMPAREFORMAT.parse(dateString2);
			    	
			    	i = date1.compareTo(date2);
	    		}
	    		catch(ParseException pe) {
	    			pe.printStackTrace();
	    		}
	    	}
	    	
	    	return(i);
	    }
	}

	/**
	 * Maps the clicked row back to its flight through "index", because list positions no longer
	 * match source positions after filtering and sorting.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		HashMap<String, String> h = (HashMap<String, String>) l.getAdapter().getItem(position);
		
		if(h != null) {
			viewSingleResult(Integer.parseInt(h.get("index")));
		}
	}
	
	// TODO fix to work off database?
    protected void viewSingleResult(int position) {        
        // position indexes mFlightResults once a query has returned and mFlightParcels before
        // that. The method returns without doing anything when neither list exists, and otherwise
        // passes the chosen flight to the host through onFlightSelected.
        Intent i = new Intent(mCtx, SingleFlight.class);
        i.putExtra("offline", mOffline);
        
        UtilFlight flight;
        if (mFlightResults != null) {
            Flight f = mFlightResults.getFlight(position);
            flight = new UtilFlight(mCtx, f);
        } else {
            if (mFlightParcels == null)
                return;
            HashMapParcel p = mFlightParcels.get(position);
            flight = new UtilFlight(p);
        }

        mListener.onFlightSelected(flight);
    }

    /**
     * Runs only when the list has rows and the activity is not finishing. It shows a cancelable
     * progress dialog; cancelling it while the query runs sets mCancelled and stops the query.
     */
    public void handleRefreshAction() {   
    	Log.d(LOG_TAG,  "handleRefreshAction()");
    	
    	// Make sure we have something to refresh from
    	if(mList != null && mList.size() > 0) {
	    	if (!mCtx.isFinishing()) {
	            mCancelled = false;
	            mProgress = ProgressDialog.show(mCtx, "",
	                    "Searching for flights...", true, true,
	                    new DialogInterface.OnCancelListener() {
	
	                        public void onCancel(DialogInterface dialog) {
	                            if (mQuery != null && mQuery.isRunning()) {
	                                mCancelled = true;
	                                mQuery.stop();
	                            }
	                        }
	                    });
	    
	            // Builds the parameter string. For a flight-number query with airline "AA", number
	            // "123", month index 2 and day 5, it yields "?acid=AA123&depdate=" followed by the
	            // year and "0305". Month and day are each padded to two digits.
	            StringBuilder uriBuilder = new StringBuilder();
	            if (mQueryType == 0) {
	                uriBuilder.append("?acid=").append(mAirlineCode).append(
	                        mFlightNumber);
	                uriBuilder.append("&depdate=").append(mDepYear);
	                if (mDepMonth + 1 < 10) {
	                    uriBuilder.append("0");
	                }
	                uriBuilder.append(mDepMonth + 1);
	                if (mDepDay < 10) {
	                    uriBuilder.append("0");
	                }
	                uriBuilder.append(mDepDay);
	            } else if (mQueryType == 1) {
	                uriBuilder.append("?depap=").append(mFromCode);
	                uriBuilder.append("&arrap=").append(mToCode);
	                if (mAirlineCode != null) {
	                    uriBuilder.append("&al=").append(mAirlineCode);
	                }
	                uriBuilder.append("&depdate=").append(mDepYear);
	                if (mDepMonth + 1 < 10) {
	                    uriBuilder.append("0");
	                }
	                uriBuilder.append(mDepMonth + 1);
	                if (mDepDay < 10) {
	                    uriBuilder.append("0");
	                }
	                uriBuilder.append(mDepDay);
	                if (mTime != null) {
	                    uriBuilder.append("&dephr=").append(mTime);
	                }
	            } else if (mQueryType == 2) {
	                // Random queries ask for one flight, limited to a random airline code from the
	                // database when one is returned.
	                uriBuilder
	                        .append("?acid=random&simplestatus=A&numberofflights=1");
	                String airlineCode;
	                airlineCode = mDbHelper
	                        .fetchRandomAirlineCode();
	                if (airlineCode != null) {
	                    uriBuilder.append("&al=").append(airlineCode);
	                }
	            }
	            
	            mStatusListener.onSetStatus(getString(R.string.updating));
	            
	            // Util.getQuery turns the parameter string into the full query. FlightQuery is
	            // given mHandler so that its messages come back to this fragment.
	            String query = Util.getQuery(mCtx, uriBuilder.toString());
	           
	            mQuery = new FlightQuery(mCtx, query, mHandler,
	                    new FlightQueryInfo(true));
	    	}
    	}
    	else {
    		Log.d(LOG_TAG,  "attempting to refresh nothing, no action taken");
    	}
    }
    
    /**
     * Passes the current filter and codeshare preference to the dialog; the user's choice comes
     * back in onFilterDialogPositiveClick.
     */
    public void handleFilterAction() {
    	FlightResultsFilterDialogFragment dialog = new FlightResultsFilterDialogFragment();
    	Util.FVPreferences prefs = Util.readPreferences(mCtx);
    	dialog.setArguments(this, mAirlineFilter, prefs.mShowCodeshares);
		dialog.show(this.getFragmentManager(), "flightresults_filter");		
    }

	/*
	 * Callback when a message is returned from the query thread
	 */
	private Handler mHandler = new Handler() {

	    // what 0, or a null message, means the query has finished: store the results, close the
	    // progress dialog, and rebuild the list unless the user cancelled. what 1 carries progress
	    // text in obj.
	    public void handleMessage(Message msg) {
	    	if (msg == null ||
	    			(msg.what == 0)) {
	        	/* if we were dismissed, we will not have any results */
	    		mFlightResults = mQuery.getResults();
	
	            // Dismissal can throw, for example when the dialog's window is already gone, so
	            // any exception is printed and the dialog reference is cleared either way.
	            if (mProgress != null && mProgress.isShowing()) {
	                try {
	                    mProgress.dismiss();
	                }
	                catch (Exception e) {
	                	e.printStackTrace();
	                }
	                mProgress = null;
	            }
	
	            if (!mCancelled) {
	            	
		            getMultipleFlightResults();
		            
		            // With exactly one flight, getMultipleFlightResults has already opened it, so
		            // the list is not redrawn.
		            if (mFlightResults == null
		                    || mFlightResults.getNumFlights() != 1) {
		                displayResults();
		            }
	            }
	    	}
	    	else if (msg.what == 1) {
	    		String messageString = (String)msg.obj;

	    		if (mProgress != null) {
	    			mProgress.setMessage(messageString);	
	    		}
	    	}
	    }
	};
	
	/**
	 * Saves the flight parcels and query fields under the same keys that updateViewData reads, so
	 * onCreateView can restore them. Returned query results are not saved, only their count.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		/*
		 * Save flight parcels; we may hopefully have these in all cases.  We could alternatively
		 * make mFlightParcels a data-centric model in derived classes and call up to those.
		 */
		outState.putParcelableArrayList("flightsparcel", mFlightParcels);
		
		outState.putInt("querytype", mQueryType);
				
		if (mFlightResults != null) {
            // Cached in mNumFlights, which onActivityResult checks.
            mNumFlights = mFlightResults.getNumFlights();
        } else {
            mNumFlights = 0;
        }
        outState.putInt("numflights", mNumFlights);
		
		if (mQueryType == 0) {
            outState.putString("airline", mAirlineCode);
            outState.putString("flightnumber", mFlightNumber);
            
            outState.putInt("depmonth", mDepMonth);
            outState.putInt("depday", mDepDay);
            outState.putInt("depyear", mDepYear);
        }
        else if (mQueryType == 1) {
            outState.putString("depart", mFromCode);
            outState.putString("arrive", mToCode);
            outState.putString("airline", mAirlineCode);
            outState.putInt("depmonth", mDepMonth);
            outState.putInt("depday", mDepDay);
            outState.putInt("depyear", mDepYear);
            if (mDepTime != null) {
                outState.putString("deptime", mDepTime);
            }
            if (mTime != null) {
                outState.putString("time", mTime);
            }
        }
        else if (mQueryType == 2) {
        	// TODO: for future number of flights to get
        }
	}
	
    /**
     * Takes the offline flag back from the returned data when present, keeping the current value
     * as the default.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_SINGLEFLIGHT) {
            if ((mNumFlights == null || mNumFlights != 1)
                    && mQueryType == 2) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("offline")) {
            mOffline = data.getBooleanExtra("offline", mOffline);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("offline", mOffline);
        }
    }

    /**
     * Closes a showing progress dialog before the pause and clears the reference; mHandler checks
     * the reference before updating the dialog.
     */
    @Override
    public void onPause() {
    	if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
            mProgress = null;
        }
        super.onPause();
    }
    
    @Override
    public void onDestroy() 
    { 
    	// Closes the helper and drops it once the fragment is destroyed.
    	if (mDbHelper != null)
    	{
    		mDbHelper.close();
    		mDbHelper = null;
    	}
    	
    	super.onDestroy();
    }
	
	/**
	 * Closes any showing progress dialog, then runs onResume to rebuild the whole view for the new
	 * configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		if (mProgress != null) {
			if (mProgress.isShowing()) {
				try {
					mProgress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mProgress = null;
			}
		}
				
		onResume();
		
		super.onConfigurationChanged(newConfig);
	}
	

	@Override
	public void onFilterDialogPositiveClick(DialogFragment dialog, String airlineCode, boolean showCodeshares) {
		mAirlineFilter = airlineCode;
		
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mShowCodeshares = showCodeshares;
        Util.writePreferences(mCtx, prefs);
        
        reloadView(null);
	}
}
