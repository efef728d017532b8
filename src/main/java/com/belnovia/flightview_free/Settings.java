/*
 * Settings screen for the account, codeshare display, units and phone/tablet layout choice.
 * onResume rebuilds the whole screen through loadView, so it shows the current login state and
 * stored preferences each time the activity returns to the front. Each change handler reads the
 * preferences again, changes only its own fields and writes them back. Logout clears the stored
 * account fields and calls onResume again to redraw. The units dialog calls back into
 * onUnitsDialogPositiveClick to refresh its label. The tablet switch stores a flag, schedules a
 * restart through AlarmManager and then exits the process.
 */
package com.belnovia.flightview_free;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.common.FacebookHelper;
import com.belnovia.dialog.UnitsDialogFragment;
import com.belnovia.phone.FlightViewPhoneActivity;

import java.util.HashMap;
import java.util.Map;

public class Settings extends BaseSherlockActivity implements UnitsDialogFragment.UnitsDialogListener {

	/**
	 * Assigned in onResume, so loadView and all click handlers can use it only after the first
	 * resume.
	 */
	private Context mCtx = null;
	/**
	 * Passed to each units dialog so its positive click comes back to this activity.
	 */
	private UnitsDialogFragment.UnitsDialogListener mListener = this;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void onResume() {
		// Must be set before loadView, which reads preferences through it.
		mCtx = this;
		loadView();
		super.onResume();
	}

	private void loadView() {
		
		// Replacing the content view creates fresh views, so every listener below is attached
		// again on each resume.
		setContentView(R.layout.settings);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			setupActionBar(ab, getString(R.string.settings), true, true);
		}

		Util.FVPreferences prefs = Util.readPreferences(mCtx);
				
