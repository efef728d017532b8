/*
 * Downloads national airport delay data and shows it as an always-expanded list with up to four
 * groups: closures, major departure delays, departure delays and FAA delay programs. onResume and
 * refresh start a DownloadDelaysTask, which calls back loadView. loadView builds parallel group
 * and child map lists through addDelayData and the build helpers, which look up airport names
 * through the shared database helper, and then installs the custom adapter. A timer is created in
 * onResume and cancelled in onPause and onDestroy; its task posts to a Handler, which calls
 * refresh(false) on the Handler's thread. onAttach requires the host activity to implement both
 * listener interfaces.
 */
package com.belnovia.fragments.airports;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.AirportEventListener;
import com.belnovia.fragments.listeners.StatusBarEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AirportDelayListFragment extends SherlockFragment
	implements DownloadDelaysTask.DelaysTaskView {

	public static final String TAG = "delay_list";
	private static String LOG_TAG = AirportDelayListFragment.class.getSimpleName();

	/**
	 * Selects which group addDelayData builds. A group is only added when it gets both a label and
	 * a time, so these values are not group positions in the list.
	 */
	private static final int TYPE_CLOSURES = 0;
	private static final int TYPE_MAJORDELAYS = 1;
	private static final int TYPE_DELAYS = 2;
	private static final int TYPE_PROGRAMS = 3;


	/**
	 * Child map keys that loadView binds to row views through childFrom. The "name" and "code"
	 * keys are used as literals throughout.
	 */
	protected static String KEY_VERYLATE = "verylate";
	protected static String KEY_LATE = "late";
	protected static String KEY_PROGRAMS = "programs";
	/**
	 * Code of the placeholder child row that stands in for an empty group. onChildClick ignores it
	 * and getChildView makes that row clickable.
	 */
	protected static String NO_DATA = "nodata";
	/**
	 * Text shown as the placeholder row's name for an empty group.
	 */
	protected static String EMPTY = "-";
	
	private View mView;
	/**
	 * Created in onCreateView and closed in onDestroy, so name lookups need the view to have been
	 * created first.
	 */
	protected FlightViewDbHelper dbHelper = null;
	/**
	 * Null whenever no timer is running; createTimer only builds one when this is null, so
	 * repeated resumes never stack timers.
	 */
	private Timer mTimer = null;
	
	private AirportEventListener airportListener = null;
	private StatusBarEventListener statusListener = null;
	
	private AirportDelaysExpandableListAdapter mAdapter = null;
	/**
	 * Set lazily in loadView and also overwritten by the adapter constructor; it is passed to
	 * Util.formatUpdatedBottomTime.
	 */
	private Context mCtx = null;
	
	/**
	 * Orders child rows by their display "name". Treats the pair as equal when either map or
	 * either name is null.
	 */
	public Comparator<Map<String, String>> mMapComparator = 
			new Comparator<Map<String,String>>() {
		@Override
		public int compare(Map<String, String> o1, Map<String, String> o2) {
			if ((o1 != null)&&(o2 != null)){
				String sName = o1.get("name");
				String sName2 = o2.get("name");
				if ((sName != null)&&(sName2 != null))
					return sName.compareTo(sName2);
			}
			return 0;
		}
	};
	
	/**
	 * Timer callbacks land here, and the Handler runs refresh on its own thread. It passes false
	 * so an automatic refresh leaves the running timer alone.
	 */
	private Handler mTimerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			refresh(false);
		}
	};

	/**
	 * The Activity calling this fragment must implement
	 * AirportEventListener and StatusBarEventListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		try {
			airportListener = (AirportEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement AirportEventListener");
		}
		try {
			statusListener = (StatusBarEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement StatusBarEventListener");
		}
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment framework attaches the returned view itself, so the layout is not attached
		// to the container here.
		mView = inflater.inflate(R.layout.fragment_airport_delaylist, container,
				false);
		
		setHasOptionsMenu(true);
		
		dbHelper = new FlightViewDbHelper(mView.getContext());
		
		TextView title = (TextView)mView.findViewById(R.id.title);
		title.setText(R.string.airportdelaylist);
		
		TextView subTitle = (TextView)mView.findViewById(R.id.subtitle);
		subTitle.setText(R.string.airportdelaysubtitle);
		
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Fetches fresh data every time the fragment becomes visible, then restarts the periodic
		// timer that onPause stopped.
		new DownloadDelaysTask(mView.getContext(),
							   statusListener,
							   this,
							   true).execute("");

		createTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Stops timed refreshes while the fragment is not in the foreground.
		destroyTimer();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (dbHelper != null){
			dbHelper.close();
			dbHelper = null;
		}

		// Safe to repeat after onPause because destroyTimer does nothing when mTimer is already
		// null.
		destroyTimer();
	}

	/**
	 * Manual refresh passes true, so the timer restarts and the next automatic refresh comes a
	 * full interval after this one.
	 */
	public void handleRefreshAction(){
		refresh(true);
	}
	
	/**
	 * Uses mView's context, so it must run only after onCreateView. resetTimer controls both the
	 * task's flag and whether the timer restarts.
	 */
	protected void refresh(boolean resetTimer) {
		new DownloadDelaysTask(mView.getContext(), 
								 statusListener, 
								 this,
								 resetTimer).execute("");
		
		// don't reset timer in auto-refresh
		if (resetTimer)
			resetTimer();
	}
	
	@Override
	public void notifyUpdating() { // do nothing
	}
	
	@Override
	public void loadView(DownloadDelaysTask.AirportDelaysData data) {
		if (data != null){
			if (mCtx == null)
				mCtx = getActivity();
			
			final ExpandableListView delaysList = (ExpandableListView)mView.findViewById(R.id.delayslist);
			if (delaysList != null) {
				List<Map<String,String>> groupData = new ArrayList<Map<String,String>>();
				final List<List<Map<String,String>>> childData = new ArrayList<List<Map<String,String>>>();
				
				addDelayData(data, TYPE_CLOSURES, groupData, childData);
				addDelayData(data, TYPE_MAJORDELAYS, groupData, childData);
				addDelayData(data, TYPE_DELAYS, groupData, childData);
				addDelayData(data, TYPE_PROGRAMS, groupData, childData);

				// Group headers show the group label in R.id.label and the "As Of" time in
				// R.id.asof.
				int groupLayout = R.layout.tablet_row_header_delay;			
				String[] groupFrom = new String[] { "name", "date" };
				int[] groupTo = new int[] { R.id.label, R.id.asof }; 
				
				int childLayout = R.layout.tablet_row_delay_stats;
				if (Util.isKindleForFormatting()) {
					childLayout = R.layout.tablet_row_delay_stats_kfhd7;
				}
				
				// childFrom and childTo pair by position: name goes to airport, verylate and late
				// go to their percent fields, and programs goes to the program list. A key missing
				// from a row is bound as empty text, which getChildView then hides.
				String[] childFrom = new String[] { "name", KEY_VERYLATE, KEY_LATE, KEY_PROGRAMS};
				int[] childTo = new int[] { R.id.airport, R.id.verylatepercent, R.id.latepercent, R.id.delayprogramlist};
				
				mAdapter = new AirportDelaysExpandableListAdapter(mView.getContext(),
																  groupData,
																  groupLayout,
																  groupFrom,
																  groupTo,
																  childData,
																  childLayout,
																  childFrom,
																  childTo);
				
				delaysList.setAdapter(mAdapter);
				
				// Every group starts expanded, and the collapse listener below re-expands any
				// group that gets collapsed.
				for (int x = 0; x < groupData.size(); x++)
					delaysList.expandGroup(x);
				
				// make sure the list cannot be collapsed
				delaysList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					@Override
					public void onGroupCollapse(int groupPosition) {
						delaysList.expandGroup(groupPosition);
					}
				});
				
				delaysList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
												View v,
												int groupPosition,
												int childPosition,
												long id) {
						// Reads the code from the same childData passed to the adapter.
						// Placeholder rows carry NO_DATA and are skipped, and other codes are
						// passed to the listener with view id 6. Returning true marks the click as
						// handled.
						List<Map<String,String>> group = childData.get(groupPosition);
						String code = group.get(childPosition).get("code");
						
						if (!code.equals(NO_DATA))
							airportListener.onAirportChangeView(6, code);
						
						return true;
					}
				});
			}
		}
	}

	/**
	 * Builds one group and its children for the given type and appends both only when a label and
	 * a time were set. Closures set a label only when there is at least one closed airport, so
	 * with none the closures group disappears. The other groups are added with a single "-"
	 * placeholder row whenever their source data exists. For example, empty major delays still
	 * shows a header with one "-" child.
	 */
	protected void addDelayData(DownloadDelaysTask.AirportDelaysData data,
								int type,
								List<Map<String,String>> groupData,
								List<List<Map<String,String>>> childData) {
		List<Map<String,String>> childMapData = new ArrayList<Map<String,String>>();
		if (data != null) {
			String label = null;
			String updated = null;
			String emptyMsg = null;
			
			switch(type) {
				case TYPE_CLOSURES:
					if ((data.faaDelayStatus != null) &&(data.faaDelayStatus.getNationalStatus() != null)) {
						childMapData = buildListDataFromStrings(data.faaDelayStatus.getNationalStatus().getClosedAirports());
						if ((childMapData != null) && (childMapData.size() > 0)) {
							label = getString(R.string.faaclosures);
							updated = Util.formatUpdatedBottomTime(data.faaDelayStatus.getNationalStatus().getUpdated(), mCtx);
						}
					}
				break;
				case TYPE_MAJORDELAYS:
					if (data.delayResults != null) {
						label = getActivity().getString(R.string.majordeparturedelays);
						updated = Util.formatUpdatedBottomTime(data.delayResults.getUpdated(), mCtx);
						
						childMapData = buildListDataFromAirports(data.delayResults.getMajorDelayAirports());
						if ((childMapData == null) || (childMapData.size() <= 0)) {
							emptyMsg = EMPTY;
						}
					}
				break;
				case TYPE_DELAYS:
					if (data.delayResults != null) {
						label = getString(R.string.departuredelays);
						updated = Util.formatUpdatedBottomTime(data.delayResults.getUpdated(), mCtx);
						
						childMapData = buildListDataFromAirports(data.delayResults.getDelayAirports());
						if ((childMapData == null) || (childMapData.size() <= 0)) {
							emptyMsg = EMPTY;
						}
					}
				break;
				case TYPE_PROGRAMS:
					if ((data.faaDelayStatus != null) && (data.faaDelayStatus.getNationalStatus() != null)) {
						label = getString(R.string.faadelayprograms);
						updated = Util.formatUpdatedBottomTime(data.faaDelayStatus.getNationalStatus().getUpdated(), mCtx);
						
						// Maps each airport code to its programs. Lists are filled in the order
						// ground stop, ground delay, general delay, so an airport that appears in
						// the ground stop and general delay lists shows "Ground Stop, General
						// Delay".
						Map<String, List<Programs>> programMap = new HashMap<String, List<Programs>>();
						Vector<String> programAirports = data.faaDelayStatus.getNationalStatus().getGroundStopAirports();
						if (programAirports != null)
							loadProgramsMap(programAirports, Programs.GROUND_STOP, programMap);
						
						programAirports = data.faaDelayStatus.getNationalStatus().getGroundDelayAirports();
						if (programAirports != null)
							loadProgramsMap(programAirports, Programs.GROUND_DELAY, programMap);
						
						programAirports = data.faaDelayStatus.getNationalStatus().getGeneralDelayAirports();
						if (programAirports != null)
							loadProgramsMap(programAirports, Programs.GENERAL_DELAY, programMap);
						
						// Keys are sorted by code here, but buildListDataFromProgramsMap sorts its
						// result again by name.
						List<String> keys = new ArrayList<String>();
						keys.addAll(programMap.keySet());
						Collections.sort(keys);
						
						childMapData = buildListDataFromProgramsMap(keys, programMap);
						if ((childMapData == null) || (childMapData.size() <= 0)) {
							emptyMsg = EMPTY;
						}
					}
				break;
			}
			
			if ((label != null)&&(updated != null)) {
				Map<String, String> groupMap = new HashMap<String, String>();
				groupMap.put("name", label);
				groupMap.put("date", "As Of: "+updated);
				groupData.add(groupMap);
				
				// Replaces an empty or null child list with one placeholder row. Every added group
				// therefore has at least one child, which keeps groupData and childData aligned.
				if ((childMapData == null)||(childMapData.size() <= 0)) {
					childMapData = new ArrayList<Map<String, String>>();
					Map<String, String> map = new HashMap<String, String>(2);
					map.put("code", NO_DATA);
					map.put("name", emptyMsg);
					childMapData.add(map);
				}
				
				childData.add(childMapData);
			}
		}
	}
	
	/**
	 * One row per airport, with its code, display name and the very late and late departure
	 * values. A failed openRead is only logged, and getAirportLabel then falls back to the code.
	 * The result is sorted by name and is empty, never null, for null or empty input.
	 */
	protected List<Map<String,String>> buildListDataFromAirports(Vector<ApdAirport> data) {
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		
		if ((data != null) && (data.size() > 0)) {
			try {
				dbHelper.openRead();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "exception opening database for reading airport names for delays", e);
			}
			
			for (ApdAirport airport : data) {
				Map<String, String> map = new HashMap<String, String>(4);
				map.put("code", airport.getAirportCode());
				map.put("name", getAirportLabel(airport.getAirportCode()));
				
				String late = airport.getDeparturesStatistics().getDelayValue(3).getValue(); // very late
				map.put(KEY_VERYLATE, late);
				
				late = airport.getDeparturesStatistics().getDelayValue(2).getValue(); // late
				map.put(KEY_LATE, late);
				
				result.add(map);
			}
			
			// Paired with openRead after all name lookups for this list are done.
			dbHelper.closeRead();
		}
		
		Collections.sort(result, mMapComparator);		
		return result;
	}
	
	/**
	 * Builds code and name rows for plain airport code lists, used for closures. It follows the
	 * same open, look up, close and sort order as buildListDataFromAirports.
	 */
	protected List<Map<String,String>> buildListDataFromStrings(Vector<String> data) {
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		
		if ((data != null) && (data.size() > 0)) {
			try {
				dbHelper.openRead();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "exception opening database for reading airport names for delays", e);
			}
			
			for (String s : data) {
				Map<String, String> map = new HashMap<String, String>(2);
				map.put("code", s);
				map.put("name", getAirportLabel(s));
				result.add(map);
			}
			
			dbHelper.closeRead();
		}
		
		Collections.sort(result, mMapComparator);		
		return result;
	}
	
	/**
	 * Each key's programs are joined with ", " into KEY_PROGRAMS. data.get(s) must not be null for
	 * any key, which holds here because the keys come from the map's own key set.
	 */
	protected List<Map<String,String>> buildListDataFromProgramsMap(List<String> keys, Map<String, List<Programs>> data) {
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		
		if ((keys != null) && (keys.size() > 0)) {
			try {
				dbHelper.openRead();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "exception opening database for reading airport names for delays", e);
			}
			
			for (String s : keys) {
				Map<String, String> map = new HashMap<String, String>(3);
				map.put("code", s);
				map.put("name", getAirportLabel(s));
				
				boolean first = true;
				StringBuilder programs = new StringBuilder();
				for (Programs p : data.get(s)) {
					if (!first) {
						programs.append(", ");
					}
					else {
						first = false;
					}
					programs.append(p.value);
				}
				map.put(KEY_PROGRAMS, programs.toString());
				
				result.add(map);
			}
			
			dbHelper.closeRead();
		}
		
		Collections.sort(result, mMapComparator);		
		return result;
	}
	
	/**
	 * Appends program to each code's list, creating the list on first sight and skipping a repeat
	 * of the same program. values must not be null, which the caller checks.
	 */
	protected void loadProgramsMap(Vector<String> values, Programs program, Map<String, List<Programs>> results) {
		List<Programs> list;
		for (String s : values) {
			list = results.get(s);
			if (list == null) {
				list = new ArrayList<Programs>();
				results.put(s, list);
				list.add(program);
			}
			else if (!list.contains(program)){
				list.add(program);
			}
		}
	}
	
	/**
	 * The value text is what appears in the joined program list of a row.
	 */
	private enum Programs {
		GROUND_DELAY("Ground Delay"),
		GROUND_STOP("Ground Stop"),
		GENERAL_DELAY("General Delay");
		
		String value;
		Programs(String str){value = str;}
	}
	
	/**
	 * Returns the stored airport name, or the code itself when the lookup throws SQLException,
	 * returns null or returns "". For example, a code with no stored name is shown as that code.
	 */
	protected String getAirportLabel(String data) {
		String returnStr = null;
		try{returnStr = dbHelper.fetchAirportName(data);}
		catch(SQLException e){returnStr = null;}

		if((returnStr == null)||(returnStr.equals("")))
			return data;
		else
			return returnStr;
	}

	/**
	 * The timer must be destroyed first, because createTimer does nothing while mTimer is set.
	 */
	private void resetTimer(){
		destroyTimer();
		createTimer();
	}
	
	private void createTimer(){
		Log.i(LOG_TAG, "create timer - begin");
		if (mTimer == null) {
			// Each new timer gets a fresh task, because a TimerTask cannot be scheduled again once
			// its timer has been cancelled.
			mTimer = Util.createRefreshTimer(new TripTimerTask(),
											 null,
											 600000L);
		}
		Log.i(LOG_TAG, "create timer - end");
	}
	
	/**
	 * Cancels and purges the timer, then clears the field so a later createTimer can build a new
	 * one.
	 */
	private void destroyTimer(){
		if( mTimer != null ) {
			Log.i(LOG_TAG, "stopping timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	/**
	 * Runs on the Timer's background thread, so it only posts a message to the Handler.
	 */
	private class TripTimerTask extends TimerTask{
		@Override
		public void run() {
			Log.i(LOG_TAG, "refreshing via timer");
			// trigger refresh with message - this thread cannot interact with the UI
			mTimerHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Keeps its own reference to the child maps so each row can be adjusted from its data. Its
	 * constructor also sets the fragment's mCtx.
	 */
	private class AirportDelaysExpandableListAdapter extends SimpleExpandableListAdapter {
		private List<List<Map<String,String>>> mChildData = null;
		
		public AirportDelaysExpandableListAdapter(Context context,
											List<Map<String,String>> groupData,
											int groupLayout,
											String[] groupFrom,
											int[] groupTo,
											List<List<Map<String,String>>> childData,
											int childLayout,
											String[] childFrom,
											int[] childTo) {
			super(context,
				 groupData,
				 groupLayout,
				 groupFrom,
				 groupTo,
				 childData,
				 childLayout,
				 childFrom,
				 childTo);
			
			mCtx = context;
			mChildData = childData;
		}
		
		@Override
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// After the base class binds the text, each statistic group whose text came out empty
			// is hidden. Closures and program rows have no late values, so their late groups are
			// hidden.
			View row = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			
			View verylategroup = row.findViewById(R.id.verylategroup);
			if (verylategroup != null) {
				TextView verylateField = (TextView)row.findViewById(R.id.verylatepercent);
				if ((verylateField != null)&&(verylateField.getText() != null)&&(!verylateField.getText().equals(""))) {
					verylategroup.setVisibility(View.VISIBLE);
				}
				else	
					verylategroup.setVisibility(View.GONE);
			}
			
			View lategroup = row.findViewById(R.id.lategroup);
			if (lategroup != null) {
				TextView lateField = (TextView)row.findViewById(R.id.latepercent);
				if ((lateField != null)&&(lateField.getText() != null)&&(!lateField.getText().equals(""))) {
					lategroup.setVisibility(View.VISIBLE);
				}
				else
					lategroup.setVisibility(View.GONE);
			}
			
			View programsView = row.findViewById(R.id.delayprogramlist);
			if (programsView != null) {
				// Program visibility is decided from the map value rather than from the view's
				// text.
				String programs = mChildData.get(groupPosition).get(childPosition).get(KEY_PROGRAMS);
				if ((programs != null)&&(!programs.equals(""))) {
					programsView.setVisibility(View.VISIBLE);
				}
				else
					programsView.setVisibility(View.GONE);
			}
			
			// click handling for "no items"
			row.setClickable(false);
			String code = mChildData.get(groupPosition).get(childPosition).get("code");
			if ((code != null)&&(code.equalsIgnoreCase(NO_DATA)))
				row.setClickable(true);
			return row;
		}
	}
}
