/*
 * Shows a four-entry help menu and sends each tap either to an in-app web page or to a feedback
 * dialog. onCreate fills a string adapter with localized titles and attaches it, with this
 * activity as click listener, to the list. onItemClick then works from both the tapped position
 * and the title text, so the order of the adds and the strings compared there must stay in step.
 * Toolbar items go through ActionBarHelper before default handling, and the activity also supplies
 * an analytics screen name and ad targeting values.
 */
package com.belnovia.flightview;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.analytics.FAUtil;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.view_utils.RatingUtil;

import java.util.HashMap;
import java.util.Map;

public class Help extends BaseAppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Holds the menu titles in display order; onItemClick reads both its count and its items, so
	 * it must be filled before any click arrives.
	 */
	ArrayAdapter<String> mAdapter = null;
	View helpView;

	protected void onCreate(Bundle savedInstanceState) {
	    /** 
	     * Call the super implementation of onCreate.
	     */

		super.onCreate(savedInstanceState);

	    /** 
	     * Use the options layout an interface. 
	     */
		
		setContentView(R.layout.options);

		
		// Order matters: index 3 must stay the feedback entry that onItemClick tests by position,
		// while the first three are matched by their title text.
		mAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1);
		mAdapter.add(getString(R.string.flighttrackingtips));
		mAdapter.add(getString(R.string.flightstatusterms));
        mAdapter.add(getString(R.string.frequentlyaskedquestions));
		mAdapter.add(getString(R.string.send_feedback));


		// Kept for onItemClick, which passes it to RatingUtil as the view the feedback dialog is
		// shown from.
		helpView = (View)findViewById(R.id.help_view);

		ListView listView = (ListView)findViewById(R.id.options_list);
		// The list is wired only when the layout has it; without options_list the screen shows no
		// clickable entries.
		if (null != listView) {
		   listView.setAdapter(mAdapter);
		   listView.setOnItemClickListener(this);
		}

		ActionBar ab = getSupportActionBar();
		if(ab != null)
				setupToolbar(ab, "Help and Support", true, true);

        getDfpTargetingParameters();
	}

	/** 
	 * This method is called when a list item is selected. 
	 */

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past the adapter count are ignored.
		if (position < mAdapter.getCount()) {
			// Send feedback is in position 3
            if (position == 3) {
                FAUtil.logEvent(this, "send_feedback");
                RatingUtil ratingUtil = new RatingUtil(this);
                ratingUtil.showRatingDialog(helpView, true);
            } else {
	            String title = mAdapter.getItem(position);
	            if(title == null)
	                return;

	            // Each web entry opens the WebView activity with the tapped title and a page
	            // address as extras; a title matching none of the three strings returns without
	            // starting anything.
	            Intent intent = new Intent(this, (Class<WebView>) WebView.class);
	            intent.putExtra("title", title);
	            if(title.equals(getString(R.string.flighttrackingtips))) {
	                intent.putExtra("url", "https://www.belnovia.com/mobile-apps/how-to.asp");
	            } else if (title.equals(getString(R.string.flightstatusterms))) {
	                intent.putExtra("url", "https://www.belnovia.com/mobile-apps/status-terms-explained.asp");
	            } else if (title.equals(getString(R.string.frequentlyaskedquestions))){
	                intent.putExtra("url", "https://www.belnovia.com/mobile-apps/faq.asp");
	            } else
	                return;
	            startActivity(intent);
            }
		}
	}

    protected void onResume() {
        super.onResume();


    }

    /**
     * This method is called only the first time a menu is displayed.
     */

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the options menu be shown.
        return (true);
    }

    /**
     * Called when an item in the menu is selected.
     */

    public boolean onOptionsItemSelected(MenuItem item) {
        // ActionBarHelper gets the item first, with FlightViewPhoneActivity as the class it is
        // given; only when it returns false does the default activity handling run.
        boolean retVal = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);

        if(!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Builds a new map on each call holding one entry, pageid set to OTH, for ad targeting.
     */
    public Map<String,String> getDfpTargetingParameters() {
        Map<String,String> targetingParameters = new HashMap<>();

        targetingParameters.put("pageid", "OTH");  // Others

        return(targetingParameters);
    }

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_help_menu);
    }


}
