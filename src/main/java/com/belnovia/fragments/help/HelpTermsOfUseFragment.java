package com.belnovia.fragments.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;

// Terms of Use fragment.
public class HelpTermsOfUseFragment extends SherlockFragment
{
    /**
     * Tag under which the host identifies this fragment.
     */
    public static final String TAG = "help_termsofuse";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_help_termsofuse, container, false);

		WebView terms = (WebView) v.findViewById(R.id.terms);
		// Enable running Javascript
		terms.getSettings().setJavaScriptEnabled(true);
		// Clear the Web content cache.
		Util.clearWebViewCache(getActivity(), terms);
		// The terms page is a bundled asset, so it loads without a network connection.
		terms.loadUrl("file:///android_asset/terms_tablet.html");
		// Makes the background of the web view transparent.
		terms.setBackgroundColor(0x00000000);
		// Set the text size to "Smaller"
		terms.getSettings().setTextSize(WebSettings.TextSize.SMALLER);

		return v;
	}
}
