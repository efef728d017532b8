/*
 * Shares an invitation when the Invite button is tapped: sendInvite builds a plain-text send
 * intent whose subject and body come from string resources filled with the app name, and opens a
 * system chooser for it.
 */
package com.belnovia.flightview;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

/**
 * "Invite Friends" screen from Options: the Invite button shares an invitation to the app, with
 * its store link, through any app the user picks.
 */
public class InviteActivity extends BaseAppCompatActivity {

	public InviteActivity() {
		skipAdActions = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, getString(R.string.invite_title), true, true);
		}

		findViewById(R.id.invite_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInvite();
			}
		});
	}

	protected void sendInvite() {
		String appName = getString(R.string.app_name);
		// The link is derived from the package name, so each build points at its own store
		// listing.
		String storeUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject, appName));
		// invite_message is formatted with two arguments, the app name first and the store URL
		// second.
		share.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message, appName, storeUrl));
		// The chooser is shown every time, even if the user has set a default app for sharing
		// text.
		startActivity(Intent.createChooser(share, getString(R.string.invite_title)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
