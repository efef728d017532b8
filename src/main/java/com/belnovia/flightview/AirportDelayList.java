/*
 * Shows a screen of airport delays and closures grouped into expandable sections, using FAA
 * national status and a separate airport delay feed. Each refresh runs two queries in sequence:
 * the FAA query's handler stores its result, redraws, and then starts the airport delay query,
 * whose handler redraws again and shows the update time or offline state. loadView rebuilds every
 * group from the two cached result objects, looks up airport names in a local database, and opens
 * a single-airport screen when a row with a code is tapped. A timer triggers background refreshes
 * while the screen is resumed, and both results survive recreation through the saved instance
 * state.
 */
package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.delayxml.FaaDelayStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

public class AirportDelayList extends BaseAppCompatActivity {
	private static String TAG = "AirportDelayList";
	private Context mCtx = null;
	/**
	 * Boxed so that null means "not yet decided"; onCreate fills it from the launch extras, the
	 * saved state or false.
	 */
	private Boolean mOffline = null;
	private ExpandableListView mExpandableListView = null;
	/**
	 * Kept after completion so loadView can tell "still loading" (null or running) from "finished
	 * without data" (not running).
	 */
	private DelayQuery mFaaDelayQuery = null;
	private DelayQuery mApdXmlDelayQuery = null;
	private FaaDelayStatus mFaaDelayStatus = null;
	private AirportDelayResults mAirportDelayResults = null;
	private Timer mTimer = null;
	/**
	 * Set only when the airport delay query succeeds online; it seeds the refresh timer and is
	 * passed on to the single-airport screen.
	 */
	private Date mUpdated = null;
	
	protected ProgressDialog mProgress = null;
	private SwipeRefreshLayout mSwipeRefreshLayout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mCtx = this;
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		Bundle extras = i.getExtras();

		// Saved Instance/recreation values
		if (mOffline == null) {
			// Saved state is read after the extras, so on recreation the saved flag wins over the
			// one from the launching intent.
			if (extras != null) {
				mOffline = extras.getBoolean("offline");
			} 
			if (savedInstanceState != null) { 
				mOffline = savedInstanceState.getBoolean("offline");
			}
			// In case it is still null
			if (mOffline == null) {
				mOffline = false; 
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("faadelaystatus")) {
				mFaaDelayStatus = (FaaDelayStatus)savedInstanceState.getParcelable("faadelaystatus");
			}
			if (savedInstanceState.containsKey("airportdelaystatus")) {
				mAirportDelayResults = (AirportDelayResults)savedInstanceState.getParcelable("airportdelaystatus");
			}
		}

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
		    setupToolbar(ab, "Airport Delay List", true, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		createTimer();
		// The layout is inflated again on each resume, so loadView must run afterwards to re-find
		// the views and rebuild the adapter.
		setContentView(R.layout.airportdelaylist);
		loadView();
		refresh(false);
	}
	
	private void createTimer() {
		Log.i("Delays", "create timer - begin");
		if (mTimer == null) {
			// The timer is created only if none exists; 600000 ms gives a ten-minute period, and
			// mUpdated is passed along with it to Util.createRefreshTimer.
			mTimer = Util.createRefreshTimer(new DelaysTimerTask(), mUpdated, 600000L);
		}
		Log.i("Delays", "create timer - end");
	}

	private void destroyTimer() {
		if (mTimer != null) {
			Log.i("Delays", "stopping timer");
			mTimer.cancel();
			// Setting the field back to null lets the next onResume create a fresh timer, because
			// a cancelled Timer cannot be scheduled again.
			mTimer.purge();
			mTimer = null;
		}
	}
	
	private class DelaysTimerTask extends TimerTask {
		@Override
		public void run() {
			// Passes true so refresh skips the view visibility changes and only starts the query.
			refresh(true);
		}
	}
	
	private void refresh(boolean fromTimer) {
		// A manual or resume refresh shows the "updating" text and hides the timestamp until the
		// airport delay handler swaps them back.
		if (!fromTimer) {
			findViewById(R.id.updating).setVisibility(View.VISIBLE);
			findViewById(R.id.updatedlabel).setVisibility(View.GONE);
			findViewById(R.id.lastupdated).setVisibility(View.GONE);
		}
		// kick off FAA query
		mFaaDelayQuery = new DelayQuery(this, 2, mFaaHandler);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		destroyTimer();
		destroyProgressRefresh();
		// Dropped because onResume calls setContentView again and loadView fetches the new list
		// view.
		mExpandableListView = null;
	}
	
