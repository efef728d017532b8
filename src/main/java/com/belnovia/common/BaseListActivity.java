/*
 * Base for list screens that manages its own banner ad instead of using an ActionBarAdHelper. When
 * ads are enabled in preferences, loadAdLayout puts a 320x50 banner into the view with id ad and
 * starts a Timer whose task posts to a main-looper Handler every 30 s. The handler then requests a
 * fresh ad on the UI thread. onPause cancels the timer, onResume restarts it, and onDestroy tears
 * down the banner, the container and the timer. Keys are swallowed between onSaveInstanceState and
 * the next onResume, and a back press while a web view taller than 200 px is tracked rebuilds the
 * ad area.
 */
package com.belnovia.common;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.flightview.R;
import com.belnovia.userdb.SyncManager;
import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.BannerAd;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseListActivity extends ListActivity {
    private Context mCtx = null;
    private ViewGroup mAdViewGroup = null;
    private RelativeLayout.LayoutParams mAdLayoutParams = null;
    private BannerAd mAdView = null;
    private WebView mWebView = null;
    /**
     * True from onSaveInstanceState until onResume; while it is true, onKeyDown consumes every key
     * it does not handle itself.
     */
    private boolean mOnSaveInstanceStateCalled = false;
    private Timer mTimer = null;
    /**
     * Milliseconds, used both as the delay before the first refresh and as the repeat period.
     */
    private static final int AD_REFRESH_TIMER_PERIOD = 30000;     //Fetch new ad every 30 seconds

    public BaseListActivity() {
        mCtx = this;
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
        // A back key-down while a tracked web view is taller than 200 px empties the ad container,
        // forgets the web view and reloads the banner, consuming the key.
        if (mWebView != null && mWebView.getHeight() > 200 && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            mAdViewGroup.removeAllViews();
            mAdViewGroup.requestLayout();
            mWebView = null;
            loadAdLayout();
            return true;
        } else {
            if (!mOnSaveInstanceStateCalled) {
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        }
    }


    protected void loadAdLayout() {
        // Delegates with a null page name.
        loadAdLayout(null);
    }

    protected void loadAdLayout(String pageName) {
        if (new SharedPreferencesUtil(mCtx).isAdsEnabled()) {
            // Any running refresh timer is cancelled first, so repeated loads never leave two
            // timers firing.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }

            mAdViewGroup = (ViewGroup) findViewById(R.id.ad);
            // Without an ad container, fresh params are made but no banner is created; the timer
            // below still starts, and its handler does nothing while the container is null.
            if (mAdViewGroup == null) {
                mAdLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                // The cast assumes the container sits in a RelativeLayout; its params are reused
                // and forced to full width and wrap-content height.
                mAdLayoutParams = (RelativeLayout.LayoutParams) mAdViewGroup.getLayoutParams();
                mAdLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mAdLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (mAdViewGroup != null) {
                // Create an ad.
                mAdView = new BannerAd(this);
                mAdView.setAdSize(AdSize.BANNER_320_50);
                mAdView.setBannerAdListener(new AdMobAdListener(mAdViewGroup, mAdView, mAdLayoutParams, mCtx));

                AdRequest adRequest = new AdRequest(mCtx);
                mAdView.loadAd(adRequest);
            }

            mTimer = new Timer();
            AdRefreshTimerTask adRefreshTimerTask = new AdRefreshTimerTask();

            // The first refresh comes at now + 30000 ms, and later ones every 30000 ms after that.
            Date firstRefresh = new Date(System.currentTimeMillis() + AD_REFRESH_TIMER_PERIOD);
            mTimer.schedule(adRefreshTimerTask, firstRefresh, AD_REFRESH_TIMER_PERIOD);
        }
    }

    private class AdRefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d("BaseActivity", "AdRefreshTimerTask.run()");
            // Timer threads must not touch views, so the task only posts an empty message, and the
            // Handler does the ad load on the main looper.
            mTimerHandler.sendEmptyMessage(0);
        }
    }

    /**
     *  Handles the ad refresh messages sent by the timer.
     */
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The ad preference is checked again on each refresh, so turning ads off stops new
            // requests while the timer keeps running.
            if (mAdViewGroup != null) {     //if there's no ad view, don't fetch new ads
                if (new SharedPreferencesUtil(mCtx).isAdsEnabled()) {

                    AdRequest adRequest = new AdRequest(mCtx);

                    mAdView.loadAd(adRequest);
                }
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();

        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onDestroy() {

        // Tears down the banner, then the container, then the timer, before the framework destroy.
        if (mAdView != null) {
            mAdView.destroyView();
            mAdView = null;
        }

        if (mAdViewGroup != null) {
            mAdViewGroup.removeAllViews();
            mAdViewGroup.setOnClickListener(null);
            mAdViewGroup = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        if(mAdView!=null) {
            mAdView.setOnClickListener(null);
            mAdView.destroyView();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pausing stops refreshes. onResume restarts them through loadAdLayout when a tall web
        // view is present, or otherwise reschedules the timer when an ad container was loaded.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        new SyncManager(mCtx, false);

        // Resetting the flag lets keys reach the framework again after the activity returns to the
        // foreground.
        mOnSaveInstanceStateCalled = false;

        if (mWebView != null && mWebView.getHeight() > 200) {
            loadAdLayout();
        } else if (mAdViewGroup != null && mTimer == null) {
            mTimer = new Timer();
            // Uses a 30000 ms delay rather than a Date, so the first refresh comes one full period
            // after resuming.
            mTimer.schedule(new AdRefreshTimerTask(), AD_REFRESH_TIMER_PERIOD, AD_REFRESH_TIMER_PERIOD);
        }

        super.onResume();
    }

    /**
     * Detaches the drawable's callback and clears the image so the drawable keeps no reference to
     * the view; a missing view or drawable is skipped.
     */
    public void clearDrawableCallback(int drawableResourceId) {
        ImageView imageControl = (ImageView) findViewById(drawableResourceId);

        if (imageControl != null) {
            Drawable imageDrawable = imageControl.getDrawable();

            if (imageDrawable != null) {
                imageDrawable.setCallback(null);
            }
            imageControl.setImageDrawable(null);
        }
    }

    /**
     * Returns a new map on each call holding only pageid=OTH; subclasses can override it for
     * page-specific targeting.
     */
    public Map<String, String> getDfpTargetingParameters() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("pageid", "OTH");
        return hashMap;
    }

}
