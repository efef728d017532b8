/*
 * Creates a JumpTap banner view from the publisher, spot and site ids in the app's resources,
 * places it in the given container and asks it for an ad. It registers itself as the ad view's
 * listener, and each callback only writes a debug log line.
 */
package com.belnovia.fvlad;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;

public class JumpTapAd implements JtAdViewListener
{
	private Context mCtx = null;
	private JtAdView mAdView = null;
	private ViewGroup mAdViewGroup = null;
	private RelativeLayout.LayoutParams mAdLayoutParams = null;

	/**
	 * adGroup and adLayoutParams may be null. In that case the view is built but is neither
	 * attached nor asked to load an ad.
	 */
	public JumpTapAd(Context ctx, ViewGroup adGroup, RelativeLayout.LayoutParams adLayoutParams)
	{

		mCtx = ctx;
		mAdViewGroup = adGroup;
		mAdLayoutParams = adLayoutParams;
		
		// Set up a stand alone ad.
		JtAdWidgetSettings settings = JtAdWidgetSettingsFactory.createWidgetSettings();
		settings.setPublisherId(mCtx.getString(R.string.jumptap_publisherid));
		// The spot and site ids are resource ids that Util picks for the context. They are
		// resolved to strings here.
		settings.setSpotId(mCtx.getString(Util.getJumpTapAdSpotId(mCtx)));
		settings.setSiteId(mCtx.getString(Util.getJumpTapSiteId(mCtx)));
		
		// Any exception from building or attaching the view is printed and swallowed, so
		// construction never fails. mAdView stays null if the JtAdView constructor threw.
		try
		{
			mAdView = new JtAdView(mCtx, settings);
			mAdView.setAdViewListener(this);
			
			if(mAdViewGroup != null && mAdLayoutParams != null)
			{
				// Clearing the container first leaves this banner as its only child, replacing any
				// earlier ad.
				mAdViewGroup.removeAllViews();
				mAdViewGroup.addView(mAdView, mAdLayoutParams);
				// The ad is requested only after the view has been added to the container.
				mAdView.refreshAd();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The error is logged without its index or return code, and no retry or fallback follows.
	 */
	@Override
	public void onAdError(JtAdView view, int index, int returnCode)
	{
		Log.d("JumpTapAd", "onAdError()");
	}

	@Override
	public void onBannerClicked(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onBannerClicked()");
	}

	@Override
	public void onBeginAdInteraction(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onBeginAdInteraction()");
	}

	@Override
	public void onContract(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onContract()");
	}

	@Override
	public void onEndAdInteraction(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onEndAdInteraction()");
	}

	@Override
	public void onExpand(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onExpand()");
	}

	@Override
	public void onFocusChange(JtAdView view, int index, boolean status)
	{
		Log.d("JumpTapAd", "onFocusChange()");
	}

	@Override
	public void onHide(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onHide()");
	}

	@Override
	public void onInterstitialDismissed(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onInterstitialDismissed()");
	}

	@Override
	public void onLaunchActivity(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onLaunchActivity()");
	}

	@Override
	public void onNewAd(JtAdView view, int index, String advertiserName)
	{
		Log.d("JumpTapAd", "onNewAd()");
	}

	@Override
	public void onNoAdFound(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onNoAdFound()");
	}

	@Override
	public void onReturnFromActivity(JtAdView view, int index)
	{
		Log.d("JumpTapAd", "onReturnFromActivity()");
	}
}
