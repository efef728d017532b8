package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

/**
 * Sort and filter choices for the trip list. The dialog opens on the stored choice; Sort hands
 * the dialog's view to the listener, which reads the radio buttons and writes the preferences.
 * Cancel changes nothing.
 */
public class TripsSortDialogFragment extends BaseDialogFragment {
    protected Activity mCtx = null;
    protected TripsSortDialogListener mListener = null;

    public interface TripsSortDialogListener {
        void onTripsSortDialogPositiveClick(View v);
    }

    /**
     * Must be called before the dialog is shown. Sort calls mListener directly.
     */
    public void setArguments(TripsSortDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        mCtx = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        // Get the layout inflater
        LayoutInflater inflater = mCtx.getLayoutInflater();

        final View view = inflater.inflate(R.layout.trips_sort_dialog, null);

        if (view != null) {
            setCurrentSort(view);

            builder.setView(view);

            // Add action buttons
            builder.setPositiveButton("Sort", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Send the positive button event back to the host
                    mListener.onTripsSortDialogPositiveClick(view);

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

    /**
     * mSortTrips packs two settings. The sign bit (Integer.MIN_VALUE) is the direction and is set
     * for descending. The low 31 bits are the field: 0 for alphabetical, 1 for chronological.
     * tripSort is "AllTrips", "PastTrips" or "UpcomingTrips".
     */
    protected void setCurrentSort(View view) {
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        int sort = prefs.mSortTrips;

        // Field values other than 0 and 1 leave both field buttons unchecked.
        switch (sort & 0x7fffffff) {
            case 0:
                ((RadioButton) view.findViewById(R.id.radio_sortalpha)).setChecked(true);
                break;
            case 1:
                ((RadioButton) view.findViewById(R.id.radio_sortchrono)).setChecked(true);
                break;
        }

        if ((sort & 0x80000000) == 0) {
            ((RadioButton) view.findViewById(R.id.radio_sortasc)).setChecked(true);
        } else {
            ((RadioButton) view.findViewById(R.id.radio_sortdesc)).setChecked(true);
        }

        if ("PastTrips".equals(prefs.tripSort)) {
            ((RadioButton) view.findViewById(R.id.radio_sort_past)).setChecked(true);
        } else if ("UpcomingTrips".equals(prefs.tripSort)) {
            ((RadioButton) view.findViewById(R.id.radio_sort_upcoming)).setChecked(true);
        } else {
            ((RadioButton) view.findViewById(R.id.radio_sort_all)).setChecked(true);
        }
    }
}
