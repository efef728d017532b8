/*
 * Shows an Amazon banner inside a view group given by the caller, and tells a handler given by the
 * caller, by an empty message with what 0, when it should fall back to something else. The
 * constructor starts a ten-second timer, registers the app key and starts the load. A reported
 * failure or the timer firing sends the fallback message, while a successful load cancels the
 * timer. mFallbackTimer is the shared state, and each path that stops it also sets it to null.
 */
package com.belnovia.fvlad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.belnovia.flightview.Util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AmazonAd implements AdListener 
{
	private Context mCtx = null;
	private AdLayout mAdView = null;
	private ViewGroup mAdViewGroup = null;
	private android.widget.RelativeLayout.LayoutParams mAdLayoutParams = null;
	private Handler mFallbackHandler = null;
	private Timer mFallbackTimer = null;
	
    /**
     * Must run on a thread with a Looper, because the mTimerHandler field initializer builds its
     * Handler on that thread; ctx must also be an Activity because of the cast below.
     */
    public AmazonAd(Context ctx, String appKey, 
    		        ViewGroup parent, android.widget.RelativeLayout.LayoutParams adLayoutParams,
    		        Handler fallbackHandler)
    {
    	mCtx = ctx;
    	mAdViewGroup = parent;
    	mAdLayoutParams = adLayoutParams;
    	mFallbackHandler = fallbackHandler;
    	
        // Start a fallback timer that calls the fallback handler in 10 seconds unless an ad loads or fails first
        mFallbackTimer = new Timer();
        long timerIntervalInMSec = 10000;   // Timer triggers 10 seconds from now
        mFallbackTimer.schedule(new FallbackTimerTask(), new Date(System.currentTimeMillis() + timerIntervalInMSec));
        
    	// If appKey not specified, use the one in strings.xml
    	if ((appKey == null) || appKey.equals(""))
    	{
    		// A null or empty appKey is replaced by the string resource whose id Util.getAmazonId
    		// returns for this context.
    		appKey = mCtx.getString(Util.getAmazonId(mCtx));
    	}
    	AdRegistration.setAppKey(appKey);
	  
    	mAdView = new AdLayout((Activity) mCtx);
    	mAdView.setListener(this);
    	
    	// Without both a parent and layout params the ad is neither shown nor loaded, so only the
    	// timer can send the fallback message, ten seconds later.
    	if ((mAdViewGroup != null) && (mAdLayoutParams != null))
    	{
    		// Add an AdView (and remove previous, if any) to the Layout we were given
    		mAdViewGroup.removeAllViews();
    		mAdViewGroup.addView(mAdView, mAdLayoutParams);
    				
    		AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
    		adTargetingOptions.enableGeoLocation(true);

    		Log.d("AdMobAmazonTiming", "About to call (Amazon) AdLayout.loadAd()");
    		mAdView.loadAd(adTargetingOptions);
    		Log.d("AdMobAmazonTiming", "Returned from (Amazon) AdLayout.loadAd()");
    	}
    }

	@Override
	public void onAdCollapsed(Ad ad) 
	{
		Log.d("AmazonAd", "onAdCollapsed() called");
}

	@Override
	public void onAdExpanded(Ad ad) 
	{
		Log.d("AmazonAd", "onAdExpanded() called");
}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) 
	{
		Log.d("AmazonAd", "onAdFailedToLoad() called");
		if (mFallbackTimer != null)
		{
			// Cancelling first keeps the pending timer task from sending a second fallback message
			// for the same failure.
			mFallbackTimer.cancel();
			mFallbackTimer = null;
		}
		if (mFallbackHandler != null)
		{
			Log.d("AmazonAd", "calling fallback handler");
			mFallbackHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties properties) 
	{
		Log.d("AmazonAd", "onAdLoaded() called");
		
		// Had a success, so kill the fallback timer
		if (mFallbackTimer != null)
		{			
	        Log.d("AmazonAd", "cancelling fallback timer");
	        mFallbackTimer.cancel();
	        mFallbackTimer.purge();
	        mFallbackTimer = null;
		}
	}

	@Override
	public void onAdDismissed(Ad ad) 
	{
		Log.d("AmazonAd", "onAdDismissed() called");
}


	private class FallbackTimerTask extends TimerTask
	{
	    @Override
	    public void run()
	    {
	        Log.d("AmazonAd", "FallbackTimerTask.run()");
	        // This runs on the Timer's own thread, so it only posts to mTimerHandler, whose
	        // handleMessage runs on the thread that built this object.
	        mTimerHandler.sendEmptyMessage(0);	        
	    }
	}

    private Handler mTimerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (mFallbackTimer != null)
			{
				mFallbackTimer.cancel();
				mFallbackTimer = null;
			}
			if (mFallbackHandler != null)
				mFallbackHandler.sendEmptyMessage(0);
		}
	};

}
