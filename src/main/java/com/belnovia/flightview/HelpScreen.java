package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.fragments.help.HelpDataFragment;

/**
 * A class for displaying information that is meant to help the user.
 */
public class HelpScreen extends BaseAppCompatActivity {

    private String mType = "";

    HelpDataFragment mDataFragment = null;

    public HelpScreen() {
        // Set in the constructor so it is in place before any lifecycle callback runs.
        skipAdActions = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_screen);

        // Get the type from the intent
        if (getIntent().hasExtra("type")) {
            mType = getIntent().getExtras().getString("type");
        }

        // Or if it was saved, get the type from the bundle
        if (savedInstanceState != null && savedInstanceState.containsKey("type")) {
            // Read after the intent extra, so on re-creation the saved type overrides whatever the
            // intent carried.
            mType = savedInstanceState.getString("type");
        }

        // If the type was missing, reset it to be empty
        if (mType == null) {
            // getString can return null, and getHelpType calls equals on mType, so it must never
            // be null.
            mType = "";
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, mType, true, true);
        }

        // Create the fragment if it does not exist yet
        if (mDataFragment == null) {
            mDataFragment = new HelpDataFragment();
        }

        // Display the text for the clicked on help topic
        int index = getHelpType();
        mDataFragment.setHelpItem(index);

        // Tell the data fragment to display its data.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace swaps out whatever is already in R.id.root, so the fragment is never stacked
        // twice.
        ft.replace(R.id.root, mDataFragment, "helpdata");
        ft.commit();

        Util.displayControlMessages(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared helper gets the item first, and the base class handles it only if the helper
        // did not.
        boolean result = ActionBarHelper.onOptionsItemSelected(this, item, Help.class);
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * @return A string for the current page type to record with analytics
     */
    @Override
    public String getAnalyticsScreenName() {
        String result = null;

        int index = getHelpType();

        // Any other index, including -1, leaves the screen name null.
        switch (index) {
            case 0: {
                result = getString(R.string.screen_help_flighttrackingtips);
                break;
            }
            case 1: {
                result = getString(R.string.screen_help_itinmanagementtips);
                break;
            }
            case 2: {
                result = getString(R.string.screen_help_flightstatusterms);
                break;
            }
            case 3: {
                result = getString(R.string.screen_help_faq);
                break;
            }
        }

        return result;
    }

    /**
     * Determines what type of help should be displayed.
     *
     * @return Index of the help type, or -1 if the type is unknown.
     */
    private int getHelpType() {
        // Types are matched against string resources, so the extra must hold the same text. With
        // no match the result stays -1.
        int result = -1;
        if (mType.equals(getString(R.string.flighttrackingtips))) {
            result = 0;
        }
        if (mType.equals(getString(R.string.itinerarymanagementtips))) {
            result = 1;
        } else if (mType.equals(getString(R.string.flightstatusterms))) {
            result = 2;
        } else if (mType.equals(getString(R.string.frequentlyaskedquestions))) {
            result = 3;
        }
        return result;
    }
}
