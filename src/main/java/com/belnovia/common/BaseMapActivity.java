/*
 * Gives map screens a base that, when Util.isFree reports true, requests a targeted ad, shows it
 * and refreshes it, and releases ad views and timers across the life cycle. loadAdLayout builds
 * targeting values, toggles an optional placeholder view, starts a DFPQuery and restarts a
 * 30-second refresh timer; DFPHandler then shows HTML in a web view, an Amazon ad or an AdMob
 * banner. Timer ticks post to mTimerHandler, which reloads only while a web-view ad at most 200
 * pixels high is shown. createRefreshTimer is a separate factory that subclasses call for their
 * own periodic tasks, using REFRESH_INTERVAL.
 */
package com.belnovia.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fvlad.AmazonAd;
import com.belnovia.fvlad.DFPJSONResponse;
import com.belnovia.fvlad.DFPQuery;
import com.belnovia.userdb.SyncManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.MapActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles activity life-cycle and ads (and ad refresh). Derive
 * your class from this class to get these features.
 */
public abstract class BaseMapActivity extends MapActivity {
    /**
     * Set to this activity in the constructor so the inner handlers can use it as a Context or
     * cast it back to Activity.
     */
    private Context mCtx = null;
    /**
     * Container found under R.id.ad; while it is null, DFPHandler and the fallback handler show
     * nothing.
     */
    private ViewGroup mAdViewGroup = null;
    private RelativeLayout.LayoutParams mAdLayoutParams = null;
    private AdView mAdView = null;
    private AmazonAd mAmazonAd = null;
    private WebView mWebView = null;
    /**
     * Set once state has been saved and cleared in onResume; while set, onKeyDown swallows keys
     * other than the expanded-ad back press.
     */
    private boolean mOnSaveInstanceStateCalled = false;
    /**
     * Latest query; DFPHandler reads from this field, so a newer loadAdLayout replaces what a
     * pending reply will read.
     */
    private DFPQuery mDFPQuery = null;
    /**
     * Period in ms for timers from createRefreshTimer: 300000 ms is 5 minutes. It is static and
     * not final, so a change applies to every instance; the ad refresh does not use it.
     */
    protected static long REFRESH_INTERVAL = 300000;

