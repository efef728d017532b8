/*
 * Fragment counterpart of the activity base. It creates its ActionBarAdHelper and captures the
 * context in onAttach, forwards pause, resume and destroy to the helper, and records the analytics
 * screen in onStart or onResume according to mRecordScreenBehavior. It has no skipAdActions
 * switch, so every ad call reaches the helper, and it does not report start or stop to analytics.
 * It also builds sync timers whose start follows the last sync and whose period depends on the
 * saved preferences.
 */
package com.belnovia.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.flightview.Util;
import com.belnovia.userdb.SyncManager;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BaseAppCompatFragment extends Fragment implements RecordableScreen {
    protected ActionBarAdHelper  mAdHelper = null;
    private Context mCtx = null;

    protected enum RecordScreenBehavior {
        ON_START,
        ON_RESUME,
        NEVER
    }

    /**
     * Defaults to ON_START; subclasses can move recording to onResume, or turn it off with NEVER.
     */
    protected BaseAppCompatFragment.RecordScreenBehavior mRecordScreenBehavior = BaseAppCompatFragment.RecordScreenBehavior.ON_START;

    /**
     * Consumed by the next onStart, which resets it to false after deciding whether to skip
     * recording.
     */
    protected boolean mSuppressScreenRecordOnNextStart = false;

    public void setSuppressScreenRecordOnStart(boolean suppress) {
        mSuppressScreenRecordOnNextStart = suppress;
    }

    @Override
    public void onAttach(Activity activity) {
        // The helper and the context come from onAttach, so the ad, key and sync methods depend on
        // the fragment having been attached first.
        mAdHelper = new ActionBarAdHelper(activity);
        mCtx = activity;
        super.onAttach(activity);
    }

    protected Timer createRefreshTimer(TimerTask refresher, Date secondRefreshDate) {

        return Util.createRefreshTimer(refresher, secondRefreshDate);
    }

    protected Timer createRefreshTimer(TimerTask refresher, Date secondRefreshDate, long intervalInMs) {

        return Util.createRefreshTimer(refresher, secondRefreshDate, intervalInMs);
    }

    protected Timer createSyncTimer(TimerTask refresher, String logtag)
    {
        Date lastSync = SyncManager.getLastSyncCalled();
        Date startTime;

        // Starts the timer at the last sync time when one is known, otherwise now, so periodic
        // syncs stay aligned with the previous sync.
        if (lastSync == null)
        {
            startTime = new Date();
            Log.d(logtag, "SYNC: Creating sync timer starting at current time: " + startTime);
        }
        else
        {
            Log.d(logtag, "SYNC: Creating sync timer starting at last sync time: " + lastSync);
            startTime = lastSync;
        }

        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        long interval;
        // A non-empty stored cookie selects the user's auto-sync period, converted from seconds to
        // milliseconds; otherwise the period is fixed at 180 * 1000 = 180000 ms.
        if (prefs.mCookie != null && !(prefs.mCookie.equals("")))
            interval = prefs.mItinAutoSyncSeconds * 1000;
        else
            interval = ((long)180) * 1000L;

        return createRefreshTimer(refresher, startTime, interval);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("BaseAppCompatFragment", "onKeyDown, event.getAction()=" + event.getAction());

        // This is not a Fragment callback: the hosting activity must call it, and the result is
        // only what the ad helper returns.
        return mAdHelper.onKeyDown(keyCode, event);
    }

    protected void loadAdLayout() {
        mAdHelper.loadAdLayout();
    }

    protected void loadAdLayout(Map<String, String> targetingParams) {
        mAdHelper.loadAdLayout(targetingParams);
    }

    public void loadAdLayout(Map<String, String> targetingParams, boolean newsAdvert) {
        mAdHelper.loadAdLayout(targetingParams, newsAdvert);
    }

    @Override
    public void onDestroy() {
        mAdHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        Log.d("BaseAppCompatFragment", "onStart:" + getClass().getName());
        if (mRecordScreenBehavior == RecordScreenBehavior.ON_START && !mSuppressScreenRecordOnNextStart) {
            AnalyticsUtil.getInstance(getActivity()).recordScreen(this);
        }
        mSuppressScreenRecordOnNextStart = false;

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("BaseAppCompatFragment", "onStop:" + getClass().getName());
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.d("BaseAppCompatFragment", "onPause:" + getClass().getName());
        mAdHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("BaseAppCompatFragment", "onResume:" + getClass().getName());
        if (mRecordScreenBehavior == RecordScreenBehavior.ON_RESUME) {
            AnalyticsUtil.getInstance(getActivity()).recordScreen(this);
        }

        mAdHelper.onResume();

        // Uses the context captured in onAttach; the ads resume before this runs, the reverse of
        // the activity's order.
        new SyncManager(mCtx, false);

        super.onResume();
    }


    @Override
    public String getAnalyticsScreenName() {
        // Both default to null; subclasses can override them for analytics.
        return null;
    }

    @Override
    public HitInfo getAnalyticsHitInfo() {
        return null;
    }

}
