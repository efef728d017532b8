/*
 * Fills the partner list once in onCreate: every name from the string array gets a bullet prefix,
 * the names are joined with newlines, and the result is set on a single TextView.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

/**
 * "Trusted Partners" screen from Options: says what the app's partners do and lists them, one per
 * line, from R.array.trusted_partners_names.
 */
public class TrustedPartnersActivity extends BaseAppCompatActivity {

	public TrustedPartnersActivity() {
		skipAdActions = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trusted_partners);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, getString(R.string.trusted_partners_title), true, true);
		}

		StringBuilder names = new StringBuilder();
		for (String name : getResources().getStringArray(R.array.trusted_partners_names)) {
			// A newline goes before each name except the first, so the text has no trailing line
			// break; an empty array leaves the view blank.
			if (names.length() > 0) {
				names.append("\n");
			}
			names.append("\u2022 ").append(name);
		}
		TextView list = (TextView) findViewById(R.id.trusted_partners_list);
		list.setText(names.toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarHelper gets the item first; only items it does not handle reach the superclass.
		boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
