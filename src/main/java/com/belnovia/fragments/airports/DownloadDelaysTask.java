/*
 * Downloads airport delay data in the background and hands it to a DelaysTaskView. onPreExecute
 * sets a loading status, tells the view it is updating and can show a cancelable progress dialog.
 * doInBackground runs two DelayQuery requests and collects their results and offline state in an
 * AirportDelaysData. onPostExecute stores the delayed airport codes as a cached summary, passes
 * the result to the view, sets an offline or updated status and closes the dialog.
 */
package com.belnovia.fragments.airports;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.delayxml.FaaDelayStatus;
import com.belnovia.flightview.DelayQuery;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.fragments.listeners.StatusBarEventListener;

import java.util.Date;
import java.util.Vector;

/**
 * Only the progress flag decides whether a dialog is shown. The status listener and task view are
 * always called, so both must be non-null.
 */
public class DownloadDelaysTask extends AsyncTask<String, Integer, DownloadDelaysTask.AirportDelaysData>
{
	public interface DelaysTaskView
	{
		public void notifyUpdating();
		public void loadView(AirportDelaysData result);
	}
	
	protected Context mContext = null;
	protected StatusBarEventListener mStatusListener = null;
	protected DelaysTaskView mTaskView = null;
	protected boolean mShowProgress = true;
	
    ProgressDialog mProgress = null;
	
	public DownloadDelaysTask(Context context,
			StatusBarEventListener statusListener, DelaysTaskView view,
			boolean showProgress)
	{
		super();
		mContext = context;
		mStatusListener = statusListener;
		mTaskView = view;
		mShowProgress = showProgress;
	}

	@Override
	protected AirportDelaysData doInBackground(String... params)
	{
		AirportDelaysData delaysData = new AirportDelaysData();
		// Go get the data from the server.
		if (mContext != null)
		{
			delaysData.offline = false;
			DelayQuery query = new DelayQuery(mContext, 2, null);
			delaysData.faaDelayStatus = query.getFaaDelayStatus();
			// The offline flag is set again below once the second query has run.
			delaysData.offline = query.isOffline();
			DelayQuery query1 = new DelayQuery(mContext, 3, null);
			delaysData.delayResults = query1.getAirportDelayResults();
			// The result counts as offline if either query reports offline. With a null context
			// both result fields stay null and offline keeps its default of false.
			delaysData.offline = ((query.isOffline() == true) || (query1.isOffline() == true)) ? true : false;
		}
		return delaysData;
	}
	
	@Override
	protected void onPostExecute(AirportDelaysData result)
	{
		super.onPostExecute(result);
		
		// First, save it as a cached value.
		updateAirportDelaysSummaryList(mContext, result.delayResults);
		
		// Update the views.
		mTaskView.loadView(result);

		// At this point, we are done.  Update the status.
		if (result.offline == true)
			mStatusListener.onSetStatus(mContext.getString(R.string.offline));
		else
			mStatusListener.onUpdatedNow();
		
		if (mShowProgress == true)
			cancelProgress();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Initial. Turn on the progress indicator and update the view.
		mStatusListener.onSetStatus(mContext.getString(R.string.loading));
		mTaskView.notifyUpdating();
		
		if (mShowProgress == true)
			launchProgress();
	}
	
	protected void launchProgress()
	{
		mProgress = ProgressDialog.show(
				mContext, "", // title
				"Downloading airport delays...", // message
				true, // indeterminate
				true, // cancelable
				new DialogInterface.OnCancelListener()
				{
					// Cancelling only closes the dialog. The task keeps running, and onPostExecute
					// still updates the view and the status.
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel, remove dialog.
						if (mProgress != null)
						{
							if (mProgress.isShowing() == true)
							{
								try {
									mProgress.dismiss();
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								mProgress = null;
							}
						}
		
					}
				});
	}
	
	protected void cancelProgress()
	{
		if (mProgress != null)
		{
			if (mProgress.isShowing() == true)
			{
				try {
					mProgress.dismiss();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				mProgress = null;
			}
		}
	}
	
	protected void updateAirportDelaysSummaryList(Context context, AirportDelayResults delayResults)
	{
		// Make a pref in the form of a delimited string to store the delays.
		if (delayResults != null)
		{
			Vector<ApdAirport> delayedAirports = delayResults.getAirports();
			
			StringBuilder delays = new StringBuilder(100);
			// Each code is followed by a pipe, so codes "AAA" and "BBB" are saved as "AAA|BBB|",
			// with a trailing delimiter.
			for(ApdAirport temp : delayedAirports)
			{
				String code = temp.getAirportCode();
				delays.append(code);
				delays.append("|");
			}
			
			// Save it.
			Util.setAirportDelaySummary(context, delays.toString());
			// The save time is stored alongside the codes, and nothing is saved when the delay
			// results are null.
			Util.setAirportDelayDate(context, new Date());
		}
	}

	/**
	 * This only closes the dialog when one is used. It does not cancel the background work.
	 */
	public void stop()
	{
		if (mShowProgress == true)
			cancelProgress();
	}

	public class AirportDelaysData
	{
		AirportDelayResults delayResults;
		FaaDelayStatus faaDelayStatus;
		boolean offline;
	}
}
