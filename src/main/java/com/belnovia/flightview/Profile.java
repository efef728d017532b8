/*
 * Displays the user's profile and lets the user edit and save it. Each resume reads the stored
 * preferences and redraws the screen. It then asks for a server refresh, and a timer repeats that
 * request while the activity is in the foreground. The edit menu item starts edit mode under a
 * contextual action mode and fetches a fresh copy for editing. Lookups for airport, airline and
 * home go through the platform search, SearchResults and handleIntent. Saving sends the field
 * values in a Bundle, and a handler writes the reply to both the screen fields and the stored
 * preferences.
 */
package com.belnovia.flightview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;

import com.belnovia.analytics.FAUtil;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Profile extends BaseAppCompatActivity {
    private static final String TAG = Profile.class.getSimpleName();

    /**
     * Intent action that handleIntent treats as a finished lookup; the intent's data string
     * carries the chosen code.
     */
    public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
    public static final String LOOKUP_SELECTION = "lookup_selection";

    /**
     * Request code for SearchResults, matched in onActivityResult before the returned intent is
     * passed to handleIntent.
     */
    private static final int SEARCH_RESULT = 1;

    private Context mCtx = null;

    /**
     * Last known profile values, taken from stored preferences or from a save reply; loadView
     * shows these when not in edit mode.
     */
    private String mFirstReceived = "";
    private String mLastReceived = "";
    private String mHomeReceived = "";
    private boolean mAllowOffersReceived = false;
    private String mEmailReceived = "";
    private String mAlternatesReceived = "";
    private String mAirportReceived = "";
    private String mAirlineReceived = "";

    /**
     * Chooses whether loadView fills the widgets from the *Edited fields and enables them, or from
     * the *Received fields read-only.
     */
    private boolean mEditMode = false;

    /**
     * Working copies of the fields during edit mode; they survive loadView rebuilding the layout
     * and are refilled from the widgets by saveEditedFields.
     */
    private String mFirstEdited = "";
    private String mLastEdited = "";
    private String mHomeEdited = "";
    private boolean mAllowOffersEdited = false;
    private String mAirportEdited = "";
    private String mAirlineEdited = "";

    /**
     * Widget references; loadView reassigns every one on each call because it inflates the layout
     * again.
     */
    private EditText mFirstEdit = null;
    private EditText mLastEdit = null;
    private SwitchCompat mAllowOffersToggleButton = null;
    private TextView mEmailText = null;
    private TextView mAlternateEmailsText = null;
    private EditText mAirline = null;
    private EditText mAirport = null;
    private EditText mHome = null;

    ActionMode mActionMode = null;	// used for contextual menu

    private ProgressDialog mProgress = null;		// progress dialog when communicating with preference server
    /**
     * Kept so that cancelling the matching progress dialog can stop a request that is still
     * running.
     */
    private UserDbApi mGetProfile = null;
    private UserDbApi mSetProfile = null;

    /**
     * Non-null only between createTimer in onResume and destroyTimer in onPause.
     */
    private Timer mTimer = null;

    /**
     * Handles results of the background refresh from refresh(); it updates the received values
     * and keeps any text typed in edit mode.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // handles messages from the networking thread
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 2:		// reading my profile
                    if (null!=mProgress)
                        mProgress.dismiss();

                    UserDbApi getProfile = (UserDbApi) msg.obj;

                    // A success here only signals that fresh values are ready; the values
                    // themselves are re-read from stored preferences, not from the message.
                    if (1==msg.arg1 && !getProfile.isCancelled()) {
                        Util.FVPreferences settings = Util.readPreferences(mCtx);
                        mFirstReceived = settings.mFirst;
                        mLastReceived = settings.mLast;
                        mHomeReceived = settings.mHome;
                        mAllowOffersReceived = settings.mAllowOffers;
                        mEmailReceived = settings.mEmail;
                        mAirportReceived = settings.mAirport;
                        mAirlineReceived = settings.mAirline;

                        // Must run before loadView, which replaces the widgets; otherwise text
                        // typed since entering edit mode would be reset to the last edited
                        // snapshot.
                        if (mEditMode)
                            saveEditedFields();
                        loadView();
                    }
                    else if (msg.arg2==102) {
                        Intent intent = new Intent(mCtx, Login.class);
                        intent.putExtra("finish", true);
                        intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
                        startActivity(intent);
                    }
                    else if (msg.arg2==305) {
                        Intent intent = new Intent(mCtx, Login.class);
                        intent.putExtra("finish", true);
                        intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    /**
     * Receives the answer to the request sent by handleEdit and seeds both the received and edited
     * copies from the refreshed preferences, so an edit starts from current server values.
     */
    private final Handler mGetHandler = new Handler(Looper.getMainLooper()) {
        // handles messages from the networking thread
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 2:		// reading my profile
                    if (null!=mProgress)
                        mProgress.dismiss();

                    UserDbApi getProfile = (UserDbApi) msg.obj;

                    if (1==msg.arg1 && !getProfile.isCancelled()) {
                        mEditMode = true;

                        Util.FVPreferences settings = Util.readPreferences(mCtx);
                        mFirstReceived = mFirstEdited = settings.mFirst;
                        mLastReceived = mLastEdited = settings.mLast;
                        mHomeReceived = mHomeEdited = settings.mHome;
                        mAllowOffersReceived = mAllowOffersEdited = settings.mAllowOffers;
                        mAirportReceived = mAirportEdited = settings.mAirport;
                        mAirlineReceived = mAirlineEdited = settings.mAirline;

                        loadView();
                        // Focus is requested after loadView because the rebuild replaced the
                        // previous airport widget.
                        mAirport.requestFocus();
                    }
                    else if (msg.arg2==102) {
                        Intent intent = new Intent(mCtx, Login.class);
                        intent.putExtra("finish", true);
                        intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
                        startActivity(intent);
                    }
                    else if (msg.arg2==305) {
                        Intent intent = new Intent(mCtx, Login.class);
                        intent.putExtra("finish", true);
                        intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    /**
     * Receives the save result; on success the server's reply, not the local widget text, becomes
     * the new profile and is written to stored preferences.
     */
    private final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        // handles messages from the networking thread
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 3:		// saving my profile
                    if (null!=mProgress)
                        mProgress.dismiss();

                    UserDbApi setProfile = (UserDbApi) msg.obj;

                    if (1==msg.arg1 && !setProfile.isCancelled()) {
                        // The reply Bundle uses the same keys that saveProfileChanges sends, plus
                        // Password and _Home.
                        Bundle reply = setProfile.getParams();

                        Util.FVPreferences settings = Util.readPreferences(mCtx);

                        mEmailReceived = reply.getString("EmailAddress");
                        settings.mEmail = mEmailReceived;

                        settings.mPassword = reply.getString("Password");
                        mFirstReceived = reply.getString("FirstName");
                        settings.mFirst = mFirstReceived;
                        mLastReceived = reply.getString("LastName");
                        settings.mLast = mLastReceived;
                        mHomeReceived = reply.getString("_Home");
                        settings.mHome = mHomeReceived;

                        // Only a case-insensitive "y" turns offers on; for example "Y" lowercases
                        // to "y" and gives true, while "N", "" or a missing key leave false.
                        mAllowOffersReceived = false;
                        String ao = reply.getString("AllowOffers");
                        if (!(null==ao || ao.equals("")) && ao.toLowerCase().equals("y"))
                            mAllowOffersReceived = true;
                        settings.mAllowOffers = mAllowOffersReceived;

                        mAirlineReceived = reply.getString("PreferredAirline");
                        settings.mAirline = mAirlineReceived;
                        mAirportReceived = reply.getString("HomeAirport");
                        settings.mAirport = mAirportReceived;

                        // Written once, after every field of settings has been taken from the
                        // reply.
                        Util.writePreferences(mCtx, settings);

                        AlertDialog.Builder updateSuccessfulDialog = new AlertDialog.Builder(mCtx);
                        updateSuccessfulDialog.setTitle("Update Successful").setMessage("Your profile has been updated.");
                        FAUtil.logEvent(Profile.this, "profile_updated");
                        updateSuccessfulDialog.setNeutralButton("OK", (dialog, which) -> {});

                        // don't try to display this dialog if we're finishing
                        //   the application.
                        if( !isFinishing() ) {
                            updateSuccessfulDialog.create().show();

                            // update the profile display
                            mEditMode = false;
                            loadView();
                        }

                        // Edit mode ends even when the activity is finishing and the dialog and
                        // redraw were skipped.
                        mEditMode = false;
                    }
                    else if (msg.arg2==102) {
                        Intent intent = new Intent(mCtx, Login.class);
                        intent.putExtra("finish", true);
                        intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
                        startActivity(intent);
                    }
                    else if (msg.arg2==305) {
                        Intent intent = new Intent(mCtx, Login.class);
                        intent.putExtra("finish", true);
                        intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
                        startActivity(intent);
                    }
                    else {
                        // Any other failure leaves edit mode and the typed values unchanged so the
                        // user can retry.
                        Util.showInfoErrorDialog(Profile.this,
                                "Unable to Update Profile",
                                "Your changes were not successfully saved.  Please try again.");
                    }
                    break;
            }
        }
    };

    /**
     * Callback for the save bar shown during edit mode; closing the bar by any means ends edit
     * mode through onDestroyActionMode.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_save, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false; // no special handling needed
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.context_menu_save) {
                saveProfileChanges();
                // The save request has already been sent; an empty home or the text "Other" keeps
                // the action mode open, so the screen stays editable.
                if (mHome.getText().toString().length() == 0 || mHome.getText().toString().equals("Other")) {
                    return false;
                }
                else {
                    mode.finish();  // finish closes the action mode when it is done processing.
                    return true;
                }
            }
            else{
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs both after a successful save click and when the user dismisses the bar; the
            // redraw shows received values, so unsaved edits are discarded.
            mActionMode = null;
            mEditMode = false;
            loadView();
        }
    };

    /**
     * Runs on the java.util.Timer background thread; refresh only builds the request, and its
     * result comes back through mHandler on the main looper.
     */
    private class ProfileTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.i(TAG, "refreshing via timer");
            refresh();  // refresh user's profile data
        }
    }

    private void createTimer() {
        String tag = TAG;
        Log.i(tag, "create timer - begin");
        // set up the timer to automatically refresh the screen with updated information

        if (null==mTimer) {
            Util.FVPreferences pref = Util.readPreferences(mCtx);

            // go after it right away the first time and then periodically after that...
            //
            Date dateToRun = new Date();
            // The first run time is set one interval in the past; with a 60 second interval, 60000
            // ms are subtracted from the current time.
            dateToRun.setTime(dateToRun.getTime() - (pref.mProfileAttemptIntervalMinimumSeconds * 1000));

            // The same value in milliseconds is passed as the repeat period, so refreshes follow
            // at that interval after the first one.
            mTimer = Util.createRefreshTimer(new ProfileTimerTask(), dateToRun, (pref.mProfileAttemptIntervalMinimumSeconds * 1000));
        }

        Log.i(tag, "create timer - end");
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so the field is cleared and the next
     * createTimer builds a new one.
     */
    private void destroyTimer() {
        if (null!=mTimer) {
            Log.i(TAG, "stopping timer");
            mTimer.cancel();    // stop the timer task
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Restores only the edit-mode state from the saved Bundle, before super.onCreate; the views
     * are built later, by loadView in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mCtx = this;

        if (null!=savedInstanceState) {

            if (savedInstanceState.containsKey("editmode"))
                mEditMode = savedInstanceState.getBoolean("editmode");

            if (savedInstanceState.containsKey("first"))
                mFirstEdited = savedInstanceState.getString("first");

            if (savedInstanceState.containsKey("last"))
                mLastEdited = savedInstanceState.getString("last");

            if (savedInstanceState.containsKey("home"))
                mHomeEdited = savedInstanceState.getString("home");

            if (savedInstanceState.containsKey("optin"))
                mAllowOffersEdited = savedInstanceState.getBoolean("optin");

            // The saved text is passed to the airport database lookup, and its result becomes the
            // edited airport; an empty or null value leaves mAirportEdited unchanged.
            if (savedInstanceState.containsKey("airport")) {
                String iata = savedInstanceState.getString("airport");
                if (!(null==iata || iata.equals(""))) {
                    AirportDbHelper airportDb = new AirportDbHelper(mCtx);
                    airportDb.open();
                    mAirportEdited = airportDb.fetchAirportDisplayName(iata);
                    airportDb.close();
                }
            }

            // Handled the same way as the airport, using the airline database.
            if (savedInstanceState.containsKey("airline")) {
                String iata = savedInstanceState.getString("airline");
                if (!(null==iata || iata.equals(""))) {
                    AirlineDbHelper airlineDb = new AirlineDbHelper(mCtx);
                    airlineDb.open();
                    mAirlineEdited = airlineDb.fetchAirlineDisplayName(iata);
                    airlineDb.close();
                }
            }
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Fire-and-forget request that uses message code 2; mHandler handles the result, so a refresh
     * redraws the screen without leaving edit mode.
     */
    private void refresh() {
        // request refreshed preferences
        Bundle params = new Bundle();
        params.putString("_Caller", "ViewProfile");

        new UserDbApi(mCtx, mHandler, 2, params);
    }

    /**
     * Rebuilds the screen from stored preferences before the network refresh, so the last known
     * values show at once; the timer started first sends the periodic requests.
     */
    @Override
    protected void onResume() {
        createTimer();

        // pick up preferences from local storage...
        Util.FVPreferences settings = Util.readPreferences(mCtx);
        mFirstReceived = settings.mFirst;
        mLastReceived = settings.mLast;
        mHomeReceived = settings.mHome;
        mAllowOffersReceived = settings.mAllowOffers;
        mEmailReceived = settings.mEmail;
        mAlternatesReceived = settings.mAlternateEmails;
        if (null!=mAlternatesReceived) {
            String[] emails = mAlternatesReceived.split(", ");
            List<String> emailList = new ArrayList<String>();

            for (int i=0; i<emails.length; i++) {
                emailList.add(emails[i]);
            }

            Collections.sort(emailList);

            mAlternatesReceived = "";
            for (int i=0; i<emailList.size(); i++) {
                if (0!=i)
                    mAlternatesReceived += ", ";
                mAlternatesReceived += emailList.get(i);
            }
        }
        mAirportReceived = settings.mAirport;
        mAirlineReceived = settings.mAirline;

        loadView();

        // Sends one more refresh request in addition to the timer's runs.
        refresh();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the periodic refresh while the activity is not in the foreground; onResume creates
        // a new timer.
        destroyTimer();
        super.onPause();
    }

    /**
     * Rebuilds the whole screen from the stored fields and mEditMode, then processes any pending
     * intent; callers change state first and then call this to show it.
     */
    private void loadView() {
        // Inflating again discards the previous widgets and their listeners, which is why typed
        // text must be copied to the *Edited fields before any call.
        setContentView(R.layout.profile);

        final ActionBar actionBar = getSupportActionBar();
        if (null!=actionBar) {
            setupToolbar(actionBar, "My Profile", true, true);
        }

        mFirstEdit = (EditText)findViewById(R.id.firstname);
        if (mEditMode)
            mFirstEdit.setText(mFirstEdited);
        else
            mFirstEdit.setText(mFirstReceived);

        mLastEdit = (EditText)findViewById(R.id.lastname);
        if (mEditMode)
            mLastEdit.setText(mLastEdited);
        else
            mLastEdit.setText(mLastReceived);

        mAllowOffersToggleButton = (SwitchCompat)findViewById(R.id.optin);
        // The switch is enabled only in edit mode; the same is set again, together with
        // focusability, near the end of this method.
        mAllowOffersToggleButton.setEnabled(mEditMode);
        if (mEditMode)
            mAllowOffersToggleButton.setChecked(mAllowOffersEdited);
        else
            mAllowOffersToggleButton.setChecked(mAllowOffersReceived);

        mEmailText = (TextView)findViewById(R.id.email);
        mEmailText.setText(mEmailReceived);

        mAlternateEmailsText = (TextView)findViewById(R.id.alternates);
        mAlternateEmailsText.setText(mAlternatesReceived);

        TextView.OnEditorActionListener enterListener = (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_NULL) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    ((AutoCompleteTextView) v).setListSelection(0);
                }
                return true;
            }
            else {
                return false;
            }
        };

        mAirport = (EditText)findViewById(R.id.airport);
        // In edit mode a tap on the field starts a lookup instead of typing; SearchType records
        // which field setLookupSelection should fill, with 2 meaning airport.
        mAirport.setOnClickListener(view -> {
            if (mEditMode) {
                SearchType.setValue(2);
                saveEditedFields();
                onSearchRequested();
            }
        });
        ImageView airportLookup = (ImageView)findViewById(R.id.airportLookup);
        if (null!=airportLookup) {
            if (mEditMode) {
                airportLookup.setVisibility(View.VISIBLE);
                airportLookup.setOnClickListener(view -> {
                    SearchType.setValue(2);
                    saveEditedFields();
                    onSearchRequested();
                });
            }
            else {
                airportLookup.setVisibility(View.GONE);
            }
        }
        // Non-empty airport values pass through the database lookup and are shown as its display
        // name; an empty or null value is shown as it is.
        String airport = mAirportReceived;
        if (mEditMode)
            airport = mAirportEdited;
        if (!(null==airport || airport.equals(""))) {
            AirportDbHelper airportDb = new AirportDbHelper(mCtx);
            airportDb.open();
            airport = airportDb.fetchAirportDisplayName(airport);
            airportDb.close();
        }
        mAirport.setText(airport);

        mAirline = (EditText)findViewById(R.id.airline);
        // Lookup type 0 is the airline, and the lookup is triggered the same way as for the
        // airport.
        mAirline.setOnClickListener(view -> {
            if (mEditMode) {
                SearchType.setValue(0);
                saveEditedFields();
                onSearchRequested();
            }
        });
        ImageView airlineLookup = (ImageView)findViewById(R.id.airlineLookup);
        if (null!=airlineLookup) {
            if (mEditMode) {
                airlineLookup.setVisibility(View.VISIBLE);
                airlineLookup.setOnClickListener(view -> {
                    SearchType.setValue(0);
                    saveEditedFields();
                    onSearchRequested();
                });
            }
            else {
                airlineLookup.setVisibility(View.GONE);
            }
        }
        String airline = mAirlineReceived;
        if (mEditMode)
            airline = mAirlineEdited;
        if (!(null==airline || airline.equals(""))) {
            AirlineDbHelper airlineDb = new AirlineDbHelper(mCtx);
            airlineDb.open();
            airline = airlineDb.fetchAirlineDisplayName(airline);
            airlineDb.close();
        }
        mAirline.setText(airline);

        mHome = (EditText)findViewById(R.id.home);
        // Lookup type 4 is home; unlike airport and airline, the home value is shown without any
        // database lookup.
        mHome.setOnClickListener(view -> {
            if (mEditMode) {
                SearchType.setValue(4);
                saveEditedFields();
                onSearchRequested();
            }
        });
        ImageView homeLookup = (ImageView)findViewById(R.id.homeLookup);
        if (null!=homeLookup) {
            if (mEditMode) {
                homeLookup.setVisibility(View.VISIBLE);
                homeLookup.setOnClickListener(view -> {
                    SearchType.setValue(4);
                    saveEditedFields();
                    onSearchRequested();
                });
            }
            else {
                homeLookup.setVisibility(View.GONE);
            }
        }
        String home = mHomeReceived;
        if (mEditMode)
            home = mHomeEdited;
        mHome.setText(home);

        // use the layout as a button
        View manageEmailsLayout = findViewById(R.id.manageemailslayout);
        manageEmailsLayout.setOnClickListener(view -> {
            Intent i = new Intent(mCtx, ManageEmails.class);
            startActivity(i);
        });

        // set up this layout as a "button"
        View changePasswordLayout = findViewById(R.id.changepasswordlayout);
        // The password row is wired only when the layout contains it, and shown only when
        // preferences report a defined password.
        if (null!=changePasswordLayout) {
            changePasswordLayout.setOnClickListener(view -> {
                Intent i = new Intent(mCtx, ChangePassword.class);
                startActivity(i);
            });
            Util.FVPreferences preferences = Util.readPreferences(mCtx);

            // if there is no password defined, then hide the layout
            if (preferences.mPasswordDefined) {
                changePasswordLayout.setVisibility(View.VISIBLE);
            }
            else {
                changePasswordLayout.setVisibility(View.GONE);
            }
        }

        // if we are in edit mode, all the fields are focusable; else they are not
        if (null!=mFirstEdit) {
            mFirstEdit.setEnabled(mEditMode);
            mFirstEdit.setFocusable(mEditMode);
        }
        if (null!=mLastEdit) {
            mLastEdit.setEnabled(mEditMode);
            mLastEdit.setFocusable(mEditMode);
        }
        if (null!=mHome) {
            mHome.setEnabled(mEditMode);
            mHome.setFocusable(mEditMode);
        }
        if (null!=mAllowOffersToggleButton) {
            mAllowOffersToggleButton.setEnabled(mEditMode);
            mAllowOffersToggleButton.setFocusable(mEditMode);
        }
        if (null!=mAirport) {
            mAirport.setEnabled(mEditMode);
            mAirport.setFocusable(mEditMode);
        }
        if (null!=mAirline) {
            mAirline.setEnabled(mEditMode);
            mAirline.setFocusable(mEditMode);
        }

        // if we're not in edit mode, clear any existing focus
        if (!mEditMode) {
            mFirstEdit.clearFocus();
            mLastEdit.clearFocus();
            mHome.clearFocus();
            mAllowOffersToggleButton.clearFocus();
            mAirport.clearFocus();
            mAirline.clearFocus();
        }

        // Runs on every rebuild; handleIntent clears the intent it handles, so a search or
        // selection is processed only once and not again on the next loadView.
        handleIntent(getIntent());
        Util.displayControlMessages(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the new intent so later getIntent calls see it, then processes it at once without
     * rebuilding the screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Dispatches on the intent action: a search query is forwarded to SearchResults, and a
     * selected result is applied to the field named by SearchType; other actions are ignored.
     */
    protected void handleIntent(Intent intent) {
        if (null==intent) {
            // no intent
            return;
        }

        Log.d(TAG, "handling intent: " + intent.getAction());

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String queryString = intent.getStringExtra(SearchManager.QUERY);

            Intent searchIntent = new Intent(this, SearchResults.class);
            searchIntent.putExtra(SearchManager.QUERY, queryString);
            // Clearing the activity intent prevents the next loadView from starting the same
            // search again.
            setIntent(null);

            Log.d(TAG, "starting search results activity with search string: " + queryString);
            // The result comes back through onActivityResult, which passes it back into this
            // method.
            startActivityForResult(searchIntent, SEARCH_RESULT);
        }
        else if ( ACTION_SEARCH_SELECTED.equals( intent.getAction() )) {
            // The selected code arrives as the intent's data string; a null or empty string leaves
            // all fields unchanged.
            String query = intent.getDataString();
            setLookupSelection( query );

            setIntent(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result for SEARCH_RESULT that carries an intent is handled; a
        // cancelled search changes nothing.
        if (requestCode == SEARCH_RESULT && resultCode == RESULT_OK && intent != null) handleIntent(intent);
    }

    /**
     * Writes the chosen code to both the widget and its *Edited copy, so it survives the next
     * loadView.
     */
    protected void setLookupSelection( String code ) {
        Log.d( TAG, "search suggestion selected: " + code );

        // ignore a null or empty query string.
        if ( !(null==code || code.equals( "" )) ) {
            // Any SearchType value other than 0, 2 or 4 is ignored.
            switch ( SearchType.getValue() ) {
                case 0:		// airline
                    mAirlineEdited = code;
                    mAirline.setText(code);
                    break;
                case 2:		// airport
                    mAirportEdited = code;
                    mAirport.setText(code);
                    break;
                case 4:		// home
                    mHomeEdited = code;
                    mHome.setText(code);
                    break;

                default:
                    break;
            }
        }

        // hide the soft keyboard...
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Resets the lookup type to 0 after each selection, which makes the airline the default
        // target.
        SearchType.setValue(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current widget contents, not the *Edited fields; it relies on loadView having
        // bound all the widgets.
        outState.putBoolean("editmode", mEditMode);
        outState.putString("first", mFirstEdit.getText().toString());
        outState.putString("last", mLastEdit.getText().toString());
        outState.putString("home", mHome.getText().toString());
        outState.putBoolean("optin", mAllowOffersToggleButton.isChecked());
        outState.putString("email", mEmailText.getText().toString());
        outState.putString("airline", mAirline.getText().toString());
        outState.putString("airport", mAirport.getText().toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the current widget state into the edited fields; called before any lookup or refresh
     * that leads to a rebuild.
     */
    void saveEditedFields() {
        mFirstEdited = mFirstEdit.getText().toString();
        mLastEdited = mLastEdit.getText().toString();
        mHomeEdited = mHome.getText().toString();
        mAllowOffersEdited = mAllowOffersToggleButton.isChecked();
        mAirportEdited = mAirport.getText().toString();
        mAirlineEdited = mAirline.getText().toString();
    }

    /**
     * Shows a cancelable dialog; cancelling it stops mGetProfile if that request is still running,
     * and the handlers dismiss mProgress when a result arrives.
     */
    private void initGetProfileProgress() {
        if (!isFinishing()) {
            mProgress = ProgressDialog.show( this, "", "Reading profile", true, true,
                    dialog -> {
                        // cancel operation
                        if (null!= mGetProfile && mGetProfile.isRunning() )
                            mGetProfile.stop();
                    });
        }
    }

    /**
     * Same pattern for the save request, stopping mSetProfile on cancel; both dialogs share the
     * mProgress field.
     */
    protected void initSetProfileProgress() {
        if (!isFinishing()) {
            mProgress = ProgressDialog.show( this, "", "Updating profile", true, true,
                    dialog -> {
                        // cancel operation
                        if (null!= mSetProfile && mSetProfile.isRunning() )
                            mSetProfile.stop();
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.edit_profile, menu);

        super.onCreateOptionsMenu(menu);

        return true;
    }

    /**
     * The shared helper handles the common action bar items first; the edit item is handled here,
     * and anything left over goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = ActionBarHelper.onOptionsItemSelected(this, item,
                Settings.class);

        if (item.getItemId() == R.id.menu_edit_profile) {
            handleEdit();
            handled = true;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: edit mode and the save bar start first, then the fetch is sent, then the
     * current widget text is copied so that loadView shows it editable until mGetHandler replaces
     * it with fresh values.
     */
    protected void handleEdit() {
        mEditMode = true;
        mActionMode = startSupportActionMode(mActionModeCallback);    // start ActionMode for contextual menu
        initGetProfileProgress();

        Bundle params = new Bundle();
        params.putString("_Caller", "EditProfile");
        mGetProfile = new UserDbApi(mCtx, mGetHandler, 2, params);

        mFirstEdited = mFirstEdit.getText().toString();
        mLastEdited = mLastEdit.getText().toString();
        mHomeEdited = mHome.getText().toString();
        mAllowOffersEdited = mAllowOffersToggleButton.isChecked();
        mAirportEdited = mAirport.getText().toString();
        mAirlineEdited = mAirline.getText().toString();
        loadView();

        mAirport.requestFocus();
    }

    /**
     * Builds the save request from the live widgets, not the *Edited fields, and sends it with
     * message code 3; the stored created and updated times are sent back unchanged.
     */
    protected void saveProfileChanges() {
        // assemble existing profile info into a bundle
        Bundle profileBundle = new Bundle();

        Util.FVPreferences settings = Util.readPreferences(mCtx);
        profileBundle.putString("CreatedUtc", settings.mCreatedUtc);
        profileBundle.putString("UpdatedUtc", settings.mUpdatedUtc);

        if (null!=mFirstEdit)
            profileBundle.putString("FirstName", mFirstEdit.getText().toString());

        if (null!=mLastEdit)
            profileBundle.putString("LastName", mLastEdit.getText().toString());

        if (null!=mHome)
            profileBundle.putAll(Util.createHomeBundle(mHome.getText().toString()));

        if (null!=mAllowOffersToggleButton) {
            if (mAllowOffersToggleButton.isChecked())
                profileBundle.putString("AllowOffers", "Y");
            else
                profileBundle.putString("AllowOffers", "N");
        }

        if (null!=mEmailText)
            profileBundle.putString("EmailAddress", mEmailText.getText().toString());

        if (null!=mAirport) {
            String home = mAirport.getText().toString();
            // Airport text is cut to its first three characters and upper-cased, for example "abc
            // Field" gives "ABC"; text shorter than three characters is sent unchanged.
            if (null!=home && home.length()>=3)
                home = home.substring(0, 3).toUpperCase(); // only 3 characters max
            profileBundle.putString("HomeAirport", home);
        }

        if (null!=mAirline) {
            String airline = mAirline.getText().toString();
            // Airline text is cut to its first two characters and upper-cased, for example "xy
            // Air" gives "XY"; a single character or empty text is sent unchanged.
            if (null!=airline && airline.length()>=2)
                airline = airline.substring(0, 2).toUpperCase();   // only 2 characters
            profileBundle.putString("PreferredAirline", airline);
        }

        // save the profile
        mSetProfile = new UserDbApi(mCtx, mUpdateHandler, 3, profileBundle);
    }

    /**
     * Hides the soft keyboard for each bound widget's window; every one of these widgets must be
     * bound by loadView before this is called.
     */
    protected void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(mFirstEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mLastEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mAirport.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mAirline.getWindowToken(), 0);
    }

    /**
     * Screen name reported to analytics, read from a string resource.
     */
    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_ua_profile);
    }
}
