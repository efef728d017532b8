/*
 * Lets the user edit a status message of up to 140 characters and post it to Twitter through
 * twitter4j, using a stored OAuth access token. onCreate restores the message and builds the view.
 * It then either completes an OAuth sign-in by exchanging the verifier from a callback URI on a
 * worker thread, or loads a previously saved token from the default shared preferences. A text
 * watcher keeps the character count, its label and the post button's state in step with the text,
 * and the post button runs an update task behind a progress dialog. Both background tasks read or
 * write the shared mAccessToken field, and onDestroy dismisses the dialog and detaches the
 * listeners.
 */
package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.FVConstants;
import com.belnovia.common.TwitterUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterPost extends BaseAppCompatActivity {
    protected final static String TAG = TwitterPost.class.getSimpleName();
    public static int ERROR_CODE = 1;

    private EditText mMessageText = null;
    private TextView mCharsRemaining = null;
    private TextView mCharsRemainingLabel = null;
    private Button mPostButton = null;

    private ProgressDialog mProgress = null;

    private String mMessage = null;
    private Context mCtx = null;

    /**
     * Set either from preferences in onCreate or by the access-token task; while it stays null,
     * every post attempt fails with the error toast.
     */
    private AccessToken mAccessToken = null;

    private MessageChangedListener mMessageListener = new MessageChangedListener();

    @Override
    protected void onCreate (Bundle icicle){
        super.onCreate(icicle);

        mCtx = this;

        // Message sources are tried in order: saved instance state, the launching intent's message
        // extra, then TwitterUtil's saved message; each later source is used only while the
        // message is still null.
        if (icicle != null) {
            mMessage = icicle.getString("message");
        }

        Bundle extras = getIntent().getExtras();

        if (mMessage == null) {
            mMessage = (extras != null) ? extras.getString("message") : null;
        }

        if (mMessage == null) {
            mMessage = TwitterUtil.getInstance().getSavedMessage();
        }

        loadView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            setupToolbar(toolbar, "Post to Twitter", true, true);
        }

        // Setting the text fires the watcher registered in loadView, so the counter and post
        // button reflect the restored message at once; this is why it must run after loadView.
        mMessageText.setText(mMessage);

        Uri uri = getIntent().getData();
        // The callback URI is handled only on a fresh creation (icicle null), so a recreated
        // activity does not try to exchange the same verifier again; otherwise a token is rebuilt
        // only if TwitterUtil reports the user as authenticated.
        if (icicle == null && uri != null && uri.toString().startsWith("oauth://com.belnovia.twitter.oauth")) {
            String verifier = uri.getQueryParameter(FVConstants.URL_PARAMETER_OAUTH_VERIFIER);

            new TwitterGetAccessTokenTask().execute(verifier);
        } else if (mAccessToken == null) {
            if (TwitterUtil.getInstance().isAuthenticated(mCtx)) {
                SharedPreferences BtPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = BtPrefs.getString(FVConstants.PREF_TWITTER_OAUTH_TOKEN, null);
                String secret = BtPrefs.getString(FVConstants.PREF_TWITTER_OAUTH_TOKEN_SECRET, null);

                // Token and secret are whatever the preferences hold; either is null if its key is
                // missing.
                mAccessToken = new AccessToken(token, secret);
            } else {
                Log.i(TAG, "Access Token not in shared preferences, cannot log into Twitter");
            }
        }
    }

    private void loadView() {
        setContentView(R.layout.twitterlogin);

        loadAdLayout();

        mCharsRemaining = findViewById(R.id.charsremaining);
        mCharsRemainingLabel = findViewById(R.id.charsremaininglabel);

        mMessageText = findViewById(R.id.status);
        mMessageText.addTextChangedListener(mMessageListener);

        mPostButton = findViewById(R.id.post);
        // Each click shows the progress dialog and posts the current text; initProgress does
        // nothing if a dialog already exists, but every click still starts a new task.
        mPostButton.setOnClickListener(view -> {
            initProgress("Updating Twitter status");

            new TwitterUpdateStatusTask().execute(mMessageText.getText().toString());
        });
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Any child activity returning RESULT_OK closes this screen as well.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back first in onCreate, so edits survive recreation ahead of the intent extra.
        outState.putString("message", mMessageText.getText().toString());
    }

    @Override
    protected void onDestroy() {
        destroyProgress();

        cleanup();

        super.onDestroy();
    }

    /**
     * Detaches the click and text listeners and drops the view references; onDestroy calls it
     * after dismissing the dialog.
     */
    protected void cleanup() {
        if (mPostButton != null) {
            mPostButton.setOnClickListener(null);
            mPostButton = null;
        }

        if (mMessageText != null) {
            mMessageText.removeTextChangedListener(mMessageListener);
            mMessageText = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for every menu selection, even when the helper consumed it; only
        // unconsumed items fall through to the superclass.
        boolean consumed = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        if (consumed) return consumed;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts strings[0] as a status on a worker thread and hands a success flag back to the UI
     * thread.
     */
    class TwitterUpdateStatusTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean retVal = false;

            try {
                // Without a token nothing is sent and the result stays false, which shows the same
                // error toast as a failed request.
                if (mAccessToken != null) {
                    Twitter twitter = TwitterUtil.getInstance().getTwitterFactory().getInstance(mAccessToken);
                    twitter.updateStatus(strings[0]);

                    retVal = true;
                }
            } catch (TwitterException e) {
                Log.e("TwitterUpdateStatusTask", "Error updating Twitter status", e);
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            destroyProgress();

            // Success closes the screen; failure keeps it open with the text intact so the user
            // can retry.
            if (result) {
                Toast.makeText(mCtx, "Posted to Twitter successfully.", Toast.LENGTH_LONG).show();

                finish();
            }
            else {
                Toast.makeText(mCtx, "Error posting to Twitter.  Please try authorizing again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exchanges the OAuth verifier for an access token using TwitterUtil's Twitter instance and
     * its stored request token.
     */
    class TwitterGetAccessTokenTask extends AsyncTask<String, String, String>
    {
        protected final String TAG = TwitterGetAccessTokenTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... arg) {
            Twitter twitter = TwitterUtil.getInstance().getTwitter();
            RequestToken requestToken = TwitterUtil.getInstance().getRequestToken();
            String oauthVerifier = arg[0];
            String screenName = null;

            // A null or empty verifier skips the exchange and returns null.
            if ((oauthVerifier != null) && !oauthVerifier.equals("")) {
                try {
                    // Get the access token
                    mAccessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);

                    // Token, secret and the logged-in flag are committed synchronously on this
                    // worker thread, so a later onCreate can rebuild the token from the same
                    // preference keys.
                    SharedPreferences TwitterPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor prefsEditor = TwitterPrefs.edit();
                    prefsEditor.putString(FVConstants.PREF_TWITTER_OAUTH_TOKEN, mAccessToken.getToken());
                    prefsEditor.putString(FVConstants.PREF_TWITTER_OAUTH_TOKEN_SECRET, mAccessToken.getTokenSecret());
                    prefsEditor.putBoolean("twitterisloggedin", true);
                    prefsEditor.commit();

                    // If showUser throws after the token was stored, the token stays saved and the
                    // task still returns null.
                    User user = twitter.showUser(mAccessToken.getUserId());
                    screenName = user.getName();
                } catch (TwitterException e) {
                    Log.e(TAG, "Error getting Twitter access token", e);
                }
            }

            return screenName;
        }

        @Override
        protected void onPostExecute(String twitterUser) {
        }
    }

    /**
     * Keeps the counter, its label and the post button in step with the message length on every
     * edit.
     */
    class MessageChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int len = s.length();
            // Worked example: 139 characters gives rem 1 and the singular label; 0 characters
            // gives rem 140; 142 characters gives rem -2 and takes the over branch below.
            int rem = 140-len;

            if (rem >= 0) {
                mCharsRemaining.setText(Integer.toString(rem));

                if (rem == 1) {
                    mCharsRemainingLabel.setText(R.string.charremaining);
                }
                else {
                    mCharsRemainingLabel.setText(R.string.charsremaining);
                }

                // An empty message leaves the button disabled and gray; any length from 1 to 140
                // enables it.
                if (rem == 140) {
                    mPostButton.setEnabled(false);
                    mPostButton.setTextColor(getResources().getColor(R.color.gray));
                }
                else {
                    mPostButton.setEnabled(true);
                    mPostButton.setTextColor(getResources().getColor(android.R.color.white));
                }

                mCharsRemaining.setTextColor(getResources().getColor(R.color.green));
            }
            else {
                // For 142 characters, over is 2, so the plural over label is shown, the count
                // turns red and posting is disabled.
                int over = rem * -1;
                mCharsRemaining.setText(Integer.toString(over));

                if (over == 1) {
                    mCharsRemainingLabel.setText(R.string.charover);
                }
                else {
                    mCharsRemainingLabel.setText(R.string.charsover);
                }

                mPostButton.setEnabled(false);
                mPostButton.setTextColor(getResources().getColor(R.color.gray));
                mCharsRemaining.setTextColor(getResources().getColor(R.color.red));
            }
        }
    }

    /**
     * Shows at most one indeterminate, cancelable dialog, and none while finishing; cancelling it
     * only dismisses the dialog and does not stop the running task.
     */
    protected void initProgress(String msg) {
        if (!isFinishing() && (mProgress == null)) {
            mProgress = ProgressDialog.show(this, "", msg + "...", true, true, dialog -> dialog.dismiss());
        }
    }

    /**
     * An exception from dismiss is printed and the reference is cleared anyway, so a new dialog
     * can be shown later.
     */
    protected void destroyProgress() {
        if (mProgress != null) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProgress = null;
        }
    }
}
