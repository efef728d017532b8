/*
 * Shows the delay graphs and FAA status for one airport, chosen by the "code" argument. The views
 * start hidden and are filled when a DownloadDelaysTask calls back into loadView with the
 * downloaded data. onResume starts a download and a ten-minute refresh timer, and onPause stops
 * that download and cancels the timer, so timed refreshes only happen while the fragment is
 * resumed. The timer task runs on the Timer's own thread and posts to a Handler, so refresh runs
 * on the thread that built the fragment. loadView matches the airport code, ignoring case, in both
 * the delay results and the FAA status list, and sends the first match to the bar graphs and the
 * second to the description panel.
 */
package com.belnovia.fragments.airports;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.common.BarParameters;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.delayxml.FaaDsAirport;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.StatusBarEventListener;

import java.util.Timer;
import java.util.TimerTask;

public class AirportDelaysFragment extends SherlockFragment implements DownloadDelaysTask.DelaysTaskView
{
    public static final String TAG = "delay_list";
    private static String LOG_TAG = AirportDelaysFragment.class.getSimpleName();

    private View mView = null;

    private StatusBarEventListener statusListener = null;

    // refresh timers
	private Timer mTimer = null;
    /**
     * Holds only the task started in onResume, so that onPause can stop it; tasks started from
     * refresh are not stored here.
     */
    private DownloadDelaysTask mDownload = null;
    
    /**
     * Comes from the "code" argument; while it is null or empty, loadView changes nothing.
     */
    protected String mAirportCode = null;
	
	@Override
	public void onAttach(Activity activity)
	{		
		try
		{
			// The hosting activity has to implement StatusBarEventListener; the cast failure is
			// rethrown with a message that names the activity.
			statusListener = (StatusBarEventListener)activity;
		}
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
		}

		super.onAttach(activity);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {    	
    	if (Util.isKindleForFormatting())
    	{
    		mView = inflater.inflate(R.layout.fragment_airport_delays_kfhd7, container, false);
    	}
    	else
    	{
    		mView = inflater.inflate(R.layout.fragment_airport_delays, container, false);
    	}
        
    	setHasOptionsMenu(true);

    	TextView titleText = (TextView)mView.findViewById(R.id.title);
    	if (titleText != null)
    	{
    		titleText.setText(R.string.airportdelays);
    	}
    	
        // Arguments are read only when no code is set yet, so a code given earlier through
        // updateArguments is kept.
        if (mAirportCode == null)
        {
	        Bundle arguments = getArguments();
	        updateArguments(arguments);
        }
        
        // the subtitle stays empty until the data has been loaded
    	TextView subtitleText = (TextView)mView.findViewById(R.id.subtitle);
    	if (subtitleText != null)
    	{
    		subtitleText.setText("");
    	}
    	
    	// make all of the other elements disappear
    	View descriptionData = mView.findViewById(R.id.descriptiondata);
    	if (descriptionData != null)
    	{
    		// INVISIBLE keeps the layout space reserved, so showing the data later does not move
    		// the title and subtitle.
    		descriptionData.setVisibility(View.INVISIBLE);
    	}
    	
    	View delaygraphs = mView.findViewById(R.id.airportdelays_group);
    	if (delaygraphs != null)
    	{
    		delaygraphs.setVisibility(View.INVISIBLE);
    	}
    	
        return mView;
    	
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// bootstrap the tasks
        mDownload = new DownloadDelaysTask(mView.getContext(), statusListener, this, true);
        mDownload.execute("");
        
        // createTimer does nothing if a timer already exists, so resuming twice does not start two
        // timers.
        createTimer();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	if (mDownload != null)
    	{
    		mDownload.stop();
    		mDownload = null;
    	}
    	
    	destroyTimer();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy(); 
        
        // Also runs after onPause has already cleared the timer; destroyTimer does nothing when
        // mTimer is null.
        this.destroyTimer();
    }
    
    public void handleRefreshAction()
    {
    	refresh(true /*show progress bar*/);
    }
    
    protected void refresh(boolean showProgress)
    {
        // Each call starts its own download task with the same listener and callback as the one
        // started in onResume.
        new DownloadDelaysTask(mView.getContext(), statusListener, this, showProgress).execute("");
    	
    	// with every showUpdating passed in... reset the timer
    	if (showProgress)
    	{
    		// Only user refreshes (showProgress true) replace the timer, so the next timed refresh
    		// is counted from the manual one; timer refreshes pass false and leave the timer as it
    		// is.
    		this.resetTimer();
    	}
    }
    
    public void updateArguments(Bundle arguments)
    {
    	if (arguments != null)
    	{
	        // If the bundle has no "code" key, the current airport code stays as it is.
	        if (arguments.containsKey("code"))
	        {
	        	mAirportCode = arguments.getString("code");	        	
	        }
    	}
    }
    
