/*
 * Lets the user edit a message and post it to LinkedIn as a network update. The message comes from
 * saved state first, then the intent extra, then LinkedInUtil's saved message. When the activity
 * is opened by the OAuth callback URI, a background task trades the verifier for an access token
 * and stores it in the default shared preferences. Otherwise the stored token is loaded if
 * LinkedInUtil reports the user as authenticated. The Post button shows a progress dialog and runs
 * a task that posts the edited text with the shared mAccessToken field.
 */
package com.belnovia.flightview_free;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.common.FVConstants;
import com.belnovia.common.LinkedInUtil;
import com.belnovia.phone.FlightViewPhoneActivity;
import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

public class LinkedInPost extends BaseSherlockActivity {

    protected final static String TAG = LinkedInPost.class.getSimpleName();

    /**
     * Result code that callers check; onActivityResult finishes this activity for any other code,
     * and LinkedInPostOld returns this one when its work fails.
     */
    public static int ERROR_CODE = 1;

    private EditText mMessageText = null;
    private Button mPostButton = null;

    private String mMessage = null;
    private Context mCtx = null;

    /**
     * Written by onCreate from preferences or by the token task on a worker thread, and read by
     * the update task; while it is null a post attempt fails.
     */
    LinkedInAccessToken mAccessToken = null;
    /**
     * Non-null while a progress dialog is up, which stops initProgress from stacking a second one.
     */
    ProgressDialog mProgress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCtx = this;

        // Restored state takes priority, so text edited before a rotation is not replaced by the
        // intent extra.
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getString("message");
        }

        Bundle extras = getIntent().getExtras();

        if (mMessage == null)
            mMessage = extras != null ? extras.getString("message") : null;

        if (mMessage == null)
            mMessage = LinkedInUtil.getInstance().getSavedMessage();

        // Must run before setText below, because it assigns mMessageText.
        loadView();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            setupActionBar(ab, "Post to LinkedIn", true, true);
        }

        mMessageText.setText(mMessage);

        Uri uri = getIntent().getData();
        // The savedInstanceState check keeps a recreated activity from redeeming the same callback
        // verifier a second time.
        if (savedInstanceState == null && uri != null
                && uri.toString().startsWith(
                        "oauth://com.belnovia.linkedin.oauth")) {
            String verifier = uri
                    .getQueryParameter(FVConstants.URL_PARAMETER_OAUTH_VERIFIER);
            // A missing verifier parameter gives null here; the task then returns null and leaves
            // mAccessToken untouched.
            new LinkedInGetAccessTokenTask().execute(verifier);
        } else if (mAccessToken == null) {
            if (LinkedInUtil.getInstance().isAuthenticated(mCtx)) {
                // get the access token from the sharedpreferences
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                String token = prefs.getString(
                        FVConstants.PREF_LINKEDIN_OAUTH_TOKEN, null);
                String tokenSecret = prefs.getString(
                        FVConstants.PREF_LINKEDIN_OAUTH_TOKEN_SECRET, null);
                // Either value may be null if the preference keys are absent, even though
                // isAuthenticated returned true.
                mAccessToken = new LinkedInAccessToken(token, tokenSecret);
            } else {
                Log.i(TAG,
                        "Access Token not in shared preferences, cannot log into LinkedIn");
            }
        }
    }

    private void loadView() {
        setContentView(R.layout.linkedinlogin);
        loadAdLayout();

        mMessageText = (EditText) findViewById(R.id.status);
        mPostButton = (Button) findViewById(R.id.post);

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initProgress("Updating LinkedIn status");
                // The text is read at click time, so unsaved edits are posted rather than the
                // original mMessage.
                new LinkedInUpdateStatusTask().execute(mMessageText.getText()
                        .toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any code other than ERROR_CODE, including RESULT_OK and RESULT_CANCELED, closes this
        // screen; only an error keeps it open for another try.
        if (resultCode != ERROR_CODE)
            finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current field contents, not mMessage, so edits survive recreation.
        outState.putString("message", mMessageText.getText().toString());
    }

    @Override
    protected void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    protected void cleanup() {
        // GC Cleanup
        if (mPostButton != null)
            mPostButton.setOnClickListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper handles the item first; the soft keyboard is hidden whether or not it did.
        boolean result = ActionBarHelper.onOptionsItemSelected(this, item,
                FlightViewPhoneActivity.class);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentView = getCurrentFocus();
        if (currentView != null) {
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
        if (!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    protected void initProgress(String message) {
        // A finishing activity cannot show a dialog, and a non-null mProgress means one is already
        // shown.
        if (isFinishing())
            return;

        if (mProgress != null)
            return;

        // Cancelling dismisses and drops the dialog. The running task goes on and still calls
        // onPostExecute.
        mProgress = ProgressDialog.show(this, "", message + "...", true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        mProgress = null;
                    }
                });
    }

    protected void destroyProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProgress = null;
        }
    }

    class LinkedInUpdateStatusTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false when there is no access token or when the API call throws.
            Boolean result = false;
            try {
                if (mAccessToken != null) {
                    LinkedInApiClient client = LinkedInUtil.getInstance().getClientFactory()
                            .createLinkedInApiClient(mAccessToken);
                    client.postNetworkUpdate(params[0]);
                    Log.d("LinkedInUpdateStatusTask", "message=" + params[0]);
                    result = true;
                }
            } catch (Exception e) {
                Log.e("LinkedInUpdateStatusTask",
                        "Error updating LinkedIn status", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            destroyProgress();

            // doInBackground always returns a non-null Boolean, so unboxing here cannot fail.
            if (result == true) {
                Toast.makeText(mCtx, "Posted to LinkedIn successfully.",
                        Toast.LENGTH_LONG).show();
                // Only success closes the screen; on failure the activity stays open with the text
                // so the user can retry.
                finish();
            } else
                Toast.makeText(
                        mCtx,
                        "Error posting to LinkedIn.  Please try authorizing again.",
                        Toast.LENGTH_LONG).show();

        }
    }

    class LinkedInGetAccessTokenTask extends AsyncTask<String, String, String> {

        /** The class name for logging */
        protected final String TAG = LinkedInGetAccessTokenTask.class
                .getSimpleName();

        @Override
        protected String doInBackground(String... params) {

            // The request token and the verifier
            LinkedInRequestToken requestToken = LinkedInUtil.getInstance()
                    .getRequestToken();
            String verifier = params[0];

            if (verifier != null && !verifier.equals("")) {
                // The access token
                try {
                    // Writes the shared field from the worker thread; a later post reads it on
                    // another worker thread.
                    mAccessToken = LinkedInUtil.getInstance().getAuthService()
                            .getOAuthAccessToken(requestToken, verifier);

                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN,
                            mAccessToken.getToken());
                    editor.putString(
                            FVConstants.PREF_LINKEDIN_OAUTH_TOKEN_SECRET,
                            mAccessToken.getTokenSecret());
                    editor.putBoolean(
                            "linkedinisloggedin",
                            true);
                    // commit writes synchronously, which is acceptable because this runs off the
                    // UI thread.
                    editor.commit();

                    return "Login Success";
                } catch (Exception e) {
                    Log.e(TAG, "Error getting LinkedIn access token", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
