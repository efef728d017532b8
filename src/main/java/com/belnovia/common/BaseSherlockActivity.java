/*
 * Base activity that hands ad work and key presses to an ActionBarAdHelper built in the
 * constructor, sets up the action bar and makes refresh timers through Util. It keeps one flag
 * between onSaveInstanceState and the next onResume; while that flag is set, key presses the ad
 * helper does not handle are consumed instead of reaching the superclass. Subclasses can set
 * skipAdActions so that ad loading, pause, resume and destroy skip the helper, but onKeyDown still
 * asks it first.
 */
package com.belnovia.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.userdb.SyncManager;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseSherlockActivity extends SherlockFragmentActivity {
	/**
	 * True from onSaveInstanceState until the next onResume; while true, onKeyDown returns true
	 * for any key the ad helper leaves unhandled.
	 */
	protected boolean mOnSaveInstanceStateCalled = false;
	protected ActionBarAdHelper mAdHelper = null;
	private Context mCtx = null;
	/**
	 * When true, the loadAdLayout overloads and the pause, resume and destroy hooks bypass
	 * mAdHelper; onKeyDown still calls it.
	 */
	protected boolean skipAdActions = false;
	

	public BaseSherlockActivity() {
		mCtx = this;
		
		// The helper exists from construction, before onCreate, so it is never null inside this
		// class.
		mAdHelper = new ActionBarAdHelper(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
	    super.onCreate(savedInstanceState);
	   
	    setTheme(R.style.AppTheme_Phone);
	}
	
	protected void setupActionBar(ActionBar actionBar, String title, boolean showTitle, boolean upEnabled) { 
		
		actionBar.setDisplayUseLogoEnabled(true);
		// A null title, or one that will not be shown, leaves the action bar's current title as it
		// is.
		if (showTitle && title != null)
			actionBar.setTitle(title);
		
		actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(upEnabled);
	}
	
	protected Timer createRefreshTimer(TimerTask task, 
										Date lastDidRefresh){
		
		return Util.createRefreshTimer(task, lastDidRefresh);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    mOnSaveInstanceStateCalled = true;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		
		// The ad helper sees every key first; if it returns true, the superclass is not called.
		retVal = mAdHelper.onKeyDown(keyCode, event);
		
		if (!retVal) {
			if (!mOnSaveInstanceStateCalled) {
				retVal = super.onKeyDown(keyCode, event);
			} else {
				// After state is saved, the key is reported as handled without passing it to the
				// superclass.
				retVal = true;
			}
		}

		return retVal;
	}

	protected void loadAdLayout() {
		if (!skipAdActions)
			mAdHelper.loadAdLayout();
	}
	
	
	protected void loadAdLayout(Map<String, String> aTargetingParams) {
		if (!skipAdActions)
			mAdHelper.loadAdLayout(aTargetingParams);
	}
	
	
	public void loadAdLayout(Map<String, String> aTargetingParams, boolean aIsTablet) {
		if (!skipAdActions)
			mAdHelper.loadAdLayout(aTargetingParams, aIsTablet);
	}
	
	
	@Override
	public void onAttachedToWindow() {
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onDestroy() {
		
		// The airscape drawable's callback is cleared in both onPause and onDestroy, before the ad
		// helper and super calls.
		Util.clearDrawableCallback(this, R.id.airscape);
		
		if (!skipAdActions)
			mAdHelper.onDestroy();
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		
		Util.clearDrawableCallback(this, R.id.airscape);
		
		if (!skipAdActions)
			mAdHelper.onPause();
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Only the construction matters here; the instance is not kept.
		@SuppressWarnings("unused")
		SyncManager syncer = new SyncManager(mCtx, false);
		
		// Clearing the flag lets unhandled keys reach the superclass again.
		mOnSaveInstanceStateCalled = false;
		
		if (!skipAdActions)
			mAdHelper.onResume();
		
		super.onResume();
	}
}