    public void notifyUpdating()
    {
    	// TODO: Update the UI based on the refresh going on.  Probably affordance with the title icons
    }
    
	/**
	 * Callback from the download task; data may be null or missing either list, and the subtitle
	 * and graphs are still filled in, with null delays.
	 */
	public void loadView(DownloadDelaysTask.AirportDelaysData data)
	{
			if (mAirportCode != null && !mAirportCode.equals(""))
	        {
	    		String airportName = null;
	        	FlightViewDbHelper dbHelper = new FlightViewDbHelper(mView.getContext());
	        	// A failed name lookup is only logged; airportName stays null and the subtitle
	        	// falls back to the raw code.
	        	try
	        	{
	        		dbHelper.openRead();
	        		airportName = dbHelper.fetchAirportName(mAirportCode);
	        	}
	        	catch (Exception ex)
	        	{
                    Log.e(LOG_TAG, "Exception retrieving airport name for code: " + mAirportCode, ex);
	        	}
	        	finally
	        	{
	        		if (dbHelper != null)
	        		{
	        			dbHelper.closeRead();
	        		}
	        	}

	        	// set the best airport name
			    TextView subtitleText = (TextView)mView.findViewById(R.id.subtitle);
	        	if (subtitleText != null)
	        	{
	        		if (airportName != null && !airportName.equals(""))
	        		{
	        			subtitleText.setText(airportName);
	        		}
	        		else
	        		{
	        			subtitleText.setText(mAirportCode);
	        		}
	        	}
	        	
	        	// get the delays from the response data
	        	ApdAirport delays = null;
	        	String updated = null;
	        	if (data != null && data.delayResults != null)
	        	{
			    	for (ApdAirport a : data.delayResults.getAirports())
			    	{
			    		// The match ignores case, so "bos" finds "BOS", and the loop stops at the
			    		// first match.
			    		if (a.getAirportCode().equalsIgnoreCase(mAirportCode))
			    		{
			    			// found the airport we're looking for in code
			    			delays = a;
			    			// The timestamp is set only when the airport is found; with no match,
			    			// both delays and updated reach setupDelaysBars as null.
			    			updated = data.delayResults.getUpdated();
			    			updated = Util.formatUpdatedBottomTime(updated, mView.getContext());

			    			break;
			    		}
			    	}
	        	}
	        	
	        	/*
	        	 * Load up the delay graphs
	        	 */
		    	View delaygraphs = mView.findViewById(R.id.delaygraphs);
		    	if (delaygraphs != null)
		    	{
		    		BarParameters.setupDelaysBars(delaygraphs, delays, updated, false);
		    	}

		    	View delaysGroup = mView.findViewById(R.id.airportdelays_group);
		    	if (delaysGroup != null)
		    	{
		    		// The graph group is shown even when no delay entry matched.
		    		delaysGroup.setVisibility(View.VISIBLE);
		    	}
		    	
	        	// get the FAA delay status from the response data
	        	FaaDsAirport programs = null;
	        	if (data != null && data.faaDelayStatus != null)
	        	{
			    	for (FaaDsAirport f : data.faaDelayStatus.getAirports())
			    	{
			    		// Same case-insensitive first-match lookup, this time in the FAA status
			    		// list.
			    		if (f.getCode().equalsIgnoreCase(mAirportCode))
			    		{
			    			// found the airport we're looking for in code
	        	    		programs = f;
			    			break;
			    		}
			    	}
	        	}

	        	/*
	        	 * Load up the FAA delay status data
	        	 */
		    	View descriptionData = mView.findViewById(R.id.descriptiondata);
		    	if (descriptionData != null)
		    	{
		    		descriptionData.setVisibility(View.VISIBLE);
		    	}

		    	View delayDesc = mView.findViewById(R.id.delaydescription);
		    	if (delayDesc != null)
		    	{
		    		// Without an FAA entry for this airport, the whole description block is set to
		    		// GONE.
		    		if (programs != null)
		    		{
		    			delayDesc.setVisibility(View.VISIBLE);
		    			
		    			TextView date_asof = (TextView)delayDesc.findViewById(R.id.description_asof);
		    			if (date_asof != null)
		    			{
		    				// The "As Of" time comes from the national status update time, not
		    				// from the airport entry.
		    				date_asof.setText("As Of: " + Util.formatUpdatedBottomTime(data.faaDelayStatus.getNationalStatus().getUpdated(), mView.getContext()));
		    			}
		    			
		    			TextView statusValue = (TextView)delayDesc.findViewById(R.id.faastatus);
		    			if (statusValue != null)
		    			{
		    				// get the color needed to pass into the status
		    				statusValue.setText(programs.getStatus());
		    				statusValue.setTextColor(this.getColorFromStatus(programs.getStatus()));
		    			}
		    			
		    			TextView advisory = (TextView)delayDesc.findViewById(R.id.advisory);
		    			if (advisory != null)
		    			{
		    				// An empty or null advisory collapses the view with GONE, so it takes
		    				// no space.
		    				if (programs.getAdvisory() != null && !programs.getAdvisory().equals(""))
		    				{
		    					// show
		    					advisory.setVisibility(View.VISIBLE);
		    					advisory.setText(programs.getAdvisory());
		    				}
		    				else
		    				{
		    					// set to gone
		    					advisory.setVisibility(View.GONE);
		    				}
		    			}
		    			
		    			TextView departures = (TextView)delayDesc.findViewById(R.id.departures);
		    			if (departures != null)
		    			{
		    				// An empty value clears the field so that text from an earlier load
		    				// does not stay on screen.
		    				if (programs.getDepartureDelay() != null && !programs.getDepartureDelay().equals(""))
		    				{
		    					departures.setText(programs.getDepartureDelay());
		    				}
		    				else
		    				{
		    					departures.setText("");
		    				}
		    			}
		    			
		    			TextView arrivals = (TextView)delayDesc.findViewById(R.id.arrivals);
		    			if (arrivals != null)
		    			{
		    				if (programs.getArrivalDelay() != null && !programs.getArrivalDelay().equals(""))
		    				{
		    					arrivals.setText(programs.getArrivalDelay());
		    				}
		    				else
		    				{
		    					arrivals.setText("");
		    				}
		    			}
		    		}
		    		else
		    		{
		    			delayDesc.setVisibility(View.GONE);
		    		}
		    	}
	        }
	}
	
