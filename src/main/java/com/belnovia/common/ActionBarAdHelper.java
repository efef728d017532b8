/*
 * Shows a banner ad inside the view with id ad and reloads it every 30 seconds. loadAdLayout reads
 * the ads-enabled preference, creates a BannerAd whose AdMobAdListener adds it to the container
 * once an ad arrives, and starts a Timer. Each timer tick posts a message to mTimerHandler on the
 * main looper, which reloads the ad while the container exists and ads stay enabled. onPause and
 * onDestroy cancel the timer, and onResume restarts it when a container was found. removeAdLayout
 * and onDestroy destroy the banner and empty the container.
 */
package com.belnovia.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.flightview.R;
import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.BannerAd;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ActionBarAdHelper
{
	private static String uaString;
	/**
	 * Null until loadAdLayout finds the container, and null again after removeAdLayout or
	 * onDestroy; onResume and the refresh handler test it before acting.
	 */
	private ViewGroup mAdViewGroup = null;
	protected RelativeLayout.LayoutParams mAdLayoutParams = null;
	protected BannerAd mAdView = null;
	protected WebView mWebView = null;
	private View mAdParentView = null;
	protected String mAirportCode = null;
	private Activity mCtx = null;
	/**
	 * Holds at most one refresh timer. Every path that stops or replaces it cancels and purges it
	 * first and then sets the field to null, which is the signal onResume uses to start a new one.
	 */
	private Timer mTimer = null;

	public ActionBarAdHelper(Activity ctx)
	{
		mCtx = ctx;
	}

	/**
	 * Consumes a back-key press only when mWebView is set and taller than 200 pixels: it empties
	 * the ad container and drops the web view. In every other case it returns false, so the caller
	 * handles back as usual.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		if (mWebView != null)
		{
			if (mWebView.getHeight() > 200)
			{
				if ((keyCode == KeyEvent.KEYCODE_BACK))
				{
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{

						mAdViewGroup.removeAllViews();
						mAdViewGroup.requestLayout();
						mWebView = null;
						handled = true;
					}
				}
			}
		}

		return handled;
	}

	/**
	 * Delegates with the default targeting map and the placeholder hidden.
	 */
	public void loadAdLayout() {
		loadAdLayout(getDfpTargetingParameters());
	}

	public void loadAdLayout(Map<String,String> thisDfpKeywordMap)
	{
		loadAdLayout(thisDfpKeywordMap, false);
	}

	public void loadAdLayout(Map<String,String> thisDfpKeywordMap, boolean displayPlaceHolder)
	{
        // Read again on each call, so a change to the setting takes effect the next time the
        // layout is loaded.
        boolean enableAds = new SharedPreferencesUtil(mCtx).isAdsEnabled();

		if (enableAds)
		{
			// clear old refresh timer
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
				Log.d("ActionBarAdHelper", "loadAdLayout() - Ad Refresh timer cleared");
			}

			// Get ad parent view.
			if (mAdParentView != null)
				mAdViewGroup = (ViewGroup)mAdParentView.findViewById(R.id.ad);
			else
				mAdViewGroup = (ViewGroup)mCtx.findViewById(R.id.ad);

			// Both dimensions wrap content; the listener uses these params when it adds the banner
			// to the container.
			mAdLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Optional ad placeholder.
			View		v = null;

			// The placeholder is looked up from the same root as the container, and nothing
			// happens if it is absent.
			if (mAdParentView != null)
				v = mAdParentView.findViewById(R.id.adplaceholder);
			else
				v = mCtx.findViewById(R.id.adplaceholder);

			if (v != null)
                v.setVisibility(displayPlaceHolder ? View.VISIBLE : View.GONE);

			// Without a container no banner is created, but the timer below still starts; the
			// handler's null check on mAdViewGroup keeps it from reloading.
			if (mAdViewGroup != null)
			{
				mAdView = new com.elviza.android.ads.BannerAd(mCtx);
				mAdView.setAdSize(AdSize.BANNER_320_50);
				// The listener holds the container, banner and params so that it attaches the
				// banner only after an ad has loaded.
				AdMobAdListener thisListener = new AdMobAdListener(mAdViewGroup, mAdView, mAdLayoutParams, mCtx);
				mAdView.setBannerAdListener(thisListener);
				AdRequest ar = new AdRequest(mCtx);
				mAdView.loadAd(ar);
			}

			// The first tick comes 30000 ms from now and then every 30000 ms after, so refreshes
			// happen at 30 s, 60 s, 90 s and so on.
			mTimer = new Timer(); // allocate new timer
			Log.d("ActionBarAdHelper", "loadAdLayout() - Ad Refresh timer created");

			// schedule task to repeat every 30 seconds
			mTimer.schedule(new AdRefreshTimerTask(), new java.util.Date(System.currentTimeMillis() + 30000L), 30000L);
		}
		else
		{
			// ads disabled, so hide the placeholder

			View		v = null;

			if (mAdParentView != null)
				v = mAdParentView.findViewById(R.id.adplaceholder);
			else
				v = mCtx.findViewById(R.id.adplaceholder);

			if (v != null)
				v.setVisibility(View.GONE);
		}

	}

	/**
	 * The timer keeps running, but the handler skips reloads from then on because mAdViewGroup
	 * becomes null.
	 */
	public void removeAdLayout()
	{
		Log.d("ActionBarAdHelper", "Remove Ad Banner.");
		if (mAdView != null)
		{
			mAdView.destroyView();
			mAdView = null;
		}

		if (mAdViewGroup != null)
		{
			mAdViewGroup.removeAllViews();
			mAdViewGroup.setOnClickListener(null);
			mAdViewGroup = null;
		}
	}

	/**
	 * Does the same teardown as removeAdLayout and also stops the refresh timer.
	 */
	protected void onDestroy()
	{
		// Destroy the AdView.
		if (mAdView != null)
		{
			mAdView.destroyView();
			mAdView = null;
		}
		if (mAdViewGroup != null)
		{
			mAdViewGroup.removeAllViews();
			mAdViewGroup.setOnClickListener(null);
			mAdViewGroup = null;
		}

		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			Log.d("ActionBarAdHelper", "onDestroy() - Ad Refresh timer cleared");
		}
	}

	/**
	 * onResume restarts the timer when an ad container was loaded.
	 */
	protected void onPause()
	{
		// Setting mTimer to null here is what lets onResume start a fresh timer.
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			Log.d("ActionBarAdHelper", "onPause - Ad Refresh timer cleared");
		}
	}

    public void setAirportCode(String airportCode)
    {
        mAirportCode = airportCode;
    }

	protected void onResume()
	{
		if (mAirportCode != null)
		{
			if (!mAirportCode.equals(""))
			{
			}
		}
		// Both checks are needed: without a container there is nothing to refresh, and an existing
		// timer means repeated resumes do not stack timers. The first refresh comes 30 s after
		// resume.
		if (mAdViewGroup != null && mTimer == null)
		{
			mTimer = new Timer();
			mTimer.schedule(new AdRefreshTimerTask(), 30000L, 30000L);
		}
	}

	/**
	 * Callers may change the returned map, because it is never shared.
	 */
	public Map<String,String> getDfpTargetingParameters()
	{
	    // a new map each time with the page ID
	    Map<String,String> thisDfpKeywordMap = new HashMap<String,String>();
	    thisDfpKeywordMap.put("pageid", "OTH");

	    return thisDfpKeywordMap;
	}

	// Timer task for ad refresh.
	private class AdRefreshTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			android.util.Log.d("AdRefreshTimerTask", "run() - executing ad refresh");

			// The task runs on the Timer's own thread, so the reload is passed to the main-looper
			// handler instead of touching views here.
			mTimerHandler.sendEmptyMessage(0);
		}
	}

	// Handler for timer-triggered ad refresh.
	private final Handler mTimerHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Skips the reload once removeAdLayout or onDestroy has cleared the container, and
			// also when ads were turned off after loading.
			if (mAdViewGroup != null)
			{
				// Check the pref setting
				SharedPreferencesUtil sp = new SharedPreferencesUtil(mCtx);
				boolean enableAds = sp.isAdsEnabled();
				if (enableAds)
				{
					AdRequest adRequest = new AdRequest(mCtx);
					mAdView.loadAd(adRequest);
				}
			}
		}
	};
}
