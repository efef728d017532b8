/*
 * Shows one tracked flight's airline name, flight number and status above a map, and sizes and
 * starts the map download for the right-hand pane. The flight comes from the saved state bundle
 * when the view is recreated, or from updateData, which prefers the database row named by "_id"
 * and falls back to fields in the arguments bundle. onSaveInstanceState writes the same "_id" key
 * and flight fields that onCreateView reads back. The host activity must implement
 * TrackFlightEventListener. onResume hands this fragment to it, and each resume, refresh, or
 * updateData call with refreshMap set starts a new download built from the current flight.
 */
package com.belnovia.fragments.trackflight;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belnovia.common.DownloadFlightMapTask;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fragments.listeners.TrackFlightEventListener;

public class FlightMapFragment extends SherlockFragment
{
	public static final String	TAG = "flight_map";

	protected static final String LOG_TAG = FlightMapFragment.class.getSimpleName();
	/**
	 * Set in onCreateView and used for the database helpers, the activity view lookups and the
	 * download task, so those paths need the view to have been created first.
	 */
	private SherlockFragmentActivity mCtx = null;
	/**
	 * Database row id of the flight, or null when the bundle carried no "_id"; updateData treats
	 * -1 like null and skips the database.
	 */
	private Long mRowId = null;
	private UtilFlight mFlight = null;
	private TextView mAirlineText = null;
	private TextView mFlightNumberText = null;
	private TextView mFlightStatusText = null;
	private TrackFlightEventListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_flight_map, container, false);
		setHasOptionsMenu(true);

		mCtx = (SherlockFragmentActivity)getActivity();

		if(savedInstanceState != null)
		{
			// Rebuilt from the fields that populateBundle wrote in onSaveInstanceState.
			mFlight = new UtilFlight(savedInstanceState);

			if(savedInstanceState.containsKey("_id"))
				mRowId = savedInstanceState.getLong("_id");
			else
				mRowId = null;
		}
		
		mAirlineText = (TextView)v.findViewById(R.id.airline);
		if(mAirlineText != null)
		{
			// The helper is opened and closed around this single lookup rather than kept open for
			// the fragment's lifetime.
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			dbHelper.open();
	
			// Fetch the airline name using the code.
			mAirlineText.setText(dbHelper.fetchAirlineName(mFlight.mAirline));
			dbHelper.close();
		}
		mFlightNumberText = (TextView)v.findViewById(R.id.flightnumber);
		mFlightNumberText.setText(mFlight.mFlightNumber);
		mFlightStatusText = (TextView)v.findViewById(R.id.status);
		mFlightStatusText.setText(mFlight.mFlightStatus);
		
		// Status colour is chosen only here: codes 0 and 2 give white, 1 gives the tablet orange,
		// and any other code keeps the layout's colour. updateData changes the status text but not
		// its colour.
		switch(Util.getColorFromStatus(mFlight.mFlightStatus))
		{
			case 0:
			case 2:
				mFlightStatusText.setTextColor(Color.WHITE);
				break;

			case 1:
				mFlightStatusText.setTextColor(getResources().getColor(R.color.tablet_orange));
				break;
			
			default:
				break;
		}

		return v;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		try
		{
			// Throws at attach time if the activity lacks the listener interface, because onResume
			// calls the listener without a check.
			mListener = (TrackFlightEventListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement MyTripsEventListener");
		}
		super.onAttach(activity);
	}

	/**
	 * Refreshes the text fields without starting a new map download.
	 */
	public void updateData(Bundle arguments)
	{
		updateData(arguments, false);
	}

	public void updateData(Bundle arguments, boolean refreshMap)
	{
		if(arguments.containsKey("_id"))
			mRowId = arguments.getLong("_id");
		else
			mRowId = null;

		boolean retrievedFromDatabase = false;
		// With a usable id, a cursor holding at least one row replaces mFlight and marks the
		// flight as found in the database.
		if(mRowId != null && mRowId != -1)
		{
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			dbHelper.open();
			Cursor flight = dbHelper.fetchFlight(mRowId);
			if(flight != null)
			{
				if(flight.getCount() > 0)
				{
					mFlight = new UtilFlight(flight);
					retrievedFromDatabase = true;
				}
				flight.close();
			}
			dbHelper.close();
		}
		// The arguments are used only when the database gave nothing or no flight exists yet, and
		// only if they carry an "airline" key; otherwise the previous flight is kept.
		if(mFlight == null || retrievedFromDatabase == false)
			if(arguments.containsKey("airline"))
				mFlight = new UtilFlight(arguments);

		// Each view is null until onCreateView has run, so every update is guarded.
		if(mAirlineText != null)
		{
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			dbHelper.open();
	
			// Fetch the airline name using the code.
			mAirlineText.setText(dbHelper.fetchAirlineName(mFlight.mAirline));
			dbHelper.close();
		}
		if(mFlightNumberText != null)
			mFlightNumberText.setText(mFlight.mFlightNumber);
		if(mFlightStatusText != null)
			mFlightStatusText.setText(mFlight.mFlightStatus);
		
		if(refreshMap)
			new TabletDownloadFlightMapTask().execute("");
	}
	
	@Override
	public void onResume()
	{
		// The map is fetched again on every resume, after the activity has been given this
		// fragment.
		mListener.setFlightMapFragment(this);
		super.onResume();
		new TabletDownloadFlightMapTask().execute("");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(mRowId != null) 
			outState.putLong("_id", mRowId);
		if(mFlight != null) 
			mFlight.populateBundle(outState);
	}

	public void handleRefreshAction()
	{
		Log.d(LOG_TAG, "handleRefreshAction()");
		// Looked up on the activity rather than on this fragment's view, so these ids must exist
		// in the activity's current layout.
		TextView noMapTextView = (TextView)mCtx.findViewById(R.id.nomap);
		TextView noMapConnectivityTextView = (TextView)mCtx.findViewById(R.id.nomapconnectivity);
		
		// Hide the no-map messages and show the progress bar.
		ProgressBar progressBar = (ProgressBar)mCtx.findViewById(R.id.progress);
		noMapTextView.setVisibility(View.GONE);
		noMapConnectivityTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		new TabletDownloadFlightMapTask().execute("");
	}

	private class TabletDownloadFlightMapTask extends DownloadFlightMapTask
	{
		public TabletDownloadFlightMapTask()
		{
			// Passes the flight held at this moment; a later updateData assigns a new object to
			// mFlight and does not change the one given here.
			super(mCtx, mFlight);
		}
		
		@Override
		protected void calculateMapSize()
		{
			FragmentActivity activity = getActivity();
			
			// When the fragment is detached, getActivity returns null and the size fields are left
			// as they were.
			if(activity != null)
			{
				int mapHeaderHeight = (int)getResources().getDimension(R.dimen.flight_map_header);
 
				// Example: a right container 800 px tall with a 60 px header gives a map height of
				// 740, and the width is the container's full width.
				mHeight = activity.findViewById(R.id.fragment_container_right).getHeight();
				mHeight -= mapHeaderHeight;
				mWidth = activity.findViewById(R.id.fragment_container_right).getWidth();
				Log.d("TabletDownloadFlightMapTask", "calculateMapSize() - width=" + mWidth + ", height=" + mHeight);
			}
		}
	}
}
