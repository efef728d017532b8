/*
 * Shows a dialog where the user picks an airport and an airline to filter a flight list, and a
 * codeshare checkbox, then hands the chosen values to a listener. Starting values come from
 * setArguments, or from the saved Bundle when the dialog is recreated. loadView then resolves each
 * value to a display name through the database helpers and fills the fields. Tapping a field or
 * its lookup icon stores the search kind and the field's view id in SearchType and starts the
 * activity's search; the result comes back through applySearchResult, which routes it by that id.
 * Filter upper-cases the text and cuts it to code length, while Clear sends empty strings; both
 * pass the checkbox state.
 */
package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.search.SearchType;

import java.util.List;
import java.util.Map;

public class FIDSFilterDialogFragment extends BaseDialogFragment {
    /**
     * Set in onCreateDialog; setAirline and setAirport open their helpers with it, so they can
     * only run once the dialog has been created.
     */
    private Activity mCtx = null;

    private List<Map<String, String>> mAirportsList = null;
    private List<Map<String, String>> mAirlinesList = null;

    /**
     * Holds the value from setArguments or the Bundle, and is replaced by the looked-up display
     * name once loadView resolves it.
     */
    private String mAirport = null;
    private String mAirline = null;
    private boolean mShowCodeshares = true;

    private EditText mAirportText = null;
    private EditText mAirlineText = null;
    private CheckBox mShowCodesharesToggle = null;

    private FIDSFilterDialogListener mListener = null;

    /**
     * Receives either upper-cased, trimmed codes from Filter or two empty strings from Clear.
     */
    public interface FIDSFilterDialogListener {
        void onFilterDialogPositiveClick(DialogFragment dialog, String airport, String airline, boolean showCodeshares);
    }

    /**
     * Call before the dialog is shown, because onCreateDialog and loadView read these fields; the
     * listener is kept only in this field.
     */
    public void setArguments(FIDSFilterDialogListener listener, String airport, String airline, boolean showCodeshares) {
        mListener = listener;

        mAirport = airport;
        mAirline = airline;
        mShowCodeshares = showCodeshares;
    }

    /**
     * id is the view id that a field's click listener stored in SearchType, so R.id.airline goes
     * to setAirline and R.id.airport goes to setAirport; any other id is ignored.
     */
    public void applySearchResult(int id, String code) {
        if (id == R.id.airline) {
            setAirline(code);
        } else if (id == R.id.airport) {
            setAirport(code);
        }
    }

    /**
     * Needs mCtx and mAirlineText, so it works only after loadView has run. The helper is opened
     * for a single lookup and closed again, and the text field and mAirline both receive the
     * display name.
     */
    public void setAirline(String code) {
        AirlineDbHelper airlineDbHelper = new AirlineDbHelper(mCtx);
        airlineDbHelper.open();
        mAirline = airlineDbHelper.fetchAirlineDisplayName(code);
        mAirlineText.setText(mAirline);
        airlineDbHelper.close();
    }

