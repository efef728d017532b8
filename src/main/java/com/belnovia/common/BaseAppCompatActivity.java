/*
 * Base activity that ties each subclass's lifecycle to three shared services: an ActionBarAdHelper
 * that owns the ad layout, analytics screen recording, and a SyncManager constructed on every
 * resume. The constructor builds the helper and sets screen recording to ON_START. onCreate
 * registers a local-broadcast receiver for the subscription-success action, which strips the ad
 * layout, and onDestroy unregisters it. The load, pause, resume and destroy ad calls are skipped
 * while skipAdActions is true. Key presses go to the ad helper first, and are swallowed after
 * onSaveInstanceState until the next onResume clears the flag.
 */
package com.belnovia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.flightview.Util;
import com.belnovia.userdb.SyncManager;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAppCompatActivity extends AppCompatActivity implements RecordableScreen {
    /**
     * Set by onSaveInstanceState and cleared by onResume; while it is true, onKeyDown consumes any
     * key the ad helper leaves unhandled instead of passing it to the framework.
     */
    protected boolean mOnSaveInstanceStateCalled = false;
    protected ActionBarAdHelper mAdHelper = null;
    private Context mCtx = null;
    /**
     * When true, the ad load, pause, resume and destroy calls are skipped; the broadcast receiver
     * and onKeyDown still call the helper.
     */
    protected boolean skipAdActions = false;

    /**
     * Chooses which lifecycle callback records the screen: onStart acts on ON_START unless
     * suppressed, onResume acts on ON_RESUME, and NEVER matches neither.
     */
    public enum RecordScreenBehavior {
        ON_START,
        ON_RESUME,
        NEVER
    }

    protected RecordScreenBehavior mRecordScreenBehavior;

    /**
     * One-shot flag: onStart reads it and then always resets it to false, so it skips at most one
     * start-time recording.
     */
    protected boolean mSuppressScreenRecordOnNextStart;

    public void setSuppressScreenRecordOnNextStart(boolean suppress) {
        mSuppressScreenRecordOnNextStart = suppress;
    }

    /**
     * Runs on the subscription-success local broadcast and removes the ad layout without checking
     * skipAdActions.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdHelper.removeAdLayout();
        }
    };

    public BaseAppCompatActivity() {
        mCtx = this;

        // Built in the constructor, before onCreate, so the helper exists for every later
        // lifecycle and key callback.
        mAdHelper = new ActionBarAdHelper(BaseAppCompatActivity.this);
        mRecordScreenBehavior = RecordScreenBehavior.ON_START;
        mSuppressScreenRecordOnNextStart = false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the created activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(FVConstants.SUBSCRIPTION_SUCCESS));
    }

    protected void setupToolbar(ActionBar toolbar, String title, boolean titleEnabled, boolean homeFeatureEnabled) {
        toolbar.setDisplayUseLogoEnabled(true);
        // The title gets one leading space, so "Flights" is shown as " Flights"; a null title
        // leaves the current title unchanged.
        if (titleEnabled && null != title)
            toolbar.setTitle(" " + title);
        toolbar.setDisplayShowTitleEnabled(titleEnabled);
        toolbar.setDisplayHomeAsUpEnabled(homeFeatureEnabled);
    }

    protected Timer createRefreshTimer(TimerTask refresher, Date secondRefreshDate) {
        return Util.createRefreshTimer(refresher, secondRefreshDate);
    }

    /**
     * invoked when the activity may be temporarily destroyed, save the instance state here
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mOnSaveInstanceStateCalled = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The ad helper gets the key first. If it declines, the key goes to the framework unless
        // instance state was already saved; in that case the key is reported as handled, so no
        // default action runs after state saving.
        boolean handled = mAdHelper.onKeyDown(keyCode, event);
        if (!handled) {
            if (!mOnSaveInstanceStateCalled) {
                handled = super.onKeyDown(keyCode, event);
            } else {
                handled = true;
            }
        }
        return handled;
    }

    protected void loadAdLayout() {
        if (!skipAdActions) {
            mAdHelper.loadAdLayout();
        }
    }

    protected void loadAdLayout(Map<String, String> targetingParams) {
        if (!skipAdActions) {
            mAdHelper.loadAdLayout(targetingParams);
        }
    }

    public void loadAdLayout(Map<String, String> targetingParams, boolean newsAdvert) {
        if (!skipAdActions) {
            mAdHelper.loadAdLayout(targetingParams, newsAdvert);
        }
    }

    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();

        // Requests a 32-bit RGBA surface format for the window each time it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onDestroy() {
        Log.d("BaseAppCompatActivity", "onDestroy:" + getClass().getName());

        if (!skipAdActions) {
            mAdHelper.onDestroy();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.d("BaseAppCompatActivity", "onStart:" + getClass().getName());
        // Analytics is told of the start before the optional screen recording; onStop mirrors this
        // with onActivityStop.
        AnalyticsUtil.getInstance(this).onActivityStart();
        if (mRecordScreenBehavior == RecordScreenBehavior.ON_START && !mSuppressScreenRecordOnNextStart) {
            AnalyticsUtil.getInstance(this).recordScreen(this);
        }
        mSuppressScreenRecordOnNextStart = false;

        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("BaseAppCompatActivity", "onStop:" + getClass().getName());
        AnalyticsUtil.getInstance(this).onActivityStop();

        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d("BaseAppCompatActivity", "onPause:" + getClass().getName());

        if (!skipAdActions) {
            mAdHelper.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("BaseAppCompatActivity", "onResume:" + getClass().getName());
        if (mRecordScreenBehavior == RecordScreenBehavior.ON_RESUME) {
            AnalyticsUtil.getInstance(this).recordScreen(this);
        }

        // A new SyncManager is constructed on every resume with false as its second argument, and
        // the instance is not kept.
        new SyncManager(mCtx, false);

        // Clearing the flag here lets keys reach the framework again once the activity is back in
        // the foreground.
        mOnSaveInstanceStateCalled = false;

        if (!skipAdActions) {
            mAdHelper.onResume();
        }

        super.onResume();
    }

    @Override
    public String getAnalyticsScreenName() {
        // Both default to null; subclasses that record screens can override them to give analytics
        // a screen name and hit info.
        return null;
    }

    @Override
    public HitInfo getAnalyticsHitInfo() {
        return null;
    }

}
