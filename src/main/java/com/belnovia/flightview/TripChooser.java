/*
 * Lets the user pick a saved trip, or a leading Create new trip row, from a list and returns its
 * id to the caller. getTripListAdapter reads all trips by name from the database into maps and
 * wraps them in an adapter. The click listener set in onCreate parses the row's _id, returns it as
 * a Long extra with RESULT_OK and finishes.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.FlightViewDbHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class TripChooser extends Activity
{
	private FlightViewDbHelper mDbHelper;

	private ArrayList<HashMap<String, String>> mList = null;
	private SimpleAdapter mAdapter = null;
	private ListView mListView = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tripchooser);
		
		mAdapter = getTripListAdapter(TripChooser.this, R.layout.tripchooser_row);
		
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(0);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Each item is one of the maps built in getTripListAdapter; the first row returns
				// -1, and a saved trip returns its database id, e.g. "7" becomes 7L.
				Object attr = parent.getItemAtPosition(position);
				if (attr instanceof HashMap<?, ?>)
				{
					HashMap<?, ?> row = (HashMap<?, ?>) attr;
					
					Intent result = new Intent();
					result.putExtra("_id", Long.valueOf(Long.parseLong((String)row.get("_id"))));
					setResult(RESULT_OK, result);
					
					finish();
				}
			}
		});
	}
	
	public SimpleAdapter getTripListAdapter(Context context, int row)
	{
		mDbHelper = new FlightViewDbHelper(context);
        mDbHelper.open();

        mList = new ArrayList<HashMap<String, String>>();

        // Trips come ordered by name ascending; the cursor is read fully and closed below, before
        // the adapter is built.
        Cursor c = mDbHelper.fetchAllTrips("name asc");
        startManagingCursor(c);

        // add the new trip option
        HashMap<String, String> newNote = new HashMap<String, String>();
        // Id -1 marks the pseudo row, which is always first and carries no date key.
        newNote.put("_id", Integer.toString(-1));
        newNote.put("name", "Create new trip");
        mList.add(newNote);

        // A null or empty cursor leaves just the Create new trip row.
        if ((c != null) && (c.getCount() > 0))
        {
            c.moveToFirst();

            while (!c.isAfterLast())
            {
            	HashMap<String, String> map = new HashMap<String, String>();
            	map.put("_id", c.getString(c.getColumnIndexOrThrow("_id")));
            	map.put("name", c.getString(c.getColumnIndexOrThrow("name")));
                map.put("date", c.getString(c.getColumnIndexOrThrow("date")));
                mList.add(map);
                
            	c.moveToNext();
            }
        }

        if (c != null) {
	        stopManagingCursor(c);
	        c.close();
        }

        // Binds each map's name and date keys to the row's R.id.name and R.id.date views.
        mAdapter = new SimpleAdapter(context, mList, row,
				new String[] { "name", "date" },
				new int[] { R.id.name, R.id.date });
        
        mDbHelper.close();
        
        return mAdapter;
	}

	@Override
	protected void onDestroy()
	{
        mDbHelper.close();

        cleanup();
        
		super.onDestroy();
	}

	//region Object Cleanup
	
	protected void cleanup()
	{
		// Detaches the listener and adapter so the list view no longer refers to them after
		// destroy.
		if (mListView != null) {
			mListView.setOnItemClickListener(null);
			mListView.setAdapter(null);
			mListView = null;
		}
	}

	//endregion
}
