package com.belnovia.view_utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.belnovia.flightview.R;

/**
 * Help shown from the help item of the Airports screen: how to find an airport and what it
 * offers. OK closes it.
 */
public class AirportHelpPopup {

    Activity activity;

    public AirportHelpPopup(Activity activity) {
        this.activity = activity;
    }

    public void showAirportHelpPopup() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.help_popup_airport_title)
                .setMessage(R.string.help_popup_airport_text)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