		View userLayout = findViewById(R.id.userlayout);
		View profileLayout = findViewById(R.id.myprofilelayout);
		View logoutButton = findViewById(R.id.logout);
		View loginLayout = findViewById(R.id.loginlayout);
		View signupLayout = findViewById(R.id.signuplayout);
		// Logged out: only the login and signup entries are shown. Logged in: the user, profile
		// and logout rows are shown instead.
		if (!Util.loggedIn(mCtx)) {
			userLayout.setVisibility(View.GONE);
			profileLayout.setVisibility(View.GONE);
			logoutButton.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			signupLayout.setVisibility(View.VISIBLE);

			loginLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(mCtx, Login.class);
			    	startActivity(i);
				}
			});
			
			signupLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(mCtx, Signup.class);
					i.putExtra("calling_page", 1);
			    	startActivity(i);
				}
			});
		}
		else {
			userLayout.setVisibility(View.VISIBLE);
			profileLayout.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
			signupLayout.setVisibility(View.GONE);

			TextView userText =(TextView)findViewById(R.id.user);
			userText.setText(prefs.mEmail);
			profileLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(mCtx, Profile.class);
			    	startActivity(i);
				}
			});
			logoutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Logout of facebook, if we're logged into it
					Session session = Session.getActiveSession();
			        // The session is closed only if it is open and has read permissions; otherwise
			        // the stored account fields are still cleared.
			        if (session != null && session.isOpened()) {
			            if (FacebookHelper.hasReadPermissions(session)) {
			                session.closeAndClearTokenInformation();
			                Session.setActiveSession(null);
			            }
			        }
					
					// Preferences are read again here instead of reusing those captured when the
					// screen was built, so changes made since then, such as the codeshare toggle,
					// are not overwritten.
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					prefs.mEmail = "";
					prefs.mAlternateEmails = "";
					prefs.mPassword = "";
					prefs.mFirst = "";
					prefs.mLast = "";
					prefs.mAirline = "";
					prefs.mAirport = "";
					prefs.mCookie = "";
					Util.writePreferences(mCtx, prefs);
					// Reload the page
					Settings.this.onResume();
					Util.showInfoErrorDialog(Settings.this, "Logged Out", "You have logged out of your SkyTrack account.");
				}
			});
		}

		CheckBox showCodesharesToggle = (CheckBox)findViewById(R.id.codeshares);
		// The checked state is set before the listener is attached, so restoring it does not
		// trigger a preference write.
		showCodesharesToggle.setChecked(prefs.mShowCodeshares);
		showCodesharesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads, changes one field and writes back, as the logout handler does.
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				prefs.mShowCodeshares = isChecked;
				Util.writePreferences(mCtx, prefs);  
			}
		});

		// Setup the units field
		TextView unitsText = (TextView)findViewById(R.id.units);
		// A true value means imperial units; false means metric.
		if (prefs.mUnits) {
			unitsText.setText(getString(R.string.imperial));
		}
		else {
			unitsText.setText(getString(R.string.metric));
		}
		View unitsLayout = findViewById(R.id.unitslayout);
		unitsLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new dialog is created on each tap; the label is updated later in
				// onUnitsDialogPositiveClick.
				UnitsDialogFragment dialog = new UnitsDialogFragment();
				dialog.setListener(mListener);
				dialog.show(getSupportFragmentManager(), "units");
			}
		});
		
		// Offer the tablet layout only when the device looks like a tablet
		View appLabel = findViewById(R.id.applayoutlabel);
		View appLayout = findViewById(R.id.gototabletlayout);
		// The switch option is shown only when the device looks like a tablet.
		if (Util.isTabletGuess(mCtx)) {
			appLabel.setVisibility(View.VISIBLE);
			appLayout.setVisibility(View.VISIBLE);
			Button gotoTabletButton = (Button)findViewById(R.id.gototablet);
			gotoTabletButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showRestartDialog();
				}
			});
		}
		else {
			appLabel.setVisibility(View.GONE);
			appLayout.setVisibility(View.GONE);
		}
		
		Util.displayControlMessages(this);
        
		// Loads ads with the page targeting map from getDfpTargetingParameters.
		mAdHelper.loadAdLayout(this.getDfpTargetingParameters());
	}
	
	protected void showRestartDialog() {
		// If inflation gives no view, no dialog is shown.
		View view = getLayoutInflater().inflate(R.layout.dialog_info_error, null);
        if (view != null) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);

        	TextView titleView = (TextView)view.findViewById(R.id.titlebar);
        	TextView messageView = (TextView)view.findViewById(R.id.textMessage);

        	if (titleView != null) {
        		titleView.setText("Switch layout?");
        	}

        	if (messageView != null) {
        		messageView.setText("Would you like to restart SkyTrack in tablet layout?");
        	}

        	builder.setView(view);
        	builder.setPositiveButton("Switch layout and restart", new DialogInterface.OnClickListener() {

        		public void onClick(DialogInterface dialog, int which) {
        			// Set the tablet layout flag to true, since switching to tablet
        			dialog.dismiss();
        			Util.FVPreferences prefs = Util.readPreferences(mCtx);
        			prefs.mIsTablet = true;
        			Util.writePreferences(mCtx, prefs);

        			// Schedule a restart of the app, then exit the process
        			Intent mStartActivity = new Intent(mCtx, Startup.class);
        			// The request code identifies this pending intent; FLAG_CANCEL_CURRENT
        			// replaces any earlier one with the same code and intent.
        			int mPendingIntentId = 123456;
        			PendingIntent mPendingIntent = PendingIntent.getActivity(mCtx, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        			AlarmManager mgr = (AlarmManager)mCtx.getSystemService(Context.ALARM_SERVICE);
        			// The alarm fires 100 ms after now, after System.exit has ended this process,
        			// and launches Startup. With RTC the device is not woken from sleep.
        			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        			System.exit(0);
        		}
        	});

        	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

        		public void onClick(DialogInterface dialog, int which) {
        			// Just cancel the dialog
        			dialog.cancel();
        		}
        	});
        	builder.show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Builds a new map on each call with a single pageid entry for ad targeting.
	 */
	public Map<String, String> getDfpTargetingParameters() {
		Map<String, String> res = new HashMap<String, String>();
		res.put("pageid", "OTH");
		return res;
    }
    
	@Override
	public void onUnitsDialogPositiveClick(DialogFragment dialog) {
		// Setup the units field
		TextView unitsText = (TextView)findViewById(R.id.units);
		// Preferences are read again so the label matches the stored units value rather than the
		// value read when the screen was built.
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		if (prefs.mUnits) {
			unitsText.setText(getString(R.string.imperial));
		}
		else {
			unitsText.setText(getString(R.string.metric));
		}
	}
}