	private void loadView() {
		Util.displayControlMessages(this);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				handleRefresh();
			}
		});
		mExpandableListView = (ExpandableListView) findViewById(R.id.delayslist);

		mExpandableListView
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

					// Re-expanding at once keeps every group permanently open, so the user cannot
					// collapse a section.
					public void onGroupCollapse(int groupPosition) {
						mExpandableListView.expandGroup(groupPosition);
					}

				});

		mExpandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Children are the maps built below; placeholder rows have a "name" of "-"
						// but no "code", so they never open the detail screen.
						Object obj = (Object) ((AirportDelaysExpandableListAdapter) parent
								.getExpandableListAdapter()).getChild(
								groupPosition, childPosition);
						// Child is a map
						if (obj instanceof HashMap<?, ?>) {
							String code = (String) ((HashMap<Object, Object>) obj)
									.get("code");
							if (code != null) {
								// Touched an item that actually has an associated airport code
								Intent i = new Intent(mCtx, SingleAirport.class);
								i.putExtra("code", code);
								i.putExtra("offline", mOffline);
								if (mUpdated != null) {
									i.putExtra("updated", mUpdated.getTime());
								}
								i.putExtra("calling_page", 2);
								// Each feed is searched separately with a case-insensitive code
								// match, and only the first match is attached; an airport missing
								// from a feed simply gets no extra for it.
								if (mFaaDelayStatus != null) {
									// Pass FAA delay status for this airport
									if (mFaaDelayStatus
											.getNationalStatus() != null) {
										String updated = Util
												.formatUpdatedBottomTime(mFaaDelayStatus
																.getNationalStatus()
																.getUpdated(),
														mCtx);
										i.putExtra("faadsupdated", updated);
									}
									if (mFaaDelayStatus.getAirports().size() > 0) {
										for (int j = 0; j < mFaaDelayStatus
												.getAirports().size(); j++) {
											if (code.equalsIgnoreCase(mFaaDelayStatus
													.getAirport(j).getCode())) {
												i.putExtra("faadsairport",
														mFaaDelayStatus
																.getAirport(j));
												break;
											}
										}
									}
								}
								if (mAirportDelayResults != null) {
									// Pass airport delay status for this airport
									String updated = Util
											.formatUpdatedBottomTime(mAirportDelayResults
													.getUpdated(), mCtx);
									i.putExtra("apdupdated", updated);
									if (mAirportDelayResults.getAirports()
											.size() > 0) {
										for (int j = 0; j < mAirportDelayResults
												.getAirports().size(); j++) {
											if (code.equalsIgnoreCase(mAirportDelayResults
													.getAirport(j)
													.getAirportCode())) {
												i.putExtra(
														"apdairport",
														mAirportDelayResults
																.getAirport(j));
												break;
											}
										}
									}
								}
								startActivity(i);
							}
						}
						// Returning false leaves the click unconsumed for the list view's default
						// handling.
						return false;
					}
				});
		
		// Build lists and refresh adapters
		List<Map<String, String>> groupList = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> childList = new ArrayList<List<Map<String, String>>>();
		// Group rows bind "name" and "date" to the title and date views, and child rows bind only
		// "name"; the other keys ("code", "separator") are read by the click listener and the
		// adapter.
		String[] groupFrom = new String[] {"name", "date"};
		int[] groupTo = new int[] {R.id.title, R.id.date};
		String[] childFrom = new String[] {"name"};
		int[] childTo = new int[] {R.id.name};
		Map<String, String> group = null;
		List<Map<String, String>> child = null;
		
		// Can close DB at the end of method then
		AirportDbHelper db = new AirportDbHelper(mCtx);
		db.open();
		
		// Closure airports group
		if (mFaaDelayStatus != null) {
			Vector<String> closedList = mFaaDelayStatus.getNationalStatus().getClosedAirports();
			if (closedList != null && closedList.size() > 0) {
				group = new HashMap<String, String>();
				child = new ArrayList<Map<String, String>>();
				group.put("name", getString(R.string.faaclosures));
				String updated = "As Of: " + Util.formatUpdatedBottomTime(
						mFaaDelayStatus.getNationalStatus().getUpdated(), mCtx);
				group.put("date", updated);
				groupList.add(group);

				for (int i = 0; i < closedList.size(); ++i) {
					Map<String, String> data = new HashMap<String, String>();
					String code = closedList.get(i);
					data.put("code", code);
					String airportName = db.fetchAirportName(code);
					data.put("name", airportName);
					child.add(data);
					// The "hide" flag goes on the entry that comes last in the incoming list,
					// before the sort below reorders the rows.
					if (i == closedList.size() - 1) {
						data.put("separator", "hide");
					}
				}
				// Sort by airport name
				Collections.sort(child, mMapComparator);
				childList.add(child);
			}
		}
		
		// Major ADD departure group
		child = new ArrayList<Map<String, String>>();
		group = new HashMap<String, String>();
		group.put("name", getString(R.string.majordeparturedelays));
		// Add "Loading.../unavail" if not added yet		
		if (mAirportDelayResults != null) {
			String updated = "As Of: " + Util.formatUpdatedBottomTime(mAirportDelayResults.getUpdated(), mCtx);
			group.put("date", updated);			
		} else {
			// A query that has finished without producing results shows "Unavailable"; a null
			// query (not yet started) or one still running shows "Loading...".
			if (mApdXmlDelayQuery != null && mApdXmlDelayQuery.isRunning() == false) {
				group.put("date", "Unavailable");
			} else {
				group.put("date", "Loading...");
			}
		}
		groupList.add(group);
		// A single "-" row keeps the group visible with one child even when there is no data to
		// list.
		if (mAirportDelayResults == null) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("name", "-");
			child.add(data);
			childList.add(child);			
		} else {
			Vector<ApdAirport> airportList = mAirportDelayResults.getMajorDelayAirports();
			if (airportList == null || airportList.size() == 0) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("name", "-");
				child.add(data);
				childList.add(child);					
			} else {
				for (int i = 0; i < airportList.size(); ++i) {
					Map<String, String> data = new HashMap<String, String>();
					String code = airportList.get(i).getAirportCode();
					data.put("code", code);
					String airportName = db.fetchAirportName(code);
					data.put("name", airportName);
					child.add(data);
					if (i == airportList.size() - 1) {
						data.put("separator", "hide");
					}
				}
				// Sort by airport name
				Collections.sort(child, mMapComparator);
				childList.add(child);
			}
		}

		// Regular ADD departure group
		child = new ArrayList<Map<String, String>>();
		group = new HashMap<String, String>();
		group.put("name", getString(R.string.departuredelays));
		// Add "Loading.../unavail" if not added yet
		if (mAirportDelayResults == null) {
			if (mApdXmlDelayQuery != null && mApdXmlDelayQuery.isRunning() == false) {
				group.put("date", "Unavailable");
			} else {
				group.put("date", "Loading...");
			}
		} else {
			String updated = "As Of: " + Util.formatUpdatedBottomTime(mAirportDelayResults.getUpdated(), mCtx); 
			group.put("date", updated);			
		}
		groupList.add(group);		
		if (mAirportDelayResults == null) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("name", "-");
			child.add(data);
			childList.add(child);
		} else {
			// Same construction as the major delays group, but from the full delay list instead of
			// the major-delay subset.
			Vector<ApdAirport> airportList = mAirportDelayResults.getDelayAirports();			
			if (airportList == null || airportList.size() == 0) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("name", "-");
				child.add(data);
				childList.add(child);					
			} else {
				for (int i = 0; i < airportList.size(); ++i) {
					Map<String, String> data = new HashMap<String, String>();
					String code = airportList.get(i).getAirportCode();
					data.put("code", code);
					String airportName = db.fetchAirportName(code);
					data.put("name", airportName);
					child.add(data);
					if (i == airportList.size() - 1) {
						data.put("separator", "hide");
					}
				}
				// Sort by airport name
				Collections.sort(child, mMapComparator);
				childList.add(child);
			}
		}

		// FAA delay programs
		child = new ArrayList<Map<String, String>>();
		group = new HashMap<String, String>();
		group.put("name", getString(R.string.faadelayprograms));
		// Add "Loading.../Unavail" if not added yet
		if (mFaaDelayStatus == null) {
			if (mFaaDelayQuery != null && mFaaDelayQuery.isRunning() == false) {
				group.put("date", "Unavailable");
			} else {
				group.put("date", "Loading...");
			}
		} else {
			String updated = "As Of: " + Util.formatUpdatedBottomTime(mFaaDelayStatus.getNationalStatus().getUpdated(), mCtx);
			group.put("date", updated);
		}
		groupList.add(group);

		if (mFaaDelayStatus == null) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("name", "-");
			child.add(data);
			childList.add(child);
		} else {
			Vector<String> groundStopAirports = mFaaDelayStatus
					.getNationalStatus().getGroundStopAirports();
			Vector<String> groundDelayAirports = mFaaDelayStatus
					.getNationalStatus().getGroundDelayAirports();
			Vector<String> generalDelayAirports = mFaaDelayStatus
					.getNationalStatus().getGeneralDelayAirports();
			// A TreeSet merges ground stops, ground delay programs and general delays without
			// duplicates; an airport listed under both a ground stop and a general delay yields
			// one row. No separator flag is set in this group.
			Set<String> airportList = new TreeSet<String>();
			if (groundStopAirports != null) {
				for (int i = 0; i < groundStopAirports.size(); ++i) {
					airportList.add(groundStopAirports.get(i));
				}
			}
			if (groundDelayAirports != null) {
				for (int i = 0; i < groundDelayAirports.size(); ++i) {
					airportList.add(groundDelayAirports.get(i));
				}
			}
			if (generalDelayAirports != null) {
				for (int i = 0; i < generalDelayAirports.size(); ++i) {
					airportList.add(generalDelayAirports.get(i));
				}
			}
			if (airportList.size() == 0) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("name", "-");
				child.add(data);
				childList.add(child);					
			} else {
				Iterator<String> it = airportList.iterator();
				while (it.hasNext()) {
					Map<String, String> data = new HashMap<String, String>();
					String code = it.next();
					data.put("code", code);
					String airportName = db.fetchAirportName(code);
					data.put("name", airportName);
					child.add(data);
				}
				// Sort by airport name
				Collections.sort(child, mMapComparator);
				childList.add(child);
			}
		}
		
		// Can close DB now that airport names have been fetched
		db.close();
		
		AirportDelaysExpandableListAdapter expListAdapter = new AirportDelaysExpandableListAdapter(
				mCtx, groupList, R.layout.delay_separator_row, groupFrom,
				groupTo, childList, R.layout.delay_row, childFrom, childTo);
		mExpandableListView.setAdapter(expListAdapter);
		// Set expanded
		for (int i = 0; i < groupList.size(); ++i) {
			mExpandableListView.expandGroup(i);
		}
		if (Util.isFree(mCtx)) {
			// Load banner ad if free
			loadAdLayout();
		}
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Parcelable results are saved only when present, matching the containsKey checks in
		// onCreate.
		savedInstanceState.putBoolean("offline", mOffline);
		if (mFaaDelayStatus != null) {
			savedInstanceState.putParcelable("faadelaystatus", mFaaDelayStatus);
		} 
		if (mAirportDelayResults != null)  {
			savedInstanceState.putParcelable("airportdelaystatus", mAirportDelayResults);
		}
	}
	
	// Handler for the FAA CDM query
	public Handler mFaaHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (mFaaDelayQuery != null) {
				// The offline flag is taken from the FAA query each time, even when it produced no
				// status.
				mOffline = mFaaDelayQuery.isOffline();
				FaaDelayStatus faaDelayStatus = mFaaDelayQuery
						.getFaaDelayStatus();
				if (faaDelayStatus != null) {
					mFaaDelayStatus = faaDelayStatus;
					Log.d(TAG, "Successfully parsed FAA Delay Status");
					// The view is redrawn with FAA data at once, but the "updating" text is forced
					// back on because the airport delay query has not run yet.
					loadView();
					// Show that we are not done loading yet
					findViewById(R.id.updating).setVisibility(View.VISIBLE);
					findViewById(R.id.updatedlabel).setVisibility(View.GONE);
					findViewById(R.id.lastupdated).setVisibility(View.GONE);
				}
			}
			// The second query is started whatever the FAA outcome, so a failed FAA fetch still
			// leads to an airport delay fetch and a final redraw.
			mApdXmlDelayQuery = new DelayQuery(mCtx, 3,
					mApdHandler);
		}
	};

	// Handler for the airport delay query
	public Handler mApdHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Offline state again comes from the FAA query, which must therefore exist before this
			// handler runs; the FAA handler guarantees that by starting this query.
			mOffline = mFaaDelayQuery.isOffline();
			if (mApdXmlDelayQuery != null) {
				AirportDelayResults airportDelayStatus = (AirportDelayResults) mApdXmlDelayQuery
						.getAirportDelayResults();
				if (airportDelayStatus != null) {
					mAirportDelayResults = airportDelayStatus;
					// Save summary of delayed airport codes
					String summary = "";
					for (ApdAirport apdAirport : mAirportDelayResults.getAirports()) {
						summary += apdAirport.getAirportCode() + "|";
					}
					Util.setAirportDelaySummary(mCtx, summary);
					Util.setAirportDelayDate(mCtx, new Date());
					Log.d(TAG, "Successfully parsed Airport Delays");
				}
				// Redraws even when no results arrived, so the groups switch from "Loading..." to
				// "Unavailable".
				loadView();
				// Remove Updating message
				TextView updatedMessage = (TextView) findViewById(R.id.updating);
				updatedMessage.setVisibility(View.GONE);
				// Show Updated message and timestamp
				TextView updatedTitle = (TextView) findViewById(R.id.updatedlabel);
				updatedTitle.setVisibility(View.VISIBLE);
				TextView updated = (TextView) findViewById(R.id.lastupdated);
				updated.setVisibility(View.VISIBLE);
				// When offline the label shows the offline text in red with an empty timestamp,
				// and mUpdated is left unchanged.
				if (mOffline) {
					updatedTitle.setText(R.string.offline);
					updatedTitle.setTextColor(getResources().getColor(
							R.color.fv_red));
					updated.setText("");
				} else {
					updatedTitle.setText(R.string.updated_colon);
					updatedTitle.setTextColor(getResources().getColor(
							android.R.color.white));
					mUpdated = new Date();
					updated.setText(Util
							.formatUpdatedBottomTime(mUpdated, mCtx));
				}
			}
			// Ends the swipe animation started by handleRefresh; it is harmless when no animation
			// is running.
			destroyProgressRefresh();
		}
	};
	
	// Comparator to sort airport names
	public Comparator<Map<String,String>> mMapComparator = new Comparator<Map<String,String>>(){
	    public int compare(Map<String,String> m1, Map<String,String> m2) {
	    	if (m1 == null || m2 == null) {
	    		return 0;
	    	}
	    	String s1 = m1.get("name");
	    	String s2 = m2.get("name");
	    	if (s1 == null || s2 == null) {
	    		return 0;
	    	}
	        return s1.compareTo(s2);
	    }
	};

	private Menu mMenu = null;
	private SubMenu mSubMenu = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh, menu);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is handled only when mMenu has been assigned; otherwise the event goes to
		// the superclass.
		if (mMenu != null) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				mMenu.performIdentifierAction(mSubMenu.getItem().getItemId(), 0);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shared helper gets the first chance at the item; the refresh item also triggers a
		// refresh, and the superclass is consulted only if the helper did not handle it.
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
	    switch (item.getItemId()) {
		case R.id.menu_refresh:
			handleRefresh();
			break;
		default:
		}
	    if (!result) {
	        result = super.onOptionsItemSelected(item); 
	    }
	    return result;
	}
	
	/**
	 * Starts the swipe animation before the queries so it covers the whole FAA-then-airport-delay
	 * chain and is stopped in the airport delay handler.
	 */
	protected void handleRefresh() {
		// Create Refresh animation
		createProgressRefresh();
		// "Hard" queries (non-timer), like a manual refresh
		refresh(false);
	}
	
	private void createProgressRefresh() {
		// Skipped while the activity is finishing, so no animation is started on a closing screen.
		if (!isFinishing()) {
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(true);
			}
		}
	}
	
	private void destroyProgressRefresh() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_delay_list);
	}

	// SimpleExpandableListAdapter class override
	@SuppressWarnings("unchecked")
	private class AirportDelaysExpandableListAdapter extends
			SimpleExpandableListAdapter {
		/**
		 * Own reference to the child data, used to look up each row's map by group and child
		 * position.
		 */
		private List<List<Map<String, String>>> mChildData;

		public AirportDelaysExpandableListAdapter(Context context,
				List<Map<String, String>> groupData, int groupLayout,
				String[] groupFrom, int[] groupTo,
				List<List<Map<String, String>>> childData, int childLayout,
				String[] childFrom, int[] childTo) {
			super(context, groupData, groupLayout, groupFrom, groupTo,
					childData, childLayout, childFrom, childTo);
			mChildData = childData;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View returnView = super.getChildView(groupPosition, childPosition,
					isLastChild, convertView, parent);
			// Make it non-clickable unless it's a "-" 
			returnView.setClickable(false);
			final Map<String, String> child = mChildData.get(groupPosition)
					.get(childPosition);
			String name = (String) child.get("name");
			// Only placeholder "-" rows are made clickable, which keeps taps on them from reaching
			// the child-click listener while airport rows stay selectable.
			if (name != null && name.equalsIgnoreCase("-")) {
				returnView.setClickable(true);
			}
			return returnView;
		}
	}
}
