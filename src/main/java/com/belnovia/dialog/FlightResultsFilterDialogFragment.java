/*
 * Shows a dialog for filtering flight results by one airline and a codeshare toggle, then hands
 * the choice to a listener. Starting values come from setArguments, or from the saved Bundle when
 * the dialog is recreated. loadView resolves the airline through AirlineDbHelper to a display
 * name. Tapping the field or its lookup icon stores the search kind and the view id in SearchType
 * and starts the activity's search; the result is applied by calling the public setAirline. Filter
 * upper-cases the code and cuts it to two characters, while Clear sends an empty string.
 */
package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.belnovia.db.AirlineDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.search.SearchType;

public class FlightResultsFilterDialogFragment extends BaseDialogFragment {
    /**
     * Assigned in onCreateDialog and used by setAirline to open the database helper.
     */
    private Activity mCtx = null;

    private String mAirline = null;
    private boolean mShowCodeshares = true;

    private EditText mAirlineText = null;
    private ToggleButton mShowCodesharesToggle = null;

    /**
     * Set only through setArguments.
     */
    private FlightResultsFilterDialogListener mListener = null;

    public interface FlightResultsFilterDialogListener {
        void onFilterDialogPositiveClick(DialogFragment dialog, String airline, boolean showCodeshares);
    }

    public void setArguments(FlightResultsFilterDialogListener listener, String airline, boolean showCodeshares) {
        mListener = listener;

        mAirline = airline;
        mShowCodeshares = showCodeshares;
    }

    /**
     * Needs mCtx and mAirlineText, so it works only after loadView; the helper is opened for one
     * lookup and closed again.
     */
    public void setAirline(String code) {
        AirlineDbHelper airlineDbHelper = new AirlineDbHelper(mCtx);
        airlineDbHelper.open();
        mAirline = airlineDbHelper.fetchAirlineDisplayName(code);
        mAirlineText.setText(mAirline);
        airlineDbHelper.close();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        mCtx = getActivity();

        // Saved values override the setArguments values key by key, so a missing key keeps the
        // argument value.
        if (savedInstanceState != null && savedInstanceState.containsKey("airline")) {
            mAirline = savedInstanceState.getString("airline");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("showcodeshares")) {
            mShowCodeshares = savedInstanceState.getBoolean("showcodeshares");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        // Get the layout inflater
        final LayoutInflater inflater = mCtx.getLayoutInflater();

        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        final View view = inflater.inflate(R.layout.dialog_filter_flightresults, null);

        if (view != null) {
            loadView(view);

            builder.setView(view);

            // Add action buttons
            builder.setPositiveButton("Filter", (dialog, id) -> {
                // Example: "uax" becomes "UAX" and is then cut to "UA".
                String airline = mAirlineText.getText().toString().toUpperCase();
                if (airline.length() > 2) {
                    // airline codes are at most 2 characters
                    airline = airline.substring(0, 2);
                }

                boolean showCodeshares = mShowCodesharesToggle.isChecked();

                // Send the positive button event back to the host activity
                mListener.onFilterDialogPositiveClick(this, airline, showCodeshares);

                dialog.dismiss();
            });
            // Clear sends an empty airline but keeps the current toggle state.
            builder.setNeutralButton("Clear", (dialog, id) -> {
                boolean showCodeshares = mShowCodesharesToggle.isChecked();

                mListener.onFilterDialogPositiveClick(this, "", showCodeshares);

                dialog.dismiss();
            });
            builder.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The field is found before setAirline runs, because setAirline writes into mAirlineText.
     */
    protected void loadView(View view) {
        mAirlineText = view.findViewById(R.id.airline);
        if (mAirlineText != null) {
            mAirlineText.setOnClickListener(v -> {
                // 0 = airline search
                SearchType.setValue(0);
                // The view id is stored so that the search result can be matched back to this
                // field.
                SearchType.setId(v.getId());

                getActivity().onSearchRequested();
            });
        }
        if (mAirline != null) {
            setAirline(mAirline);
        }
        ImageView imageView = view.findViewById(R.id.airlineLookup);
        if (imageView != null) {
            // The lookup icon forwards to the field's click, so both start the same airline
            // search.
            imageView.setOnClickListener(view1 -> mAirlineText.performClick());
        }

        mShowCodesharesToggle = view.findViewById(R.id.codeshares);
        // The toggle is found without a null check, so the layout must contain R.id.codeshares.
        mShowCodesharesToggle.setChecked(mShowCodeshares);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The text is saved upper-cased but not cut to two characters; on restore, loadView passes
        // it back through setAirline.
        mAirline = mAirlineText.getText().toString().toUpperCase();
        savedInstanceState.putString("airline", mAirline);
        mShowCodeshares = mShowCodesharesToggle.isChecked();
        savedInstanceState.putBoolean("showcodeshares", mShowCodeshares);
    }
}
