/*
 * Shows the user's saved trips as a selectable list, loaded from the local database, and keeps it
 * current by syncing with the server and refreshing flight data. loadTripsData reads trips and
 * their flights into a TripsData, sorts it by the saved preference and resolves which trip is
 * selected. reloadView then builds a fresh adapter from that data, and the host activity learns of
 * the selection through its listener interfaces. Two timers, started in onResume and stopped in
 * onPause, drive periodic work: one posts a silent flight refresh that runs on a background
 * thread, and the other starts a sync whose completion handler reschedules it and reloads the
 * list. Merging runs as a chain of dialogs (check two trips, confirm, name) that ends in a server
 * call, and edit mode disables row selection and sorting while trips are checked for delete or
 * merge.
 */
package com.belnovia.fragments.mytrips;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.common.FVSimpleListAdapter;
import com.belnovia.dialog.MergeConfirmationDialogFragment;
import com.belnovia.dialog.MergeInvalidSelectionDialogFragment;
import com.belnovia.dialog.MergedTripNameDialogFragment;
import com.belnovia.dialog.ShareDialogFragment;
import com.belnovia.dialog.TripsSortDialogFragment;
import com.belnovia.flightview_free.FlightQuery;
import com.belnovia.flightview_free.FlightQueryInfo;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.ModalDialog;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.TripsData;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.MyTripsEventListener;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the callback target for the merge confirmation, merged-name and sort dialogs, each of
 * which receives this fragment through setArguments.
 */
public class TripListFragment extends SherlockFragment implements MergeConfirmationDialogFragment.MergeConfirmationDialogListener, MergedTripNameDialogFragment.MergedTripNameDialogListener, TripsSortDialogFragment.TripsSortDialogListener {

	public static final String TAG = "trip_list";
	private static String LOG_TAG = TripListFragment.class.getSimpleName();

