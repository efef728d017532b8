/*
 * Inflates a static about layout and turns the web addresses and email addresses in its text view
 * into tappable links.
 */
package com.belnovia.fragments.options;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.R;

public class OptionsAboutFlightViewFragment extends SherlockFragment
{
	public static final String TAG = "options_about_flightview";
	public static final String HELPTEXT_ID = "helptextid";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_options_about_flightview, container, false);
		
		TextView about = (TextView) v.findViewById(R.id.about_flightview_view);
		// Linkify runs only when the layout has this view, so a layout without it still inflates
		// without error.
		if (about != null)
		{
			Linkify.addLinks(about, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		}
		
		return v;
	}
}
