package com.belnovia.flightview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belnovia.common.APIHelper;

/**
 * Shows an airline name with its toll-free and other numbers. A number becomes a dial button only
 * when some activity resolves a tel: view intent; otherwise it is shown as plain text.
 */
public class CallAirline extends Activity {

	// Activity constants
	public static final int ACTIVITY_CALL = 0;

	/* Properties */
	/** Name of airline */
	private String mAirline = null;
	/** Phone number, toll-free */
	private String mPhoneFree = null;
	/** Phone number, other than toll-free */
	private String mPhoneOther = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before setContentView() in loadView(), because Android rejects window
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Restore variable values if starting with previous state
		if (savedInstanceState != null) {
			// Restored state takes priority. Intent extras are read only when no airline name came
			// back from the bundle.
			mAirline = savedInstanceState.getString("fullname");
			mPhoneFree = savedInstanceState.getString("phonefree");
			mPhoneOther = savedInstanceState.getString("phoneother");
		}

		// Get the saved information if not already done
		if (mAirline == null) {
				// Without extras all three fields stay null, so the title is empty and both number
				// sections are skipped.
				Bundle extras = getIntent().getExtras();
				mAirline = (extras != null) ? extras.getString("fullname") : null;
				mPhoneFree = (extras != null) ? extras.getString("phonefree") : null;
				mPhoneOther = (extras != null) ? extras.getString("phoneother") : null;
		}

		loadView();
	}

	/**
	 * Load up the view showing the airline and its phone numbers.
	 */
	private void loadView() {

		setContentView(R.layout.callairline);

		// Set listener for cancel button
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(v -> CallAirline.this.finish());

		// Create the title
		TextView airlineTextView = (TextView) findViewById(R.id.airline);
		airlineTextView.setText(mAirline);

		// See if toll-free number exists
		TextView phoneHeader = (TextView) findViewById(R.id.phoneheader);
		// A null or empty number skips this section, so its views stay as the layout defines them.
		if ((mPhoneFree != null) && !mPhoneFree.equals("")) {

			Button phoneFree = (Button) this.findViewById(R.id.phonefree);
			TextView phoneFreeText = (TextView) this.findViewById(R.id.phonefreetext);

			// See if we can add the button's click handler
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + mPhoneFree));
			// The dialer is resolved before the listener is wired so the button appears only where
			// a call can be handled. The catch below covers a handler that disappears later.
			if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

				// Set up click handler for button and make button visible,
				// make button display free number.
				phoneFreeText.setVisibility(View.GONE);
				phoneHeader.setVisibility(View.GONE);
				phoneFree.setVisibility(View.VISIBLE);
				phoneFree.setText(mPhoneFree);
				phoneFree.setOnClickListener(v -> {
                    // The intent is rebuilt from the field at click time rather than reusing the
                    // one that was resolved.
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + mPhoneFree));
                    try {
                        startActivityForResult(intent1, ACTIVITY_CALL);
                    } catch (ActivityNotFoundException e) {
                        Log.d("CallAirline",
                                "Unable to find Activity to handle phone", e);
                    }
                });

				// Set button to "cancel"
				cancel.setText(R.string.cancel);
			} else {

				// Display phone number as text and hide button
				phoneHeader.setVisibility(View.VISIBLE);
				phoneFreeText.setVisibility(View.VISIBLE);
				phoneFreeText.setText(mPhoneFree);
				phoneFree.setVisibility(View.GONE);

				// Set button to "done"
				cancel.setText(R.string.done);
			}
		}

		// Both sections set the header visibility and the cancel label, so whichever non-empty
		// number is processed last decides them.
		if ((mPhoneOther != null) && !mPhoneOther.equals("")) {

			Button phoneOther = (Button) this.findViewById(R.id.phoneother);
			TextView phoneOtherText = (TextView) this.findViewById(R.id.phoneothertext);

			// See if we can add the button's click handler
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + mPhoneOther));
			if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

				// Set up click handler for button and make button visible,
				// make button display toll number.
				phoneOtherText.setVisibility(View.GONE);
				phoneHeader.setVisibility(View.GONE);
				phoneOther.setVisibility(View.VISIBLE);
				phoneOther.setText(mPhoneOther);
				phoneOther.setOnClickListener(v -> {
                    Intent intent12 = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + mPhoneOther));
                    try {
                        startActivityForResult(intent12, ACTIVITY_CALL);
                    } catch (ActivityNotFoundException e) {
                        Log.d("CallAirline",
                                "Unable to find Activity to handle phone", e);
                    }
                });

				// Set button to "cancel"
				cancel.setText(R.string.cancel);
			} else {

				// Display phone number as text and hide button
				phoneOther.setVisibility(View.GONE);
				phoneHeader.setVisibility(View.VISIBLE);
				phoneOtherText.setVisibility(View.VISIBLE);
				phoneOtherText.setText(mPhoneOther);

				// Set button to "done"
				cancel.setText(R.string.done);
			}
		}

		// See if contacts Activity is available
		Button contacts = (Button) this.findViewById(R.id.contacts);
		Intent intent = APIHelper.getInstance().getContactsViewIntent();
		if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

			// Set up click handler for button and make button visible
			contacts.setVisibility(View.VISIBLE);
			contacts.setOnClickListener(v -> {
                Intent intent1 = APIHelper.getInstance().getContactsViewIntent();

                try {
                    // This reuses ACTIVITY_CALL, so coming back from contacts also closes this
                    // screen.
                    startActivityForResult(intent1, ACTIVITY_CALL);
                } catch (ActivityNotFoundException e) {
                    Log.d("CallAirline",
                            "Unable to find Activity to handle contacts", e);
                }
            });
		} else {

			// Hide "contacts" button
			contacts.setVisibility(View.GONE);
		}

	}

	/**
	 * Save state for persistent storage.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Persist the query variable that we need
		outState.putString("fullname", mAirline);
		outState.putString("phonefree", mPhoneFree);
		outState.putString("phoneother", mPhoneOther);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any return from a dial or contacts activity closes this screen, whatever the result
		// code.
		switch(requestCode) {
		case ACTIVITY_CALL:

			// Close airline call activity
			finish();
			break;
		}
	}


	@Override
	protected void onDestroy() {
		// Listeners are dropped before the superclass tears down the activity.
		cleanup();
		super.onDestroy();
	}

	/**
	 * Clears the click listeners, whose lambdas hold this activity. Each lookup is null-checked in
	 * case the view is absent.
	 */
	protected void cleanup() {

		// Null out all click listeners
		Button cancelButton = (Button) findViewById(R.id.cancel);
		if (cancelButton != null) {

			cancelButton.setOnClickListener(null);
		}

		Button button = (Button) findViewById(R.id.phonefree);
		if (button != null) {

			button.setOnClickListener(null);
		}

		button = (Button) findViewById(R.id.phoneother);
		if (button != null) {

			button.setOnClickListener(null);
		}

		button = (Button) findViewById(R.id.contacts);
		if (button != null) {

			button.setOnClickListener(null);
		}

	}

}
