/*
 * Shows an about page in a WebView with JavaScript on and its cache cleared first. It picks one of
 * two bundled HTML assets from market and device checks, then sizes the text for tablet or phone.
 */
package com.belnovia.fragments.options;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;

public class OptionsAbout3BeamFragment extends SherlockFragment 
{
	public static final String TAG = "options_about_3beam";
	public static final String HELPTEXT_ID = "helptextid";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_options_about_3beam, container, false);
		WebView terms = (WebView) v.findViewById(R.id.about_3beam_view);

		terms.getSettings().setJavaScriptEnabled(true);
		Util.clearWebViewCache(getActivity(), terms);
		
		// The page with links loads only when the market value is not 2 and isNook is false; if
		// either check fails, the page without links loads.
		if (Util.getMarket(getActivity()) != 2 && !Util.isNook())
		{
			terms.loadUrl("file:///android_asset/about_3beam_market_tablet.html");
		}
		else
		{
			terms.loadUrl("file:///android_asset/about_3beam_nolinks_tablet.html");
		}
		
		// Color 0 is fully transparent, so the layout behind the page shows through.
		terms.setBackgroundColor(0);
		// Set Text Size
		if (Util.isTablet(getActivity())) {
			terms.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		} else {
			terms.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
		}

		
		return v;
	}
}
