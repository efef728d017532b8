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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for screens with a banner in the view with id ad. In the free build a DFP query picks a DFP
 * HTML WebView, an Amazon ad or an AdMob banner, and a refresh timer runs every 30 seconds.
 */
public abstract class BaseActivity extends Activity {

    private Context mCtx = null;

    private ViewGroup mAdViewGroup = null;
    private RelativeLayout.LayoutParams mAdLayoutParams = null;

    /**
     * AdMob ad
     */
    private AdView mAdView = null;

    /**
     * Used during Amazon mediation
     */
    private AmazonAd mAmazonAd = null;

    /**
     * WebView showing the DFP ad
     */
    private WebView mWebView = null;

    /**
     * True from onSaveInstanceState until the next onResume. While it is true, onKeyDown consumes
     * keys instead of passing them to Activity.
     */
    private boolean mOnSaveInstanceStateCalled = false;

    private DFPQuery mDFPQuery = null;


    public BaseActivity() {

        mCtx = this;
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mOnSaveInstanceStateCalled = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //
        // special case when back button is pressed, have to run through the ad
        // load process again, but only need to do this while it's loaded,
        // because that puts the ad back to the 320x50 size
        //

        boolean handled = true;

        // Heights above 200 px count as an expanded ad, the same threshold the refresh handler
        // uses. A 50 dp banner at density 3.0 is 150 px, so it stays below.
        if ((mWebView != null) && (mWebView.getHeight() > 200) &&
            (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            mAdViewGroup.removeAllViews();

            mAdViewGroup.requestLayout();

            // Cleared so the refresh and resume checks ignore the removed view until DFPHandler
            // sets a new one.
            mWebView = null;

            loadAdLayout();
            handled = true;

        } else if (!mOnSaveInstanceStateCalled) {
            handled = super.onKeyDown(keyCode, event);

        }

        return handled;
    }



    protected void loadAdLayout() {
        loadAdLayout(null);
    }



    protected void loadAdLayout(HashMap<String, String> contentMap) {
        loadAdLayout(contentMap, false);
    }





    /**
     * Load in a DFP or AdMob banner
     */
    public void loadAdLayout(HashMap<String ,String> contentMap, boolean keepAdSize) {

        if (Util.isFree(this) == true) {

            // Cancel any earlier timer so only one refresh timer runs for this activity.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
            mTimer = new Timer();
            // The first refresh comes 30000 ms from now, then one every 30000 ms.
            mTimer.schedule(new AdRefreshTimerTask(), new Date(System.currentTimeMillis() + 30000L),
                30000L);

            mAdViewGroup = (ViewGroup)findViewById(R.id.ad);

            LocationHelper locationHelper = LocationHelper.getInstance(this);

            Vector<String> keyVector = new Vector<String>();
            keyVector.add("prog2");
            keyVector.add("lclaa");
            keyVector.add("subaa");
            keyVector.add("admarea");
            keyVector.add("cntry");


            Map<String, String> dfpDict = locationHelper.getMap(keyVector);

            // pass in the contentMap that activity wants to override
            if (contentMap != null) {
                // Activity values replace location values that have the same key.
                dfpDict.putAll(contentMap);
            }

            // do this last as it must override other values, and will only contain targeting parameters,
            // not actual content parameters
            Map<String, String> targetingParams = getDfpTargetingParameters();
            // Applied last, so targeting keys win over both location and contentMap values.
            dfpDict.putAll(targetingParams);


            // create new layout params object here
            mAdLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

            // if there is a view called 'adplaceholder', show it only when
            // a fixed ad size is wanted, otherwise hide it
            View adplaceholder = findViewById(R.id.adplaceholder);
            if (adplaceholder != null) {
                if (true == keepAdSize) {
                    adplaceholder.setVisibility(View.VISIBLE);
                } else {
                    adplaceholder.setVisibility(View.GONE);
                }
            }



            // Temporary WebView used only to read the default user agent
            WebView testWebView = new WebView(mCtx);
            String uaString = testWebView.getSettings().getUserAgentString();
            testWebView.destroy();


            mDFPQuery = new DFPQuery(dfpDict,
                // success handler
                new DFPHandler(),
                // context
                this,
                0,
                // user agent
                uaString);

            Log.d("AdMobAmazonTiming", "Done with DFP query");


        } else {
            // Paid build, so no ad is shown and no refresh timer is started.
            View adplaceholder = findViewById(R.id.adplaceholder);
            if (adplaceholder != null) {
                adplaceholder.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Passed to AmazonAd. Replaces the group's contents with an AdMob banner, running on the
     * thread that created the activity.
     */
    private Handler mFallbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Log.d("BaseActivity", "Fallback ad handler called");


            if (mAdViewGroup != null) {

                mAdViewGroup.removeAllViews();

                // A local variable, so the mAdView field is not assigned. The cast holds because
                // mCtx is this activity.
                AdView mAdView = new AdView((Activity)mCtx);
                mAdView.setAdUnitId(getString(Util.getAdMobMediationId(mCtx)));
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

        @Override
        public void handleMessage(Message msg) {

            DFPJSONResponse dfpJson = null;
            String html = null;

            if (mDFPQuery != null) {
                html = mDFPQuery.getHtml();
                dfpJson = mDFPQuery.getDfpJson();
            }

            if (html != null) {

                Log.d("DFPHandler", "html is not null");

                LocationHelper locationHelper = LocationHelper.getInstance(mCtx);

                Vector<String> keyVector = new Vector<String>();

                // collect the $$name$$ placeholders in the html
                Pattern p = Pattern.compile("\\$\\$(.+?)\\$\\$");
                Matcher m = p.matcher(html);

                while (m.find()) {

                    keyVector.add(m.group(1));

                }

                Map<String, String> dfpDict = locationHelper.getMap(keyVector);

                for (int i = 0; i < keyVector.size(); i++) {

                    String variable = keyVector.elementAt(i);
                    String value = dfpDict.get(variable);

                    // Unknown keys become empty text, so no $$name$$ placeholder is left in the
                    // page.
                    if (value == null) {
                        value = "";
                    }


                    variable = "$$" + variable + "$$";

                    html = html.replace(variable, value);

                }


                if (mAdViewGroup != null) {

                    mAdViewGroup.removeAllViews();

                    mWebView = Util.getDFPWebView(mCtx, mAdViewGroup, mAdLayoutParams);

                    // Done after substitution so substituted values are covered too. loadData
                    // reads '%' as the start of an escape; the HTML entity still renders as %.
                    html = html.replace("%", "&#37;");

                    String baseUrl = mDFPQuery.getHtmlBaseUrl();
                    if (baseUrl == null) {
                        mWebView.loadData(html, "text/html", null);
                    } else {
                        mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", null, null);
                    }

                    mAdViewGroup.addView(mWebView);

                    // Keeps the ad above its sibling views in the parent layout.
                    mAdViewGroup.getParent().bringChildToFront(mAdViewGroup);

                }



            } else if (dfpJson != null) {

                Log.d("DFPHandler", "dfpJson is not null");

                // Only the amazon provider action is handled; any other JSON leaves the current
                // views in place.
                if (dfpJson.action.equals("provider") && dfpJson.pid.equals("amazon")) {

                    if (mAdViewGroup != null) {

                        mAdViewGroup.removeAllViews();

                        mAmazonAd = new AmazonAd(mCtx, dfpJson.appid, mAdViewGroup, mAdLayoutParams, mFallbackHandler);
                    }

                }


            } else {

                // Neither HTML nor JSON came back, so fall back to an AdMob banner.
                Log.d("DFPHandler", "dfpJson is null");
                mWebView = null;

                if (mAdViewGroup != null) {

                    mAdViewGroup.removeAllViews();

                    AdView mAdView = new AdView((Activity)mCtx);
                    mAdView.setAdUnitId(getString(Util.getAdMobMediationId(mCtx)));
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



    public void onAttachedToWindow() {
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }



    @Override
    protected void onDestroy() {

        Util.clearDrawableCallback(this, R.id.airscape);


        if (mAdViewGroup != null) {

            // With the group nulled, DFPHandler and the fallback handler skip messages that arrive
            // after destroy.
            mAdViewGroup.removeAllViews();

            mAdViewGroup.setOnClickListener(null);
            mAdViewGroup = null;
        }

        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

        //
        // timer used to reload WebView if height is <= 200
        //
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }


        super.onDestroy();
    }



    @Override
    protected void onPause() {

        Util.clearDrawableCallback(this, R.id.airscape);

        //
        // timer used to reload WebView if height is <= 200
        //
        if (mTimer != null) {
            // Stops refreshing while paused. Only loadAdLayout creates a new timer, and onResume
            // calls it while an ad web view is shown.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }


        super.onPause();
    }




    @Override
    protected void onResume() {

        SyncManager x = new SyncManager(mCtx, false);

        // Lets onKeyDown pass keys to Activity again.
        mOnSaveInstanceStateCalled = false;


        //
        // reload the ad WebView, which restarts the refresh and brings
        // an expanded ad (taller than 200) back to the small height
        //
        if (mWebView != null) {

            loadAdLayout();

        }



        super.onResume();

    }







    protected Timer createRefreshTimer(TimerTask timerTask, Date lastUpdateTime) {
        return Util.createRefreshTimer(timerTask, lastUpdateTime);
    }



    private Timer mTimer = null;


    /**
     * Runs on the Timer's own thread, so it only posts to mTimerHandler, which runs on the thread
     * that created the activity.
     */
    private class AdRefreshTimerTask extends TimerTask {

        public void run() {

            Log.d("BaseActivity", "AdRefreshTimerTask.run()");
            mTimerHandler.sendEmptyMessage(0);
        }
    }


    /**
     * Handles timer when it goes off
     */
    private Handler mTimerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Refreshes only a banner-height DFP ad. An expanded ad is left open, and AdMob or
            // Amazon ads (mWebView null) are not reloaded here.
            if ((mWebView != null) && (mWebView.getHeight() <= 200)) {

                loadAdLayout();
            }
        }
    };


    /**
     * Returns a map that includes targeting parameters for DFP (this is the pageid),
     * but not the parameters used to identify the user.
     */
    public Map<String, String> getDfpTargetingParameters() {

        // Subclasses override this. Every entry here replaces any location or contentMap value
        // with the same key.
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("pageid", "OTH");
        return res;
    }
}
