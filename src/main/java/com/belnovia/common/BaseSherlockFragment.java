/*
 * Base fragment that builds an ActionBarAdHelper for its host activity in onAttach, passes
 * lifecycle and key events to it, and makes refresh timers through Util. createSyncTimer starts
 * from the last recorded sync time, or from now if there is none. Its interval is three minutes
 * unless the preferences hold a non-empty cookie, in which case the interval comes from the stored
 * auto-sync seconds. Every method that uses mAdHelper or mCtx relies on onAttach having run first,
 * since both are null until then.
 */
package com.belnovia.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.Util;
import com.belnovia.userdb.SyncManager;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BaseSherlockFragment extends SherlockFragment {
	protected ActionBarAdHelper mAdHelper = null;
	private Context mCtx = null;
	
	@Override
	public void onAttach(Activity activity) {	
		// The helper and the context both come from the activity passed in, so they match the
		// fragment's current host.
		mAdHelper = new ActionBarAdHelper(activity);
		mCtx = activity;
		
		super.onAttach(activity);	
	}

	protected Timer createRefreshTimer(TimerTask task, 
										Date lastDidRefresh){
		
		return Util.createRefreshTimer(task, lastDidRefresh);
	}
	
	protected Timer createRefreshTimer(TimerTask task, 
										Date lastDidRefresh,
										long refreshInterval){
		
		return Util.createRefreshTimer(task, lastDidRefresh, refreshInterval);
	}
	
	protected Timer createSyncTimer(TimerTask task, String logTag) {
		Date lastCalledDate = SyncManager.getLastSyncCalled();
		// A null result means no sync has been recorded, so the timer is based on the current
		// time.
		if (lastCalledDate == null) {
			lastCalledDate = new Date();
			Log.d(logTag, "SYNC: Creating sync timer starting at current time: " + lastCalledDate);
		} else {
			Log.d(logTag, "SYNC: Creating sync timer starting at last sync time: " + lastCalledDate);
		}
	
		// 3 × 60 × 1000 gives 180000 ms, the default when there is no cookie.
		long refreshInterval = (long)(3*60*1000); //milliseconds

		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		if (prefs.mCookie != null && !prefs.mCookie.equals("")) {
			// Seconds are turned into milliseconds; for example, 300 stored seconds gives 300000
			// ms.
			refreshInterval = prefs.mItinAutoSyncSeconds * 1000;
		}
		
		return createRefreshTimer(task, lastCalledDate, refreshInterval);
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("BaseSherlockFragment", "onKeyDown, event.getAction()=" + event.getAction());
		// The ad helper's result is returned directly; this method does not fall back to any other
		// handling.
		return mAdHelper.onKeyDown(keyCode, event);
	}

	protected void loadAdLayout() {
		mAdHelper.loadAdLayout();
	}
	
	
	protected void loadAdLayout(Map<String, String> aTargetingParams) {
		mAdHelper.loadAdLayout(aTargetingParams);
	}
	
	
	public void loadAdLayout(Map<String, String> aTargetingParams, boolean aIsTablet) {
		mAdHelper.loadAdLayout(aTargetingParams, aIsTablet);
	}
	
	@Override
	public void onDestroy() {
		mAdHelper.onDestroy();
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		mAdHelper.onPause();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// The ad helper resumes before the SyncManager is created and before super.onResume.
		mAdHelper.onResume();
		@SuppressWarnings("unused")
		SyncManager syncer = new SyncManager(mCtx, false);
		
		super.onResume();
	}
}