    public void setAirport(String code) {
        AirportDbHelper airportDbHelper = new AirportDbHelper(mCtx);
        airportDbHelper.open();
        mAirport = airportDbHelper.fetchAirportDisplayName(code);
        mAirportText.setText(mAirport);
        airportDbHelper.close();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        mCtx = getActivity();

        // Each key is checked on its own, so a missing key keeps the value that setArguments gave.
        if (savedInstanceState != null && savedInstanceState.containsKey("airport")) {
            mAirport = savedInstanceState.getString("airport");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("airline")) {
            mAirline = savedInstanceState.getString("airline");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("showcodeshares")) {
            mShowCodeshares = savedInstanceState.getBoolean("showcodeshares");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        // Get the layout inflater
        LayoutInflater inflater = mCtx.getLayoutInflater();

        // Inflated without a parent because the AlertDialog supplies the container once setView is
        // called.
        View view = inflater.inflate(R.layout.dialog_filter_fids, null);

        // If inflation gives null, the dialog is still created, but with no content and no
        // buttons.
        if (view != null) {
            loadView(view);

            builder.setView(view);

            // Add action buttons
            builder.setPositiveButton("Filter", (dialog, id) -> {
                // Example: "jfkx" becomes "JFKX" and is then cut to "JFK"; a shorter entry such as
                // "jf" stays "JF".
                String airport = mAirportText.getText().toString().toUpperCase();
                if (airport.length() > 3) {
                    // airport codes are at most 3 characters
                    airport = airport.substring(0, 3);
                }

                String airline = mAirlineText.getText().toString().toUpperCase();
                if (airline.length() > 2) {
                    // airline codes are at most 2 characters
                    airline = airline.substring(0, 2);
                }

                boolean showCodeshares = mShowCodesharesToggle.isChecked();

                // Inside the lambda, this is the fragment, because a lambda does not rebind this.
                mListener.onFilterDialogPositiveClick(this, airport, airline, showCodeshares);

                dialog.dismiss();
            });
            // Clear reports an empty airport and airline but keeps the current codeshare choice.
            builder.setNeutralButton("Clear", (dialog, id) -> {
                boolean showCodeshares = mShowCodesharesToggle.isChecked();

                mListener.onFilterDialogPositiveClick(this, "", "", showCodeshares);

                dialog.dismiss();
            });
            // Cancel closes the dialog without calling the listener.
            builder.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Each field is found before its value is applied, because setAirline and setAirport write
     * into the text fields.
     */
    protected void loadView(View view) {
        mAirlineText = view.findViewById(R.id.airline);
        if (mAirlineText != null) {
            mAirlineText.setOnClickListener(v -> {
                // 0 = airline search
                SearchType.setValue(0);
                // The view id is stored so that applySearchResult can send the search result back
                // to this same field.
                SearchType.setId(v.getId());

                getActivity().onSearchRequested();
            });
        }
        if (mAirline != null) {
            setAirline(mAirline);
        }
        ImageView imageView = view.findViewById(R.id.airlineLookup);
        if (imageView != null) {
            // The lookup icon forwards to the field's click, so both start the same search.
            imageView.setOnClickListener(view12 -> mAirlineText.performClick());
        }

        mAirportText = view.findViewById(R.id.airport);
        if (mAirportText != null) {
            mAirportText.setOnClickListener(v -> {
                // 1 = airport search
                SearchType.setValue(1);
                SearchType.setId(v.getId());

                getActivity().onSearchRequested();
            });
        }
        if (mAirport != null) {
            setAirport(mAirport);
        }
        imageView = view.findViewById(R.id.airportLookup);
        if (imageView != null) {
            imageView.setOnClickListener(view1 -> mAirportText.performClick());
        }

        mShowCodesharesToggle = view.findViewById(R.id.codeshares);
        // The checkbox is found without a null check, so the layout must contain R.id.codeshares.
        mShowCodesharesToggle.setChecked(mShowCodeshares);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The upper-cased field text is cut to code length, as Filter does, and saved. On restore,
        // loadView passes it back through setAirport/setAirline as a code.
        mAirport = mAirportText.getText().toString().toUpperCase();
        if (mAirport.length() > 3) {
            // airport codes are at most 3 characters
            mAirport = mAirport.substring(0, 3);
        }
        savedInstanceState.putString("airport", mAirport);
        mAirline = mAirlineText.getText().toString().toUpperCase();
        if (mAirline.length() > 2) {
            // airline codes are at most 2 characters
            mAirline = mAirline.substring(0, 2);
        }
        savedInstanceState.putString("airline", mAirline);
        // The checkbox state is read live from the view rather than from the field, so changes
        // since setArguments are kept.
        mShowCodeshares = mShowCodesharesToggle.isChecked();
        savedInstanceState.putBoolean("showcodeshares", mShowCodeshares);
    }
}
