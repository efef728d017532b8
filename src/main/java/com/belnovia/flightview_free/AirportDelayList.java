/*
 * Shows current airport delays as an expandable list with four kinds of group: FAA closures (only
 * when there are any), major departure delays, departure delays and FAA delay programs. onResume
 * starts a refresh timer, builds the list from whatever data is held, then calls refresh, which
 * starts a type 2 FAA query. Its handler stores the result, rebuilds the list and starts a type 3
 * airport-delay query. That query's handler stores its own result, rebuilds again, shows the
 * updated or offline label and closes any progress dialog. Both results live in fields that are
 * saved across recreation and passed to SingleAirport when an airport row is tapped.
 */
package com.belnovia.flightview_free;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.delayxml.FaaDelayStatus;
import com.belnovia.phone.FlightViewPhoneActivity;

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

/**
 * Keeps the latest result of each feed in fields, so every rebuild of the list, every state save
 * and every airport tap reads the same data.
 */
public class AirportDelayList extends BaseSherlockActivity {
	
	/**
	 * Log tag used by the two query handlers; the timer methods log under a fixed "Delays" tag
	 * instead.
	 */
	private static String TAG = AirportDelayList.class.getSimpleName();

    private Context mCtx = null;
    /**
     * Tri-state until onCreate resolves it; afterwards each handler overwrites it from the FAA
     * query's offline flag.
     */
    private Boolean mOffline = null;
    private ExpandableListView mExpandableListView = null;
    /**
     * Each refresh replaces these query objects. loadView reads them to choose between
     * "Loading..." (no query yet, or still running) and "Unavailable" (finished without a result).
     */
    private DelayQuery mFaaDelayQuery = null;
    private DelayQuery mApdXmlDelayQuery = null;
    private FaaDelayStatus mFaaDelayStatus = null;
    private AirportDelayResults mAirportDelayResults = null;
    /**
     * Non-null only between createTimer in onResume and destroyTimer in onPause, so background
     * refreshes stop while the activity is paused.
     */
    private Timer mTimer = null;
    /**
     * Time of the last online update. It is set only in the airport-delay handler, fed back into
     * createRefreshTimer and passed to SingleAirport as epoch milliseconds.
     */
    private Date mUpdated = null;
    protected ProgressDialog mProgress = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Kept so the anonymous listeners and handlers can use the activity as a Context.
        mCtx = this;
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // A saved instance state is read after the intent extras, so a restored value wins.
        // Bundle.getBoolean returns false for a missing key, so the final null check only matters
        // when neither bundle exists.
        if (mOffline == null) {
            if (extras != null)
                mOffline = extras.getBoolean("offline");
            if (savedInstanceState != null)
                mOffline = savedInstanceState.getBoolean("offline");
            if (mOffline == null)
                mOffline = false;
        }
        // Restores the parcelables written under the same keys by onSaveInstanceState, so the list
        // shows the earlier data at once while a new refresh runs.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("faadelaystatus"))
                mFaaDelayStatus = (FaaDelayStatus)savedInstanceState.getParcelable("faadelaystatus");
            if (savedInstanceState.containsKey("airportdelaystatus"))
                mAirportDelayResults = (AirportDelayResults)savedInstanceState.getParcelable("airportdelaystatus");
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	// No layout is set here; loadView calls setContentView on every resume and every
        	// handler callback.
        	setupActionBar(ab, "Airport Delay List", true, true);
        }
    }

    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Order matters: loadView must inflate the layout before refresh looks up the updating and
        // updated views. The timer is created first, so later silent refreshes follow the same
        // query chain.
        createTimer();
        loadView();
        refresh(false);
    }

    
    private void createTimer() {
    	Log.i("Delays", "create timer - begin");
        // Reuses an existing timer. The last argument is 10 * 60 * 1000 = 600,000 ms, ten minutes,
        // passed together with the last update time.
        if (mTimer == null)
        	mTimer = Util.createRefreshTimer(new DelaysTimerTask(), mUpdated, 10 * 60 * 1000L);
        Log.i("Delays", "create timer - end");
    }
    
    
    private void destroyTimer() {
        if (mTimer != null) {
            Log.i("Delays", "stopping timer");
            mTimer.cancel();
            // cancel stops future runs and purge drops cancelled tasks from the queue; nulling the
            // field lets the next onResume create a new timer.
            mTimer.purge();
            mTimer = null;
        }
    }
    
    
    /**
     * A silent refresh (from the timer) leaves the status labels alone. A visible one shows the
     * updating indicator and hides the last-updated text until the airport-delay handler restores
     * it.
     */
    private void refresh(boolean silent) {
        if (!silent) {
            findViewById(R.id.updating).setVisibility(View.VISIBLE);
            View updatedLabelText = findViewById(R.id.updatedlabel);
            updatedLabelText.setVisibility(View.GONE);
            View lastUpdatedText = findViewById(R.id.lastupdated);
            lastUpdatedText.setVisibility(View.GONE);
        }
        // Query type 2: FAA delay status
        mFaaDelayQuery = new DelayQuery(this, 2, mFaaHandler);
    }
    
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops background refreshes and closes the progress dialog before the activity leaves the
        // foreground. The list view is rebuilt by loadView on the next resume.
        destroyTimer();
        destroyProgressRefresh();
        mExpandableListView = null;
    }
    
    
    private void loadView()
    {
    	Util.displayControlMessages(this);
        // Inflates a fresh layout each call, so any visibility change made to the status views
        // before this point is reset to the layout's defaults.
        setContentView(R.layout.airportdelaylist);
        mExpandableListView = (ExpandableListView) findViewById(R.id.delayslist);
        // Re-expanding a group as soon as it collapses keeps every group permanently open.
        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){
            public void onGroupCollapse(int groupPosition)
            {
                mExpandableListView.expandGroup(groupPosition);
            }
        });
        // Only rows whose map has a "code" open SingleAirport, so the "-" placeholders and group
        // rows do nothing. Returning false leaves the click unconsumed.
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                int childPosition, long id) {
                AirportDelaysExpandableListAdapter adapter = 
                    (AirportDelaysExpandableListAdapter)parent.getExpandableListAdapter();
                Object entry = adapter.getChild(groupPosition, childPosition);
                if (entry instanceof java.util.HashMap) {
                    String code = (String)((HashMap)entry).get("code");
                    if (code != null) {
                        Intent intent = new Intent(mCtx, SingleAirport.class);
                        intent.putExtra("code", code);
                        intent.putExtra("offline", mOffline);
                        if (mUpdated != null)
                            intent.putExtra("updated", mUpdated.getTime());
                        intent.putExtra("calling_page", 2);
                        // Sends the FAA record whose code matches the tapped one, ignoring case;
                        // only the first match is sent. The FAA update time is sent only when a
                        // national status exists.
                        if (mFaaDelayStatus != null) {
                            if (mFaaDelayStatus.getNationalStatus() != null)
                                intent.putExtra("faadsupdated", Util.formatUpdatedBottomTime(mFaaDelayStatus.getNationalStatus().getUpdated(), mCtx));
                            if (mFaaDelayStatus.getAirports().size() > 0) {
                                for (int i = 0; i < mFaaDelayStatus.getAirports().size(); i++) {
                                    if (code.equalsIgnoreCase(mFaaDelayStatus.getAirport(i).getCode())) {
                                        intent.putExtra("faadsairport", mFaaDelayStatus.getAirport(i));
                                        break;
                                    }
                                }
                            }
                        }
                        // Does the same for the airport-delay feed: its update time always, and
                        // the first airport record with a matching code.
                        if (mAirportDelayResults != null) {
                            intent.putExtra("apdupdated", Util.formatUpdatedBottomTime(mAirportDelayResults.getUpdated(), mCtx));
                            if (mAirportDelayResults.getAirports().size() > 0) {
                                for (int i = 0; i < mAirportDelayResults.getAirports().size(); i++) {
                                    if (code.equalsIgnoreCase(mAirportDelayResults.getAirport(i).getAirportCode())) {
                                        intent.putExtra("apdairport", mAirportDelayResults.getAirport(i));
                                        break;
                                    }
                                }
                            }
                        }
                        startActivity(intent);
                    }
                }
                return false;
            }
        });
        // Each group map added to parents needs one child list added to children in the same
        // order; every branch below adds exactly one to each, so the group and child positions
        // stay aligned.
        List<Map<String, String>> parents = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
        // Group rows bind "name" and "date" to the title and date views; child rows bind only
        // "name".
        int groupLayout = R.layout.delay_separator_row;
        String groupFrom[] = new String[] { "name", "date" };
        int groupTo[] = new int[] { R.id.title, R.id.date };
        int childLayout = R.layout.delay_row;
        String childrenFrom[] = new String[] { "name" };
        int childrenTo[] = new int[] { R.id.name };
        Date updated;
        String dateString;
        boolean empty;
        
        HashMap<String, String> hash = new HashMap<String, String>();
        List<Map<String, String>> departureList;
        // The database stays open while the airport names are looked up for every group, and is
        // closed before the adapter is built.
        FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
        dbHelper.open();
        
        // The closures group appears only when the FAA status lists at least one closed airport;
        // otherwise it is left out entirely rather than shown with a placeholder.
        if (mFaaDelayStatus != null) {
            Vector<String> closedAirports = mFaaDelayStatus.getNationalStatus().getClosedAirports();
            if (closedAirports != null && closedAirports.size() > 0) {
                departureList = new ArrayList<Map<String, String>>();
                hash.put("name", getString(R.string.faaclosures));
                updated = mFaaDelayStatus.getNationalStatus().getUpdated();
                dateString = Util.formatUpdatedBottomTime(updated, mCtx);
                hash.put("date", "As Of: " + dateString);
                parents.add(hash);
                // The hide marker goes on the entry that was last in the feed's order, because it
                // is set before the list is sorted by name.
                for (int i = 0; i < closedAirports.size(); i++) {
                    HashMap<String, String> hash1 = new HashMap<String, String>();
                    String code = closedAirports.get(i);
                    hash1.put("code", code);
                    hash1.put("name", dbHelper.fetchAirportName(code));
                    departureList.add(hash1);
                    if (i == closedAirports.size() - 1)
                        hash1.put("separator", "hide");
                }
                Collections.sort(departureList, mMapComparator);
                children.add(departureList);
            }
        }

        // The major-delays group is always shown. With no airport-delay result yet, its date reads
        // "Loading..." until the query finishes, and "Unavailable" if it finishes without data.
        departureList = new ArrayList<Map<String, String>>();
        HashMap<String, String> hash1 = new HashMap<String, String>();
        hash1.put("name", getString(R.string.majordeparturedelays));
        empty = true;
        if (mAirportDelayResults == null) {
            if (mApdXmlDelayQuery != null && !mApdXmlDelayQuery.isRunning())
                hash1.put("date", "Unavailable");
            else
                hash1.put("date", "Loading...");
        }
        else {
            updated = mAirportDelayResults.getUpdated();
            dateString = Util.formatUpdatedBottomTime(updated, mCtx);
            hash1.put("date", "As Of: " + dateString);
        }
        parents.add(hash1);
        // A single "-" child keeps the group non-empty. The adapter marks such rows clickable,
        // which keeps taps on them away from the child-click listener.
        if (mAirportDelayResults == null) {
            HashMap<String, String> hash2 = new HashMap<String, String>();
            hash2.put("name", "-");
            departureList.add(hash2);
            children.add(departureList);
        }
        else {
            // Each delayed airport becomes a child holding its code and its looked-up name; the
            // list is then sorted by name through mMapComparator.
            Vector<ApdAirport> majorDelayAirports = mAirportDelayResults.getMajorDelayAirports();
            if (majorDelayAirports != null && majorDelayAirports.size() != 0) {
                for (int i = 0; i < majorDelayAirports.size(); i++) {
                    hash = new HashMap<String, String>();
                    String code = majorDelayAirports.get(i).getAirportCode();
                    hash.put("code", code);
                    hash.put("name", dbHelper.fetchAirportName(code));
                    departureList.add(hash);
                    if (i == majorDelayAirports.size() - 1)
                        hash.put("separator", "hide");
                }
                Collections.sort(departureList, mMapComparator);
                children.add(departureList);
                empty = false;
            }
            // Covers a result whose major-delay list is null or empty, so the group still gets
            // exactly one child list.
            if (empty) {
                HashMap<String, String> hash2 = new HashMap<String, String>();
                hash2.put("name", "-");
                departureList.add(hash2);
                children.add(departureList);
            }
        }
        
        // Builds the general departure-delays group the same way as the major group, from
        // getDelayAirports.
        departureList = new ArrayList<Map<String, String>>();
        hash = new HashMap<String, String>();
        hash.put("name", getString(R.string.departuredelays));
        empty = true;
        if (mAirportDelayResults == null) {
            if (mApdXmlDelayQuery != null && !mApdXmlDelayQuery.isRunning())
                hash.put("date", "Unavailable");
            else
                hash.put("date", "Loading...");
        }
        else {
            updated = mAirportDelayResults.getUpdated();
            dateString = Util.formatUpdatedBottomTime(updated, mCtx);
            hash.put("date", "As Of: " + dateString);
        }
        parents.add(hash);
        if (mAirportDelayResults == null) {
            HashMap<String, String> hash2 = new HashMap<String, String>();
            hash2.put("name", "-");
            departureList.add(hash2);
            children.add(departureList);
        }
        else {
            Vector<ApdAirport> delayAirports = mAirportDelayResults.getDelayAirports();
            if (delayAirports != null && delayAirports.size() != 0) {
                for (int i = 0; i < delayAirports.size(); i++) {
                    hash1 = new HashMap<String, String>();
                    String code = delayAirports.get(i).getAirportCode();
                    hash1.put("code", code);
                    hash1.put("name", dbHelper.fetchAirportName(code));
                    departureList.add(hash1);
                    if (i == delayAirports.size() - 1)
                    	hash1.put("separator", "hide");
                }
                Collections.sort(departureList, mMapComparator);
                children.add(departureList);
                empty = false;
            }
            if (empty) {
                HashMap<String, String> hash2 = new HashMap<String, String>();
                hash2.put("name", "-");
                departureList.add(hash2);
                children.add(departureList);
            }
        }

        // The FAA delay programs group takes its status from the FAA query rather than the
        // airport-delay query, so each group can reach "Unavailable" on its own.
        departureList = new ArrayList<Map<String, String>>();
        hash = new HashMap<String, String>();
        hash.put("name", getString(R.string.faadelayprograms));
        empty = true;
        if (mFaaDelayStatus == null) {
            if (mFaaDelayQuery != null && !mFaaDelayQuery.isRunning())
                hash.put("date", "Unavailable");
            else
                hash.put("date", "Loading...");
        }
        else {
            updated = mFaaDelayStatus.getNationalStatus().getUpdated();
            dateString = Util.formatUpdatedBottomTime(updated, mCtx);
            hash.put("date", "As Of: " + dateString);
        }
        parents.add(hash);
        if (mFaaDelayStatus == null) {
            HashMap<String, String> hash2 = new HashMap<String, String>();
            hash2.put("name", "-");
            departureList.add(hash2);
            children.add(departureList);
        }
        else {
            // Merges ground stops, ground delays and general delays into one set. For example, an
            // airport listed in both the ground-stop and general-delay lists appears once. Any
            // list may be null.
            Vector<String> groundStopAirports = mFaaDelayStatus.getNationalStatus().getGroundStopAirports();
            Vector<String> groundDelayAirports = mFaaDelayStatus.getNationalStatus().getGroundDelayAirports();
            Vector<String> generalDelayAirports = mFaaDelayStatus.getNationalStatus().getGeneralDelayAirports();
            Set<String> airports = new TreeSet<String>();
            if (groundStopAirports != null)
                for (int i = 0; i < groundStopAirports.size(); i++)
                    airports.add(groundStopAirports.get(i));
            if (groundDelayAirports != null)
                for (int i = 0; i < groundDelayAirports.size(); i++)
                    airports.add(groundDelayAirports.get(i));
            if (generalDelayAirports != null)
                for (int i = 0; i < generalDelayAirports.size(); i++)
                    airports.add(generalDelayAirports.get(i));
            if (airports != null && airports.size() != 0) {
                Iterator<String> iterator = airports.iterator();
                while (iterator.hasNext()) {
                    hash1 = new HashMap<String, String>();
                    String code = iterator.next();
                    hash1.put("code", code);
                    hash1.put("name", dbHelper.fetchAirportName(code));
                    departureList.add(hash1);
                }
                // The TreeSet orders entries by code; this sort reorders them by airport name to
                // match the other groups.
                Collections.sort(departureList, mMapComparator);
                children.add(departureList);
                empty = false;
            }
            if (empty) {
                HashMap<String, String> hash2 = new HashMap<String, String>();
                hash2.put("name", "-");
                departureList.add(hash2);
                children.add(departureList);
            }
        }
        
        // All name lookups are done by this point, so the helper can be closed before the adapter
        // takes over the built lists.
        dbHelper.close();
        AirportDelaysExpandableListAdapter delayAdapter = new AirportDelaysExpandableListAdapter(
            mCtx,
            parents,
            groupLayout,
            groupFrom,
            groupTo,
            children,
            childLayout,
            childrenFrom,
            childrenTo);
        mExpandableListView.setAdapter(delayAdapter);
        // Expands every group, including the optional closures group, each time the list is
        // rebuilt.
        for (int i = 0; i < parents.size(); i++)
            mExpandableListView.expandGroup(i);
        
        // If Free Edition
        if (Util.isFree(mCtx)) {
            // Shown only in the free edition, after the content view has been set.
            loadAdLayout();
        }
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the offline flag and any loaded results under the keys that onCreate reads back;
        // a result that is still null is simply left out.
        outState.putBoolean("offline", mOffline);
        if (mFaaDelayStatus != null)
            outState.putParcelable("faadelaystatus", mFaaDelayStatus);
        if (mAirportDelayResults != null)
            outState.putParcelable("airportdelaystatus", mAirportDelayResults);
    }
    
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    // Adds the refresh item, then lets the base class add its own items.
	    getSupportMenuInflater().inflate(R.menu.refresh, menu);
	    super.onCreateOptionsMenu(menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle minimal menu items here
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		// The shared helper handles common items first, and the refresh case runs regardless of
		// what it returned. The base activity is asked only when the helper reports the item
		// unhandled.
		switch (item.getItemId()) {
			case R.id.menu_refresh:
			    handleRefresh();
				break;
			default:
				break;
		}
		// Process all other menu selections in the base activity
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}
	
	
    protected void handleRefresh()
    {
        // The dialog opened here is closed at the end of the airport-delay handler, after both
        // queries have reported back.
        createProgressRefresh();
        refresh(false);
    }
    
    
    private void createProgressRefresh()
    {
        // Skips the dialog while the activity is finishing, because a dialog cannot be shown for
        // it then.
        if (!isFinishing()) {
            // Indeterminate and cancelable. Cancelling only closes the dialog; the queries already
            // started keep going, and their handlers still rebuild the list.
            mProgress = ProgressDialog.show(
                mCtx,
                "",
                "Refreshing delays...",
                true,
                true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                    }
                });
        }
    }

    
    private void destroyProgressRefresh()
    {
        // Does nothing if no dialog is showing, so onPause and the handler can both call it safely
        // in any order.
        if (mProgress != null && mProgress.isShowing()) {
            // A failed dismiss is printed and ignored, so the caller goes on to clear the field.
            try {
                mProgress.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mProgress = null;
        }
    }

    
    public Handler mFaaHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            // Runs when the FAA query reports back. The offline flag is updated before the status
            // is read, and a null status keeps the previous one.
            if (mFaaDelayQuery != null) {
                mOffline = mFaaDelayQuery.isOffline();
                FaaDelayStatus faaDelayStatus = mFaaDelayQuery.getFaaDelayStatus();
                if (faaDelayStatus != null) {
                    mFaaDelayStatus = faaDelayStatus;
                    Log.d(TAG, "Successfully parsed FAA Delay Status");
                    loadView();
                    // loadView re-inflated the layout, which resets the status views to their
                    // defaults. The updating state is set again because the second query is still
                    // pending.
                    findViewById(R.id.updating).setVisibility(View.VISIBLE);
                    View updatedLabelText = findViewById(R.id.updatedlabel);
                    updatedLabelText.setVisibility(View.GONE);
                    View lastUpdatedText = findViewById(R.id.lastupdated);
                    lastUpdatedText.setVisibility(View.GONE);
                }
            }
            // Query type 3: airport delay XML
            mApdXmlDelayQuery = new DelayQuery(mCtx, 3, mApdHandler);
        }
    };
    
    
    public Handler mApdHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            // The offline flag is taken from the FAA query here as well, so a single flag drives
            // the offline label.
            mOffline = mFaaDelayQuery.isOffline();
            if (mApdXmlDelayQuery != null) {
                AirportDelayResults airportDelayResults = mApdXmlDelayQuery.getAirportDelayResults();
                if (airportDelayResults != null) {
                    mAirportDelayResults = airportDelayResults;
                    // Builds a summary of codes each followed by "|". For example, airports JFK
                    // and ORD give "JFK|ORD|". This summary and the current date are stored
                    // through Util.
                    Iterator<ApdAirport> it = mAirportDelayResults.getAirports().iterator();
                    String airportSummary = "";
                    while (it.hasNext()) {
                        ApdAirport airport = it.next();
                        airportSummary += airport.getAirportCode() + "|";
                    }
                    Util.setAirportDelaySummary(mCtx, airportSummary);
                    Util.setAirportDelayDate(mCtx, new Date());
                    Log.d(TAG, "Successfully parsed Airport Delays");
                }
                // Rebuilds the list even if no new results arrived, so groups still showing
                // "Loading..." switch to "Unavailable" now that the query is no longer running.
                loadView();
                ((TextView)findViewById(R.id.updating)).setVisibility(View.GONE);
                TextView updatedLabelText = (TextView)findViewById(R.id.updatedlabel);
                updatedLabelText.setVisibility(View.VISIBLE);
                TextView lastUpdatedText = (TextView)findViewById(R.id.lastupdated);
                lastUpdatedText.setVisibility(View.VISIBLE);
                // Offline shows a red label with no time. Online records now as mUpdated, and that
                // time is shown and later passed to the timer and SingleAirport.
                if (mOffline) {
                    updatedLabelText.setText(R.string.offline);
                    updatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
                    lastUpdatedText.setText("");
                } else {
                    updatedLabelText.setText(R.string.updated_colon);
                    updatedLabelText.setTextColor(getResources().getColor(R.color.white));
                    mUpdated = new Date();
                    lastUpdatedText.setText(Util.formatUpdatedBottomTime(mUpdated, mCtx));
                }
            }
            // Runs whether or not the query produced data, so a manual refresh's dialog always
            // closes when the chain ends.
            destroyProgressRefresh();
        }
    };
    
    
    /**
     * 
     * This nested class is the TimerTask instance for handling delay information
     * refreshing in the background for this activity.
     *
     */
    private class DelaysTimerTask extends TimerTask {
	    
    	/**
    	 * Runs on the timer's own thread and starts the same FAA-then-airport query chain as a
    	 * manual refresh, without touching the status views.
    	 */
    	public void run() {
	        refresh(true);
	    }
	    
	}

    
    /**
     * 
     * This nested class is the SimpleExpandableListAdapter instance for handling
     * clickable situations.
     *
     */
    private class AirportDelaysExpandableListAdapter extends SimpleExpandableListAdapter {

        /**
         * The adapter's own copy of the child lists, kept so getChildView can read the map behind
         * each row.
         */
        private List<List<Map<String, String>>> mChildData;

        public AirportDelaysExpandableListAdapter(Context context, List<Map<String, String>> groupData, int groupLayout,
                String[] groupFrom, int[] groupTo, List<List<Map<String, String>>> childData, int childLayout,
                String[] childFrom, int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
            mChildData = childData;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View row = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // Real airport rows stay non-clickable so taps reach the list's child-click listener.
            // A "-" placeholder row is made clickable, so the row itself takes the tap and nothing
            // opens.
            row.setClickable(false);
            String code = mChildData.get(groupPosition).get(childPosition).get("name");
            if (code != null && code.equalsIgnoreCase("-"))
                row.setClickable(true);
            return row;
        }
        
    }
    

    public Comparator<Map<String, String>> mMapComparator = new Comparator<Map<String, String>>() {
        public int compare(Map<String, String> map1, Map<String, String> map2)
        {
            // Returns 0 (equal) when either map or either name is missing, so such entries keep no
            // particular order relative to others.
            int compResult = 0;
            
            if (map1 == null || map2 == null)
                return compResult;
            
            String code1 = (String)map1.get("name");
            String code2 = (String)map2.get("name");
            if (code1 == null || code2 == null)
                return compResult;
    
            // The comparison is case-sensitive and uses String order, so uppercase letters sort
            // before lowercase ones: "Zurich" comes before "atlanta".
            compResult = code1.compareTo(code2);
            return compResult;
        }
    };

}
