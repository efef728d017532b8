/*
 * Shows a dialog with two radio buttons for choosing metric or imperial units, preloaded from the
 * stored preferences and written back when Save is tapped. onCreateDialog inflates the layout and
 * calls loadView, which binds the two radio fields and checks the stored choice through
 * setCurrentUnits. The Save handler then calls setUnits and after it the optional listener. The
 * stored flag is true for imperial and false for metric. A separate dark_mode_on preference picks
 * the window background, the text colours and the button colour passed to setButtonColor.
 */
package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

public class UnitsDialogFragment extends BaseDialogFragment {
    /**
     * Bound in loadView; setUnits reads only the imperial button's checked state, so the metric
     * button matters only through the radio group.
     */
    private RadioButton   mUnitsMetric   = null;
    private RadioButton   mUnitsImperial = null;

    /**
     * Captured in onCreateDialog and used for every preference read and write, so setCurrentUnits
     * and setUnits work only after onCreateDialog has run.
     */
    protected Activity    mCtx           = null;
    protected UnitsDialogListener mListener      = null;

    public interface UnitsDialogListener {
        public void onUnitsDialogPositiveClick(DialogFragment dialog);
    }

    private SharedPreferencesUtil sharedPreferencesUtil;

    public UnitsDialogFragment() {
    };
    /**
     * This should be set before Save is tapped; if it is not set, Save only writes the
     * preferences.
     */
    public void setListener(UnitsDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be set before loadView, because setCurrentUnits reads the preferences through mCtx.
        mCtx = getActivity();
        sharedPreferencesUtil = new SharedPreferencesUtil(mCtx);

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        final LayoutInflater inflater = mCtx.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_units, null);
        TextView title = view.findViewById(R.id.titlebar);
        RadioButton unitsImperial= view.findViewById(R.id.radio_unitsimperial);
        RadioButton unitsMetric = view.findViewById(R.id.radio_unitsmetric);
        if(view != null) {
            loadView(view);
            builder.setView(view);
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Preferences are written before the listener is called, so a listener that
                    // reads them already sees the new choice.
                    setUnits(view);
                    if (mListener != null) {
                        mListener.onUnitsDialogPositiveClick(UnitsDialogFragment.this);
                    }
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        AlertDialog unitsDialog = builder.create();
        // false is passed as the default, so the light styling is used when the flag has never
        // been stored.
        boolean is_dark_mode_on = sharedPreferencesUtil.getBoolean("dark_mode_on",false);
        // Stays black in light mode and becomes yellow in dark mode; it is the colour handed to
        // setButtonColor for the dialog buttons.
        int color = Color.BLACK;
        if (is_dark_mode_on) {
             unitsDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_main_dark);
            // In dark mode the title goes black while the radio labels go white against the dark
            // background.
            title.setTextColor(Color.BLACK);
            unitsImperial.setTextColor(Color.WHITE);
            unitsMetric.setTextColor(Color.WHITE);
            color = Color.YELLOW;
        } else {
            unitsDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_main);
        }
        return setButtonColor (unitsDialog, color);
    }

    protected void loadView(View dialogLayout) {
        mUnitsMetric = dialogLayout.findViewById(R.id.radio_unitsmetric);
        mUnitsImperial = dialogLayout.findViewById(R.id.radio_unitsimperial);
        setCurrentUnits(dialogLayout);
    }

    /**
     * Maps the stored boolean onto the two buttons so that exactly one ends up checked.
     */
    protected void setCurrentUnits(View dialogLayout) {
        // Load and set the app's current settings for units of measure
        Util.FVPreferences pref = Util.readPreferences(mCtx);
        boolean units = pref.mUnits;
        
        // First uncheck both items, then check the current setting
        mUnitsMetric.setChecked(false);
        mUnitsImperial.setChecked(false);

        // A stored true checks imperial; false, including a fresh preferences object, checks
        // metric.
        if (units == true) {
            mUnitsImperial.setChecked(true);
        } else {
            mUnitsMetric.setChecked(true);
        }
    }
    
    /**
     * Reads the whole preferences object first so that writing it back keeps every other setting
     * and changes only mUnits.
     */
    protected void setUnits(View dialogLayout) {
        Util.FVPreferences pref = Util.readPreferences(mCtx);
        boolean units = pref.mUnits;
        
        // Checked imperial stores true; otherwise false, which means metric.
        pref.mUnits = mUnitsImperial.isChecked();
        Util.writePreferences(mCtx, pref);
    }
}
