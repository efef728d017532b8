/*
 * Builds the two dialogs used for favourite airports: a delete confirmation and an add dialog with
 * autocomplete over airport search names loaded from the local airport database. askDeletion calls
 * its callback only when Delete is tapped. showDialog fills one FavouriteAirport from the chosen
 * suggestion. On Save it stores the airport through RealmController, unless one with the same code
 * is already stored, and then notifies OnFavouriteAirportSave.
 */
package com.belnovia.favourites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavouriteAirportDialogUtils {
    private Activity activity;

    public FavouriteAirportDialogUtils(Activity activity) {
        this.activity = activity;
    }

    void askDeletion(FavouriteAirport favouriteAirport, final RemoveFavouriteCallback callback) {
        final AlertDialog builder = new AlertDialog.Builder(activity)
                .setTitle("Delete")
                .setMessage(activity.getString(R.string.delete_favourite_airport, favouriteAirport.getAirportName()))
                .setPositiveButton("Delete", (dialogInterface, i) -> {
                    callback.deleteTapped();
                    dialogInterface.dismiss();
                })
                .setNegativeButton("Cancel", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                }).create();
        // Button colours are set in the show listener because AlertDialog buttons are only
        // available once the dialog is shown.
        builder.setOnShowListener(dialogInterface -> {
            Button button = builder.getButton(AlertDialog.BUTTON_NEGATIVE);
            button.setTextColor(Color.BLACK);
            Button button1 = builder.getButton(AlertDialog.BUTTON_POSITIVE);
            button1.setTextColor(Color.BLACK);
        });
        builder.show();
    }

    interface RemoveFavouriteCallback {
        void deleteTapped();
    }

    public void showDialog(OnFavouriteAirportSave favouriteSave) {
        final Dialog dialog=new Dialog(activity,R.style.BottomSheetDialogTheme);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cannot close the dialog; it closes through Save or a tap on the root layout.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_favourite_airport);
        AutoCompleteTextView autoCompleteTextView = dialog.findViewById(R.id.favourite_airport);
        Button saveButton = dialog.findViewById(R.id.btn_airport_save);
        AirportDbHelper dbHelper=new AirportDbHelper(activity);
        // The database stays open only for this one fetch; the search names are copied into a
        // plain string list before the adapter is built.
        dbHelper.open();
        List<Map<String,String>> wordList = dbHelper.fetchAllAirportSearchnamesList();
        dbHelper.close();
        List<String> stringList = new ArrayList<>();
        for (Map<String, String> wordMap : wordList) {
            stringList.add(wordMap.get("searchname"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.select_dialog_item, stringList);
        // A threshold of 1 shows suggestions after the first typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setAdapter(adapter);
        // One instance collects the selection; choosing another suggestion overwrites both fields.
        FavouriteAirport favouriteAirport = new FavouriteAirport();
        autoCompleteTextView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Each suggestion must contain " - " with the code before it and the name after; for
            // example "ABC - Some City" gives the name "Some City (ABC)" and the code "ABC".
            String[] selectedText = adapterView.getItemAtPosition(i).toString().split(" - ");
            favouriteAirport.setAirportName(selectedText[1]+" ("+selectedText[0]+")");
            favouriteAirport.setCode(selectedText[0]);
        });
        View rootLayout = dialog.findViewById(R.id.airport_dialog);
        saveButton.setOnClickListener(view -> {
            List<FavouriteAirport> actualList = RealmController.getInstance().getFavouriteAirports();
            // Linear duplicate check by airport code against everything already stored; a match
            // shows a toast and saves nothing.
            for (int i = 0; i != actualList.size(); i++) {
                if (actualList.get(i).getAirportCode().equals(favouriteAirport.getAirportCode())) {
                    Toast.makeText(dialog.getContext(),"This airport is already stored.",Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // The name stays null until a suggestion is picked, so tapping Save before choosing
            // one does nothing.
            if (favouriteAirport.getAirportName() != null) {
                RealmController.getInstance().addFavouriteAirport(favouriteAirport);
                dialog.dismiss();
                favouriteSave.onFavouriteAirportSaved();
            }
        });
        // Tapping the root layout dismisses without saving.
        rootLayout.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    public interface OnFavouriteAirportSave {
        void onFavouriteAirportSaved();
    }
}
