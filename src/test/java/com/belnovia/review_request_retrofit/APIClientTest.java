/*
 * Runs the stub server once for the class and drives the rating dialog the way a user does. The
 * test opens the dialog on a Robolectric activity, types feedback and presses submit. It then
 * polls the stub's review service until the feedback arrives and compares the stored text with
 * what was typed.
 */
package com.belnovia.review_request_retrofit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.belnovia.flightview.R;
import com.belnovia.stubserver.ReviewService;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.Replies;
import com.belnovia.view_utils.RatingUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Written feedback from the rating dialog (Help's "send feedback") is posted to the review service. */
@RunWith(RobolectricTestRunner.class)
public class APIClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void serverKeepsTheFeedback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The decor view is passed as the view argument, and the dialog is taken back as the
        // latest one shown, so nothing else may show a dialog between these two lines.
        new RatingUtil(activity).showRatingDialog(activity.getWindow().getDecorView(), true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edt_feedback)).setText("Gate changes came quickly.");
        dialog.findViewById(R.id.submit_button).performClick();

        ReviewService reviews = StubServer.current().getReviews();
        // Submission finishes after the click returns, so Replies.waitFor idles the main looper
        // between checks until exactly one review is held, failing after about 20 s.
        Replies.waitFor(() -> reviews.reviews().size() == 1);
        // Each review is a map of its fields, and its "text" entry must equal the typed feedback
        // character for character.
        assertEquals("Gate changes came quickly.", reviews.reviews().get(0).get("text"));
    }
}
