/*
 * Shows an AlertDialog built entirely from the launching intent's extras (title, message, up to
 * three button labels and an optional URI per button) and returns which button was pressed as the
 * activity result. A button click only records its code in mResult. The dialog's dismiss listener
 * then sets the result with an intent holding the caller's remaining extras, opens the chosen
 * button's URI with ACTION_VIEW if one was given, and finishes the activity.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ModalDialog extends Activity {

	// bundle keys
	public static final String TITLE              = "title";
	public static final String MESSAGE            = "message";
	public static final String BUTTON             = "button";
	public static final String BUTTON_ACTION      = "buttonaction";
	public static final String BUTTON2            = "button2";
	public static final String BUTTON2_ACTION     = "button2action";
	public static final String BUTTON3            = "button3";
	public static final String BUTTON3_ACTION     = "button3action";

	// result
	public static final int BUTTON_PRESSED        = 1;
	public static final int BUTTON2_PRESSED       = 2;
	public static final int BUTTON3_PRESSED       = 3;
	private Intent mResultIntent = null;
	private int mResult = 0;
	private String mButtonAction = null;
	private String mButton2Action = null;
	private String mButton3Action = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle("");
		// The activity is set as owner so the dismiss listener can get it back through
		// getOwnerActivity.
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setOwnerActivity(this);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Action URIs are optional per button; a null action means the button only closes the
			// dialog.
			mButtonAction = b.containsKey(BUTTON_ACTION) ? b.getString(BUTTON_ACTION) : null;
			mButton2Action = b.containsKey(BUTTON2_ACTION) ? b.getString(BUTTON2_ACTION) : null;
			mButton3Action = b.containsKey(BUTTON3_ACTION) ? b.getString(BUTTON3_ACTION) : null;
			alert.setTitle(b.getString(TITLE));
			// Title, message and labels are removed so the copy loop below forwards only the other
			// extras, including the action keys.
			b.remove(TITLE);
			alert.setMessage(b.getString(MESSAGE));
			b.remove(MESSAGE);
			alert.setButton(DialogInterface.BUTTON_POSITIVE, b.getString(BUTTON), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (dialog instanceof AlertDialog) {
						// Only records the choice; clicking a button dismisses the dialog, and the
						// dismiss listener does the rest.
						mResult = BUTTON_PRESSED;
					}
				}
			});
			b.remove(BUTTON);
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, b.getString(BUTTON2), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (dialog instanceof AlertDialog) {
						mResult = BUTTON2_PRESSED;
					}
				}
			});
			b.remove(BUTTON2);
			alert.setButton(DialogInterface.BUTTON_NEUTRAL, b.getString(BUTTON3), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (dialog instanceof AlertDialog) {
						mResult = BUTTON3_PRESSED;
					}
				}
			});
			b.remove(BUTTON3);
			mResultIntent = new Intent();
			// Keys starting with "_" are forwarded as long values and all other keys as strings,
			// so an extra such as "_id" must have been put as a long.
			for (String key : b.keySet()) {
				if (key.startsWith("_")) {
					long value = b.getLong(key);
					mResultIntent.putExtra(key, value);
				}
				else {
					String value = b.getString(key);
					mResultIntent.putExtra(key, value);
				}
			}

			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
                public void onDismiss(DialogInterface dialog) {
					if (dialog instanceof AlertDialog) {
						ModalDialog activity = (ModalDialog)((AlertDialog)dialog).getOwnerActivity();
						// The result is set before finish so the caller receives the button code
						// and the forwarded extras.
						activity.setResult(activity.mResult, activity.mResultIntent);

						String uriString = null;
						// A result of 0 matches no case, so nothing is opened.
						switch (activity.mResult) {
						case BUTTON_PRESSED:
							uriString = mButtonAction;
							break;
						case BUTTON2_PRESSED:
							uriString = mButton2Action;
							break;
						case BUTTON3_PRESSED:
							uriString = mButton3Action;
							break;
						}
						if (uriString != null) {
							// request to open a specific uri within the browser
							Uri uri = Uri.parse(uriString);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(browserIntent);
						}
						
						activity.finish();
					}
				}
			});

		}

		// Without extras the dialog has no buttons and no dismiss listener, so dismissing it does
		// not finish the activity.
		alert.show();

	}

}
