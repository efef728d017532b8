package com.belnovia.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Used to fill AdMob ads with Amazon ads during mediation.
 */
public class AdMobAmazonCustomEvent implements CustomEventBanner, AdListener {

    public static final String TAG = "AdMobAmazonCustomEvent";


    /** banner listener passed in when AdMob calls requestBannerAd() */
    private CustomEventBannerListener mBannerListener = null;


    /**
     * Amazon ad
     */
    private AdLayout mAmazonAd = null;


    /**
     * This method starts the Amazon ad request.
     */
    public void requestBannerAd(CustomEventBannerListener listener, Activity activity,
                                String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
                                Object customEventExtra) {


        Log.d(TAG, "requestBannerAd called");

        Log.d("AdMobAmazonTiming", "start of requestBannerAd()");

        // serverParameter is the value AdMob mediation passes to this custom event, used here as
        // the Amazon app key.
        AdRegistration.setAppKey(serverParameter);
        mBannerListener = listener;

        // Always requests a 320x50 Amazon banner; the adSize argument is not used.
        mAmazonAd = new AdLayout(activity, com.amazon.device.ads.AdSize.SIZE_320x50);

        DisplayMetrics d = activity.getResources().getDisplayMetrics();
        // Converts 320x50 dp to pixels, and the cast truncates. At density 1.5 this is 480x75; at
        // 2.0 it is 640x100.
        mAmazonAd.setLayoutParams(new ViewGroup.LayoutParams(
            (int)(320.0 * d.density),
            (int)(50.0 * d.density)));

        // Set before loadAd so the load result comes back to this object.
        mAmazonAd.setListener(this);

        AdTargetingOptions ato = new AdTargetingOptions();
        ato.enableGeoLocation(true);

        // last Amazon call, this sets off the whole AdMob flow for Amazon
        Log.d("AdMobAmazonTiming", "About to call (Amazon) AdLayout.loadAd() (not manually adding sort of but not really)");
        // Returns before the ad is ready; the outcome arrives later in onAdLoaded or
        // onAdFailedToLoad.
        mAmazonAd.loadAd(ato);
        Log.d("AdMobAmazonTiming", "Returned from (Amazon) AdLayout.loadAd()");

    }


    /**
     * Not needed
     */
    public void destroy() {
        Log.d(TAG, "destroy called");
        Log.d("AdMobAmazonTiming", "destroy called");
    }

    /**
     * Not needed
     */
    public void onAdCollapsed(Ad arg0) {
        Log.d(TAG, "onAdCollapsed called");
        Log.d("AdMobAmazonTiming", "onAdCollapsed called");
    }

    /**
     * Not needed
     */
    public void onAdDismissed(Ad arg0) {
        Log.d(TAG, "onAdDismissed called");
        Log.d("AdMobAmazonTiming", "onAdDismissed called");
    }

    /**
     * Not needed
     */
    public void onAdExpanded(Ad arg0) {
        Log.d(TAG, "onAdExpanded called");
        Log.d("AdMobAmazonTiming", "onAdExpanded called");
    }

    /**
     * Signals the AdMob loader that the ad has failed to load
     */
    public void onAdFailedToLoad(Ad arg0, AdError arg1) {
        Log.d(TAG, "onAdFailedToLoad");
        Log.d("AdMobAmazonTiming", "onAdFailedToLoad: " + arg1.getMessage());
        // Null until requestBannerAd runs, so a callback arriving before that is dropped.
        if (mBannerListener != null) {
            mBannerListener.onFailedToReceiveAd();
        }
    }

    /**
     * Signals that Amazon ad has loaded and passes the loaded ad back to
     * AdMob to be shown.
     */
    public void onAdLoaded(Ad arg0, AdProperties arg1) {
        Log.d(TAG, "onAdLoaded called");
        Log.d("AdMobAmazonTiming", "onAdLoaded called");
        if (mBannerListener != null) {
            // Hands AdMob the AdLayout view itself, and AdMob shows it in its banner slot.
            mBannerListener.onReceivedAd(mAmazonAd);
        }
    }

}
