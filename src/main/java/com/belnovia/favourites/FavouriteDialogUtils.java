/*
 * Builds the two dialogs used for favourite routes: a delete confirmation and an add dialog with
 * departure and arrival autocomplete fields that share one adapter of airport search names from
 * the local airport database. Picking a suggestion in either field splits it into airport and city
 * on one FavouriteRoute. Save stores that route through RealmController and notifies
 * OnFavouriteSave. checkKeyboardVisibilityForDialog lifts the dialog while the soft keyboard is
 * open and restores its position afterwards.
 */
package com.belnovia.favourites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavouriteDialogUtils {
    private Activity activity;

    public FavouriteDialogUtils(Activity activity) {
        this.activity = activity;
    }

    void askDeletion(FavouriteRoute favouriteRoute, final RemoveFavouriteCallback callback) {
        final AlertDialog builder = new AlertDialog.Builder(activity)
                .setTitle("Delete")
                .setMessage(activity.getString(R.string.delete_favourte
                        , favouriteRoute.getFromAirport(), favouriteRoute.getToAirport()))
                .setPositiveButton("Delete", (dialogInterface, i) -> {
                    callback.deleteTapped();
                    dialogInterface.dismiss();
                })
                .setNegativeButton("Cancel", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                }).create();
        // getButton returns the buttons only after the dialog is shown, hence the show listener.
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

    public void showDialog(OnFavouriteSave favouriteSave) {
        final Dialog dialog=new Dialog(activity,R.style.BottomSheetDialogTheme);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back does not close the dialog; only Save or a tap on the root layout does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_favourite);
        AutoCompleteTextView edtDeparture = dialog.findViewById(R.id.edt_departure);
        AutoCompleteTextView edtArrival = dialog.findViewById(R.id.edt_arrival);
        Button saveButton = dialog.findViewById(R.id.btn_save);
        AirportDbHelper dbHelper=new AirportDbHelper(activity);
        // Opened just for the one fetch; the names are copied into strings before the adapter is
        // built.
        dbHelper.open();
        List<Map<String,String>> wordList = dbHelper.fetchAllAirportSearchnamesList();
        dbHelper.close();
        List<String> stringList = new ArrayList<>();
        for (Map<String, String> wordMap : wordList) {
            stringList.add(wordMap.get("searchname"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.select_dialog_item, stringList);
        // Both fields show suggestions after one typed character and share the same adapter.
        edtDeparture.setThreshold(1);
        edtDeparture.setAdapter(adapter);
        edtArrival.setThreshold(1);
        edtArrival.setAdapter(adapter);
        // One route collects both selections; picking again in a field overwrites that side.
        FavouriteRoute favouriteRoute = new FavouriteRoute();
        edtDeparture.setOnItemClickListener((adapterView, view, i, l) -> {
            // The airport is the text before the first "-" and the city is the text after it up to
            // the first comma; for example "ABC-Some City, Country" gives "ABC" and "Some City".
            favouriteRoute.setFromAirport(adapterView.getItemAtPosition(i).toString().split("-")[0]);
            favouriteRoute.setFromCity(adapterView.getItemAtPosition(i).toString().split("-")[1].split(",")[0]);
        });
        edtArrival.setOnItemClickListener((adapterView, view, i, l) -> {
            favouriteRoute.setToAirport(adapterView.getItemAtPosition(i).toString().split("-")[0]);
            favouriteRoute.setToCity(adapterView.getItemAtPosition(i).toString().split("-")[1].split(",")[0]);
        });
        View rootLayout = dialog.findViewById(R.id.root_layout);
        View dialogLayout = dialog.findViewById(R.id.dialog_layout);
        // Must be attached after setContentView, since it needs the inflated dialog layout.
        checkKeyboardVisibilityForDialog(dialogLayout);
        saveButton.setOnClickListener(view -> {
            // Saves only once both a departure and an arrival airport have been picked; otherwise
            // the tap is ignored.
            if (favouriteRoute.getFromAirport() != null && favouriteRoute.getFromCity() != null
                    && favouriteRoute.getToAirport() != null && favouriteRoute.getToAirport() != null) {
                RealmController.getInstance().addFavouriteRoute(favouriteRoute);
                dialog.dismiss();
                favouriteSave.onFavouriteSaved();
                Log.d("favourite routes", RealmController.getInstance().getFavouriteRoutes().toString());
            }
        });
        // Tapping the root layout closes the dialog without saving.
        rootLayout.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Watches every global layout pass and treats the soft keyboard as shown when the window's
     * visible frame ends more than 15% of the root height above its bottom.
     */
    private void checkKeyboardVisibilityForDialog(View dialogLayout) {
        // A one-element array so the lambda can change the flag; it lets the shift and the restore
        // happen only once per keyboard show or hide.
        final boolean[] keyboardVisible = {false};
        // The starting translation is captured once, before any shift, so hiding the keyboard
        // restores it exactly.
        final float posY = dialogLayout.getTranslationY();
        dialogLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            // r will be populated with the visible display frame of the window.
            dialogLayout.getWindowVisibleDisplayFrame(r);
            // For example, a root height of 2000 and a visible bottom of 1200 give 800, which is
            // above the 300 threshold.
            int heightDiff = dialogLayout.getRootView().getHeight() - r.bottom;
            if (heightDiff > dialogLayout.getRootView().getHeight()*0.15) { // if more than 15% of the screen, it's probably a keyboard...
                if (!keyboardVisible[0]) {
                    keyboardVisible[0] =true;
                    // This works out to minus 0.2 times heightDiff; with heightDiff 800 the dialog
                    // moves 160 pixels up.
                    dialogLayout.setTranslationY((float) (heightDiff * -1 + heightDiff * 0.8));
                }
            } else {
                if (keyboardVisible[0]) {
                    keyboardVisible[0] =false;
                    dialogLayout.setTranslationY(posY);
                }
            }
        });
    }

    public interface OnFavouriteSave {
        void onFavouriteSaved();
    }
}
