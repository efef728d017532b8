/*
 * Shows the app's options menu as a list, and each tap opens the matching activity. The list's
 * strings come from one of two array resources, chosen by whether ads are enabled in
 * SharedPreferencesUtil. onItemClick maps the tapped row's position directly onto the constants
 * below. As a result, the order of entries in each array must match those constants. Each launch
 * also logs an analytics event, but only while the fragment is attached to an activity.
 */
package com.belnovia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belnovia.analytics.FAUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.flightview.AboutFlightView;
import com.belnovia.flightview.EliteUpgrade;
import com.belnovia.flightview.Help;
import com.belnovia.flightview.InviteActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Settings;
import com.belnovia.flightview.TrustedPartnersActivity;
import com.belnovia.flightview.Util;

import java.util.HashMap;
import java.util.Map;

public class Options extends Fragment implements AdapterView.OnItemClickListener, RecordableScreen
{
	/**
	 * Row positions in the options list. For example, a tap on the fourth row (position 3) is
	 * treated as ELITE.
	 */
	protected static final int HELP = 0;
	protected static final int SETTINGS = 1;
	protected static final int ABOUTFV = 2;
	protected static final int ELITE = 3;
	protected static final int INVITE = 4;
	protected static final int TRUSTED_PARTNERS = 5;
	
	protected AppCompatActivity mCtx = null;

	private static String TAG = "Options";
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View rootView = inflater.inflate(R.layout.options, container, false);

		View adView = rootView.findViewById(R.id.ad);
		// The ad view in this layout is hidden unconditionally.
		adView.setVisibility(View.GONE);
		

		mCtx = (AppCompatActivity) getActivity();
	    
		setHasOptionsMenu(true);

        ArrayAdapter<CharSequence> arrayAdapter = null;

        SharedPreferencesUtil sp = new SharedPreferencesUtil(this.getActivity());
        boolean showAds = sp.isAdsEnabled();

        // The ads-enabled list uses R.array.options and the other uses R.array.options_elite. Both
        // are indexed by the same position constants in onItemClick.
        if (showAds) {
            arrayAdapter = ArrayAdapter.createFromResource(mCtx, R.array.options,
                    R.layout.simple_list_item_1);
        } else {
            arrayAdapter = ArrayAdapter.createFromResource(mCtx, R.array.options_elite,
                    R.layout.simple_list_item_1);
        }

		ListView listView = rootView.findViewById(R.id.options_list);
		if (listView != null)
		{
			listView.setAdapter(arrayAdapter);
			listView.setOnItemClickListener(this);
		}
		
		return rootView;
    }

	/**
	 * Picks the target activity from the row position. A position that matches no constant leaves
	 * classToStart null, so nothing is launched.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Class classToStart = null;
		
		switch(position)
	    {
		    case HELP:
		    	classToStart = Help.class;
			    if (getActivity() != null) {FAUtil.logEvent(getActivity(), "options_help");}
		    	break;
		    	
		    case SETTINGS:
		    	classToStart = Settings.class;
			    if (getActivity() != null) {FAUtil.logEvent(getActivity(), "options_settings");}
		    	break;
		    	
		    case ABOUTFV:
		    	classToStart = AboutFlightView.class;
			    if (getActivity() != null) {FAUtil.logEvent(getActivity(), "options_about_flight_view");}
		    	break;
		    	
		    case ELITE:
		    	// The upgrade screen opens only when Util.isFree reports the free edition;
		    	// otherwise the tap does nothing and no event is logged.
		    	if (!Util.isFree(mCtx)){
		    		return;
		    	}
		    	classToStart = EliteUpgrade.class;
			    if (getActivity() != null) {FAUtil.logEvent(getActivity(), "options_elite");}
		    	break;
		    	
		    case INVITE:
		    	classToStart = InviteActivity.class;
			    if (getActivity() != null) {FAUtil.logEvent(getActivity(), "options_invite");}
		    	break;

			case TRUSTED_PARTNERS:
				classToStart = TrustedPartnersActivity.class;
				if (getActivity() != null) {FAUtil.logEvent(getActivity(), "options_trusted_partners");}
				break;
	    }
	    
	    if(classToStart != null)
	    {
		    Intent options = new Intent(mCtx, classToStart);
		    mCtx.startActivity(options);
	    }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
	    ActionBarHelper.showActionBarTitle(this, true);
	}

	/**
	 * Returns a fresh map holding only the page id "OTH" and logs it.
	 */
	public Map<String, String> getDfpTargetingParameters() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pageid", "OTH");
		Log.d(TAG, "DFP = " + params.toString());
		return params;
	}

	@Override
	public String getAnalyticsScreenName() {
		return this.getString(R.string.screen_options_main);
	}

	/**
	 * No per-hit details are reported for this screen.
	 */
	@Override
	public HitInfo getAnalyticsHitInfo() {
		return null;
	}
}
