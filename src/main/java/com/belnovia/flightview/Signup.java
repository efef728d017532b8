/*
 * Runs the account sign-up screen, which can create an account from a form or continue with a
 * Facebook login. onCreate asks UserDbApi for the password rules, records which page opened the
 * screen, starts a background location lookup behind a progress dialog and inflates the layout.
 * When the lookup ends, the layout is inflated again, but only if that dialog is still showing.
 * The form submit and the Facebook login callback each start a UserDbApi request that reports to
 * mHandler. mHandler closes the "Signing up" dialog, saves credentials to preferences on success,
 * and either shows an error dialog or opens the next activity. Search queries go to SearchResults,
 * and the returned selection comes back through onActivityResult to handleIntent.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.belnovia.analytics.FAUtil;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.LocationHelper;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Signup extends BaseAppCompatActivity {

    public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
    /**
     * Intent extra key read in onCreate; its value, PAGE_LOGIN or PAGE_SETTINGS, picks the Up
     * target in onOptionsItemSelected.
     */
    public static final String CALLING_PAGE = "calling_page";
    public static final int PAGE_LOGIN = 0;
    public static final int PAGE_SETTINGS = 1;

    public static final String LOOKUP_SELECTION = "lookup_selection";
    /**
     * Request code used when launching SearchResults; onActivityResult only passes results with
     * this code back to handleIntent.
     */
    private static final int SEARCH_RESULT = 1;
    /** * Log stuff **/
    private static final String TAG = "Signup";
    private Context mCtx = null; // Context of this activity
    private EditText mAirline = null;
    private EditText mAirport = null;
    private EditText mHome = null;
    /**
     * Written by the location worker thread and by setLookupSelection when a home-region
     * suggestion is chosen.
     */
    private String mHomeEdited = null;
    private TextView mPasswordRulesText = null;
    /**
     * The "Signing up" dialog, or null when none is showing; mHandler and onPause both dismiss it
     * and reset it to null.
     */
    private ProgressDialog mProgress = null;
    private ProgressDialog mProgressLocation = null;
    /**
     * Holds the most recent account or login request, so the progress dialog's cancel listener can
     * stop it while it is still running.
     */
    private UserDbApi mSignupApi = null;
    /**
     * Stays PAGE_LOGIN unless the launching intent carries a CALLING_PAGE extra.
     */
    private int mPreviousPage = PAGE_LOGIN;
    private boolean mFacebookLoginAttempted = false;

    private LoginButton mFacebookButton = null;
    /**
     * Created anew on each loadView call; onActivityResult forwards every result to it, so
     * loadView must have run first, which onCreate ensures.
     */
    private CallbackManager mCallbackManager = null;

    /**
     * A handler to finish loading the view
     */
    private final Handler mLoadViewHandler = new Handler(Looper.myLooper()) {

        // The isShowing check limits the reload to the case where the location dialog is still up.
        // If the user cancelled that cancelable dialog, the form stays as it is and typed text is
        // not lost to re-inflation.
        public void handleMessage(Message msg) {
            if (mProgressLocation != null && mProgressLocation.isShowing()) {
                mProgressLocation.dismiss();
                loadView();
            }
        }
    };
    /**
     * A handler to respond to messages sent back from the UserDbApi object
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        // Receives every UserDbApi reply started with this handler. msg.obj carries the request
        // object and arg1 == 1 signals a completed request. Returning false lets the Handler's own
        // handleMessage run as well.
        public boolean handleMessage(Message msg) {
            mFacebookLoginAttempted = false;
            // The progress dialog is closed for every reply code, before the code is inspected.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
            // 0: create account request
            if (msg.what == 0) {
                UserDbApi api = (UserDbApi) msg.obj;
                JSONObject jobj;
                String error;
                // A cancelled request counts as a failure even if arg1 reports completion.
                boolean result = msg.arg1 == 1 && !api.isCancelled();

                if (result) {
                    Bundle params = api.getParams();
                    Util.FVPreferences args = Util.readPreferences(mCtx);
                    args.mEmail = params.getString("EmailAddress");
                    // Falls back to an "Email" parameter when "EmailAddress" is empty.
                    if (args.mEmail.equals("")) {
                        args.mEmail = params.getString("Email");
                    }
                    args.mPassword = params.getString("Password");
                    args.mFirst = params.getString("FirstName");
                    args.mLast = params.getString("LastName");
                    args.mHome = params.getString("_Home");
                    // Only "Y", in any case, enables offers; "N" or a missing value gives false.
                    args.mAllowOffers = "Y".equalsIgnoreCase(params.getString("AllowOffers"));
                    args.mAirline = params.getString("PreferredAirline");
                    args.mAirport = params.getString("HomeAirport");
                    // save profile confirm flag so that there is no reason to confirm it when adding first flight
                    args.mProfileConfirmed = true;
                    // Preferences are saved before RESULT_OK is set and the success dialog is
                    // shown.
                    Util.writePreferences(mCtx, args);
                    setResult(RESULT_OK);

                    // show success
                    Util.showInfoErrorDialog((Activity) mCtx, "Account Created",
                            "Congratulations!  You have successfully created an account with flightview.", true);
                } else {
                    try {
                        // The error text stays empty when there is no response body. It becomes
                        // "Unknown error" when the body is not JSON or lacks
                        // "DetailedInformation", because getString throws JSONException for a
                        // missing key.
                        error = "";
                        if (api != null && api.getResponse() != null && !api.getResponse().isEmpty()) {
                            jobj = new JSONObject(api.getResponse());
                            error = jobj.getString("DetailedInformation");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        error = "Unknown error";
                    }
                    Util.showInfoErrorDialog((Activity) mCtx, "Unable to Create Account",
                            error);
                }

            }
            // 1, 22 and 23: login requests, 23 being the Facebook login
            if (msg.what == 1 || msg.what == 23 || msg.what == 22) {
                if (msg.what == 23) {
                    Log.d(TAG, "handleMessage() - Facebook login");
                } else {
                    Log.d(TAG, "handleMessage() - Regular login");
                }
                UserDbApi api = (UserDbApi) msg.obj;
                JSONObject jobj;
                boolean login = false;

                // login becomes true only when the reply parses and its "Success" field is true; a
                // parse failure leaves it false.
                if (msg.arg1 ==  1 && !api.isCancelled()) {
                    try {
                        jobj = new JSONObject(api.getResponse());
                        login = jobj.getBoolean("Success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (login) {
                    Bundle params = api.getParams();
                    Util.FVPreferences args = Util.readPreferences(mCtx);
                    // An email already stored is kept. For the Facebook request (23) the bundle
                    // holds only AccessToken, so "Email" and "Password" read as null.
                    if (args.mEmail.equals("")) {
                        args.mEmail = params.getString("Email");
                    }
                    args.mPassword = params.getString("Password");
                    Util.writePreferences(mCtx, args);
                    setResult(RESULT_OK);
                    // finish runs before startActivity, so the next screen still opens but this
                    // one leaves the back stack.
                    finish();
                    // Settings opens when a home region is stored or the profile was confirmed.
                    // For example, mHome "" with mProfileConfirmed false leads to ProfileConfirm
                    // instead.
                    if ( ((args.mHome != null) && (!args.mHome.equals(""))) || args.mProfileConfirmed ) {
                        Intent settings = new Intent(mCtx, Settings.class);
                        startActivity(settings);
                    } else {
                        Intent profileConfirm = new Intent(mCtx, ProfileConfirm.class);
                        startActivity(profileConfirm);
                    }

                } else if (msg.what == 22) {
                    Util.showInfoErrorDialog((Activity) mCtx, "Wrong flightview Password",
                            "The password you submitted does not match our records.  Don't know your flightview password?  Request a new one.  If this is not your flightview account, create a new account directly with flightview, or change your Facebook email.");
                } else if (msg.what == 23) {
                    // A Facebook login that did not succeed sends the user to ProfileConfirm,
                    // prefilled from the reply's UserProfile and carrying the token. Any parse
                    // error is caught, so the activity still starts with just the facebook flag
                    // and the token.
                    Intent profileConfirm =  new Intent(mCtx, ProfileConfirm.class);

                    try {
                        jobj = new JSONObject(api.getResponse());
                        JSONObject userProfile = jobj.getJSONObject("UserProfile");
                        profileConfirm.putExtra("firstname", userProfile.getString("FirstName"));
                        profileConfirm.putExtra("lastname",  userProfile.getString("LastName"));
                        profileConfirm.putExtra("email",     userProfile.getString("EmailAddress"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    profileConfirm.putExtra("facebook", true);
                    profileConfirm.putExtra("AccessToken", api.getParams().getString("AccessToken"));
                    startActivity(profileConfirm);
                    finish();
                } else {
                    // Reached for an unsuccessful request with code 1.
                    Util.showInfoErrorDialog((Activity) mCtx, "Cannot Log In",
                            "Your login attempt was not successful.  Please try again.");
                }
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        // first need to get form of request from password UserDb
        Handler passwordHandler = new Handler(Looper.getMainLooper()) {

            // Updates the rules text only after a completed code-6 reply, and only once loadView
            // has set mPasswordRulesText. The text is re-read from preferences, not taken from the
            // message.
            public void handleMessage(Message msg) {
                if (msg.what == 6) {
                    if (msg.arg1 == 1) {
                        if (mPasswordRulesText != null) {
                            Util.FVPreferences prefSettings = Util.readPreferences(mCtx);
                            mPasswordRulesText.setText(prefSettings.mPasswordText);
                        }
                    }
                }
            }
        };
        // 6: password structure request
        new UserDbApi(mCtx, passwordHandler, 6,
                null);

        // find out where we came from if possible
        if (getIntent().getExtras() != null) {
            // -1 marks a missing extra, which keeps the PAGE_LOGIN default.
            int prevpage = getIntent().getExtras().getInt(CALLING_PAGE, -1);
            if (prevpage != -1) {
                mPreviousPage = prevpage;
            }
        }
        // The location dialog is shown before the first inflation, so the form sits behind it
        // until the lookup finishes or the user cancels.
        getLocation();
        loadView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFacebookLoginAttempted) {
            mFacebookLoginAttempted = false;
        }
    }

    /**
     * Sends the Facebook token under code 23; the reply lands in mHandler's Facebook branch.
     */
    public void loginToFlightview(AccessToken accessToken) {
        Bundle parameters = new Bundle();
        parameters.putString("AccessToken", accessToken.getToken());
        mSignupApi = new UserDbApi(Signup.this, mHandler, 23, parameters);
        initProgress();
    }

    private void loadView() {
        // Replaces the whole layout, so a second call drops anything typed and rebuilds every
        // listener below.
        setContentView(R.layout.signup);

        mFacebookButton = findViewById(R.id.facebooklogin);
        mFacebookButton.setReadPermissions("email");

        mCallbackManager = CallbackManager.Factory.create();
        mFacebookButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A successful Facebook login is exchanged for an account login before the
                // analytics event is logged.
                loginToFlightview(loginResult.getAccessToken());

                FAUtil.logEvent(Signup.this,"sign_up_continue_with_facebook");
                }

                    @Override
                    public void onCancel() {
                        FAUtil.logEvent(Signup.this,"facebook_sign_up_cancelled");
                    }

                    @Override
                    public void onError(FacebookException e) {

                    }
                });

        // set title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, getString(R.string.signup), true, true);
        }

        Util.FVPreferences prefSettings = Util.readPreferences(mCtx);
        mPasswordRulesText = (TextView) findViewById(R.id.passwordrules);
        // Shows the cached rules at once; passwordHandler replaces them when the code-6 reply
        // arrives.
        mPasswordRulesText.setText(prefSettings.mPasswordText);
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        ((AutoCompleteTextView) v).setListSelection(0);
                    }
                    return true;
                } else {
                    return false;
                }
            }

        };
        ToggleButton optIn = (ToggleButton) findViewById(R.id.optin);
        // The opt-in starts checked, so a user who leaves it alone sends AllowOffers "Y".
        optIn.setChecked(true);
        findViewById(R.id.createnewaccount).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every field is checked, so all missing values are flagged at once rather than
                // only the first.
                boolean submit = true;

                // first validate fields
                TextView firstName = (TextView) findViewById(R.id.firstname);
                TextView lastName = (TextView) findViewById(R.id.lastname);
                TextView email = (TextView) findViewById(R.id.email);
                TextView password = (TextView) findViewById(R.id.password);
                TextView confirmPassword = (TextView) findViewById(R.id.confirmpassword);

                if (firstName.getText().toString().isEmpty()) {
                    firstName.setError(getString(R.string.required));
                    submit = false;
                }
                if (lastName.getText().toString().isEmpty()) {
                    lastName.setError(getString(R.string.required));
                    submit = false;
                }
                if (email.getText().toString().isEmpty()) {
                    email.setError(getString(R.string.required));
                    submit = false;
                }
                if (password.getText().toString().isEmpty()) {
                    password.setError(getString(R.string.required));
                    submit = false;
                }
                if (confirmPassword.getText().toString().isEmpty()) {
                    confirmPassword.setError(getString(R.string.required));
                    submit = false;
                } else if (!confirmPassword.getText().toString().equals(password.getText().toString())) {
                    confirmPassword.setError("Passwords do not match");
                    submit = false;
                }

                if (submit) {
                    ToggleButton optIn = (ToggleButton) findViewById(R.id.optin);

                    Bundle parameters = new Bundle();

                    parameters.putString("EmailAddress", email.getText().toString());
                    parameters.putString("Password", password.getText().toString());
                    parameters.putString("FirstName", firstName.getText().toString());
                    parameters.putString("LastName", lastName.getText().toString());

                    // Without the toggle, AllowOffers is left out and the success path then stores
                    // false.
                    if (optIn != null) {
                        if (optIn.isChecked()) {
                            parameters.putString("AllowOffers", "Y");
                        } else {
                            parameters.putString("AllowOffers", "N");
                        }
                    }

                    // create the account through the user API
                    mSignupApi = new UserDbApi(mCtx, mHandler, 0, parameters);

                    // show progress dialog
                    initProgress();

                }
            }
        });
        // Handles the launching intent on every inflation; handleIntent clears the intent, so a
        // second inflation does not repeat the search.
        handleIntent(getIntent()); // in case of search

        // display information for user
        Util.displayControlMessages(this);
    }

    /**
     * Looks up the user's home region in the background, then reloads the view
     */
    private void getLocation() {
        // launch thread to get location information
        initProgressLocation();
        // The lookup runs on a worker thread, and its result reaches the UI only through
        // mLoadViewHandler.
        new Thread(new Runnable() {

            @Override
            public void run() {

                LocationHelper loc = LocationHelper.getInstance(mCtx);
                Vector<String> args = new Vector<>();
                args.add("cntry");
                args.add("admarea");
                Map<String, String> values = loc.getMap(args);

                // inner loop to deal with location i.e. retry location 5 times
                for (int i = 0; values.isEmpty() && i < 5; i++, values = loc.getMap(args)) {
                }
                String country = "";
                String home = "";
                // A US country code stores the "admarea" value. CA, GB and PR map to fixed names
                // and any other code maps to "Other". With no country, home stays "".
                if (values.containsKey("cntry") && values.get("cntry") != null) {
                    country = values.get("cntry");

                    if (country.equals("US")) {
                        home = values.get("admarea");
                    } else if (country.equals("CA")) {
                        home = "Canada";
                    } else if (country.equals("GB")) {
                        home = "United Kingdom";
                    } else if (country.equals("PR")) {
                        home = "Puerto Rico";
                    } else {
                        home = "Other";
                    }
                }
                mHomeEdited = home;
                // Tells the main thread the lookup is done. The layout is re-inflated only while
                // the location dialog still blocks the form.
                mLoadViewHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // The location dialog is dismissed here because the lookup thread may still be running
        // when the activity is destroyed, and a showing dialog would outlive its window.
        if (mProgressLocation != null && mProgressLocation.isShowing()) {
            mProgressLocation.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // required to allow us to access the new intent from
        // within here
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Log.d(TAG, "handling intent: " + intent.getAction());
        // A typed query is passed to SearchResults; its chosen result comes back through
        // onActivityResult, which calls this method again with that data.
        if (android.content.Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String querystring = intent.getStringExtra(SearchManager.QUERY);
            Intent iSearchResults = new Intent(this, SearchResults.class);
            iSearchResults.putExtra(SearchManager.QUERY, querystring);
            // Clearing the intent matters because loadView calls handleIntent(getIntent()) and
            // can run twice (once here, once after the location lookup). Otherwise the same search
            // would be launched again.
            setIntent(null); // avoid relaunching search
            Log.d(TAG, "starting search results activity with search string: "
                    + querystring);
            startActivityForResult(iSearchResults, SEARCH_RESULT);
        } else if (ACTION_SEARCH_SELECTED.equals(intent.getAction())) {
            // A selected suggestion arrives as the intent's data string and is routed by
            // setLookupSelection.
            setLookupSelection(intent.getDataString());
            setIntent(null); // avoid recalling this method repeatedly
        }

    }

    protected void setLookupSelection(String selection) {
        Log.d(TAG, "search suggestion selected: " + selection);
        // A null or empty selection changes no field, but the keyboard and SearchType are still
        // reset below.
        if (selection != null && !selection.equals("")) {
            int type = SearchType.getValue();
            // 0: airline, 2: airport, 4: home
            switch (type) {
                case 0:
                    if (mAirline != null) {
                        mAirline.setText(selection);
                    }
                    break;
                case 2:
                    if (mAirport != null) {
                        mAirport.setText(selection);
                    }
                    break;
                case 4:
                    mHomeEdited = selection;
                    if (mHome != null) {
                        mHome.setText(selection);
                    }
                    break;
            }
        }
        // Keeps the soft keyboard hidden after a selection.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Resetting to 0 means the next selection targets the airline field unless SearchType is
        // set again first.
        SearchType.setValue(0);
    }

    @Override
    protected void onPause() {
        // if a dialog is present, we dismiss it
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onPause();
    }

    /**
     * A helper to initialize and show the progress dialog
     */
    private void initProgress() {
        // Avoids showing a dialog on an activity that is already finishing.
        if (!isFinishing()) {
            mProgress = ProgressDialog.show(this, "", "Signing up", true, true,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog stops the request only while it is still
                            // running; a finished request is left alone.
                            if (mSignupApi != null && mSignupApi.isRunning()) {
                                mSignupApi.stop();
                            }
                        }
                    });
        }
    }

    private void initProgressLocation() {
        // Cancelable, so the user can dismiss it, which also stops mLoadViewHandler from reloading
        // the layout.
        mProgressLocation = ProgressDialog.show(mCtx, "", "Finding location", true, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        boolean bReturnValue = ActionBarHelper.onOptionsItemSelected(this, item, (mPreviousPage == PAGE_SETTINGS) ? Settings.class : Login.class);
        if (!bReturnValue) {
            bReturnValue = super.onOptionsItemSelected(item);
        }
        return bReturnValue;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to the Facebook callback manager first, so the login button gets its
        // reply; the search result is then handled only for SEARCH_RESULT with RESULT_OK and
        // non-null data.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEARCH_RESULT && resultCode == RESULT_OK && data != null) handleIntent(data);
    }

    @Override
    public String getAnalyticsScreenName() {
        // Supplies the screen name that analytics uses for this activity.
        return getString(R.string.screen_ua_signup);
    }
}
