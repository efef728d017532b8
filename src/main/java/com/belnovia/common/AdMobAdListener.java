/*
 * Receives banner ad callbacks for one container and attaches the banner only when an ad has
 * loaded. On load it empties the container, checks the ads-enabled preference again, adds the
 * banner with the given layout params, and gives the container a height of 50 dp if its height was
 * zero or less. Failures are logged only, and click and close events are ignored.
 */
package com.belnovia.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belnovia.fcm.SharedPreferencesUtil;
import com.elviza.android.ads.BannerAd;
import com.elviza.android.ads.BannerAdListener;

public class AdMobAdListener implements BannerAdListener
{
	private static String TAG = "AdMobAdListener";
	private Context mCtx = null;
	private ViewGroup mAdViewGroup = null;
	protected RelativeLayout.LayoutParams mAdLayoutParams = null;
	protected BannerAd mAdView = null;

	/**
	 * Leaves every field null, so a listener built this way only logs.
	 */
	public AdMobAdListener()
	{
		mAdViewGroup = null;
		mAdView = null;
		mAdLayoutParams = null;
	}

	public AdMobAdListener(ViewGroup thisAdViewGroup, BannerAd thisAdView, RelativeLayout.LayoutParams thisLayoutParams, Context ctx)
	{
		mAdViewGroup = thisAdViewGroup;
		mAdView = thisAdView;
		mAdLayoutParams = thisLayoutParams;
		mCtx = ctx;
	}

	@Override
	public void onBannerAdLoaded(View ad, String adPlacement)
	{
		Log.d(TAG, "Ad Received: " + adPlacement);

		if (mAdViewGroup != null && mAdView != null && mAdLayoutParams != null)
		{
			Log.d(TAG, "Adding adView now that we've received the ad.");

			// Removes any earlier child first, including this same banner from a previous load;
			// adding a view that still has a parent would throw.
			mAdViewGroup.removeAllViews();
			RelativeLayout.LayoutParams lp = mAdLayoutParams;
			SharedPreferencesUtil sp = new SharedPreferencesUtil(mCtx);
			boolean enableAds = sp.isAdsEnabled();

			// Ads may have been turned off since the request was made; in that case the container
			// stays empty.
			if (enableAds)
			{
				mAdViewGroup.addView(mAdView, lp);
				// We have an ad now so expand ad view height
				ViewGroup.LayoutParams mgr_lp = mAdViewGroup.getLayoutParams();

				// Set height of ad view group since it was probably set to 0 to
				// hide
				if (mgr_lp.height <= 0)
				{
					Log.d(TAG, "Old ad group height is " + Integer.toString(mgr_lp.height));
					// Converts 50 dp to pixels for the screen density, so 100 px at density 2.0.
					// The container's context must be an Activity or the cast fails.
					mgr_lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, ((Activity)mAdViewGroup.getContext()).getResources().getDisplayMetrics());
					Log.d(TAG, "New ad group height is " + Integer.toString(mgr_lp.height));
					mAdViewGroup.setLayoutParams(mgr_lp); // assign updated
															// layout param
				}
			}
		}
	}

	@Override
	public void onBannerAdFailed(View ad, String adPlacement, int errorCode)
	{
		// The container keeps whatever it showed before.
		Log.d(TAG, "Ad Failed: " + adPlacement);
	}

	@Override
	public void onBannerAdClicked(View ad, String adPlacement) { }

	@Override
	public void onBannerAdClosed(View ad, String adPlacement) { }
}
