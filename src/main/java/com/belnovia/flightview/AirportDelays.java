/*
 * Downloads an airport delay map image and shows it, with a layout and map URL chosen for the
 * device's size, density and orientation. onCreate builds the views and calls refreshMap, which
 * opens a cancelable progress dialog and starts run on a worker thread. run fetches and decodes
 * the image into mMapBmp, then posts a message to DelayHandler. On the UI thread, DelayHandler
 * shows the map or a no-map notice, sets the status labels and dismisses the dialog. The offline
 * flag moves through the intent extras, the saved state and the activity result, so the caller
 * learns whether the last fetch failed.
 */
package com.belnovia.flightview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AirportDelays extends BaseAppCompatActivity implements Runnable {
    private Thread mThread = null;
    private ProgressDialog mProgress = null;
    private ImageView mMap = null;
    /**
     * Written by the worker thread in run and read by DelayHandler on the UI thread; it keeps the
     * previous map when a new download fails to decode.
     */
    private Bitmap mMapBmp = null;
    private TextView mUpdatingText = null;
    private TextView mUpdatedLabelText = null;
    private TextView mUpdatedText = null;
    private TextView mDelayStatusText = null;
    /**
     * Boxed so that null can mean not yet read; onCreate resolves it to true or false, and run and
     * onActivityResult keep the activity result in step with it.
     */
    private Boolean mOffline = null;
    private Context mCtx = null;
    private Handler mHandler = null;
    /**
     * Set by the progress dialog's cancel listener and reset at the start of run; while true, run
     * skips posting its handler message.
     */
    private boolean mStopThread = false;
    private Menu mMenu = null;
    private SubMenu mSubMenu = null;

	public void onCreate(Bundle savedState)
	{
		mCtx = this;
	    super.onCreate(savedState);

        // Saved state is read after the launch extras, so it wins; Bundle.getBoolean yields false
        // for a missing key, and with neither bundle the flag defaults to false.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (mOffline == null) {
            if (extras != null) {
                mOffline = extras.getBoolean("offline");
            }
            if (savedState != null) {
                mOffline = savedState.getBoolean("offline");
            }
            if (mOffline == null) {
                mOffline = false;
            }
        }

        // A no-argument Handler binds to the current thread's looper, so it is created here on the
        // UI thread, before refreshMap starts the worker that posts to it.
        mHandler = new DelayHandler();
        
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            setupToolbar(supportActionBar, "Airport Delay Map", true, true);
        }

        // loadView must come first, because the dialog's cancel listener and the handler both use
        // the text views it looks up.
        loadView();
        refreshMap();
    }

    protected void onDestroy()
    {
    	// With the handler cleared, a fetch still running when the activity is destroyed skips its
    	// message, so no views are touched afterward.
    	mHandler = null;
    	super.onDestroy();
    }

    private void loadView()
    {
		Util.displayControlMessages(this);

    	DisplayMetrics dm = new DisplayMetrics();
    	this.getWindowManager().getDefaultDisplay().getMetrics(dm);

    	// Low-res tablets get the streak layouts by orientation. A density 1.5 screen with a short
    	// side over 480 pixels gets the qhd layout; for example, portrait 540 wide qualifies,
    	// while portrait 480 wide falls through to the high-res phone test and then to the default
    	// layout.
    	if (Util.isTablet(this) && Util.isLowRes(this)) {
        	if (Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
        		setContentView(R.layout.airportdelay_streak);
        	} else {
            	setContentView(R.layout.airportdelay_streak_port);
        	}
        } else if (dm.density == 1.5 && ((Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT && dm.widthPixels > 480) || (Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE && dm.heightPixels > 480))) {
        	setContentView(R.layout.airportdelay_qhd);
        } else if (Util.isHighResPhone(this) == true) {
    		setContentView(R.layout.airportdelay_qhd);
    	} else {
    		setContentView(R.layout.airportdelay);
    	}

        mUpdatingText   = (TextView)findViewById(R.id.updating);
        mUpdatingText.setVisibility(View.GONE);
        mUpdatedLabelText    = (TextView)findViewById(R.id.updatedlabel);
        mUpdatedText    = (TextView)findViewById(R.id.updated);
        mDelayStatusText    = (TextView)findViewById(R.id.delaystatus);

        // Portrait screens load the ad layout; landscape phones shrink the updated labels to 9 dip
        // at density 1.0 and to 11 dip otherwise.
        if (Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
        	loadAdLayout();
        } else {
			if (Util.isTablet(this)) {
		        // This is handled in the layout.
			} else {
				if (dm.density == 1.0) {
	    			mUpdatedLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
	    			mUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
				} else {
	    			mUpdatedLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
	    			mUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				}
			}
		}
        
        mMap        = (ImageView)findViewById(R.id.map);
    }

    private void refreshMap()
    {
        // Cancelling the dialog dismisses it and closes the activity if no map has loaded yet. It
        // also restores the labels that handleRefresh hid and tells a live worker thread to drop
        // its result.
        mProgress = ProgressDialog.show(this, "", "Downloading delay map...", true, true, (dialogInterface) -> {
            if (mProgress != null && mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mProgress = null;
            }
            if (mMapBmp == null) {
                finish();
            }
            mUpdatingText.setVisibility(View.GONE);
            mUpdatedLabelText.setVisibility(View.VISIBLE);
            mUpdatedText.setVisibility(View.VISIBLE);
            if (mThread != null && mThread.isAlive()) {
                mStopThread = true;
            }
        });
        // Each call starts a new thread running this activity's run; mThread refers only to the
        // latest one.
        mThread = new Thread(this);
        mThread.start();
    }

    public void run()
    {
    	// Cleared here so that a cancel from an earlier refresh does not suppress this fetch's
    	// result.
    	mStopThread = false;

    	DefaultHttpClient httpclient = new DefaultHttpClient();
    	HttpEntity entity = null;
    	Bitmap oldBitmap = null;
    	try {
        	DisplayMetrics dm = new DisplayMetrics();
        	this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    		// Chooses among the map URLs by tablet or phone, resolution, orientation and density.
    		// For example, a density 1.0 phone in landscape fetches delay_url_320_landscape, and a
    		// high-res phone in portrait fetches delay_url_480_landscape.
    		if (Util.isTablet(this)) {
    			if (Util.isLowRes(this)) {
    				if (Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
        	    		entity = httpclient.execute(new HttpGet(getString(R.string.delay_url_480))).getEntity();
    				} else {
        	    		entity = httpclient.execute(new HttpGet(getString(R.string.delay_url_480_landscape))).getEntity();
    				}
    			} else {
    				// Tablets only use the landscape URLs.
    				if (Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
        	    		entity = httpclient.execute(new HttpGet(getString(R.string.delay_url_480_landscape))).getEntity();
    				} else {
        				entity = httpclient.execute(new HttpGet(getString(R.string.delay_url_720_landscape))).getEntity();
    				}
    			}
    		} else {
    			if (Util.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
    				if (Util.isHighResPhone(this) == true) {
	            		entity = httpclient.execute(new HttpGet(getString(R.string.delay_url_480_landscape))).getEntity();
    				} else if (dm.density == 1.0) {
	            		entity = httpclient.execute(new HttpGet(getString(R.string.delay_url_320))).getEntity();
    				} else {
		        		entity = httpclient.execute(new HttpGet(getString(R.string.delay_url_480))).getEntity();
    				}
	        	} else {
    				if (dm.density == 1.0) {
	            		entity = httpclient.execute(new HttpGet(getString(R.string.delay_url_320_landscape))).getEntity();
    				} else {
		        		entity = httpclient.execute(new HttpGet(getString(R.string.delay_url_480_landscape))).getEntity();
    				}
	        	}
    		}

    		// A failed decode keeps the previous map. The old bitmap is recycled by the handler
    		// only after the view shows the new one.
    		Bitmap newMapBmp = null;
    		Bitmap savedBitmap = mMapBmp;
        	if ((newMapBmp = BitmapFactory.decodeStream(entity.getContent())) == null) {
        		mMapBmp = savedBitmap;
        	} else {
            	mMapBmp = newMapBmp;
        		if (savedBitmap != null) {
        			oldBitmap = savedBitmap;
        		}
        	}
        	// Reaching this point after an offline period flips the flag back and reports it in
        	// the activity result.
        	if (mOffline == true) {
        		mOffline = false;
        	    Intent data = new Intent();
        	    data.putExtra("offline", mOffline);
        	    setResult(RESULT_OK, data);
        	}
    	} catch (Exception ex) {
    		Log.d("AirportDelays", "Exception", ex);
    		// Only the first failure in a row reports offline and shows the dialog, which is
    		// posted with runOnUiThread because run is on a worker thread.
    		if (mOffline == false) {
    			mOffline = true;
        	    Intent data = new Intent();
        	    data.putExtra("offline", mOffline);
        	    setResult(RESULT_OK, data);
        	    runOnUiThread(() -> Util.showInfoErrorDialog(AirportDelays.this, "No Internet Access", "Airport delay map may be outdated."));
    		}
    	} finally {
    		// Runs on both paths and releases the client's connections.
    		httpclient.getConnectionManager().shutdown();
    	}

        // obj carries the replaced bitmap, or null. After a failure the message is still sent, so
        // the handler shows any earlier map with the offline labels.
        if (mHandler != null && mStopThread == false) {
        	mHandler.sendMessage(mHandler.obtainMessage(0, oldBitmap));
        }
    }

	protected void onPause()
	{
        // Dismisses the dialog when the activity pauses; the handler later finds mProgress null
        // and skips its own dismiss.
        if (mProgress != null && mProgress.isShowing()) {
        	try {
        	    mProgress.dismiss();
        	}
        	catch (Exception ex) {
        		ex.printStackTrace();
        	}
            mProgress = null;
        }
		super.onPause();
	}

	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// onCreate reads this value back in preference to the intent extra.
		if (mOffline != null) {
			state.putBoolean("offline", mOffline);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen's offline flag replaces this one and is set again as this activity's own
		// result, so the state reaches this activity's caller.
		if (data != null && data.hasExtra("offline")) {
            mOffline = data.getBooleanExtra("offline", false);
    	    data = new Intent();
    	    data.putExtra("offline", mOffline);
    	    setResult(RESULT_OK, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh, menu);
		return true;
	}
	
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// When mMenu is set, the menu key triggers the action of mSubMenu's item and consumes the
		// event.
		if (mMenu != null && keyCode == KeyEvent.KEYCODE_MENU) {
			mMenu.performIdentifierAction(mSubMenu.getItem().getItemId(), 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The helper gets the first chance at the item, with FlightViewPhoneActivity.class passed
		// in. Refresh is handled here, and the superclass sees only items that neither of them
		// handled.
		boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);

		int id = item.getItemId();
		if (id == R.id.menu_refresh) {
			handleRefresh();
			handled = true;
		}

		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	protected void handleRefresh()
	{
		// Hides the timestamp and status views until DelayHandler, or a dialog cancel, shows them
		// again.
		mUpdatingText.setVisibility(View.VISIBLE);
		mUpdatedLabelText.setVisibility(View.GONE);
		mUpdatedText.setVisibility(View.GONE);
		mDelayStatusText.setVisibility(View.GONE);
        refreshMap();
	}

	public String getAnalyticsScreenName()
	{
		return getString(R.string.screen_delay_map);
	}

	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there. It turns the worker's
	 * result into view state; msg.obj is the bitmap that the new map replaced, or null.
	 */
	private class DelayHandler extends Handler
	{
        public void handleMessage(Message msg)
        {
    		TextView nomap = (TextView)findViewById(R.id.nomap);
    		mDelayStatusText = (TextView)findViewById(R.id.delaystatus);
    		View legend = (View)findViewById(R.id.legend);
            
    		// With no bitmap loaded, it shows the no-map text and a red offline label in place of
    		// the map and legend.
    		if (mMap == null || mMapBmp == null) {
    	        mMap.setVisibility(View.GONE);
    	        nomap.setVisibility(View.VISIBLE);
    	        legend.setVisibility(View.GONE);
    	        mUpdatingText.setVisibility(View.GONE);
    	        mUpdatedLabelText.setVisibility(View.VISIBLE);
    	        mUpdatedText.setVisibility(View.GONE);
    	        mUpdatedLabelText.setText(R.string.offline);
    	        mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
    			mDelayStatusText.setVisibility(View.GONE);
    		} else {
    	        mMap.setVisibility(View.VISIBLE);
	            nomap.setVisibility(View.GONE);
	            legend.setVisibility(View.VISIBLE);
	            // The map's top-left pixel colour is used as the background of the legend and the
	            // map, and on tablets of the status text, so the area around the image matches its
	            // edge.
	            int color = mMapBmp.getPixel(0, 0);
	            legend.setBackgroundColor(color);
	            mMap.setImageBitmap(mMapBmp);
	            // The replaced bitmap is recycled only now that the view holds the new one; the
	            // identity check keeps the bitmap on screen from being recycled.
	            if (msg.obj instanceof Bitmap && msg.obj != mMapBmp) {
	            	((Bitmap) msg.obj).recycle();
	            }
	            // In debuggable builds only, tapping the map shows the bitmap and view sizes with
	            // their aspect ratios; for example, 480 by 320 gives 1.5.
	            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
					mMap.setOnClickListener(v -> {
						AlertDialog.Builder builder = new AlertDialog.Builder(mMap.getContext());
						StringBuilder message = new StringBuilder();
						if (mMapBmp != null) {
							message.append("Bitmap dimensions: (").append(mMapBmp.getWidth()).append(", ").append(mMapBmp.getHeight()).append("): ").append((float) mMapBmp.getWidth() / (float) mMapBmp.getHeight()).append("\n");
						}
						message.append("View dimensions: (").append(mMap.getWidth()).append(", ").append(mMap.getHeight()).append("): ").append((float) mMap.getWidth() / (float) mMap.getHeight()).append("\n");
						builder.setMessage(message.toString()).show();
					});
	            }
	            mMap.setBackgroundColor(color);
	            if (Util.isTablet(AirportDelays.this)) {
	            	mDelayStatusText.setBackgroundColor(color);
	    		}
	            // In portrait, the short legend shows only when Util.isFree is true and density is
	            // 1.0, and the tall legend shows otherwise; either view may be missing from the
	            // layout, hence the null checks.
	            if (Util.getOrientation(AirportDelays.this) == Configuration.ORIENTATION_PORTRAIT) {
		    		DisplayMetrics dm = new DisplayMetrics();
		        	AirportDelays.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    			View legendShort = (View)findViewById(R.id.legend_portrait_short);
	    			View legendTall = (View)findViewById(R.id.legend_portrait_tall);
	    			if (Util.isFree(mCtx) == true && dm.density == 1.0) {
	    				if (legendShort != null) {
	    					legendShort.setVisibility(View.VISIBLE);
	    				}
	    				if (legendTall != null) {
	    					legendTall.setVisibility(View.GONE);
	    				}
	    			} else {
	    				if (legendShort != null) {
	    					legendShort.setVisibility(View.GONE);
	    				}
	    				if (legendTall != null) {
	    					legendTall.setVisibility(View.VISIBLE);
	    				}
	    			}
	    		}
	            // When offline, the existing timestamp is kept and shown after a red label. If
	            // there is no earlier timestamp, only the plain offline label shows.
	            if (mOffline == true) {
	    			String updated = mUpdatedText.getText().toString();
    	        	mUpdatingText.setVisibility(View.GONE);
	    			mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
	    			mUpdatedLabelText.setVisibility(View.VISIBLE);
	    			if (updated == null || updated.equals("")) {
	    				mUpdatedLabelText.setText(R.string.offline);
	    				mUpdatedText.setVisibility(View.GONE);
	    				mDelayStatusText.setVisibility(View.GONE);
	    			} else {
	        			mUpdatedLabelText.setText(R.string.offline_colon);
		    	    	mUpdatedText.setVisibility(View.VISIBLE);
		    			mDelayStatusText.setVisibility(View.VISIBLE);
	    			}
	            } else {
		            // When online, the current time is shown in white as the update time.
		            mUpdatedLabelText.setText(R.string.updated_colon);
	    			int updateColor = getResources().getColor(android.R.color.white);
	    			mUpdatingText.setVisibility(View.GONE);
	    			mUpdatedLabelText.setVisibility(View.VISIBLE);
	    			mUpdatedLabelText.setTextColor(updateColor);
	    			Date date = new Date();
	    			mUpdatedText.setText(Util.formatUpdatedBottomTime(date, mCtx));
	    	    	mUpdatedText.setVisibility(View.VISIBLE);
	    	    	mDelayStatusText.setVisibility(View.VISIBLE);
	    		}
    		}
            
			// Dismissal comes after the views are set, and only if onPause or a cancel has not
			// already done it.
			if (mProgress != null && mProgress.isShowing()) {
		        try {
		            mProgress.dismiss();
		        } catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
                mProgress = null;
			}
        }
    }
}
