package com.belnovia.fvlad;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belnovia.common.LocationHelper;
import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaAdViewListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Torroza banner with a fallback. The fallback handler gets an empty message when Torroza reports a
 * failure, or when no ad arrives within 10 seconds.
 */
public class TorrozaAd implements TorrozaAdViewListener
{

	private Context mCtx = null;
	private TorrozaAdView mAdView = null;
	private ViewGroup mAdViewGroup = null;
	private RelativeLayout.LayoutParams mAdLayoutParams = null;
	private Handler mFallbackHandler = null;
	private Timer mFallbackTimer = null;

	private class FallbackTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d("AmazonAd", "FallbackTimerTask.run()");
			// TimerTask runs on the Timer's own thread. Posting through mTimerHandler delivers the
			// message on the thread that built this object, so that thread needs a Looper.
			mTimerHandler.sendEmptyMessage(0);
		}
	}

	private Handler mTimerHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if(mFallbackTimer != null)
			{
				mFallbackTimer.cancel();
				mFallbackTimer = null;
			}
			if(mFallbackHandler != null)
				mFallbackHandler.sendEmptyMessage(0);
		}
	};
	
	
	public TorrozaAd(Context ctx, String dcn, ViewGroup adGroup, RelativeLayout.LayoutParams adLayoutParams, Handler fallbackHandler)
	{
		mCtx = ctx;
		mAdViewGroup = adGroup;
		mAdLayoutParams = adLayoutParams;
		mFallbackHandler = fallbackHandler;
		
		mFallbackTimer = new Timer();
		// The deadline is 10*1000 ms, 10 seconds after construction.
		mFallbackTimer.schedule(new FallbackTimerTask(), new Date(System.currentTimeMillis() + 10*1000));

		// The location is read from LocationHelper each time Torroza asks for it. This provider and
		// the DCN are set on the static TorrozaAdManager, not on this view.
		DeviceLocation deviceLocation = new DeviceLocation()
		{
			@Override
		    public Location getLocation()
			{
				LocationHelper locationHelper = LocationHelper.getInstance(mCtx);
				Location location = locationHelper.getMostRecentLocation();
				return location;
			}
		};
	    TorrozaAdManager.setLocationAwareness(deviceLocation);
		
		TorrozaAdManager.setDCN(dcn);
		
		mAdView = new TorrozaAdView("banner", mCtx);
		// 30000 ms means the banner refreshes every 30 seconds.
		mAdView.setRefreshInterval(30000);
		mAdView.setBackgroundColor(Color.BLACK);
		mAdView.setListener(this);

		if(mAdViewGroup != null && mAdLayoutParams != null)
		{
			mAdViewGroup.removeAllViews();
			mAdViewGroup.addView(mAdView, mAdLayoutParams);
		}
	}

	@Override
	public void onDismissScreen(TorrozaAdView arg0)
	{
		// Dismiss.
		Log.d("TorrozaAd", "onDismissScreen() called");
	}

	@Override
	public void onFailedToReceiveAd(TorrozaAdView arg0)
	{
		Log.d("TorrozaAd", "onFailedToReceiveAd() called");
		// The timer is stopped after a failure, so the 10-second mark sends no second message.
		if(mFallbackTimer != null)
		{
			mFallbackTimer.cancel();
			mFallbackTimer = null;
		}
		if(mFallbackHandler != null)
		{
			Log.d("TorrozaAd", "calling fallback handler");
			mFallbackHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onPresentScreen(TorrozaAdView arg0)
	{
		// Present screen.
		Log.d("TorrozaAd", "onPresentScreen() called");
	}

	@Override
	public void onReceiveAd(TorrozaAdView arg0)
	{
		// Receive ad.
		Log.d("TorrozaAd", "onReceiveAd() called");
		if(mFallbackTimer != null)
		{
			// We received the ad, cancel the fallback timer.
			Log.d("TorrozaAd", "cancelling fallback timer");
			// Nulling the timer makes later onReceiveAd calls from refreshes skip this block.
			// After the first ad arrives, the fallback never fires.
			mFallbackTimer.cancel();
			mFallbackTimer.purge();
			mFallbackTimer = null;
		}
	}

	@Override
	public void onResize(TorrozaAdView adView, int width, int height)
	{
		// Ad view is about to be resized.
		Log.d("TorrozaAd", "onResize() called");
	}
		
	@Override
	public void onResizeClosed(TorrozaAdView adView)
	{
		// Ad view has been resized back to normal.
		Log.d("TorrozaAd", "onResizeClosed() called");
	}
}
