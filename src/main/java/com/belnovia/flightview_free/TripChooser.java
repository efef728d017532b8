/*
 * Lets the user pick a saved trip and returns its row id to the calling activity.
 * getTripListAdapter reads every trip from the database into name/date maps, appends a final
 * "Create new trip" row with id -1, and wraps the list in a SimpleAdapter. onCreate shows that
 * list and, on a click, returns the chosen row's "_id" as a long extra with RESULT_OK before
 * finishing.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity used to choose a trip
 *
 */
public class TripChooser extends Activity {

	// List of Trip Summary HashMaps
	private ArrayList<HashMap<String, String>> mList = null;	
	private SimpleAdapter mAdapter = null;
	private ListView mListView = null;
    // Database access
    private FlightViewDbHelper mDbHelper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tripchooser);
                
        mAdapter = getTripListAdapter(this, R.layout.tripchooser_row);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setSelection(0);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When clicked, return data
            	Object o = parent.getItemAtPosition(position);
                if (o instanceof HashMap) {
                	HashMap<String, String> h = (HashMap)o;
                	Intent resultIntent = new Intent();
                	// The map stores ids as strings, so the id is parsed back to a number; the
                	// create row yields -1, which the caller receives in place of a real row id.
                	Long rowId = Long.parseLong(h.get("_id"));
                	resultIntent.putExtra("_id", rowId);
                	setResult(Activity.RESULT_OK, resultIntent);
                	TripChooser.this.finish();
                }
            }
        });
    }
    
	public SimpleAdapter getTripListAdapter(Context context, int rowLayout) {
		
        mDbHelper = new FlightViewDbHelper(context);
        mDbHelper.open();
		mList = new ArrayList<HashMap<String, String>>();
		
		// Add Trips from DB
		Cursor trips = mDbHelper.fetchAllTrips();
		// The cursor is managed only while rows are copied; it is released and closed before the
		// adapter is built, since the maps hold all the data the list needs.
		startManagingCursor(trips);

		if (trips != null && trips.getCount() > 0){
			trips.moveToFirst();
			while(!trips.isAfterLast()) {
				HashMap<String, String> h = new HashMap<String, String>();
				h.put("_id", trips.getString(trips.getColumnIndexOrThrow("_id")));
				h.put("name", trips.getString(trips.getColumnIndexOrThrow("name")));
				h.put("date", trips.getString(trips.getColumnIndexOrThrow("date")));
				mList.add(h);
				trips.moveToNext();
			}
		} 
		if (trips != null){
			stopManagingCursor(trips);
			trips.close();
		}
		// Add an option to create a new trip
		HashMap<String, String> h = new HashMap<String, String>();
		// Added after the database rows so it always appears last; unlike those rows it has no
		// "date" entry.
		h.put("_id", "-1");
		h.put("name", "Create new trip");
		mList.add(h);
		
		mAdapter = new SimpleAdapter(context, mList, 
				rowLayout, 
				new String[] {"name", "date"}, 
				new int[] {R.id.name, R.id.date} );

		// The helper is closed here as soon as the maps are filled.
		mDbHelper.close();

		return mAdapter;
	}
    
    protected void onDestroy() {
    	mDbHelper.close();

    	Util.clearDrawableCallback(this, R.id.airscape);
    	
    	cleanup();
    	super.onDestroy();
    }

    /**
     * Drops the click listener and adapter so the list view stops referring to this activity and
     * its trip data.
     */
    protected void cleanup(){

    	if (mListView != null) {
    		mListView.setOnItemClickListener(null);
			mListView.setAdapter(null);
			mListView = null;
		}
	}

}
