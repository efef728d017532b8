/*
 * Shows a support screen with two action-bar tabs, Info and Notification, each backed by its own
 * fragment placed in R.id.root. onCreate builds the tabs, then picks the starting tab from saved
 * state or, on a fresh start, from the SELECTED_TAB intent extra. Selecting that tab drives
 * onTabSelected, which swaps in the cached fragment. mSelectedTab is shared by these paths and
 * written back in onSaveInstanceState, so a recreated activity reopens the same tab.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.fragments.SupportInfo;
import com.belnovia.fragments.SupportNotification;

public class Support extends BaseAppCompatActivity implements ActionBar.TabListener {
	// view stuff
	
	public static final String SELECTED_TAB = "selected_tab";
	/**
	 * Tab positions that match the indexes passed to addTab and the cases in onTabSelected.
	 */
	public static final int PAGE_INFO = 0;
	public static final int PAGE_NOTIFICATION = 1;
	
	// control stuff
	
	protected int mSelectedTab = 0;
	
	/**
	 * Created on first selection and reused afterwards, so each tab keeps one fragment instance
	 * for the life of the activity.
	 */
	protected Fragment infoFragment = null;
	protected Fragment notificationFragment = null;
	
	public Support()
	{
		super();
		// Sets the base class's skipAdActions flag before onCreate runs.
		skipAdActions = true;
	}
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_container);
		
		// set up the toolbar and the tabs
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			setupToolbar(actionbar, getString(R.string.support), true, true);
			
			actionbar.addTab(actionbar.newTab().setText("Info").setTabListener(this), PAGE_INFO);
			actionbar.addTab(actionbar.newTab().setText("Notification").setTabListener(this), PAGE_NOTIFICATION);

			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		    
		    if (savedInstanceState != null) {
		    	// -1 marks a missing key, so without a saved value the default tab 0 stays.
		    	int savedTab = savedInstanceState.getInt(SELECTED_TAB, -1);
				if (savedTab != -1)
					mSelectedTab = savedTab;
		    }
		    
		    // check the intent to see if a different tab is being requested
			if (savedInstanceState == null && getIntent().getExtras() != null) {
				// Only read on a fresh start. On recreation the original intent still carries
				// the extra, so the restored tab is kept instead.
				int intentTab = getIntent().getExtras().getInt(SELECTED_TAB, -1);
				// A valid intent tab overrides the default, e.g. an extra of 1 opens Notification
				// first.
				if (intentTab != -1)
					mSelectedTab = intentTab;
			}
			
			// select the correct tab
			actionbar.setSelectedNavigationItem(mSelectedTab);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
		// replace the root fragment with the selected fragment
		int newTab = tab.getPosition();
		
		Fragment fragment = null;
		String tag = null;
		// Position 0 maps to PAGE_INFO and 1 to PAGE_NOTIFICATION; any other position leaves
		// fragment null, so nothing is replaced.
		switch (newTab)
		{
		case 0:
			if (infoFragment == null) {
				infoFragment = new SupportInfo();
			}
			fragment = infoFragment;
			
			mSelectedTab = PAGE_INFO;
			tag = "info";
			break;
		case 1:
			if (notificationFragment == null) {
				notificationFragment = new SupportNotification();
			}
			fragment = notificationFragment;
			
			mSelectedTab = PAGE_NOTIFICATION;
			tag = "notification";
			break;
		default:
			break;
		}

        if (fragment != null) {
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        // Commits its own transaction rather than using the one passed in; the tag names the
	        // fragment "info" or "notification" in the fragment manager.
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.root, fragment, tag);
			fragmentTransaction.commit();
        }
	}

	/**
	 * Nothing to do on unselect or reselect: the replace in onTabSelected removes the previous
	 * fragment, and reselecting keeps the current one.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the tab last chosen in onTabSelected, which onCreate reads back under the same
		// key.
		outState.putInt(SELECTED_TAB, mSelectedTab);
	}
	
	/* (non-Javadoc)
	 * @see com.belnovia.common.BaseAppCompatActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The helper gets first pick, with FlightViewPhoneActivity as its target class; only items
		// it leaves fall through to the base class.
		boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/* (non-Javadoc)
	 * @see com.belnovia.common.BaseAppCompatActivity#getAnalyticsScreenName()
	 */
	@Override
	public String getAnalyticsScreenName()
	{
		String screenName = getString(R.string.screen_support);
		return screenName;
	}
}
