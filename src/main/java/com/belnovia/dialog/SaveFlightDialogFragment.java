package com.belnovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.belnovia.flightview.R;

/**
 * Offers to save the flight to the trip the user came from. Save reports that trip's id to the
 * listener; "Other Trip" asks the listener to let the user choose a trip instead. Cancel (back)
 * reports nothing.
 */
public class SaveFlightDialogFragment extends BaseDialogFragment {
    private long mTripId = 0;
    private String mTripName = null;
    private SaveFlightDialogListener mListener = null;

    public interface SaveFlightDialogListener {
        void onSaveDialogPositiveClick(DialogFragment dialog, long id);
        void onSaveDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Must be called before the dialog is shown. tripId is the trip's database row id and
     * tripName the name shown in the question.
     */
    public void setArguments(long tripId, String tripName, SaveFlightDialogListener listener) {
        mTripId = tripId;
        mTripName = tripName;
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.save_flight_title);
        builder.setMessage(getString(R.string.save_flight_to_trip, mTripName));

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Send the positive button event back to the host activity
                mListener.onSaveDialogPositiveClick(SaveFlightDialogFragment.this, mTripId);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Other Trip", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The listener opens the trip chooser.
                mListener.onSaveDialogNegativeClick(SaveFlightDialogFragment.this);

                dialog.dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