	private TripsData mTrips = null;
	private Context mCtx = null;
	private Timer mTimer = null;
	private Timer mSyncTimer = null;
	private ProgressDialog mProgress = null;
	private Boolean mOffline = false;
	private FVSimpleListAdapter mAdapter = null;
	private ListView mTripsList = null;
	TextView mUpdatingText = null;
	TextView mUpdatedLabelText = null;
	TextView mUpdatedText = null;
	/**
	 * Oldest "updated" time across all flights from the last load, or null when none parsed. It
	 * seeds the refresh timer in createTimer.
	 */
	private Date mEarliestLastUpdate = null;
	private MyTripsEventListener mTripsListener = null;
	private StatusBarEventListener mStatusListener = null;
	private TripFlightOnCheckedListener mCheckedListener = null;
	/**
	 * Database _id of the selected trip and its index in the sorted group list. A value of -1 in
	 * both means nothing is selected, and loadTripsData keeps the two in step.
	 */
	private long mSelectedTrip = -1;
	private int mSelectedGroup = -1;
	private boolean mEditMode = false;
	/**
	 * Shared helper that is opened and closed around each read or write block, with each open
	 * paired with a close in a finally.
	 */
	FlightViewDbHelper mDbHelper = null;
						
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_trip_list, container, false);
		setHasOptionsMenu(true);
		mCtx = getSherlockActivity();
		mDbHelper = new FlightViewDbHelper(mCtx);
	  
		//Restore state
		if(savedInstanceState != null) {
			// Saved state is read first, so fragment arguments applied below win for offline and
			// selected group. The selected trip comes only from saved state.
			mOffline = savedInstanceState.getBoolean("offline", false);
			mSelectedGroup = savedInstanceState.getInt("selectedgroup", -1);
			mSelectedTrip = savedInstanceState.getLong("selectedtrip", -1);
		} 
		Bundle extras = getArguments();
		if (extras != null) {
			if (extras.containsKey("offline")) {
				mOffline = extras.getBoolean("offline");
			}
			if (extras.containsKey("selectedgroup")) {
				mSelectedGroup = extras.getInt("selectedgroup");
			}
		}
    	return v;
    }
    
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		// The host activity must implement all three listener interfaces. A missing one fails
		// attachment with a ClassCastException.
		try {
			mTripsListener = (MyTripsEventListener)activity;
			mStatusListener = (StatusBarEventListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() 
					+ " must implement MyTripsEventListener");
		}
		
		try {
			mStatusListener = (StatusBarEventListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() 
					+ " must implement StatusBarEventListener");
		}
		
		try {
			mCheckedListener = (TripFlightOnCheckedListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() 
					+ " must implement TripFlightOnCheckedListener");
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume reloads from the database, which also starts a server sync, before the
		// timers start. This way the refresh timer is seeded with the freshly computed earliest
		// update time.
		Util.displayControlMessages(mCtx);
		refreshView(false);
		createTimer();
	}
	
    /**
     * Defaults apiCall to true, so every caller of this overload also starts a server sync.
     */
    public void refreshView(boolean onDelete) {
    	refreshView(onDelete, true);
    }

    /**
     * Loading must come before reloadView, which builds its adapter from mTrips and
     * mSelectedGroup. The listener is then told the resolved trip id, which is -1 when the list is
     * empty.
     */
    public void refreshView(boolean onDelete, boolean apiCall) {
    	loadTripsData(onDelete, apiCall); 
		reloadView();
		mTripsListener.onTripSelected(mSelectedTrip);
    }

    /**
     * Full month name and day, used to build each trip's date range. It is an instance field
     * reused across rows.
     */
    SimpleDateFormat HEADERFORMAT = new SimpleDateFormat("MMMMMMMMM d");
	private void loadTripsData(boolean onDelete, boolean apiCall) {		
		mTrips = new TripsData();
		Date lastUpdated = null;
		Date earliestLastUpdated = null;
		if (apiCall) {
			//Sync with the server; mSyncHandler reloads the view when it's done.
			Log.d(LOG_TAG, "syncing in loadTripsData");
			new SyncManager(mCtx, false, mSyncHandler);
		}
		Cursor trips = null;
		try {
			mDbHelper.openRead();
			trips = mDbHelper.fetchAllTrips();
			if (trips != null) {
				trips.moveToFirst();
				while (!trips.isAfterLast()) {
					// Each trip row becomes a group map of string values keyed by column name. The
					// _id is stored as its decimal string, and later code parses it back with
					// Long.parseLong.
					HashMap<String, String> group = new HashMap<String, String>();
					
					String key = null;
					key = "name";
					String name = trips.getString(trips.getColumnIndexOrThrow(key));
					group.put(key, name);
					key = "date";
					String date = trips.getString(trips.getColumnIndexOrThrow(key));
					group.put(key, date);
					key = "startdate";
					String startDate = trips.getString(trips.getColumnIndexOrThrow(key));
					group.put(key, startDate);
					key = "enddate";
					String endDate = trips.getString(trips.getColumnIndexOrThrow(key));
					group.put(key, endDate);
					key = "apiid";
					String apiId = trips.getString(trips.getColumnIndexOrThrow(key));
					group.put(key, apiId);
					key = "_id";
					long id = trips.getLong(trips.getColumnIndexOrThrow(key));
					group.put(key, Long.toString(id));
					
					// A trip's start and end are parsed with the flight compare format and shown
					// as localized month-day text joined by " - ". If either fails to parse,
					// TripDates is an empty string.
					try {
						Date start = Flight.DATECOMPAREFORMAT.parse(startDate);
						String startString = HEADERFORMAT.format(start);
						Date end = Flight.DATECOMPAREFORMAT.parse(endDate);
						String endString = HEADERFORMAT.format(end);
						group.put("TripDates", Util.dateStringLocaleNoYear(
								startString, getActivity()) + " - " + Util.dateStringLocaleNoYear(endString, mCtx));	
					} catch (ParseException e) {
						group.put("TripDates", "");	
					}
					
					ArrayList<HashMap<String, String>> childList = new ArrayList<HashMap<String, String>>();
					List<Map<String, String>> flightsInTrip = mDbHelper.fetchFlightsInTrip(id);
					
					if (flightsInTrip != null) {
						for (int i = 0; i < flightsInTrip.size(); i++) {
							Map<String, String> child = flightsInTrip.get(i);

							try {
								String updatedKey = "updated";
								// The child's updated value is replaced in place by its display
								// form, so it is parsed from the original string. A parse failure
								// leaves the raw value in the map and excludes that flight from
								// the earliest-update tracking.
								String updated = child.get(updatedKey);
								Date updatedDate = Flight.DATECOMPAREFORMAT.parse(updated);
								String timeString = Util.formatUpdatedTime(updatedDate, mCtx);
								child.put(updatedKey, timeString);         					  
								Date updatedCompare = Flight.DATECOMPAREFORMAT.parse(updated);
								if (lastUpdated == null || updatedCompare.after(lastUpdated)) {
									lastUpdated = updatedCompare;
								}
								String airlineLastUpdated = child.get("airline");
								String flightLastUpdated = child.get("flightnumber");
								Log.d("MyTrips", "last update time for: " + airlineLastUpdated + ":" + flightLastUpdated + " is " + updatedCompare);

								// earliestLastUpdated is the oldest update among all flights of
								// all trips. For example, with updates at 10:00 and 10:20 it ends
								// as 10:00.
								if(earliestLastUpdated == null || updatedCompare.before(earliestLastUpdated)) {
									earliestLastUpdated = updatedCompare;
								}
								
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							String dateString = null;
							try {
								String departUTCKey = "departcompareutc";
								dateString = child.get(departUTCKey);
								
								child.put(departUTCKey, dateString);
							}
							catch(Exception e) {
								e.printStackTrace();
							}
							// The cast throws ClassCastException if the helper returns a Map that
							// is not a HashMap.
							childList.add((HashMap<String, String>) child);
						}
					}
					mTrips.add(group, childList);
					trips.moveToNext();
				}
				trips.close();
			}
		}
		finally {
			// Runs on every path, so a failing column lookup still releases the cursor and the
			// read handle.
			if (trips != null) {
				trips.close();
			}
			mDbHelper.closeRead();
		}
		Log.d("MyTrips", "setting earliest last update time: " + earliestLastUpdated);
		mEarliestLastUpdate = earliestLastUpdated;
		
		Util.FVPreferences pref = Util.readPreferences(mCtx);
    	// Sorting happens before the selection is resolved, so from here on mSelectedGroup indexes
    	// the sorted order. The sort mask is the one written by setSelectedSort.
    	mTrips.sort(pref.mSortTrips);
		// Maps the remembered trip id to its new index. When the id is not found and onDelete is
		// false, mSelectedGroup keeps its previous index.
		if (mSelectedTrip != -1 && mTrips.getGroups() != null) {
    		for (int i = 0; i < mTrips.getGroups().size(); i++) {
        		HashMap<String, String> group = mTrips.getGroup(i);
        		if (group != null && Long.parseLong(group.get("_id")) == mSelectedTrip) {
        			mSelectedGroup = i;
        			break;
        		}
        	}
    	}
		if (onDelete && mTrips != null && mTrips.getGroups() != null) {
        	//Determine selected trip - if it doesn't exist after this point, 
        	//clear mSelectedTrip and mSelectedGroup.
        	boolean foundSelected = false;
        	for (int i = 0; i < mTrips.getGroups().size(); i++) {
        		HashMap<String, String> group = mTrips.getGroup(i);
        		long id = Long.valueOf(group.get("_id"));
        		if (id == mSelectedTrip) {
        			foundSelected = true;
        			mSelectedGroup = i;
        			break;
        		}
        	}
        	if (!foundSelected) {
        		mSelectedGroup = -1;
        		mSelectedTrip = -1;
        	}	
        }
		// Falls back to the first trip when nothing is selected, and to -1 for both fields when
		// the list is empty. For example, after the selected trip of three is deleted, onDelete
		// clears the selection and the first remaining trip becomes selected.
		if (mTrips.size() > 0) { 
			if (mSelectedGroup == -1 ) {
				//Nothing selected - select zero index
				mSelectedGroup = 0;
				mSelectedTrip = Long.parseLong((String)mTrips.getGroup(mSelectedGroup).get("_id"));
			}
		}
		else {
			mSelectedGroup = -1;
			mSelectedTrip = -1;
		}
	}
	
	/**
	 * Does nothing before the view exists or after it is gone, since getView() returns null then.
	 * Every call builds a new adapter from mTrips, mSelectedGroup, mCheckedListener and mEditMode.
	 */
	public void reloadView() {
		View v = getView();
		if (v != null) {
			mTripsList = (ListView)v.findViewById(R.id.trips);
			if (mTrips.size() > 0) {	
				int groupLayout = R.layout.mytrips_header_row_tablet; 
				
				// These four keys are bound, in order, to the four view ids below.
				String[] groupFrom = new String[] {"groupnum", "childnum", 
						"name", "TripDates"};
				int[] groupTo = new int[] {R.id.groupnum, R.id.childnum, R.id.text, R.id.date};
				mAdapter = new FVSimpleListAdapter(mCtx, mTrips.getGroups(), groupLayout, groupFrom, groupTo, mSelectedGroup, mCheckedListener, mEditMode);
				mTripsList.setAdapter(mAdapter);
				
				//Item click listener 
				mTripsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v,
		                int position, long id) {
						// The list position is the index into the mTrips groups, because the
						// adapter was built from that same list.
						if (!mEditMode) {
							//update the selection and let the adapter know about the new selected item
							mAdapter.selectNewItem(mSelectedGroup, position);
	
							//clear all borders and apply to selected item only
							for (int i = 0; i < parent.getChildCount(); i++) {
								parent.getChildAt(i).setBackgroundResource(R.drawable.listitem_bg);                	        		
							} 
							
							v.setBackgroundResource(R.drawable.listitem_selected);
							mAdapter.setSelectedView(v);
	
							// mSelectedGroup still held the previous index when it was passed to
							// selectNewItem above; only now is it replaced.
							mSelectedGroup = position;
							mSelectedTrip = Long.parseLong((String)mTrips.getGroup(position).get("_id"));
							mTripsListener.onTripSelected(mSelectedTrip);
						}
					}
				});
				
				mTripsList.setVisibility(View.VISIBLE);	
			}
			else {
				mTripsList.setVisibility(View.GONE);	
				mAdapter = null;
			}	
			// The sort icon appears only when there are trips and, like row taps, is ignored in
			// edit mode. The dialog reports back through onTripsSortDialogPositiveClick.
			ImageView sortImage = (ImageView)v.findViewById(R.id.sort);
			if (sortImage != null){
				if (mTrips.size() > 0) {
					sortImage.setVisibility(View.VISIBLE);
				}
				else {
					sortImage.setVisibility(View.GONE);
				}
				sortImage.setOnClickListener(new View.OnClickListener(){ 
					
					public void onClick(View v){
						if (!mEditMode) {
							TripsSortDialogFragment dialog = new TripsSortDialogFragment();
							dialog.setArguments(TripListFragment.this);
							dialog.show(getFragmentManager(), "trips_sort");	
						}
					}
				});	
			}
		}
	}
	
	public long getSelectedTrip() {
		return mSelectedTrip;
	}
	
	public void setSelectedTrip(long id) {
		mSelectedTrip = id;
	}
	
	/**
	 * Returns 0 when the list was empty at the last reloadView, because the adapter is null then.
	 */
	public int getTripCount() {
		int count = 0;
		if (mAdapter != null) {
			count = mAdapter.getCount();
		}
		return count;
	}
	
	/**
	 * Checks are cleared on the old adapter before reloadView replaces it with one built for the
	 * new mode.
	 */
	public void toggleEditMode(boolean mode) {
		mEditMode = mode;
		if (mAdapter != null) {
			mAdapter.clearCheckedItems();
		}
		reloadView();
	}
	
	/**
	 * Shares whichever trip is selected, which is -1 when there are no trips.
	 */
	public void handleShareAction() {
		Log.d(LOG_TAG, "handleShareAction()");
		ShareDialogFragment dialog = new ShareDialogFragment();
        dialog.setTrip(mSelectedTrip);
        dialog.show(getFragmentManager(), "share_trip_dialog");	
	}
	
	/**
	 * Deletes each checked trip by database id, opening and closing a separate helper per trip so
	 * that one failure is logged and the rest still run. The list is not reloaded here, and
	 * mDeleteTripHandler only logs the outcome.
	 */
	public void handleDeleteCheckedTrips() {
		if (mAdapter != null) {
			List<Long> tripids = mAdapter.getCheckedItems();
			if (tripids != null && tripids.size() > 0) {
        		FlightViewDbHelper dbHelper = 
        				new FlightViewDbHelper(getActivity());
        		Iterator<Long> itr = tripids.iterator();
        		while (itr.hasNext()) {
        			long id = itr.next();
        			try {
						dbHelper.open();
		        		dbHelper.deleteTrip(id, mDeleteTripHandler);
        			}
        			catch (Exception e) {
        				Log.e(LOG_TAG, "exception deleting trip: " + id, e);
        			}
        			finally {
        				dbHelper.close();
        			}
        		}
        	}
		}
	}
	
	public int getCheckedTripCount() {
		int count = 0;
		if (mAdapter != null) {
			count = mAdapter.getCheckedItems().size();
		}
		return count;
	}
	
	public void clearCheckedTrips() {
		if (mAdapter != null) {
			mAdapter.clearCheckedItems();
		}
	}
	
	/**
	 * Creates a trip with a name from the helper, dated today for both start and end in the
	 * compare format. If reading the name throws, both name and date stay empty strings and the
	 * insert is still attempted.
	 */
	public void addNewTrip() {
		String tripName = "";
		String tripDate = "";
		try {
			mDbHelper.openRead();
			tripName = mDbHelper.fetchNewTripName();
			tripDate = Flight.DATECOMPAREFORMAT.format(new Date());
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "exception fetching new trip name", e);
		}
		finally {
			mDbHelper.closeRead();
		}
		long tripId = -1;
		try {
			mDbHelper.open();
			ContentValues trip = new ContentValues();
			trip.put("name", tripName);
			trip.put("startdate", tripDate);
			trip.put("enddate", tripDate);
			// createTrip returns the new row id; tripId stays -1 if it throws.
			tripId = mDbHelper.createTrip(trip, null, mCreateTripHandler);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "exception creating new trip", e);
		}
		finally {
			mDbHelper.close();
		}
		
		// Reloading with apiCall true means creating a trip also starts a server sync. The new
		// trip is then selected by finding its _id in the sorted groups.
		loadTripsData(false, true); 
		reloadView();
		
		if (tripId != -1) {
			mSelectedTrip = tripId;
			for (int i = 0 ; i < mTrips.getGroups().size(); i++) {
        		HashMap<String, String> group = mTrips.getGroup(i);
        		long id = Long.valueOf(group.get("_id"));
        		if (id == tripId) {
        			// As in the row click handler, the adapter receives the old index before
        			// mSelectedGroup changes.
        			mAdapter.selectNewItem(mSelectedGroup, i);
        			mSelectedGroup = i;
        			mTripsListener.onTripSelected(mSelectedTrip);
        			break;
        		}
        	}
		}
	}
	
	/**
	 * Reads every stored flight's saved query and status into two index-aligned lists, which
	 * RefreshRunnable walks together on a new thread. A database error leaves the lists partly
	 * filled or empty, and the refresh still runs.
	 */
	public void refreshFlightData(boolean silent) {
		Log.d(LOG_TAG, "updateFlights() - begin");
		Cursor flights = null;
		List<FlightQueryInfo> infoToRefresh = new ArrayList<FlightQueryInfo>();
		List<String> flightsToRefresh = new ArrayList<String>();
		try {
			mDbHelper.openRead();
			flights = mDbHelper.fetchAllFlights();
			if (flights != null) {
    			flightsToRefresh = new ArrayList<String>();
   				flights.moveToFirst();
       			while (!flights.isAfterLast()) {
       				//Reuse the query string saved with each flight
       				String query = flights.getString(flights.getColumnIndexOrThrow("query"));
       			
       				flightsToRefresh.add(Util.getQuery(mCtx, query));
       				String apiId = flights.getString(flights.getColumnIndex("apiid"));
       				long id = flights.getLong(flights.getColumnIndexOrThrow("_id"));
       				String arriveCompareUTC = flights.getString(flights.getColumnIndexOrThrow("arrivecompareutc"));
       				String status = flights.getString(flights.getColumnIndexOrThrow("status"));
       				FlightQueryInfo flightInfo = new FlightQueryInfo(apiId, id, arriveCompareUTC, status);
       				infoToRefresh.add(flightInfo);
       				flights.moveToNext();	
       			}
       		}
		}
		catch (SQLException e) {
			Log.e(LOG_TAG, "Error querying flights from database for update", e );
		}
		finally {
			if (flights != null) {
				flights.close();
			}
			mDbHelper.closeRead();
		}
		
		Log.d(LOG_TAG, "updateFlights() - there are " + flightsToRefresh.size() + " to refresh");
		//If we're not in silent mode, show the progress dialog
		if (!silent && !getActivity().isFinishing()) {
			mProgress = ProgressDialog.show(mCtx, "", "Refreshing flights...", true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							//dialog canceled, show status bar updater text
							if (mUpdatingText != null) {
								mUpdatingText.setVisibility(View.GONE);
							}
							if (mUpdatedLabelText != null) {
								mUpdatedLabelText.setVisibility(View.VISIBLE);
							}
							if (mUpdatedText != null) {
								mUpdatedText.setVisibility(View.VISIBLE);
							}
 						}	
			});
		}
		Handler handler;
		// The timer uses the silent handler. Both handlers run the same completion code and differ
		// only in whether the offline notice can be shown.
		if (!silent) {
			handler = mRefreshHandler;
		}
		else {
			handler = mRefreshSilentHandler;
		}
		Runnable refreshFlight = new RefreshRunnable(mCtx, flightsToRefresh, 
				handler, infoToRefresh);
		new Thread(refreshFlight).start();
		Log.d(LOG_TAG, "updateFlights() - end");
	}

	private Handler mSyncHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// When we're done with the silent sync, reset the timer so our
			// timer period gets reset.
			Log.d(LOG_TAG, "SYNC: sync complete, resetting timer properly");
            // Cancels and recreates the sync timer so the next sync is scheduled from this
            // completion, not from when the old timer started. Once paused, it is left to
            // onResume to create it again.
            if (mSyncTimer != null) {
            	mSyncTimer.cancel();
            	mSyncTimer.purge();
            	mSyncTimer = null;
            }
            if (isResumed()) {
            	mSyncTimer = Util.createSyncTimer(mCtx, new SyncTimerTask(), LOG_TAG);
            }
            // apiCall is false here, because true would start another sync whose completion lands
            // back in this handler, repeating without end.
            loadTripsData(false, false); 
			reloadView();
    		mTripsListener.onTripSelected(mSelectedTrip);
		}
	};
	
	//Handler for silent refresh - does same as refresh handler but 
	//doesn't launch error messages
	private Handler mRefreshSilentHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			refreshHandlerCommon(message, true);
		}
	};
	
	//Handler to receive message from FlightQuery after an update,
	//and launch a modal box of the message
	private Handler mRefreshHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			refreshHandlerCommon(message, false);
		}
	};
	
	//Handler to notify us when trip has been created.
	private Handler mCreateTripHandler = new Handler() {
		// arg1 of 1 marks success. Any other value is logged as a failure, and nothing else
		// changes.
		@Override
		public void handleMessage(Message message) {
			//check to see if new trip was created
			if (message.arg1 == 1) {
				Log.d(LOG_TAG, "Create trip successful");
			}
			else {
				Log.d(LOG_TAG, "Create trip failed");
			}
		}
	};
	
	//Handler to notify us when trip has been deleted.
	private Handler mDeleteTripHandler = new Handler() {
		// arg1 of 1 marks success. Any other value is logged as a failure, and the list is not
		// touched.
		@Override
		public void handleMessage(Message message) {
			//check to see if trip was deleted
			if (message.arg1 == 1) {
				Log.d(LOG_TAG, "Delete trip successful");
			}
			else {
				Log.d(LOG_TAG, "Delete trip failed");
			}
		}
	};
	
	/**
	 * Runs on the handler's thread after RefreshRunnable finishes. If dismiss throws, the
	 * exception is printed and the reference is still cleared, so onPause does not try again.
	 */
	private void refreshHandlerCommon(Message message, boolean silent) {
		//Dismiss progress dialog
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
		// what 1 carries the offline notice in obj. A silent refresh, or one finishing after the
		// fragment is detached, drops it, and a null or empty text shows no dialog.
		if (message.what == 1) {
			if (!silent && isAdded()) {
				String messageString = (String)message.obj;
				if (messageString != null && ! messageString.equals("")) {
					Intent dlg = new Intent(mCtx, ModalDialog.class);
					dlg.putExtra("message", messageString);
					dlg.putExtra("button", "OK");
					startActivity(dlg);	
				}
			}
		}
		// Rebuilds the adapter from the data already in mTrips, then tells both listeners, marking
		// the status bar as just updated.
		reloadView();
		//Notify list fragment that this trip was selected
		mTripsListener.onTripSelected(mSelectedTrip);
		mStatusListener.onUpdatedNow();
	}
	
	@Override
	public void onPause() {
		// Timers stop here and are created again in onResume, because createTimer only builds a
		// timer whose field is null and destroyTimer nulls both. A progress dialog still showing
		// is dismissed under the same guarded pattern as in refreshHandlerCommon.
		destroyTimer();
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones read back in onCreateView.
		outState.putBoolean("offline", mOffline);
		outState.putInt("selectedgroup", mSelectedGroup);
		outState.putLong("selectedtrip", mSelectedTrip);
	}
	
	@Override
	public void onDestroy() {
		cleanup();
		super.onDestroy();
	}
	
	//Used to get data from activities we started for results
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a result carrying an offline extra updates mOffline.
    	if (data != null && data.hasExtra("offline")) {
			mOffline = data.getBooleanExtra("offline", false);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("offline", mOffline);

    	}
	}
	
	/**
	 * Detaches the click listener, context menu listener and adapter from the list, and the click
	 * listener from the sort icon. This is skipped when the view is already gone.
	 */
	private void cleanup() {
		View v = getView();
		if (v != null) {
			if (mTripsList != null){
				mTripsList.setOnItemClickListener(null);
				mTripsList.setOnCreateContextMenuListener(null);
				mTripsList.setAdapter(null);
				mTripsList = null;
			}
			ImageView sortImage = (ImageView)v.findViewById(R.id.sort);
			if (sortImage != null){
				sortImage.setOnClickListener(null);
			}
			super.onDestroy();
		}
	}
	
	private void createTimer() {
		Log.i(LOG_TAG, "create timer - begin");
        // Each timer is created only if absent, so repeated resumes do not stack timers. The
        // refresh timer gets the earliest flight update time from the last load, which may be
        // null.
        if (mTimer == null) {
        	mTimer = Util.createRefreshTimer(new TripTimerTask(), mEarliestLastUpdate);
        }
        if (mSyncTimer == null) { 
        	mSyncTimer = Util.createSyncTimer(mCtx, new SyncTimerTask(), LOG_TAG);
        }
        
        Log.i(LOG_TAG, "create timer - end");
    }
    
    private void destroyTimer() {
        if (mTimer != null) {
        	Log.i(LOG_TAG, "stopping timer");
        	mTimer.cancel();
        	mTimer.purge();
        	mTimer = null;
        }
        if (mSyncTimer != null) {
        	Log.i("MyTrips", "SYNC: stopping sync timer");
        	mSyncTimer.cancel();
        	mSyncTimer.purge();
        	mSyncTimer = null;
        }
    }
    
    //Run by the refresh timer
    private class TripTimerTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, so it only posts to mTimerHandler, which does the
         * refresh on the handler's thread where the views live.
         */
        @Override
        public void run() {
        	Log.i(LOG_TAG, "refreshing via timer");
        	mTimerHandler.sendEmptyMessage(0);
        }
    }
    
    /**
     * Bound to the looper of the thread that constructs the fragment. The message contents are
     * ignored.
     */
    private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			//Update the flight data
			refreshFlightData(true);
		} 
    }; 
    
    //Run by the sync timer to sync trips with the server.
	private class SyncTimerTask extends TimerTask {
		/**
		 * Unlike TripTimerTask, this starts SyncManager directly on the timer thread. Completion
		 * comes back through mSyncHandler, which replaces this timer.
		 */
		@Override
		public void run() {
			Log.d(LOG_TAG, "SYNC: syncing via timer");
			new SyncManager(mCtx, false, mSyncHandler);
		}
	}
	
	//Store the trips in a local variable because we'll need it
	List<String> mTripsToMerge = null;
	
    /**
     * Exactly two checked trips, as ids in the adapter's API form, are required; any other count,
     * or no adapter, shows the invalid-selection dialog. The pair is kept in mTripsToMerge because
     * the flow continues through onMergeConfirmationDialogPositiveClick, which asks for a name,
     * and then onMergedTripNameDialogPositiveClick.
     */
    public void handleMergeTrips() {
    	boolean notValid = false;
    	if (mAdapter != null) {
    		mTripsToMerge = mAdapter.getCheckedItemsForAPI();
    		if (mTripsToMerge == null || mTripsToMerge.size() != 2) {
    			notValid = true;
    		}
    	}
    	else {
    		notValid = true;
    	}
    	if (notValid) {
    		
    		MergeInvalidSelectionDialogFragment dialog = new MergeInvalidSelectionDialogFragment();
            dialog.show(getFragmentManager(), "trips_merge_invalid");	
    	}
    	else {
        	MergeConfirmationDialogFragment dialog = new MergeConfirmationDialogFragment();
            dialog.setArguments(TripListFragment.this);
            dialog.show(getFragmentManager(), "trips_merge_confirm");
    	}
    }
    
    //Called when user says "yes, merge"
 	@Override
 	public void onMergeConfirmationDialogPositiveClick() {
 		MergedTripNameDialogFragment dialog = new MergedTripNameDialogFragment();
        dialog.setArguments(TripListFragment.this);
        dialog.show(getFragmentManager(), "trips_merge_name");
 	}
 	
 	//Called when user enters Name and hits OK.
 	@Override
 	public void onMergedTripNameDialogPositiveClick(String name) {
 		mergeCheckedTrips(name);
 	}
 	
 	//Called when user enters Name and hits Cancel
 	@Override
 	public void onMergedTripNameDialogNegativeClick() {
		hideKeyboard();
 		reloadView();
 	}

    /**
     * Sends the two stored ids and the new name to the server API, and the progress dialog stays
     * up until mMergeTripHandler dismisses it. Nothing is sent when there is no adapter or no
     * stored pair.
     */
    public void mergeCheckedTrips(String name) {	
    	if (mAdapter != null) {
    		if (mTripsToMerge != null && mTripsToMerge.size() > 0) {
	    		Bundle params = new Bundle( );
	    		params.putString( "TripId1", mTripsToMerge.get(0) );
	    		params.putString( "TripId2", mTripsToMerge.get(1) );
	    		params.putString( "TripName", name );			    		
	    		
	    		mProgress = ProgressDialog.show(mCtx, "", "Merging trips...", true, true);
	    		new UserDbApi( mCtx, mMergeTripHandler, 19, params );
    		}
    	}
    }
    
    /**
     * Dismisses the progress dialog and tells the activity the merge finished, whether it
     * succeeded or not; arg1 of 1 only changes the log line.
     */
    private Handler mMergeTripHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			//Dismiss progress dialog
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			mTripsListener.onMergeComplete();
			//check to see if trip was merged
			if (message.arg1 == 1) {
				Log.d(LOG_TAG, "Merge trip successful");
			}
			else {
				Log.d(LOG_TAG, "Merge trip failed");
			}
		}
	};
	
	/**
	 * Hides the soft keyboard left open by the name dialog. With no focused view there is nothing
	 * to hide.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
		}
	}

	@Override
	public void onTripsSortDialogPositiveClick(View dialog) {
		setSelectedSort(dialog);
		refreshView(false);		
	}
	
	/**
	 * Packs the choice into one int: bit 31 holds the order and the low bits hold the column, with
	 * 1 meaning chronological and 0 otherwise.
	 */
	protected void setSelectedSort(View v) {
    	// Read from prefs and alter the int
    	Util.FVPreferences pref = Util.readPreferences(mCtx);
    	Integer sortMask = pref.mSortTrips;
    	
    	//column sort specifier is in the low bits
    	Integer sort = 0;
    	
    	RadioButton chrono = (RadioButton)v.findViewById(R.id.radio_sortchrono);
    	if (chrono.isChecked()) {
    		sort = 1;
    	}
    	
    	//clear out low bits
    	sortMask = sortMask & 0x80000000;
    	//set new low bits
    	sortMask = sortMask | sort;
    	
    	//order is in high bit
    	Integer order = 0;
    	// The descending radio button sets bit 31 through Integer.MIN_VALUE. For example, a stored
    	// 0x80000000 with chronological checked and descending unchecked becomes 0x80000001 after
    	// the low-bit step, then 0x00000001 once bit 31 is cleared and left unset.
    	RadioButton ascend = (RadioButton)v.findViewById(R.id.radio_sortdesc);
    	if (ascend.isChecked()) {
    		order = Integer.MIN_VALUE;
    	}
    	//clear em
    	sortMask = sortMask & 0x7fffffff;
    	//set em
    	sortMask = sortMask | order;
    	
    	pref.mSortTrips = sortMask;
    	Util.writePreferences(mCtx, pref);
    }
	
	/**
	 * Static, so the background thread holds the context, the handler and the two lists but not
	 * the fragment.
	 */
	static class RefreshRunnable implements Runnable {
		private static final String TAG = LOG_TAG + "." + RefreshRunnable.class.getSimpleName();
		Context mContext = null;
		List<String> mQueries = null;
		Handler mHandler = null;
		List<FlightQueryInfo> mInfoList = null;
		
		public RefreshRunnable( Context ctx, List<String> queries, Handler refreshHandler, 
				List<FlightQueryInfo> infoList ) {
			mContext = ctx;
			mQueries = queries;
			mHandler = refreshHandler;
			mInfoList = infoList;
		}
	    
	    /**
	     * Runs each saved flight query and notifies the handler, with a message
	     * if any query found no Internet access.
	     */
		public void run(){
			
			// Entry i of mQueries and entry i of mInfoList describe the same flight, so the lists
			// must match in length and order. A single offline result sets the notice, and later
			// flights do not clear it.
			if (mQueries != null) {
				String messageText = null;
				for (int i = 0; i < mQueries.size(); i++) {
					String query = mQueries.get(i);
					FlightQueryInfo fqi = mInfoList.get(i);
					
					FlightQuery fq = new FlightQuery( mContext, query, null, fqi);

					if (fq.getSuccess()) {
						Log.d(TAG, "run() - successfully refreshed flight: " + fq.getIdentifierFromUrl(query));
					}
					else {
						Log.d( TAG, "run() - failed to refresh flight: " + fq.getIdentifierFromUrl(query));
					}
					
					if (fq.getOffline()) {
						messageText = "No Internet access. Flight information may be outdated.";
					}
				}
				
				// Now trigger the event via handler
				if(messageText != null){
					// A what value of 1 with the text is the case refreshHandlerCommon can turn
					// into a dialog. The empty what 0 message below only triggers the reload and
					// listener calls.
					Message message = Message.obtain(mHandler, 1, messageText);
					mHandler.sendMessage(message);
				}
				else{
					mHandler.sendEmptyMessage(0);
				}
			}
		}	
	}
    
}