	/**
	 * Maps an FAA status word to a color, ignoring case; for example "Minor Delays" gives
	 * faa_minordelays, and any word not listed keeps the default white.
	 */
	protected int getColorFromStatus(String status)
	{
		Resources r = mView.getContext().getResources();
		int result = r.getColor(R.color.white);
		
		if (status.equalsIgnoreCase("CLOSED"))
		{
			result = r.getColor(R.color.faa_closed);
		}
		else if (status.equalsIgnoreCase("ADVISORY"))
		{
			result = r.getColor(R.color.faa_advisory);
		}
		else if (status.equalsIgnoreCase("NORMAL"))
		{
			result = r.getColor(R.color.faa_normal);
		}
		else if (status.equalsIgnoreCase("MINOR")
				|| status.equalsIgnoreCase("MINOR DELAY")
				|| status.equalsIgnoreCase("MINOR DELAYS"))
		{
			result = r.getColor(R.color.faa_minordelays);
		}
		else if (status.equalsIgnoreCase("MAJOR")
				|| status.equalsIgnoreCase("MAJOR DELAY")
				|| status.equalsIgnoreCase("MAJOR DELAYS"))
		{
			result = r.getColor(R.color.faa_majordelays);
		}
		
		return result;
	}

    /*
     * Handler for the Timer Job while staying in the screen
     */
	  private Handler mTimerHandler = new Handler()
	  {
		  // The message contents are ignored; every message starts a quiet refresh with no
		  // progress bar, which also leaves the timer as it is.
		  @Override
		  public void handleMessage(Message msg)
		  {
			  // handle a refresh timer action
			  refresh(false /*show progress bar*/);
		  }        	
	  };
	  
		private void resetTimer()
		{
			// The timer has to be destroyed first, because createTimer keeps an existing mTimer.
			destroyTimer();
			createTimer();
		}
	
	/*
	 * Manage a Refresh timer that will auto-update content for
	 * some amount of time
	 */
	private void createTimer()
	{
		Log.i(LOG_TAG, "create timer - begin");
		
		if (mTimer == null)
		{
			// 60000 * 10 ms is 600000 ms, which is ten minutes; the null and the TripTimerTask are
			// passed straight to Util.createRefreshTimer.
			mTimer = Util.createRefreshTimer(new TripTimerTask(), null /* match */, 60000 * 10 /* 10 minutes */);
		}
		Log.i(LOG_TAG, "create timer - end");
	}
	
	/*
	 * Stop the refresh timer and release any resources used
	 */
	private void destroyTimer()
	{
		if (mTimer != null)
		{
			Log.i(LOG_TAG, "stopping timer");
			
			// cancel stops further runs, purge drops the cancelled tasks from the queue, and
			// setting the field to null lets createTimer build a new timer.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}    
  	
  	/**
  	 * Handle a refresh timer
  	 */
  	private class TripTimerTask extends TimerTask
  	{
  		/**
  		 * Runs on the Timer's thread, so it only posts a message and leaves the refresh and view
  		 * work to mTimerHandler.
  		 */
  		public void run()
  		{
  			Log.i(LOG_TAG, "refreshing via timer");
  			mTimerHandler.sendEmptyMessage(0);
  		}
  	}

}
