/*
 * Shows a refreshing ad banner inside a status-bar fragment. onResume starts a Timer whose task
 * fires at once and then every 30 seconds; each tick posts to mTimerHandler, which calls
 * loadAd(null). loadAd merges location values with caller parameters and the WebView user agent,
 * and starts a DFPQuery paired with a fresh DFPHandler. When that handler gets a message, it reads
 * its query's JSON and builds an AmazonAd or a TorrozaAd, or, with no JSON, an AdMob banner.
 * onPause stops the timer and clears queued messages on the query handlers and mFallbackHandler.
 */
package com.belnovia.fragments.statusbar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.common.AdMobAdListener;
import com.belnovia.common.LocationHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fvlad.AmazonAd;
import com.belnovia.fvlad.DFPJSONResponse;
import com.belnovia.fvlad.DFPQuery;
import com.belnovia.fvlad.TorrozaAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusBarAdFragment extends SherlockFragment {

	public static final String TAG_1 = "statusbar_ad_1";
	public static final String TAG_2 = "statusbar_ad_2";
	
	// Instance id, passed in through the fragment arguments
	private int mInstance = 0;
	
	private Activity mActivity = null;
	private StatusBarAdListener mAdListener = null;
	
	private Context mCtx = null;
	/**
	 * Null until onCreateView; every ad path empties it before adding its own view, so at most one
	 * ad view is shown.
	 */
	private ViewGroup mAdViewGroup = null;
	/**
	 * Rebuilt on each loadAd as full width and wrap-content height, and shared by every ad view
	 * placed in the group.
	 */
	private RelativeLayout.LayoutParams mAdLayoutParams = null;
	private AdView mAdView = null;
	private AmazonAd mAmazonAd = null;
	private TorrozaAd mTorrozaAd = null;
	private WebView mWebView = null;
	private DFPQuery mDFPQuery = null;
	/**
	 * Non-null only between onResume and onPause.
	 */
	private Timer mTimer = null;
	/**
	 * Holds the last non-null params given to loadAd, so timer refreshes, which pass null, reuse
	 * them.
	 */
	private Map<String, String> mParams = null;
	
	// Keep a vector of these to tear down later
	Vector<DFPHandler> mDFPHandlers = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_statusbar_ad, container, false);
		mAdViewGroup = (ViewGroup)v.findViewById(R.id.ad);
		
		this.setHasOptionsMenu(true);
		
		// Read fragment arguments
		Bundle b = this.getArguments();
		// getInt returns 0 when the key is absent, so a bundle without "instanceId" leaves
		// instance 0.
		if (b != null) mInstance = b.getInt("instanceId");
		
		return v;
	}
	
	@Override
    public void onResume() {
		Log.d("StatusBarAdFragment", "onResume() called");
		// A timer left from an earlier resume is cancelled first, so two refresh loops never run
		// at once.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		
		// Set up ad refresh timer
		mTimer = new Timer();
		// Load an ad now, then refresh every 30 seconds
		mTimer.schedule(new AdRefreshTimerTask(), new Date(System.currentTimeMillis()), 30000);
		super.onResume();
    }
	
	@Override
    public void onPause() {
		Log.d("StatusBarAdFragment", "onPause() called");
		// Stopping the timer first means no new refresh ticks are scheduled while paused.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		// Cancel outstanding DFP handlers
		if (mDFPHandlers != null) {
			Iterator<DFPHandler> i = mDFPHandlers.iterator();
			while (i.hasNext()) {
				DFPHandler h = i.next();
				// Passing null removes every queued message for this handler, so a reply posted
				// but not yet handled is dropped; the handler itself stays in the vector.
				h.removeCallbacksAndMessages(null);
			}
		}
		mFallbackHandler.removeCallbacksAndMessages(null);
		super.onPause();
    }
	
	@Override
	public void onAttach(Activity activity) {
		// mCtx is the same object as the activity; the (Activity)mCtx casts in the handlers rely
		// on this.
		mActivity = activity;
		mCtx = mActivity;
		
        super.onAttach(activity);
    }
	
	public void loadAd(Map<String, String> params) {
		Log.d("AdMobAmazonTiming", "About to do DFP query");
		
		// Before onAttach sets mActivity, a call does nothing.
		if (mActivity != null) {
			LocationHelper l = LocationHelper.getInstance(mActivity);
			
			// Get DFP data
			Vector<String> keys = new Vector<String>();
			keys.add("lclaa");
			keys.add("subaa");
			keys.add("admarea");
			keys.add("cntry");
			// putAll runs after this, so a caller param with the same key as a location value
			// replaces it.
			Map<String, String> dfpDict = l.getMap(keys);
			
			// Example: the first call passes {"a":"1"}, which is stored; a later timer call passes
			// null, so {"a":"1"} is merged again. If no params were ever given, only the location
			// keys are sent.
			if (params != null) {
				dfpDict.putAll(params);
				mParams = params;
			} else if (mParams != null) {
				dfpDict.putAll(mParams);
			}
			
			mAdLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			// Fetch user agent string from web view library
			// TODO: do this in a background thread?
			WebView testWebView = new WebView(mCtx);
			// The user agent comes from a throwaway WebView that is destroyed right away; creating
			// it needs the main thread, which the timer path reaches through mTimerHandler.
			String uaString = testWebView.getSettings().getUserAgentString();
			testWebView.destroy();
			
			DFPHandler dfpHandler = new DFPHandler();
			// Registered so onPause can clear its queue; handleMessage removes it again.
			if (mDFPHandlers == null) mDFPHandlers = new Vector<DFPHandler>();
			mDFPHandlers.add(dfpHandler);
			mDFPQuery = new DFPQuery(dfpDict, dfpHandler, mActivity, mInstance, uaString);
			// mDFPQuery is replaced on every call, so each handler keeps its own query and reads
			// the response of the query that created it.
			dfpHandler.mQuery = mDFPQuery;
			
			Log.d("AdMobAmazonTiming", "Done with DFP query");
		}
	}
	
	/**
	 * Each callback only logs and defers to the base AdListener.
	 */
	public class StatusBarAdListener extends AdListener {

		@Override
		public void onAdOpened() {
			Log.d("StatusBarAdFragment", "AdListener.onAdOpened() called");
			super.onAdOpened();
		}

		@Override
		public void onAdClosed() {
			Log.d("StatusBarAdFragment", "AdListener.onAdClosed() called");
			super.onAdClosed();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			Log.d("StatusBarAdFragment", "AdListener.onFailedToLoad() called");
			super.onAdFailedToLoad(errorCode);
		}

		@Override
		public void onAdLeftApplication() {
			Log.d("StatusBarAdFragment", "AdListener.onAdLeftApplication() called");
			super.onAdLeftApplication();
		}

		@Override
		public void onAdLoaded() {
			Log.d("StatusBarAdFragment", "AdListener.onAdLoaded() called");
			super.onAdLoaded();
		}
	}
	
	// Handler for DFP query
	public class DFPHandler extends Handler {
		// The query this handler was created for
		DFPQuery mQuery = null;
		
		/**
		 * The message content is ignored; the result is read from mQuery.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (mDFPHandlers != null) {
				// The handler leaves the vector first, since it has now handled its reply.
				mDFPHandlers.remove(this);
			}
			DFPJSONResponse dfpJson = null;
			String html = null;
			// Read the response of the query this handler was created for.
			if (mQuery != null) {
				dfpJson = mQuery.getDfpJson();
			}
			if (html != null) {
				Log.d("DFPHandler", "html is not null");
				LocationHelper l = LocationHelper.getInstance(mCtx);
				Vector<String> keys = new Vector<String>();
				// Find all the tokens in the html
				Pattern p = Pattern.compile("\\$\\$(.+?)\\$\\$");
				Matcher m = p.matcher(html);
				while (m.find()) {
					keys.add(m.group(1));
				}
				Map<String, String> dfpDict = l.getMap(keys);
				
				// Set any found keys in the html
				for (int i = 0; i < keys.size(); i++) {
					String key = keys.elementAt(i);
					String val = dfpDict.get(key);
					if (val == null)
						val = "";
					key = "$$" + key + "$$";
					html = html.replace(key, val);
				}
				
				// Spawn WebView, load html
				mAdViewGroup.removeAllViews();
				mWebView = new WebView(mCtx);
				// Set non-changing properties of the web view
				mWebView.setLayoutParams(mAdLayoutParams);
				mWebView.setPadding(0, 0, 0, 0);
				mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				mWebView.getSettings().setJavaScriptEnabled(true);
				html = html.replace("%", "&#37;");
				mWebView.loadData(html, "text/html", null);
				
				// Add view to ad view group
				mAdViewGroup.addView(mWebView);
			} else if (dfpJson != null) {
				Log.d("DFPHandler", "dfpJson is non-null");
				// Only action "provider" with pid "amazon" or "torroza" replaces the ad. Any other
				// value leaves the current view untouched.
				if (dfpJson.action.equals("provider")) {
					// The mAdViewGroup null checks skip the swap when no view group exists.
					if (dfpJson.pid.equals("amazon")) {
						if (mAdViewGroup != null) {
							// The group is emptied before the provider object is built, because
							// that object is given the group to fill.
							mAdViewGroup.removeAllViews();
							mAmazonAd = new AmazonAd(mCtx, dfpJson.appid, mAdViewGroup, mAdLayoutParams, mFallbackHandler);
						}
					} else if (dfpJson.pid.equals("torroza")) {
						if (mAdViewGroup != null) {
							mAdViewGroup.removeAllViews();
							mTorrozaAd = new TorrozaAd(mCtx, dfpJson.dcn, mAdViewGroup, mAdLayoutParams, mFallbackHandler);
						}
					}
				}
			} else {
				// No JSON response: show a standard AdMob banner, following the same steps as
				// mFallbackHandler.
				Log.d("DFPHandler", "dfpJson is null");
				// Query failed, set a standard AdMob banner.
				if (mAdViewGroup != null) {
					// The previous banner is destroyed before it is replaced so its resources are
					// released.
					if (mAdView != null) mAdView.destroy();
					mAdViewGroup.removeAllViews();		
					// The cast relies on mCtx being the activity set in onAttach.
					mAdView = new AdView((Activity)mCtx);
					
					// The ad unit id is a string resource whose id Util.getAdMobMediationId
					// chooses.
					mAdView.setAdUnitId(mCtx.getString(Util.getAdMobMediationId(mCtx)));
					mAdView.setAdSize(AdSize.BANNER);
					
					mAdViewGroup.removeAllViews();
					mAdView.setAdListener(new AdMobAdListener());
					mAdViewGroup.addView(mAdView, mAdLayoutParams);
					
					// TODO: set ads to mobile gender / age?
					AdRequest adRequest = new AdRequest.Builder().build();
					
					mAdView.loadAd(adRequest);
				}
			}
		}
	};
	
	// The fallback handler runs on failure of any of the ad APIs
	private Handler mFallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("BaseActivity", "Fallback ad handler called");
			// Fall back to AdMob
			if (mAdViewGroup != null) {
				if (mAdView != null) mAdView.destroy();
				mAdViewGroup.removeAllViews();		
				mAdView = new AdView((Activity)mCtx);
				
				mAdView.setAdUnitId(mCtx.getString(Util.getAdMobMediationId(mCtx)));
				mAdView.setAdSize(AdSize.BANNER);
				
				mAdViewGroup.removeAllViews();
				mAdView.setAdListener(new AdMobAdListener());
				mAdViewGroup.addView(mAdView, mAdLayoutParams);
				
				// TODO: set ads to mobile gender / age?
				AdRequest adRequest = new AdRequest.Builder().build();
				
				mAdView.loadAd(adRequest);
			}
		}
	};
	
	/**
	 * Built with no Looper argument, this handler runs on the thread that constructed the
	 * fragment, so loadAd can create WebViews and touch views there instead of on the Timer
	 * thread.
	 */
	private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Fetch a new ad
			loadAd(null);
		}
	};
	
	// Timer code
	private class AdRefreshTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d("StatusBarAdFragment", "AdRefreshTimerTask.run()");

			// run() executes on the Timer's own thread; the message's what value 0 is not read by
			// the handler.
			mTimerHandler.sendEmptyMessage(0);
		}
	}
}
