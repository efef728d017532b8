/*
 * Lists six help topics and opens HelpScreen for the tapped one, passing the topic's title string
 * as the "type" extra, which HelpScreen matches back to a topic. The ad layout is loaded with a
 * fixed "pageid" targeting value of "OTH".
 */
package com.belnovia.flightview_free;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.phone.FlightViewPhoneActivity;

import java.util.HashMap;
import java.util.Map;

public class Help extends BaseSherlockActivity implements AdapterView.OnItemClickListener {
	ArrayAdapter<String> mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.options);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		mAdapter.add(getString(R.string.flighttrackingtips));
		mAdapter.add(getString(R.string.itinerarymanagementtips));
		mAdapter.add(getString(R.string.flightstatusvalues));
		mAdapter.add(getString(R.string.flighttrackingterms));
		mAdapter.add(getString(R.string.faadelaystatusvalues));
		mAdapter.add(getString(R.string.frequentlyaskedquestions));
		
		ListView lv = (ListView) findViewById(R.id.options_list);
		if (lv != null) {
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(this);
			
			TextView blankfooter = new TextView(this);
			// The blank footer is added as not selectable, so taps on it never reach onItemClick.
			lv.addFooterView(blankfooter, null, false);
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			setupActionBar(ab, "Help", true, true);
		}

		// mAdHelper is inherited from the base activity and receives the targeting map built
		// below.
		mAdHelper.loadAdLayout(getDfpTargetingParameters());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The list has no header, so the click position indexes straight into the adapter's
		// titles.
		String item = mAdapter.getItem(position);
		
		Intent i = new Intent(this, HelpScreen.class);
		i.putExtra("type", item);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
    	if (!result) {
        	result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }

    /**
     * A new map is built on each call, so callers may change it without side effects here.
     */
    public Map<String, String> getDfpTargetingParameters() {
    	HashMap<String, String> res = new HashMap<String, String>();
    	res.put("pageid", "OTH");
    	return res;
    }
}
