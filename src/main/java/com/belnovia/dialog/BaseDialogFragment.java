/*
 * Base for dialog fragments that keeps each instance across configuration changes and can style an
 * AlertDialog's buttons.
 */
package com.belnovia.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {

	public BaseDialogFragment() {
		setRetainInstance(true);
	}

	/**
	 * The buttons are styled in an OnShowListener because the dialog's buttons exist only once it
	 * is shown. Both positive and negative buttons get bold text, the given color and size 17, so
	 * the dialog needs both. The same dialog is returned for chaining.
	 */
	public AlertDialog setButtonColor(final AlertDialog alertDialog, final int color) {
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button buttonNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

				// Bold text
				buttonPositive.setTypeface(null, Typeface.BOLD);
				buttonNegative.setTypeface(null, Typeface.BOLD);

				// Set button text color
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);

				// Set button font size
				buttonPositive.setTextSize(17);
				buttonNegative.setTextSize(17);
			}
		});

		return alertDialog;
	}
}
