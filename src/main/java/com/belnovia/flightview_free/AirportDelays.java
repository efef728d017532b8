/*
 * Shows an airport delay map image that is downloaded on a background thread, and keeps an offline
 * flag that it hands back to the calling activity. onCreate picks the offline state, chooses a
 * layout in loadView, then calls refreshMap, which shows a cancellable progress dialog and starts
 * a thread running run(). run() picks a map URL from tablet, orientation and density, decodes the
 * image into mMapBmp, updates mOffline and posts a message. DelayHandler then updates the views on
 * the UI thread and dismisses the dialog. The refresh menu item repeats this through
 * handleRefresh, and mMapBmp, mOldBmp, mOffline and mStopThread are shared between the two
 * threads.
 */
package com.belnovia.flightview_free;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.phone.FlightViewPhoneActivity;

import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AirportDelays 
	extends BaseSherlockActivity 
	implements Runnable
{

	/**
	 * Thread of the current download; the cancel listener checks whether it is still alive before
	 * setting mStopThread.
	 */
	private Thread mThread = null;
	private ProgressDialog mProgress = null;
	private ImageView mMap = null;
	/**
	 * Bitmap currently shown; run() replaces it, and it is kept when a new download fails to
	 * decode.
	 */
	private Bitmap mMapBmp = null;
	/**
	 * Previous bitmap waiting to be recycled; DelayHandler recycles it only after the new bitmap
	 * is set on the ImageView.
	 */
	private Bitmap mOldBmp = null;
	private TextView mUpdatingText = null;
	private TextView mUpdatedLabelText = null;
	private TextView mUpdatedText = null;
	private TextView mDelayStatusText = null;
	/**
	 * Boxed so that null means not yet initialised; true after a failed download and false after a
	 * successful one, and returned to the caller as the "offline" extra.
	 */
	private Boolean mOffline = null;
	private Context mCtx = null;
	private Handler mHandler = null;
	/**
	 * Set by the cancel listener so that a download finishing after a cancel posts no message to
	 * the handler.
	 */
	private boolean mStopThread = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mCtx = this;
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		
		// Extras are read first and saved state overrides them; Bundle.getBoolean returns false
		// for a missing key, so the null fallback below applies only when both bundles are null.
		if(mOffline == null) {
			if (extras != null) {
				mOffline = extras.getBoolean("offline");
			}
			if (savedInstanceState != null) {
				mOffline = (Boolean) savedInstanceState.getBoolean("offline");
			}
			
			if(mOffline == null) {
				mOffline = false;
			}
		}
		
		// Created in onCreate, so it is bound to the UI thread's looper and handles run()'s
		// message there.
		mHandler = new DelayHandler();

		final ActionBar ab = getSupportActionBar();
		if(ab != null) {
			setupActionBar(ab, "Airport Delay Map", true, true);
		}		

		loadView();
		// loadView must run first because the cancel listener and the handler use the text views
		// it looks up.
		refreshMap();
	}
	
	@Override
	protected void onDestroy() {
		// With the handler cleared, run() skips its message when a download ends after the
		// activity is destroyed.
		mHandler = null;
		super.onDestroy();
	}
	
	private void loadView() {
		Util.displayControlMessages(this);
				
		DisplayMetrics outMetrics;
		outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
        // Low-res tablets get the streak layouts by orientation; at density 1.5 the qhd layout is
        // used when the short side exceeds 480 px. For example, 540x960 in portrait has width 540
        // > 480, which selects qhd, while 480x800 falls through to the high-res phone check.
        if(Util.isTablet(this) && Util.isLowRes(this)) {
    		if(Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
    	        setContentView(R.layout.airportdelay_streak);
    		} else {
    	        setContentView(R.layout.airportdelay_streak_port);
    		}
		} else if((outMetrics.density == 1.5) &&
		          (((Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) && (outMetrics.widthPixels > 480)) ||
		          ((Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) && (outMetrics.heightPixels > 480)))) {
	        setContentView(R.layout.airportdelay_qhd);
		} else if(Util.isHighResPhone(this)) {
	        setContentView(R.layout.airportdelay_qhd);
		} else {
	        setContentView(R.layout.airportdelay);
		}
		
        mUpdatingText = (TextView)findViewById(R.id.updating);
        // Hidden at start; handleRefresh shows it during a manual refresh.
        mUpdatingText.setVisibility(View.GONE);
		mUpdatedLabelText = (TextView)findViewById(R.id.updatedlabel);
		mUpdatedText = (TextView)findViewById(R.id.updated);
		mDelayStatusText = (TextView)findViewById(R.id.delaystatus);
		
		// Portrait adds the ad layout; landscape phones shrink the updated labels to 9 dip at
		// density 1 and to 11 dip otherwise, and landscape tablets keep the layout sizes.
		if(Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
			loadAdLayout();
		} else if(!Util.isTablet(this)) {
			if(outMetrics.density == 1) {
				mUpdatedLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
				mUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			} else {
				mUpdatedLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				mUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			}
		}
		
		mMap = (ImageView)findViewById(R.id.map);
	}

	private void refreshMap() {
		// The two true arguments make the dialog indeterminate and cancelable. Cancelling
		// dismisses it, restores the footer labels and flags a running thread to stop.
		mProgress = ProgressDialog.show(this, "", "Downloading delay map...", true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(mProgress != null && mProgress.isShowing()) {
							try {
								mProgress.dismiss();
							} catch(Exception ex) {
								ex.printStackTrace();
							}
							mProgress = null;
						}
						// With no map ever loaded there is nothing to show, so the activity
						// closes; otherwise the previous map stays on screen.
						if(mMapBmp == null)
							finish();

						mUpdatingText.setVisibility(View.GONE);
						mUpdatedLabelText.setVisibility(View.VISIBLE);
						mUpdatedText.setVisibility(View.VISIBLE);
						if(mThread != null && mThread.isAlive()) {
							mStopThread = true;
						}
					}
		});
		// Each refresh starts a new thread that runs this activity's run().
		mThread = new Thread(this);
		mThread.start();
	}
	
	public void run() {
		// Cleared so that a cancel from an earlier refresh doesn't suppress this download's
		// message.
		mStopThread = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget;
			DisplayMetrics outMetrics;
			
			outMetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			
	        // Tablets use 480 or 480_landscape when low-res and 480_landscape or 720_landscape
	        // otherwise. Phones in portrait use 480_landscape when high-res, 320 at density 1 and
	        // 480 otherwise; in landscape, for example, a density-1 phone gets
	        // delay_url_320_landscape.
	        if(Util.isTablet(this)) {
	        	if(Util.isLowRes(this)) {
		        	if(Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
		        		httpget = new HttpGet(getString(R.string.delay_url_480));
		        	} else {
		        		httpget = new HttpGet(getString(R.string.delay_url_480_landscape));
		        	}
	        	} else {
		        	if(Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
		        		httpget = new HttpGet(getString(R.string.delay_url_480_landscape));
		        	} else {
		        		httpget = new HttpGet(getString(R.string.delay_url_720_landscape));
		        	}
	        	}
	        } else {
				if(Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
		        	if(Util.isHighResPhone(this)) {
		        		httpget = new HttpGet(getString(R.string.delay_url_480_landscape));
		        	} else if(outMetrics.density == 1) {
		        		httpget = new HttpGet(getString(R.string.delay_url_320));
		        	} else {
		        		httpget = new HttpGet(getString(R.string.delay_url_480));
		        	}
				} else {
		        	if(outMetrics.density == 1) {
		        		httpget = new HttpGet(getString(R.string.delay_url_320_landscape));
		        	} else {
		        		httpget = new HttpGet(getString(R.string.delay_url_480_landscape));
		        	}
				}
	        }
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			
			// If decoding fails and returns null, the previous map is kept. The old bitmap is
			// recycled only once a new one has been decoded and shown.
			Bitmap saveBmp = mMapBmp;
			InputStream content = entity.getContent();
			mMapBmp = BitmapFactory.decodeStream(content);
			content.close();
			if(mMapBmp == null) {
				mMapBmp = saveBmp;
			} else {
				if(saveBmp != null) {
					mOldBmp = saveBmp;
				}
			}
			// A success after being offline clears the flag and reports offline=false; the result
			// is set only when the state changes.
			if(mOffline) {
				mOffline = false;
				
				// send result back
				Intent returnIntent = new Intent();
				returnIntent.putExtra("offline", mOffline);
				setResult(RESULT_OK,returnIntent);
			}
		} catch(Exception ex) {
			Log.d("AirportDelays", "Exception", ex);
			// Any failure in the request or the stream marks the activity offline. The dialog
			// shows only on the change to offline, so repeated failures don't show it again.
			if(!mOffline) {
				mOffline = true;
				// send result back
				Intent returnIntent = new Intent();
				returnIntent.putExtra("offline", mOffline);
				setResult(RESULT_OK,returnIntent);

				Util.showInfoErrorDialog(this, "No Internet Access", "Airport delay map may be outdated.");
			}
		} finally {
			// The client is created per download, so its connections are shut down on both success
			// and failure.
			httpclient.getConnectionManager().shutdown();
		}
		// Sent after both success and failure so the views always leave the updating state, unless
		// the download was cancelled or the activity destroyed.
		if(mHandler != null && !mStopThread) {
			mHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Runs on the UI thread and ignores what the message contains; it rebuilds the map, legend and
	 * footer state from the fields.
	 */
	private class DelayHandler extends Handler {
		public void handleMessage(Message message) {
			TextView no_map = (TextView)findViewById(R.id.nomap);
			mDelayStatusText = (TextView)findViewById(R.id.delaystatus);
			int bg_col;
			View legend = findViewById(R.id.legend);
			// No bitmap at all, for example when the first download failed: the map and legend are
			// hidden and the no-map text and a red offline label are shown.
			if (mMap == null || mMapBmp == null) {
				mMap.setVisibility(View.GONE);
				no_map.setVisibility(View.VISIBLE);
				legend.setVisibility(View.GONE);
				mUpdatingText.setVisibility(View.GONE);
				mUpdatedLabelText.setVisibility(View.VISIBLE);
				mUpdatedText.setVisibility(View.GONE);
				mUpdatedLabelText.setText(R.string.offline);
				mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
				mDelayStatusText.setVisibility(View.GONE);
			} else {
				mMap.setVisibility(View.VISIBLE);
				no_map.setVisibility(View.GONE);
				legend.setVisibility(View.VISIBLE);
				// The map's top-left pixel becomes the background of the legend, the map view and,
				// on tablets, the status text, so they match the map's edge.
				bg_col = mMapBmp.getPixel(0, 0);
				legend.setBackgroundColor(bg_col);
				mMap.setImageBitmap(mMapBmp);
				// The identity check keeps the bitmap now on screen from being recycled.
				if(mOldBmp != null && mOldBmp != mMapBmp) {
					mOldBmp.recycle();
				}
				mOldBmp = null;
				// In debuggable builds, tapping the map shows the bitmap and view sizes with their
				// aspect ratios; for example, 480x320 gives 1.5.
				int flags = mMap.getContext().getApplicationInfo().flags;
	            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
	            	mMap.setOnClickListener(new TextView.OnClickListener() {
	            		public void onClick(View v) {
	            			AlertDialog.Builder dlg = new AlertDialog.Builder(mMap.getContext());
	            			StringBuilder str = new StringBuilder();
	            			
	            			if(mMapBmp != null) {
	            				str.append("Bitmap dimensions: (");
	            				str.append(mMapBmp.getWidth());
	            				str.append(", ");
	            				str.append(mMapBmp.getHeight());
	            				str.append("): ");
	            				str.append((float)mMapBmp.getWidth()/(float)mMapBmp.getHeight());
	            				str.append("\n");
	            			}
	            			str.append("View dimensions: (");
            				str.append(mMap.getWidth());
            				str.append(", ");
            				str.append(mMap.getHeight());
            				str.append("): ");
            				str.append((float)mMap.getWidth()/(float)mMap.getHeight());
            				str.append("\n");
	            			dlg.setMessage(str.toString()).show();
	            		}
	            	});
	            }

				mMap.setBackgroundColor(bg_col);
				if(Util.isTablet(AirportDelays.this)) {
					mDelayStatusText.setBackgroundColor(bg_col);
				}

				// Free builds at density 1 show the short portrait legend and all others show the
				// tall one; each view is null-checked because a layout may lack it.
				if(Util.getOrientation(AirportDelays.this) == Configuration.ORIENTATION_PORTRAIT) {
					DisplayMetrics outMetrics;
					outMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
					
		        	View leg_short = AirportDelays.this.findViewById(R.id.legend_portrait_short);
		        	View leg_tall = AirportDelays.this.findViewById(R.id.legend_portrait_tall);
		        	
		        	if((Util.isFree(mCtx)) && (outMetrics.density == 1)) {
		        		if(leg_short != null) {
		        			leg_short.setVisibility(View.VISIBLE);
		        		}
		        		if(leg_tall != null) {
		        			leg_tall.setVisibility(View.GONE);
		        		}
		        	} else {
		        		if(leg_short != null) {
		        			leg_short.setVisibility(View.GONE);
		        		}
		        		if(leg_tall != null) {
		        			leg_tall.setVisibility(View.VISIBLE);
		        		}
		        	}
				}

				// Offline with an older map: if no update time was ever shown, only a red offline
				// label appears; otherwise offline_colon precedes the previous time kept in
				// mUpdatedText.
				if(mOffline) {
					String old_updated = mUpdatedText.getText().toString();
					mUpdatingText.setVisibility(View.GONE);
					mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
					mUpdatedLabelText.setVisibility(View.VISIBLE);
					if(old_updated == null || old_updated.equals("")) {
						mUpdatedLabelText.setText(R.string.offline);
						mUpdatedText.setVisibility(View.GONE);
						mDelayStatusText.setVisibility(View.GONE);
					} else {
						mUpdatedLabelText.setText(R.string.offline_colon);
						mUpdatedText.setVisibility(View.VISIBLE);
						mDelayStatusText.setVisibility(View.VISIBLE);
					}
				} else {
					// Online: the label and the current time are shown as the last update.
					mUpdatedLabelText.setText(R.string.updated_colon);
					int gray = getResources().getColor(R.color.white);
					mUpdatingText.setVisibility(View.GONE);
					mUpdatedLabelText.setVisibility(View.VISIBLE);
					mUpdatedLabelText.setTextColor(gray);
					Date now = new Date();
			  		mUpdatedText.setText(Util.formatUpdatedBottomTime(now,mCtx));
					mUpdatedText.setVisibility(View.VISIBLE);
					mDelayStatusText.setVisibility(View.VISIBLE);
				}
			}
			// Dismissed last, after the views reflect the result.
			if(mProgress != null && mProgress.isShowing()) {
				try{
					mProgress.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mProgress = null;
			}
		}
	}
	
	@Override
	protected void onPause() {
		// The dialog is dismissed when the activity pauses; clearing mProgress makes the handler
		// and the cancel listener skip their dismiss.
		if(mProgress != null && mProgress.isShowing()) {
			try{
				mProgress.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mProgress = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate when the activity is recreated.
		if(mOffline != null) {
			outState.putBoolean("offline", mOffline);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child activity reported its offline state; it is adopted and forwarded to this
		// activity's own caller.
		if (data != null && data.hasExtra("offline")) {
			mOffline = data.getBooleanExtra("offline",false);

			// send result back
			Intent returnIntent = new Intent();
			returnIntent.putExtra("offline", mOffline);
			setResult(RESULT_OK,returnIntent);
		}
	}

	/*
	 * These methods are responsible for handling action bar items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.refresh, menu);
		super.onCreateOptionsMenu(menu);
	    return true;
	}
	   
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean ret = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);

	    switch (item.getItemId()) {
	    case R.id.menu_refresh:
	    	handleRefresh();
	    	ret = true;
	    	break;
	    }

		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}
	    return ret;
	}

	/**
	 * Switches the footer to the updating state; the handler or the cancel listener restores it.
	 */
	protected void handleRefresh() {
		mUpdatingText.setVisibility(View.VISIBLE);
		mUpdatedLabelText.setVisibility(View.GONE);
		mUpdatedText.setVisibility(View.GONE);
		mDelayStatusText.setVisibility(View.GONE);

		refreshMap();
	}

}
