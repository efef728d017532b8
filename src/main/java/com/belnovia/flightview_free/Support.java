/*
 * Shows a support screen with two action bar tabs, info and notification, each backed by a
 * fragment placed in R.id.root. The first tab comes from saved state if there is any, otherwise
 * from the SELECTED_TAB intent extra, otherwise PAGE_INFO. Selecting a tab swaps in its fragment
 * and records mSelectedTab, which onSaveInstanceState stores under the same key.
 */
package com.belnovia.flightview_free;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.fragments.SupportInfo;
import com.belnovia.fragments.SupportNotification;
import com.belnovia.phone.FlightViewPhoneActivity;

public class Support extends BaseSherlockActivity implements
        ActionBar.TabListener {

    public static final String SELECTED_TAB = "selected_tab";
    /**
     * These values double as tab positions: onCreate adds the tabs at these indices, and
     * onTabSelected maps getPosition back through them.
     */
    public static final int PAGE_INFO = 0;
    public static final int PAGE_NOTIFICATION = 1;

    protected int mSelectedTab = PAGE_INFO;

    /**
     * Created on first selection and reused on later switches, so each tab keeps one fragment
     * instance for the life of this activity object.
     */
    protected Fragment infoFragment = null;
    protected Fragment notificationFragment = null;

    public Support() {
        // Sets the inherited skipAdActions flag before onCreate runs.
        skipAdActions = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_main_activity);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            setupActionBar(ab, getString(R.string.support), true, true);

            ab.addTab(ab.newTab().setText("Info").setTabListener(this), 0);
            ab.addTab(
                    ab.newTab().setText("Notification").setTabListener(this), 1);
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // -1 marks a missing key. The intent extra is read only when there is no saved state,
            // so a restored tab wins over the extra.
            if (savedInstanceState != null) {
                int tab = savedInstanceState.getInt(SELECTED_TAB, -1);
                if (tab != -1) {
                    mSelectedTab = tab;
                }
            }

            if (savedInstanceState == null && getIntent().getExtras() != null) {
                int tab = getIntent().getExtras().getInt(SELECTED_TAB, -1);
                if (tab != -1) {
                    mSelectedTab = tab;
                }
            }

            ab.setSelectedNavigationItem(mSelectedTab);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Fragment frag = null;
        String tag = null;

        // A position other than 0 or 1 leaves frag null, and no transaction is run.
        switch (tab.getPosition()) {
        case PAGE_INFO:
            tag = "info";
            if (infoFragment == null) {
                infoFragment = new SupportInfo();
            }
            frag = infoFragment;
            mSelectedTab = PAGE_INFO;
            break;
        case PAGE_NOTIFICATION:
            tag = "notification";
            if (notificationFragment == null) {
                notificationFragment = new SupportNotification();
            }
            frag = notificationFragment;
            mSelectedTab = PAGE_NOTIFICATION;
            break;
        }

        // The ft argument goes unused; a separate transaction replaces whatever fragment is in
        // R.id.root with the chosen one, tagged "info" or "notification".
        if (frag != null) {
            // Run the transaction
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.root, frag, tag);
            transaction.commit();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_TAB, mSelectedTab);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        // ActionBarHelper handles the item first, with FlightViewPhoneActivity as its target
        // class; super handles anything it does not consume.
        boolean result = ActionBarHelper.onOptionsItemSelected(this, item,
                FlightViewPhoneActivity.class);
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
