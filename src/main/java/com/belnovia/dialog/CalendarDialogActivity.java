package com.belnovia.dialog;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.UtilFlight;

/**
 * Hosts the calendar share dialog over an empty layout, and closes when that dialog reports any
 * code other than 1.
 */
public class CalendarDialogActivity extends BaseAppCompatActivity
		implements CalendarShareDialogFragment.DismissListener {

	private UtilFlight	mFlight = null;
	private Long		mTripRowId = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the layout.  Having a layout with no controls makes fragment dialogs work properly.
		setContentView(R.layout.empty);

		// Determine if we are displaying context for a flight or trip.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The intent is assumed to carry extras, since containsKey is called on them directly.
		mFlight = new UtilFlight(extras);
		// A trip row id takes precedence: if one is present the trip share is shown, otherwise the
		// flight share.
		if (extras.containsKey("trip")) {
			mTripRowId = extras.getLong("trip");
		}

		if (savedInstanceState == null) {
			display();
		}
	}

	private void display() {
		// Display calendar share dialog fragment if we have a flight or trip to display for
		if (mTripRowId == null) {
			CalendarShareDialogFragment fragment = new CalendarShareDialogFragment();
			fragment.setFlight(mFlight);
			FragmentManager fgMgr = getSupportFragmentManager(); 
			fragment.show(fgMgr, "flight_calendar_share");
		} else {
			CalendarShareDialogFragment fragment = new CalendarShareDialogFragment();
			fragment.setTrip(mTripRowId);
			FragmentManager fgMgr = getSupportFragmentManager(); 
			fragment.show(fgMgr, "trip_calendar_share");
		}
	}

	@Override
	public void handleDismiss(int code) {
		// Code 1 keeps the activity open. Any other code finishes it.
		if (code != 1) {
			finish();
		}
	}


	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Make sure it's our original permission request
		if (requestCode == 0) {
			// An empty result array leaves the activity as it is. A denial is handled like a
			// dismissal and finishes the activity.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						// After a grant the dialog is shown again. A SecurityException is only
						// printed.
						display();
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				} else {
					handleDismiss(0);
				}
				return;
			}
		}
	}
}
