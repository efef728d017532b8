package com.belnovia.flightview;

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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.FVConstants;
import com.belnovia.common.LinkedInUtil;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

/**
 * Use this class if you want to post on LinkedIn.
 *
 */

public class LinkedInPost extends BaseAppCompatActivity {

    /**
     * Result code that keeps this activity open in onActivityResult. Any other result finishes it.
     */
    public static int ERROR_CODE = 1;
    protected static final String TAG = "LinkedInPost";
    private EditText mMessageText = null;
    private Button mPostButton = null;

    private String mMessage = null;
    private Context mCtx = null;

    LinkedInAccessToken mAccessToken = null;
    ProgressDialog mProgress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCtx = this;

        /** Check to see if we have the message in the saved instance state. */
        if (savedInstanceState != null)
            mMessage = savedInstanceState.getString("message");

        /** Check the activity extras now. */

        Bundle extras = getIntent().getExtras();
        // The message is taken from saved state first, then the intent extra, then LinkedInUtil's
        // saved message.
        if (mMessage == null) {
            if (extras != null) {
                mMessage = extras.getString("message");
            }
        }

        /** Still not found?  Check the LinkedIn Util. */

        if (mMessage == null)
            mMessage = LinkedInUtil.getInstance().getSavedMessage();

        // Must come before setText, because loadView assigns mMessageText.
        loadView();

	    // Set up actionbar
        ActionBar ab = getSupportActionBar();
        if(ab != null)
            setupToolbar(ab, "Post to LinkedIn", true, true);

        mMessageText.setText(mMessage);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The OAuth callback returns here with a verifier, which is exchanged for an access token
        // off the main thread, once: a recreated activity takes the stored token instead.
        if (savedInstanceState == null && uri!= null && uri.toString().startsWith("oauth://com.belnovia.linkedin.oauth")) {
            String oauthVerifier = uri.getQueryParameter(FVConstants.URL_PARAMETER_OAUTH_VERIFIER);
            new LinkedInGetAccessTokenTask().execute(oauthVerifier);
        } else {
            // Otherwise the token is rebuilt from the stored preference values when LinkedInUtil
            // reports an authenticated session.
            if (mAccessToken == null) {
                if (LinkedInUtil.getInstance().isAuthenticated(mCtx)) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String accessToken = preferences.getString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN, null);
                    String accessTokenSecret = preferences.getString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN_SECRET, null);
                    mAccessToken = new LinkedInAccessToken(accessToken, accessTokenSecret);
                } else {
                    Log.i(TAG, "Access Token not in shared preferences, cannot log into LinkedIn");
                }
            }
        }
    }

    private void loadView() {
        setContentView(R.layout.linkedinlogin);

        loadAdLayout();

        mMessageText = (EditText)findViewById(R.id.status);
        mPostButton = (Button) findViewById(R.id.post);
        // Each click starts a new update task, but initProgress shows at most one dialog.
        mPostButton.setOnClickListener(v -> {
            initProgress("Updating LinkedIn status");
            new LinkedInUpdateStatusTask().execute(mMessageText.getText().toString());
        });
    }

    /**
     * Finish the activity unless the returned result code is ERROR_CODE.
     * @param requestCode  The request code the activity was started with.
     * @param resultCode   The result code returned.
     * @param data         Data returned as an intent.
     */

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than ERROR_CODE closes this screen.
        if (resultCode != ERROR_CODE) {
            finish();
        }
    }

    /**
     * Save the instance state of the object in the case that we get knocked down
     * and want to restore.
     */

    protected void onSaveInstanceState(Bundle outState) {
        // The current edit text is saved so onCreate can restore it ahead of the intent extra.
        super.onSaveInstanceState(outState);

        /** Next save our message. */

        outState.putString("message", mMessageText.getText().toString());
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs before the superclass is torn down.
        cleanup();
        super.onDestroy();
    }

    /**
     * Remove all the listeners and get rid of the resources in the view.
     */

    protected void cleanup() {
        if (null != mPostButton) {
            mPostButton.setOnClickListener(null);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);

        // The keyboard is hidden on every menu selection, including ones the helper handled.
        InputMethodManager mInputMethodManager = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);

        View currFocus = this.getCurrentFocus();
        if(currFocus != null)
            mInputMethodManager.hideSoftInputFromWindow(currFocus.getWindowToken(), 0);

        if(!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Exchanges the stored request token and the verifier for an access token, then persists it
     * along with a logged-in flag.
     */
    class LinkedInGetAccessTokenTask extends AsyncTask<String, String, String> {

        protected final String TAG = LinkedInGetAccessTokenTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... strings) {

            LinkedInRequestToken requestToken = LinkedInUtil.getInstance().getRequestToken();
            String oauthVerifier = strings[0];

            // A missing or empty verifier returns null before any network call.
            if(null==oauthVerifier || "".equals(oauthVerifier)) {
                return null;
            }

            try {
                // mAccessToken is assigned on the background thread and read later by the update
                // task.
                mAccessToken = LinkedInUtil.getInstance().getAuthService().getOAuthAccessToken(requestToken, oauthVerifier);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN, mAccessToken.getToken());
                editor.putString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN_SECRET, mAccessToken.getTokenSecret());
                editor.putBoolean("linkedinisloggedin",true);
                // commit writes synchronously, which runs here on the worker thread.
                editor.commit();

            }catch(Exception e){
                Log.e(TAG, "Error getting LinkedIn access token", e);
                return null;
            }
            // The returned text is ignored because onPostExecute does nothing.
            return "Login Success";
        }

        @Override
        protected void onPostExecute(String message){
        }
    }


    /**
     * Use this to post a LinkedIn update in the background.
     */

    class LinkedInUpdateStatusTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {

            destroyProgress();

            // result is never null, because doInBackground starts from false.
            if (result.booleanValue()) {
                Toast.makeText(mCtx, "Posted to LinkedIn successfully.", Toast.LENGTH_LONG).show();
                // The screen finishes only on success, so after a failure the user can edit and
                // retry.
                finish();
            } else {
                Toast.makeText(mCtx, "Error posting to LinkedIn.  Please try authorizing again.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(String... data) {

            Boolean success = false;

            try {
                // Without a token, no request is made and false is returned, which shows the error
                // toast.
                if (mAccessToken != null) {
                    LinkedInUtil.getInstance().getClientFactory().createLinkedInApiClient(mAccessToken).postNetworkUpdate(data[0]);
                    success = true;
                    Log.d("LinkedInUpdateStatusTask", "message=" + data[0]);
                }

            } catch (Exception e) {
                Log.e("LinkedInUpdateStatusTask", "Error updating LinkedIn status", e);
            }

            return success;
        }
    }

    protected void initProgress(String message) {

        /** If the progress dialog isn't showing.  Show it. */

        if (!isFinishing() && mProgress == null) {
            // The dialog is indeterminate and cancelable. Cancelling dismisses and drops it, and
            // the running task continues.
            mProgress = ProgressDialog.show(this, "", message + "...",
                    true, true, new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            mProgress = null;
                        }
                    });
        }
    }

    protected void destroyProgress() {

        /** If the progress dialog is showing, dismiss it. */

        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProgress = null;
        }
    }
}
