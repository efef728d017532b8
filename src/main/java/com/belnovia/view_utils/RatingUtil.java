/*
 * Builds and shows a bottom-sheet rating dialog whose sections are swapped by visibility. First
 * comes a star row; one second after a rating it gives way to a store-redirect prompt for ratings
 * of 4 or more, or to a comment box for lower ones, and a thank-you section follows either. The
 * chosen rating, a flag that turns off further review prompts and a running count of how often the
 * dialog was opened all go into shared preferences through the helper built in the constructor.
 * Submitted comments are posted asynchronously through Retrofit, and a global-layout listener
 * shifts the comment section upward while the soft keyboard is open.
 */
package com.belnovia.view_utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.flightview.R;
import com.belnovia.review_request_retrofit.APIClient;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RatingUtil {

    /**
     * Host activity: it owns the dialog, supplies the input-method service and launches the store
     * intent.
     */
    Activity activity;
    /**
     * Preference helper built from the same activity; it holds the rating, show_review_dialog and
     * rating_dialog_shown_count values.
     */
    SharedPreferencesUtil sharedPreferencesUtil;

    public RatingUtil(Activity activity) {
        this.activity = activity;
        this.sharedPreferencesUtil = new SharedPreferencesUtil(activity);
    }

    /**
     * Wires every section of a fresh dialog, increments the stored show count, then shows the
     * dialog. With directlyShowCommentDialog true, the star row is hidden and the comment box
     * shown before display, so the delayed rating path is skipped; anchorView is only handed to
     * the keyboard listener.
     */
    public void showRatingDialog(View anchorView, boolean directlyShowCommentDialog) {
        Dialog rating = new Dialog(activity, R.style.BottomSheetDialogTheme);
        // Lets the dialog window resize when the soft keyboard opens, so the comment box is not
        // simply covered.
        rating.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rating.setContentView(R.layout.rating_dialog);

        // One-element array so the listener lambda can write the rating, since lambdas may only
        // capture effectively final locals.
        final float[] rating_value_intent = {0};
        LinearLayout ratingLayout, commentLayout, redirectPlayStore, actualRatingLayout, thankYouLayout;

        TextView yes, notRightNow, notNow;
        Button submitButton;
        EditText feedbackEditText;

        RatingBar mRatingBar = rating.findViewById(R.id.ratingBar);
        ratingLayout = rating.findViewById(R.id.layout_star);
        commentLayout = rating.findViewById(R.id.layout_comment);
        notNow = rating.findViewById(R.id.txt_not_now);
        notRightNow = rating.findViewById(R.id.not_right_now);
        redirectPlayStore = rating.findViewById(R.id.layout_redirect_playstore);
        // Same id as ratingLayout, so both names refer to the star row and hiding either hides it.
        actualRatingLayout = rating.findViewById(R.id.layout_star);
        yes = rating.findViewById(R.id.yes);
        submitButton = rating.findViewById(R.id.submit_button);
        thankYouLayout = rating.findViewById(R.id.layout_thank_you);
        View popup = rating.findViewById(R.id.popup);
        ScrollView scrollView = rating.findViewById(R.id.dialog_scroll);

        feedbackEditText = rating.findViewById(R.id.edt_feedback);


        TextView notRightRightNowTextView = rating.findViewById(R.id.txt_not_right_now);
        notRightRightNowTextView.setOnClickListener(view -> rating.dismiss());

        // The switch to the next section waits one second on the main looper, so the chosen stars
        // stay visible first. Example: 4.0 or 5.0 shows the store prompt, while 3.5 or lower shows
        // the comment box. Both branches store the rating and set show_review_dialog to false;
        // fromUser is not checked, so a change made in code takes the same path.
        mRatingBar.setOnRatingBarChangeListener((ratingBar, rating_value, fromUser) -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            actualRatingLayout.setVisibility(View.GONE);
            rating_value_intent[0] = rating_value;

            if (rating_value >= 4) {
                redirectPlayStore.setVisibility(View.VISIBLE);
            } else {
                commentLayout.setVisibility(View.VISIBLE);
            }

            sharedPreferencesUtil.putFloat("rating", rating_value);
            sharedPreferencesUtil.putBoolean("show_review_dialog", false);
            ratingLayout.setVisibility(View.GONE);
        }, 1000));

        notNow.setOnClickListener(view -> rating.dismiss());

        notRightNow.setOnClickListener(view -> rating.dismiss());

        yes.setOnClickListener(view -> {
            redirectPlayStore.setVisibility(View.GONE);
            // Taps on the popup start dismissing the dialog only after this button is pressed,
            // because the listener is attached here rather than when the dialog is built.
            popup.setOnClickListener(v -> rating.dismiss());
            thankYouLayout.setVisibility(View.VISIBLE);
            // ACTION_VIEW intent with a market: URI for a fixed package id, which opens that
            // package's store page.
            Intent viewIntent = new Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("market://details?id=" + "com.belnovia.flightview_free")
            );
            activity.startActivity(viewIntent);
        });

        // The thank-you section replaces the comment box before the post is sent, so the user sees
        // it whatever the request's outcome.
        submitButton.setOnClickListener(view -> {
            commentLayout.setVisibility(View.GONE);
            thankYouLayout.setVisibility(View.VISIBLE);
            // Runs while the feedback field may still hold focus, because hideKeyboard takes its
            // window token from the dialog's current focus.
            hideKeyboard(rating.getCurrentFocus());
            // The text is posted as it stands, including when the field is empty.
            String comment = feedbackEditText.getText().toString();
            postReview(comment);
            popup.setOnClickListener(v -> rating.dismiss());
        });

        // Listens on the rating bar's view tree but moves commentLayout.
        checkKeyboardVisibilityForDialog(mRatingBar, commentLayout, scrollView, anchorView);

        // Any dismissal, whether back press, a not-now link or a popup tap, also clears
        // show_review_dialog.
        rating.setOnDismissListener(dialog -> sharedPreferencesUtil.putBoolean("show_review_dialog", false));

        int ratingTimesCount = sharedPreferencesUtil.getInt("rating_dialog_shown_count");

        // Counts every call, including those that open straight to the comment box, and is written
        // before show().
        int count = ratingTimesCount + 1;

        sharedPreferencesUtil.putInt("rating_dialog_shown_count", count);

        if (directlyShowCommentDialog) {
            actualRatingLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.VISIBLE);
        }
        rating.show();
    }


    /**
     * Hides the soft keyboard for the window of the given view. With no focused view, a new view
     * stands in so that getWindowToken is not called on null.
     */
    private void hideKeyboard(View currentView) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (currentView == null) {
            currentView = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(
                currentView.getWindowToken(), 0);
    }

    /**
     * Creates the service from APIClient's Retrofit client and passes postReview a map holding the
     * feedback under the key text. enqueue runs the call off the caller's thread, and neither
     * callback acts on the result.
     */
    private void postReview(String feedback) {
        APIClient.APIInterface service = APIClient.getClient().create(APIClient.APIInterface.class);
        HashMap<String, String> params = new HashMap<>();
        params.put("text", feedback);
        Call<Object> call = service.postReview(params);
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                System.out.println();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                System.out.println();

            }
        });
    }

    /**
     * Keeps the comment section clear of the soft keyboard. On each layout pass the keyboard
     * height is the root view's height minus the bottom of the visible frame, and above 15% of
     * that height the keyboard counts as shown. Example: with height 2000 and bottom 1200, 800 >
     * 300, so the section shifts by -800 + 640 = -160, which is up by a fifth of the keyboard. The
     * one-element flag makes each shift happen once per open and once per close.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void checkKeyboardVisibilityForDialog(View rootView, View addReviewDialog, ScrollView scrollView, View anchorView) {

        final boolean[] isKeyboardShown = {false};

        // Read once from rootView before the listener exists; it is the value the comment section
        // is reset to when the keyboard closes.
        float originalYValue = rootView.getTranslationY();


        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect heightDiff = new Rect();
            rootView.getWindowVisibleDisplayFrame(heightDiff);
            int rootViewHeight = rootView.getRootView().getHeight();
            int keyboardHeight = rootViewHeight - heightDiff.bottom;


            if ((double) keyboardHeight > rootViewHeight * 0.15) {
                if (!isKeyboardShown[0]) {
                    isKeyboardShown[0] = true;
                    final float yDiff = (float) (-keyboardHeight + (double) keyboardHeight * 0.8);
                    addReviewDialog.setTranslationY(yDiff);
                    // Scrolls to the end of the dialog content after the shift, keeping its lower
                    // part in view.
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            } else {
                if (isKeyboardShown[0]) {
                    isKeyboardShown[0] = false;
                    addReviewDialog.setTranslationY(originalYValue);
                }
            }


        });


    }


}
