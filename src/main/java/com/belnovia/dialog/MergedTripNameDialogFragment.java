package com.belnovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belnovia.flightview.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Asks for a merged trip's name, prefilled with a default built from the current time.
 */
public class MergedTripNameDialogFragment extends BaseDialogFragment {
    private MergedTripNameDialogListener mListener = null;

    public interface MergedTripNameDialogListener {
        void onMergedTripNameDialogPositiveClick(String name);
        void onMergedTripNameDialogNegativeClick();
    }

    /**
     * Must be called before either button is pressed. Both buttons call mListener directly.
     */
    public void setArguments(MergedTripNameDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_mergetripname, null);

        EditText textView = view.findViewById(R.id.editTripName);
        String tripName = getMergedTripName();
        textView.setText(tripName);

        final EditText nameText = textView;

        // Show keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced up while the dialog is being built. Done hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(view);

        // Add action buttons
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String tripName;
                // A blank name falls back to a new default, timestamped at click time rather than
                // when the dialog opened.
                if (nameText == null || nameText.getText() == null || nameText.getText().toString().equals("")) {
                    tripName = getMergedTripName();
                    Log.w("MergedTitleDlgFragment", "Merged trip name is blank, using default.");
                } else {
                    tripName = nameText.getText().toString();
                }

                // Hide keyboard
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(nameText.getWindowToken(), 0);

                // Send the positive button event back to the host activity
                mListener.onMergedTripNameDialogPositiveClick(tripName);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The listener is notified before the dialog is cancelled.
                mListener.onMergedTripNameDialogNegativeClick();
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Uses local time and the default locale. Calendar.MONTH is zero-based, so month 0 prints as
     * 1. Time parts are zero-padded (9:05:07 prints as 09:05:07), but date parts are not.
     */
    protected String getMergedTripName() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        // Merged Trip Y/M/D HH:MM:SS
        return String.format(
            Locale.getDefault(),
            "Merged Trip %d/%d/%d %02d:%02d:%02d",
                year,
                (month + 1),
                date,
                hour,
                minute,
                second
        );
    }
}
