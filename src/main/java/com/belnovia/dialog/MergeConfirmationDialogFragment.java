package com.belnovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belnovia.flightview.R;

/**
 * Asks whether the two selected trips should be merged into one. Yes is reported to the listener;
 * No only closes the dialog.
 */
public class MergeConfirmationDialogFragment extends BaseDialogFragment {
    private MergeConfirmationDialogListener mListener = null;

    public interface MergeConfirmationDialogListener {
        void onMergeConfirmationDialogPositiveClick();
    }

    /**
     * Must be called before the dialog is shown. Yes calls mListener directly.
     */
    public void setArguments(MergeConfirmationDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.merge_trips_title);
        builder.setMessage(R.string.merge_trips_confirm);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Send the positive button event back to the host
                mListener.onMergeConfirmationDialogPositiveClick();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
