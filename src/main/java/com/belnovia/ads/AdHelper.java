package com.belnovia.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.BannerAd;
import com.elviza.android.ads.BannerAdListener;
import com.elviza.android.ads.InterstitialAd;
import com.elviza.android.ads.InterstitialAdListener;

/**
 * Singleton helper that creates, loads and shows the Elviza interstitial and medium banner ads.
 * Not thread safe: call it on the main thread.
 */
public class AdHelper {
    private static String TAG = AdHelper.class.getSimpleName();

    private static final String INTERSTITIAL_PLACEMENT = "interstitial";
    // Medium banner placements are numbered by their position on the screen: medium_banner_1, ...
    private static final String MEDIUM_BANNER_PLACEMENT = "medium_banner_";

    // singleton instance
    private static AdHelper theInstance = null;

    // The interstitial being loaded; kept so the load callback can show it.
    private InterstitialAd mInterstitialAd = null;


    /**
     * Singleton method that returns singleton instance
     * @return singleton instance
     */
    public static AdHelper getInstance() {

        // cache instance to reduce allocation of short-term objects
        if (theInstance == null) {
            theInstance = new AdHelper();
        }

        return theInstance;
    }


    /**
     * Loads an interstitial and shows it as soon as it has loaded, unless the activity is
     * finishing by then. A later call replaces an interstitial that is still loading.
     *
     * @param activity the activity the ad is shown over
     */
    public void createLoadAndShowInterstitialAd(final Activity activity) {

        final InterstitialAd[] thisAd = new InterstitialAd[1];
        mInterstitialAd = new InterstitialAd(activity.getApplication(), new InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(String placement) {
                Log.d(TAG, "onInterstitialLoaded: " + placement);
                if (mInterstitialAd != null && mInterstitialAd == thisAd[0] && !activity.isFinishing()) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onInterstitialFailed(String placement, int reason) {
                Log.d(TAG, "onInterstitialFailed: " + placement + " reason: " + reason);
                if (mInterstitialAd == thisAd[0]) {
                    mInterstitialAd = null;
                }
            }

            @Override
            public void onInterstitialShown(String placement) {
                Log.d(TAG, "onInterstitialShown: " + placement);
            }

            @Override
            public void onInterstitialClicked(String placement) {
                Log.d(TAG, "onInterstitialClicked: " + placement);
            }

            @Override
            public void onInterstitialDismissed(String placement) {
                Log.d(TAG, "onInterstitialDismissed: " + placement);
                if (mInterstitialAd == thisAd[0]) {
                    mInterstitialAd = null;
                }
            }
        });

        thisAd[0] = mInterstitialAd;
        mInterstitialAd.loadAd(new AdRequest(activity), INTERSTITIAL_PLACEMENT);
    }


    /**
     * Loads a 300x250 banner and puts it into the container once it has loaded. Until then, and
     * when no ad is found, the container keeps what it holds.
     *
     * @param activity the activity showing the banner
     * @param adContainer the view group the banner goes into
     * @param position position of the banner on the screen, 1 for the first
     */
    public void createLoadMediumBannerAd(Activity activity, final ViewGroup adContainer, int position) {

        final BannerAd bannerAd = new BannerAd(activity);
        bannerAd.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        bannerAd.setBannerAdListener(new BannerAdListener() {
            @Override
            public void onBannerAdLoaded(View ad, String placement) {
                Log.d(TAG, "onBannerAdLoaded: " + placement);
                // Existing children are cleared first, so repeated loads never stack banners.
                adContainer.removeAllViews();
                adContainer.addView(bannerAd);
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdFailed(View ad, String placement, int errorCode) {
                Log.d(TAG, "onBannerAdFailed: " + placement + " errorCode: " + errorCode);
            }

            @Override
            public void onBannerAdClicked(View ad, String placement) {
            }

            @Override
            public void onBannerAdClosed(View ad, String placement) {
            }
        });

        bannerAd.loadAd(new AdRequest(activity), MEDIUM_BANNER_PLACEMENT + position);
    }
}
