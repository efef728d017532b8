/*
 * Downloads a delay-map image over HTTP on a background thread and shows it in the fragment's
 * image view, falling back to the previously downloaded bitmap when decoding yields nothing.
 * refreshMap posts an updating status, opens a cancelable progress dialog and starts a thread that
 * executes run(). run() swaps mMapBmp and posts a result code, plus any replaced bitmap, to
 * DelayHandler, which was created on the UI thread in onCreateView. The handler calls showMap,
 * recycles the replaced bitmap, reports a status to the attached StatusBarEventListener and closes
 * the dialog. mMapBmp and mProgress are shared by the worker thread, the handler and the dialog's
 * cancel callback.
 */
package com.belnovia.fragments.airports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.StatusBarEventListener;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AirportContentFragment extends SherlockFragment implements Runnable
{
	/**
	 * Result codes sent as Message.what from run() to DelayHandler; RESULT_CACHED means a response
	 * arrived but did not decode to a bitmap, so the previous bitmap was kept.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_OTHER = 1;
	private static final int RESULT_OFFLINE = 2;
	private static final int RESULT_CACHED = 3;

	protected static final String LOG_TAG = AirportContentFragment.class.getSimpleName();
	
	public static final String TAG = "airport_content";
    
    private View mView;
    
    private Handler mHandler = null;
    private Thread mThread = null;
    private ProgressDialog mProgress = null;
    private ImageView mMap = null;
    private Bitmap mMapBmp = null;
    
    /**
     * Reference to the status bar listener to post events to.
     */
    protected StatusBarEventListener mListener = null;
	
	@Override
	public void onAttach(Activity activity) {
		// Casting here sets mListener before onCreateView calls refreshMap; a host activity that
		// is not a StatusBarEventListener fails at attach with a descriptive message instead of
		// later with a bare cast error.
		try {
			mListener = (StatusBarEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
        }

		super.onAttach(activity);
	}
	
    @Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_airport_content, container, false);
		setHasOptionsMenu(true);

		// The handler must exist before refreshMap starts the thread, because run() posts its
		// result only when mHandler is non-null.
		mHandler = new DelayHandler();

		mMap = (ImageView)mView.findViewById(R.id.map);
		
		TextView title = (TextView)mView.findViewById(R.id.title); // title
		title.setText(R.string.delaymap);

		TextView subTitle = (TextView)mView.findViewById(R.id.subtitle); // sub-title
		subTitle.setText(R.string.departurestatus);

		refreshMap();
		
		return mView;
    }
    
	 /**
	  * Each call starts a new thread and does not stop an earlier one; because run() is
	  * synchronized on the fragment, overlapping downloads run one after another.
	  */
	 private void refreshMap()
    {
    	mListener.onSetStatus(getString(R.string.updating));
    	
   		// Cancelling only closes the dialog and marks the status as updated; the download thread
   		// keeps running and its result still reaches the handler.
   		mProgress = ProgressDialog.show(getActivity(), "", "Downloading delay map...", true, true, new DialogInterface.OnCancelListener()
    	{
    		public void onCancel(DialogInterface dialog) 
    		{
    			if (mProgress != null && mProgress.isShowing())
    			{
    				try {
    					mProgress.dismiss(); 
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				mProgress = null;
    			}

    			if (mMapBmp == null)
    				;
    					
    			mListener.onUpdatedNow();
    		}
    	});

    	// launch a thread to download the delay map
    	mThread = new Thread(this);
    	mThread.start();
    }

    // business of the thread
    public synchronized void run()
    {
    	// The result starts as RESULT_OK and is downgraded by the branches below; oldBmp stays
    	// null unless a new bitmap replaces an existing one.
    	int resultMsg = RESULT_OK;
    	Bitmap oldBmp = null;
    	DefaultHttpClient httpclient = new DefaultHttpClient();

    	try
		{
			HttpGet httpget = new HttpGet(getString(R.string.delay_url_720_landscape));
			HttpResponse response = httpclient.execute(httpget);
	        HttpEntity entity = response.getEntity();
	        // saveBmp holds the previous bitmap so it can be restored if decoding fails or handed
	        // to the handler for recycling once replaced.
	        Bitmap saveBmp = mMapBmp;
	        // decodeStream returns null instead of throwing when the content is not a decodable
	        // image, which leads to the else branch below.
	        mMapBmp = BitmapFactory.decodeStream(entity.getContent());
	        if (mMapBmp != null)
	        {
	        	Log.d(LOG_TAG, "successfully retrieved a new bitmap");
	        	
	        	if (saveBmp != null)
	        	{
	        		// The old bitmap may still be on screen, so the handler recycles it after
	        		// the new one is set.
	        		oldBmp = saveBmp;
	        	}
	        }
	        else
	        {
	        	Log.d(LOG_TAG, "something went wrong getting a new bitmap, reusing old one");
	        	mMapBmp = saveBmp;
	        	resultMsg = RESULT_CACHED;
	        }
		}
    	catch(Exception e)
		{
    		// An exception from execute or getContent is thrown before mMapBmp is reassigned, so
    		// the previous bitmap is still available to showMap afterwards.
    		Log.d(LOG_TAG, "Exception", e);

    		if (!Util.checkNetwork(getActivity())){
    			Log.d(LOG_TAG, "no network access, app is offline");
    			resultMsg = RESULT_OFFLINE;
    		} else {
    			Log.d(LOG_TAG, "some other unknown error retrieving map");
    			resultMsg = RESULT_OTHER;
			}
		}
    	finally
    	{
    		// Shutting down the connection manager in finally releases the connection on success
    		// and on failure alike.
    		httpclient.getConnectionManager().shutdown();
    	}
    	
    	// msg.obj carries the replaced bitmap only on a successful swap and is null otherwise, so
    	// the handler recycles nothing in the other cases.
    	if (mHandler != null)
    		mHandler.sendMessage(mHandler.obtainMessage(resultMsg, oldBmp));
    }
    
    /**
     * Check the state of mMap and mMapBmp and show,
     * or don't show if appropriate, a bitmap in mMap.
     * 
     * @return true if a map is displaying, false if not
     */
    protected boolean showMap()
    {
    	boolean result = true;
    	
    	Log.d(LOG_TAG, "mMap=" + mMap + ", mMapBmp=" + mMapBmp);
    	
    	if (mMapBmp != null)
    		Log.d(LOG_TAG, "recycled=" + mMapBmp.isRecycled());
	
    	View		legendView	= mView.findViewById(R.id.legend);
		TextView 	noMapText	= (TextView)mView.findViewById(R.id.nomap);
    	
    	// A recycled bitmap cannot be drawn, so it is treated the same as having no bitmap at all.
    	if (mMap != null && mMapBmp != null && !mMapBmp.isRecycled())
    	{
    		Log.d(LOG_TAG, "map is fine, displaying...");

    		mMap.setVisibility(View.VISIBLE);
    		
    		// set the background color of the image to the color
    		// of the pixel in the upper left corner, that will
    		// shrink your image but better fit the window as
    		// opposed to black bars around the edges
    		int oceanColor = mMapBmp.getPixel(0, 0);

    		mMap.setImageBitmap(mMapBmp);
    		mMap.setBackgroundColor(oceanColor);
    		
    		if (noMapText != null)
    			noMapText.setVisibility(View.GONE);
    		if (legendView != null)
    			legendView.setVisibility(View.VISIBLE);
    		
    		// if this is a debug build add a listener for
    		// showing bitmap dimensions
    		if ((mMap.getContext().getApplicationInfo().flags &
    				ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE)
    		{
	    		// Each showMap call in a debug build sets a fresh listener, replacing the previous
	    		// one.
	    		mMap.setOnClickListener(new View.OnClickListener()
	    		{
	    			public void onClick(View v)
	    			{
	    				AlertDialog.Builder builder = new AlertDialog.Builder(mMap.getContext());
	    				StringBuilder sb = new StringBuilder();
	    				
	    				if (mMapBmp != null)
	    				{
	    					sb.append("Bitmap");
	    					sb.append(" dimensions: (");
	    					sb.append(mMapBmp.getWidth());
	    					sb.append(", ");
	    					sb.append(mMapBmp.getHeight());
	    					sb.append("): ");
	    					// The float cast keeps the fraction of the aspect ratio; a 1280 by 720
	    					// bitmap shows 1.7777778.
	    					sb.append((float)mMapBmp.getWidth()/mMapBmp.getHeight());
	    					sb.append("\n");
	    				}
	    				
	    				sb.append("View");
	    				sb.append(" dimensions: (");
	    				sb.append(mMap.getWidth());
	    				sb.append(", ");
	    				sb.append(mMap.getHeight());
	    				sb.append("): ");
	    				// Float division does not throw for a view that has not been laid out; a
	    				// zero height gives Infinity, or NaN when the width is zero too.
	    				sb.append((float)mMap.getWidth()/mMap.getHeight());
	    				sb.append("\n");
	    								
	    				builder.setMessage(sb.toString()).show();
		            }
	    		});
    		}
    	} 
    	else 
    	{
    		// The no-internet text is shown whatever the cause, since this branch only knows that
    		// no usable bitmap exists.
    		result = false;

    		Log.d(LOG_TAG, "something went wrong, not displaying map");

    		if (noMapText != null)
    		{
    			noMapText.setVisibility(View.VISIBLE);
    			noMapText.setText(R.string.nointernet);
    		}
    		
    		if (mMap != null)
    			mMap.setVisibility(View.GONE);

    		if (legendView != null)
    			legendView.setVisibility(View.GONE);
    	}
    	
    	return result;
    }

    /**
     * Class for handling updates from the thread that gets the map
     * from the internet so the calling route knows when the images
     * have been retrieved.  (Only useful for making the ProgressDialog
     * disappear on the UI thread)
     */
	private class DelayHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// showMap runs first so that the view already holds the new bitmap when the replaced
			// one is recycled below.
			boolean isMapShown = showMap();
			
			if (msg.obj != null)
			{
				Log.d(LOG_TAG, "recycling the old bitmap");
				((Bitmap)msg.obj).recycle();
			}
			
			Log.d(LOG_TAG, "msg.what=" + msg.what);
			
			switch (msg.what)
			{
				case RESULT_OK:
					mListener.onUpdatedNow();
					break;

				case RESULT_OTHER:
					mListener.onSetStatus(getString(R.string.errorupdatingmap));
					break;

				case RESULT_OFFLINE:
					// Offline with a map still on screen means the earlier bitmap survived the
					// failed download.
					if (isMapShown)
						mListener.onSetStatus(getString(R.string.offlinecachedmap));
					else
						mListener.onSetStatus(getString(R.string.offline));
					break;
					
				case RESULT_CACHED:
					mListener.onSetStatus(getString(R.string.cachedmap));
					break;
			}
			
			// The dialog may already have been closed and cleared by its cancel callback, hence
			// the checks.
			if (mProgress != null && mProgress.isShowing())
			{
				try {
					mProgress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mProgress = null;
			}
		}
	}

	/**
	 * Handles refresh action clicks by reloading the map.
	 */
	public void handleRefreshAction()
	{
		Log.d(TAG, "handleRefreshAction()");
		
		// Shows a new progress dialog and starts another download thread.
		refreshMap();
	}
}