    /** Base activity constructor */
    public BaseMapActivity() {
        mCtx = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mOnSaveInstanceStateCalled = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press while the web view is taller than 200 pixels closes the expanded ad: the
        // container is emptied, mWebView dropped, a new ad requested and the key consumed.
        if (mWebView != null && mWebView.getHeight() > 200 && keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            mAdViewGroup.removeAllViews();
            mAdViewGroup.requestLayout();

            mWebView = null;
            loadAdLayout();
        } else {
            // Other keys reach the framework only if state has not been saved since the last
            // onResume.
            if (!mOnSaveInstanceStateCalled) {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }

        return true;
    }

    /**
     * Loads the ad layout without an airport code.
     */
    protected void loadAdLayout() {
        loadAdLayout(null);
    }

    /**
     * This method handles ad retrieving and displaying. The activity layout
     * should contain a view named 'ad' that holds the ad. It also schedules
     * the ad refresh timer.
     * 
     * @param mLastAirportCode last known airport code
     */
    protected void loadAdLayout(String mLastAirportCode) {
        // Passes false, so any ad placeholder view is hidden.
        loadAdLayout(mLastAirportCode, false);
    }

    /**
     * When Util.isFree is false nothing happens; otherwise the old timer is cancelled before a new
     * one starts, keeping one timer across repeated calls.
     */
    public void loadAdLayout(String mLastAirportCode, boolean adjustForAdImage) {
        if (Util.isFree(this)) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
            mTimer = new Timer();
            // First tick at now + 30000 ms, then every 30000 ms with fixed delay.
            mTimer.schedule(new AdRefreshTimerTask(), new Date(System.currentTimeMillis() + 30 * 1000), // begin
                    30 * 1000 // repeat every 30 sec
            );

            mAdViewGroup = (ViewGroup) findViewById(R.id.ad);

            LocationHelper locationHelper = LocationHelper.getInstance(this);
            Vector<String> keys = new Vector<String>();

            keys.add("prog2");
            keys.add("lclaa");
            keys.add("subaa");
            keys.add("admarea");
            keys.add("cntry");
            // Five location keys are resolved through LocationHelper into the base targeting map.
            Map<String, String> dfpDict = locationHelper.getMap(keys);

            // Subclass parameters are added last, so a shared key takes the subclass value; by
            // default only pageid=OTH is added.
            dfpDict.putAll(getDfpTargetingParameters());

            // the ad uses the full width and wraps its content height
            mAdLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // R.id.adplaceholder, when present, is shown only if adjustForAdImage is true and
            // otherwise set to GONE so it takes no space.
            View adplaceholder = this.findViewById(R.id.adplaceholder);
            if (adplaceholder != null) {
                if (adjustForAdImage) {
                    adplaceholder.setVisibility(View.VISIBLE);
                } else {
                    adplaceholder.setVisibility(View.GONE);
                }
            }
            // A short-lived WebView is built only to read the default user agent, then destroyed
            // before the string goes to DFPQuery.
            WebView w = new WebView(mCtx);
            String uaString = w.getSettings().getUserAgentString();
            w.destroy();
            mDFPQuery = new DFPQuery(dfpDict, new DFPHandler(), this, 0, uaString);
            Log.d("AdMobAmazonTiming", "Done with DFP query");
        }
    }

    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        // Eliminates color banding
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onDestroy() {
        // Ad views are destroyed before the container is emptied, and each field is nulled so
        // later handler messages find nothing to act on.
        Util.clearDrawableCallback(this, R.id.airscape);
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        if (mAdViewGroup != null) {
            mAdViewGroup.removeAllViews();
            mAdViewGroup.setOnClickListener(null);
            mAdViewGroup = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Refresh stops here. onResume restarts it through loadAdLayout while an ad web view is
        // shown, which also collapses an expanded ad.
        Util.clearDrawableCallback(this, R.id.airscape);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // A SyncManager is constructed on every resume; the instance is not kept.
        new SyncManager(mCtx, false);

        mOnSaveInstanceStateCalled = false;
        if (mWebView != null) {
            loadAdLayout();
        }

        super.onResume();
    }

    /**
     * Builds and starts a timer for the caller's task with REFRESH_INTERVAL as the period; the
     * caller owns the returned timer and must cancel it, since nothing here keeps it.
     */
    protected Timer createRefreshTimer(TimerTask t, Date mLastUpdate) {
        Log.i("BaseActivity", "createRefreshTimer() - begin");
        Timer resultTimer = new Timer();
        Date startDate = new Date(System.currentTimeMillis() + REFRESH_INTERVAL);
        // A non-null, non-negative last update anchors the start: an update at time T gives a
        // first run at T + 300000 ms; if that moment has passed, Timer runs the task at once.
        if (mLastUpdate != null && mLastUpdate.getTime() >= 0) {
            startDate = new Date(mLastUpdate.getTime() + REFRESH_INTERVAL);
            Log.d("BaseActivity", "createTimer() - next refresh set based on last update time");
        }
        // A negative start, possible only with a negative REFRESH_INTERVAL or an overflowing sum,
        // falls back to now + REFRESH_INTERVAL.
        if (startDate.getTime() < 0) {
            startDate = new Date(System.currentTimeMillis() + REFRESH_INTERVAL);
            Log.d("BaseActivity", "createTimer() - next refresh set 5 min in future");
        }

        resultTimer.schedule(t, startDate, REFRESH_INTERVAL);

        Log.d("BaseActivity", "createTimer() - first refresh @: " + startDate);
        Log.i("BaseActivity", "createRefreshTimer() - end");
        return resultTimer;
    }

    /**
     * Retrieves additional parameters for DFP ad requests in key-value pairs.
     * The default implementation sets the page ID to OTH. Subclasses may
     * override this method to add their own parameters.
     * 
     * @return key-value pair dictionary representing additional arguments in an
     *         ad request
     */
    public Map<String, String> getDfpTargetingParameters() {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("pageid", "OTH");
        return res;
    }

    /**
     * Runs on the Timer's background thread, so it only posts message 0 to mTimerHandler.
     */
    private class AdRefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d("BaseActivity", "AdRefreshTimerTask.run()");
            mTimerHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Handed to AmazonAd; when messaged it replaces the container's content with an AdMob banner
     * using the unit id from Util.getAdMobMediationId.
     */
    private Handler mFallbackHandler = new Handler() {
        /**
         * Falls back to an AdMob banner.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d("BaseActivity", "Fallback ad handler called");
            if (mAdViewGroup != null) {
                mAdViewGroup.removeAllViews();
                mAdView = new AdView((Activity) mCtx);
                mAdView.setAdUnitId(mCtx.getString(Util.getAdMobMediationId(mCtx)));
                mAdView.setAdSize(AdSize.BANNER);
                mAdViewGroup.removeAllViews();
                mAdView.setAdListener(new AdMobAdListener());
                mAdViewGroup.addView(mAdView, mAdLayoutParams);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

        }
    };

    public class DFPHandler extends Handler {
        /**
         * This method is called once the DFP ad query completes
         */
        @Override
        public void handleMessage(Message msg) {
            // Exactly one branch runs: HTML wins over JSON, and with neither, or with no query, an
            // AdMob banner is shown.
            DFPJSONResponse dfpJson = null;
            String html = null;
            if (mDFPQuery != null) {
                html = mDFPQuery.getHtml();
                dfpJson = mDFPQuery.getDfpJson();
            }

            if (html != null) {
                Log.d("DFPHandler", "html is not null");

                LocationHelper locationHelper = LocationHelper.getInstance(mCtx);
                Vector<String> keys = new Vector<String>();
                // Placeholders look like $$name$$; the lazy group ends at the first closing $$, so
                // "$$a$$x$$b$$" yields a and b.
                Pattern p = Pattern.compile("\\$\\$(.+?)\\$\\$");
                Matcher m = p.matcher(html);
                while (m.find()) {
                    keys.add(m.group(1));
                }
                Map<String, String> dfpDict = locationHelper.getMap(keys);

                // Each placeholder becomes its looked-up value, or is removed when none exists:
                // with cntry mapped to "X", "c=$$cntry$$" becomes "c=X".
                for (int i = 0; i < keys.size(); i++) {

                    String variable = keys.elementAt(i);
                    String value = dfpDict.get(variable);
                    if (value == null) {
                        value = "";
                    }
                    variable = "$$" + variable + "$$";
                    html = html.replace(variable, value);
                }

                // show the ad in a new web view
                if (mAdViewGroup != null) {
                    mAdViewGroup.removeAllViews();
                    mWebView = Util.getDFPWebView(mCtx, mAdViewGroup, mAdLayoutParams);

                    // Percent signs become an HTML entity so loadData does not read them as URL
                    // escapes.
                    html = html.replace("%", "&#37;");
                    String baseUrl = mDFPQuery.getHtmlBaseUrl();

                    if (baseUrl == null) {
                        mWebView.loadData(html, "text/html", null);
                    } else {
                        mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", null, null);
                    }
                    mAdViewGroup.addView(mWebView);
                }
            } else if (dfpJson != null) {
                Log.d("DFPHandler", "dfpJson is not null");
                // Only a provider response naming amazon is acted on; other JSON leaves the
                // container unchanged.
                if (dfpJson.action.equals("provider") && dfpJson.pid.equals("amazon")) {
                    if (mAdViewGroup != null) {
                        mAdViewGroup.removeAllViews();
                        mAmazonAd = new AmazonAd(mCtx, dfpJson.appid, mAdViewGroup, mAdLayoutParams, mFallbackHandler);
                    }
                }
            } else {
                Log.d("DFPHandler", "dfpJson is null");
                // Clearing mWebView stops refresh ticks, the back-key collapse and the onResume
                // reload while the AdMob banner is shown.
                mWebView = null;
                if (mAdViewGroup != null) {
                    mAdViewGroup.removeAllViews();
                    mAdView = new AdView((Activity) mCtx);
                    mAdView.setAdUnitId(mCtx.getString(Util.getAdMobMediationId(mCtx)));
                    mAdView.setAdSize(AdSize.BANNER);
                    mAdViewGroup.removeAllViews();
                    mAdView.setAdListener(new AdMobAdListener());
                    mAdViewGroup.addView(mAdView, mAdLayoutParams);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                }
            }
        }
    }

    /**
     * Holds the ad refresh timer; null whenever onPause or onDestroy has stopped it.
     */
    private Timer mTimer = null;
    private Handler mTimerHandler = new Handler() {
        /**
         * Reloads the ad on each refresh tick unless the ad web view is
         * expanded.
         */
        @Override
        public void handleMessage(Message msg) {
            if (mWebView != null) {
                // Above 200 pixels the ad counts as expanded and is left in place instead of being
                // reloaded.
                if (mWebView.getHeight() <= 200) {
                    loadAdLayout();
                }
            }
        }
    };
}
