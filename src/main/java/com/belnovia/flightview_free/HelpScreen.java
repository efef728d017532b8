/*
 * Shows one help topic inside a HelpDataFragment. The topic title arrives as the "type" extra, or
 * from saved state when that holds one, and null becomes "". The title is compared against the six
 * help title strings to get an index from 0 to 5, with -1 for no match. The fragment is then
 * placed in the root container.
 */
package com.belnovia.flightview_free;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.fragments.help.HelpDataFragment;

public class HelpScreen extends BaseSherlockActivity {
	private String mType = "";
	HelpDataFragment mDataFragment = null;

	public HelpScreen() {
		super();
		// The flag is set in the constructor so it is already in place when the base class's
		// onCreate runs.
		skipAdActions = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_screen);
		
		if (getIntent().hasExtra("type")) {
			mType = getIntent().getExtras().getString("type");
		}
		
		if (savedInstanceState != null && savedInstanceState.containsKey("type")) {
			mType = savedInstanceState.getString("type");
		}
		
		if (mType == null) {
			mType = "";
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			setupActionBar(ab, mType, true, true);
		}
		
		if (mDataFragment == null) {
			mDataFragment = new HelpDataFragment();
		}

		// Map the selected help title to the fragment's help item index
		int helpType = -1;
		if (mType.equals(getString(R.string.flighttrackingtips))) {
			helpType = 0;
		}
		if (mType.equals(getString(R.string.itinerarymanagementtips))) {
			helpType = 1;
		}
		else if (mType.equals(getString(R.string.flightstatusvalues))) {
			helpType = 2;
		}
		else if (mType.equals(getString(R.string.flighttrackingterms))) {
			helpType = 3;
		}
		else if (mType.equals(getString(R.string.faadelaystatusvalues))) {
			helpType = 4;
		}
		else if (mType.equals(getString(R.string.frequentlyaskedquestions))) {
			helpType = 5;
		}
		mDataFragment.setHelpItem(helpType);
	    
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace swaps out whatever fragment is in R.id.root, so on recreation the newly built
		// fragment takes the place of any restored one.
		ft.replace(R.id.root, mDataFragment, "helpdata");
	    ft.commit();

		Util.displayControlMessages(this);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = ActionBarHelper.onOptionsItemSelected(this, item, Help.class);
    	if (!result) {
        	result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }
}
