package com.belnovia.view_utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.belnovia.flightview.R;

/**
 * Help shown from the help item of the Track screen: how to find a flight by flight number or by
 * route. OK closes it.
 */
public class HelpPopup {

    Activity activity;

    public HelpPopup(Activity activity) {
        this.activity = activity;
    }

    public void showTripHelpPopup() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.help_popup_track_title)
                .setMessage(R.string.help_popup_track_text)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
