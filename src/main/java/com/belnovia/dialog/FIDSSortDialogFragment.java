/*
 * Shows a dialog for choosing how the flight list is sorted: a field and an ascending or
 * descending order. The choice is stored as one integer, mSortFIDS, in preferences read and
 * written through Util. The low 31 bits hold the field code (0 flight, 1 from/to, 2 scheduled, 3
 * updated, 4 status), and the sign bit marks descending order. loadView relabels the options for
 * arrivals or departures and checks the stored sort. Sort writes the new value and then notifies
 * the listener; no values are passed, so the listener reads the preferences.
 */
package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

public class FIDSSortDialogFragment extends BaseDialogFragment {
    /**
     * Set by setArguments, where 0 means arrivals; it is kept across recreation through the
     * "direction" Bundle key.
     */
    private Integer mDirection = null;

    private RadioButton mRadioSortFlight = null;
    private RadioButton mRadioSortFromTo = null;
    private RadioButton mRadioSortSched = null;
    private RadioButton mRadioSortUpdated = null;
    private RadioButton mRadioSortStatus = null;

    private RadioButton mRadioSortAsc = null;
    private RadioButton mRadioSortDesc = null;

    protected Activity mCtx = null;
    protected FIDSSortDialogFragment.FIDSSortDialogListener mListener = null;

    public interface FIDSSortDialogListener {
        void onSortDialogPositiveClick(DialogFragment dialog);
    }

    public void setArguments(int direction, FIDSSortDialogListener listener) {
        mDirection = direction;
        mListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDirection != null) {
            outState.putInt("direction", mDirection);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        mCtx = getActivity();
        // The saved value is used only when the field is empty, as it is on a fresh instance after
        // recreation.
        if (mDirection == null && savedInstanceState != null && savedInstanceState.containsKey("direction")) {
            mDirection = savedInstanceState.getInt("direction");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        // Get the layout inflater
        LayoutInflater inflater = mCtx.getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_sort_fids, null);

        if (view != null) {
            loadView(view);

            builder.setView(view);

            // Add action buttons
            builder.setPositiveButton("Sort", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The preference is written before the listener is called, so the listener
                    // sees the new order when it reads the preferences.
                    setSelectedSort(view);

                    // Send the positive button event back to the host activity
                    mListener.onSortDialogPositiveClick(FIDSSortDialogFragment.this);

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    protected void loadView(View view) {
        mRadioSortFlight = view.findViewById(R.id.radio_sortflight);
        mRadioSortFromTo = view.findViewById(R.id.radio_sortfromto);
        mRadioSortSched = view.findViewById(R.id.radio_sortsched);
        mRadioSortUpdated = view.findViewById(R.id.radio_sortupdated);
        mRadioSortStatus = view.findViewById(R.id.radio_sortstatus);

        mRadioSortAsc = view.findViewById(R.id.radio_sortasc);
        mRadioSortDesc = view.findViewById(R.id.radio_sortdesc);

        // update strings based on direction (0 = arrivals)
        if (mDirection == 0) {
            mRadioSortFromTo.setText(getString(R.string.from));
            mRadioSortSched.setText(getString(R.string.scheduledarrival));
            mRadioSortUpdated.setText(getString(R.string.updatedarrival));
        } else {
            // Any direction other than 0 gets the departure labels.
            mRadioSortFromTo.setText(getString(R.string.to));
            mRadioSortSched.setText(getString(R.string.scheduleddeparture));
            mRadioSortUpdated.setText(getString(R.string.updateddeparture));
        }

        setCurrentSort(view);
    }

    protected void setCurrentSort(View view) {
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        Integer sortOrder = prefs.mSortFIDS;

        // All field buttons are cleared first so that only the stored field ends up checked; a
        // stored code outside 0 to 4 leaves none checked.
        mRadioSortFlight.setChecked(false);
        mRadioSortFromTo.setChecked(false);
        mRadioSortUpdated.setChecked(false);
        mRadioSortSched.setChecked(false);
        mRadioSortStatus.setChecked(false);

        // Low 31 bits hold the sort field, the sign bit marks descending order
        switch(sortOrder & 0x7fffffff) {
            case 0:
                mRadioSortFlight.setChecked(true);
                break;
            case 1:
                mRadioSortFromTo.setChecked(true);
                break;
            case 3:
                mRadioSortUpdated.setChecked(true);
                break;
            case 2:
                mRadioSortSched.setChecked(true);
                break;
            case 4:
                mRadioSortStatus.setChecked(true);
                break;
        }

        mRadioSortAsc.setChecked(false);
        mRadioSortDesc.setChecked(false);

        // Masking leaves either 0 or 0x80000000, and 0x80000000 as an int equals
        // Integer.MIN_VALUE, so these two cases cover every stored value.
        switch(sortOrder & 0x80000000) {
            case 0:
                mRadioSortAsc.setChecked(true);
                break;
            case Integer.MIN_VALUE:
                mRadioSortDesc.setChecked(true);
                break;
        }
    }

    /**
     * Rebuilds the preference value from the radio buttons, keeping the other preference fields as
     * they were read.
     */
    protected void setSelectedSort(View view) {
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        Integer sortOrder = prefs.mSortFIDS;

        // Reset the order value
        Integer sortDirection = Integer.valueOf(sortOrder & 0x80000000);

        // Flight (0) is the default when no other field button is checked.
        int order = 0;
        if (mRadioSortFromTo.isChecked()) {
            order = 1;
        } else if (mRadioSortUpdated.isChecked()) {
            order = 3;
        } else if (mRadioSortSched.isChecked()) {
            order = 2;
        } else if (mRadioSortStatus.isChecked()) {
            order = 4;
        }

        // The old direction bit is combined with the new field here; the next steps replace the
        // direction bit.
        sortOrder = Integer.valueOf(sortDirection | order);

        // Reset the direction value
        sortDirection = mRadioSortDesc.isChecked() ? Integer.MIN_VALUE : 0;

        // The sign bit is cleared and the new direction is ORed in. Example: updated (3) with
        // descending gives 0x80000003.
        sortOrder = Integer.valueOf(sortOrder & 0x7fffffff);
        sortOrder = Integer.valueOf(sortOrder | sortDirection);

        prefs.mSortFIDS = sortOrder;

        Util.writePreferences(mCtx, prefs);
    }
}
