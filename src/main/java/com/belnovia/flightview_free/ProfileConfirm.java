/*
 * An Android screen where the user confirms or edits profile details (names, home region, offers
 * opt-in, home airport, preferred airline) and shows their email and alternate emails. onCreate
 * seeds the m*Edited fields from intent extras, then preferences, then saved instance state.
 * onResume starts a repeating refresh timer and a location thread, and builds the whole layout
 * from those fields with loadView. Results from UserDbApi arrive on Handlers that copy values into
 * the fields and preferences and rebuild the view. Saving sends either a set-profile request or,
 * on the Facebook path, one JSON profile, and mSaved blocks a second save while one is pending.
 */
package com.belnovia.flightview_free;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.common.LocationHelper;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The m*Edited and m*Received fields are the model. loadView redraws every widget from them, so
 * typed text survives a rebuild only if saveEditedFields copied it back first.
 */
public class ProfileConfirm extends BaseSherlockActivity
{
	/**
	 * Intent action that handleIntent treats as a picked search suggestion; the intent's data
	 * string is the chosen value.
	 */
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
	public static final String LOOKUP_SELECTION = "lookup_selection";
	/**
	 * Request code used when SearchResults is started for a result; onActivityResult only passes
	 * the result on to the superclass.
	 */
	private static final int SEARCH_RESULT = 1;
	private static final String TAG = ProfileConfirm.class.getSimpleName();
	
	private Context mCtx = null;
	private String  mEmailReceived = "";
	private String  mAlternatesReceived = "";
	/**
	 * Airport and airline may hold a stored code or display text; loadView turns a non-empty value
	 * into a display name through the database helper before showing it.
	 */
	private String  mFirstEdited = "";
	private String  mLastEdited = "";
	private String  mHomeEdited = "";
	private boolean mAllowOffersEdited = false;
	private String mAirportEdited = "";
	private String mAirlineEdited = "";
	
	private EditText mFirstEdit = null;
	private EditText mLastEdit = null;
	private ToggleButton mAllowOffersToggleButton = null;
	private TextView mEmailText = null;
	private TextView mAlternateEmailsText = null;
	private SlashDashAutoCompleteTextView mAirlines = null;
	/**
	 * Each suggestion list is loaded once per activity instance, when still null, and reused by
	 * every later loadView call.
	 */
	private List<Map<String, String>> mAirlinesList = null;
	private SlashDashAutoCompleteTextView mAirports = null;
	private List<Map<String, String>> mAirportsList = null;
	private SlashDashAutoCompleteTextView mHomes = null;
	private List<Map<String, String>> mHomesList = null;
	
	ActionMode mActionMode = null;
	private ProgressDialog mProgress = null;
	private ProgressDialog mProgressLocation = null;
	private UserDbApi mGetProfile = null;
	private UserDbApi mSetProfile = null;
	private UserDbApi mFacebookRegister = null;
	/**
	 * Created in onResume and cancelled in onPause; null means no timer is scheduled, which
	 * createTimer relies on.
	 */
	private Timer mTimer = null;

	/**
	 * Set when a save starts and cleared only after an ordinary update error, so repeated taps on
	 * Save send a single request.
	 */
	private boolean mSaved = false;
	/**
	 * Copied from the optout argument of saveProfileChanges; when true, the result handlers finish
	 * the screen instead of showing dialogs or opening Login.
	 */
	private boolean mNoDialog = false;
	/**
	 * Chooses the save path: true sends the profile as JSON through the register call, false sends
	 * a plain set-profile request.
	 */
	private boolean mFacebookConfirm = false;
	private String mAccessToken = null;

	/**
	 * Created on the main thread with the activity, so the location thread's empty message makes
	 * loadView run on the UI thread.
	 */
	private Handler mLoadViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Just exit location dialog
			if (mProgressLocation != null)
				mProgressLocation.dismiss();
			
			loadView();
		}
	};
	/**
	 * Receives refresh results, from onResume and the timer. On success the preference values are
	 * copied in, but saveEditedFields then replaces names, home, offers, airport and airline with
	 * widget text, so only the email keeps the stored value.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only handle GET calls
			if (msg.what != 2)
				return;

			if (mProgress != null)
				mProgress.dismiss();

			UserDbApi api = (UserDbApi)msg.obj;

			// Success needs arg1 == 1 and an uncancelled call; otherwise arg2 selects a Login
			// screen, and any other arg2 is ignored here.
			if (msg.arg1 == 1 && !api.isCancelled()) {
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				
				mFirstEdited = prefs.mFirst;
				mLastEdited = prefs.mLast;
				mEmailReceived = prefs.mEmail;
				mAirportEdited = prefs.mAirport;
				mAirlineEdited = prefs.mAirline;

				// A refresh keeps what the user has typed, as Profile does in edit mode.
				saveEditedFields();
				loadView();
			}
			else if (msg.arg2 == 102) {
				// User needs to relogin
				Intent i = new Intent(mCtx, Login.class);
				// Login gets a finish flag plus the dialog to show; this screen is left open
				// beneath it.
				i.putExtra("finish", true);
				i.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
				startActivity(i);
			}
			else if (msg.arg2 == 305) {
				// Go to login page with information about the unknown login
				Intent i = new Intent(mCtx, Login.class);
				i.putExtra("finish", true);
				i.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
				startActivity(i);
			}
		}
	};
	/**
	 * Receives the profile fetch started in onCreate. Unlike mHandler it takes the stored names,
	 * airport and airline as they are and leaves the email alone.
	 */
	private Handler mGetHandler = new Handler () {
		public void handleMessage(Message msg)
		{
			// Only handle GET calls
			if (msg.what != 2)
				return;

			if (mProgress != null)
				mProgress.dismiss();

			UserDbApi api = (UserDbApi)msg.obj;

			if (msg.arg1 == 1 && !api.isCancelled()) {
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				
				mFirstEdited = prefs.mFirst;
				mLastEdited = prefs.mLast;
				mAirportEdited = prefs.mAirport;
				mAirlineEdited = prefs.mAirline;

				loadView();
				// loadView ends by clearing focus from every field, so the airport field is
				// focused afterwards.
				mAirports.requestFocus();
			}
			else if (msg.arg2 == 102) {
				// User needs to relogin
				Intent i = new Intent(mCtx, Login.class);
				i.putExtra("finish", true);
				i.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
				startActivity(i);
			}
			else if (msg.arg2 == 305) {
				// Go to login page with information about the unknown login
				Intent i = new Intent(mCtx, Login.class);
				i.putExtra("finish", true);
				i.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
				startActivity(i);
			}
		}
	};
	/**
	 * Receives set-profile results (what 3). On success the values the request carried are read
	 * back into the fields and preferences, so local state mirrors what was sent rather than
	 * anything parsed from a reply.
	 */
	private Handler mUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only handle SET calls
			if (msg.what != 3)
				return;

			if (mProgress != null)
				mProgress.dismiss();

			UserDbApi api = (UserDbApi)msg.obj;

			if (msg.arg1 == 1 && !api.isCancelled()) {
				Bundle params = api.getParams();
				Util.FVPreferences prefs = Util.readPreferences(mCtx);

				mEmailReceived = params.getString("EmailAddress");
				prefs.mEmail = mEmailReceived;

				prefs.mPassword = params.getString("Password");

				mFirstEdited = params.getString("FirstName");
				prefs.mFirst = mFirstEdited;

				mLastEdited = params.getString("LastName");
				prefs.mLast = mLastEdited;

				mHomeEdited = params.getString("_Home");
				prefs.mHome = mHomeEdited;

				mAllowOffersEdited = false;
				// Only "y" in any case turns offers on; null, "" or "N" leave it off.
				String allowOffers = params.getString("AllowOffers");
				if (allowOffers != null && !allowOffers.equals(""))
					if (allowOffers.toLowerCase().equals("y"))
						mAllowOffersEdited = true;
				prefs.mAllowOffers = mAllowOffersEdited;

				mAirlineEdited = params.getString("PreferredAirline");
				prefs.mAirline = mAirlineEdited;

				mAirportEdited = params.getString("HomeAirport");
				prefs.mAirport = mAirportEdited;

				Util.writePreferences(mCtx, prefs);
				
				// With dialogs allowed, the screen closes when the user taps OK; otherwise it
				// closes at once.
				if (!mNoDialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
					builder.setTitle("Update Successful").setMessage("Your profile has been updated.");
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else {
					finish();
				}
	
				// Runs right after the dialog is shown or finish is requested, so the view redraws
				// from the values just stored.
				loadView();
			}
			else {
				// Login failures (102, 305) open Login unless dialogs are suppressed; other codes
				// show an error dialog, or close the screen when dialogs are suppressed.
				if (msg.arg2 == 102) {
					// User needs to relogin
					if (!mNoDialog) {
						Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(i);
					}
					else {
						finish();
					}
				}
				else if (msg.arg2 == 305) {
					// Go to login page with information about the unknown login
					if (!mNoDialog) {
						Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(i);
					}
					else {
						finish();
					}
				}
				else {
					if (!mNoDialog) {
						Util.showInfoErrorDialog(
								ProfileConfirm.this,
								"Unable to Update Profile",
								"Your changes were not successfully saved.  Please try again."
						);
					}
					else {
						finish();
					}
				}
				// Login failures finish the screen. An ordinary error leaves it open so the user
				// can save again.
				if (msg.arg2 == 102 || msg.arg2 == 305)
					finish();
				else
					mSaved = false;
			}
		}
	};
	/**
	 * Receives the Facebook register result (what 24). The "Profile" JSON sent with the request is
	 * parsed, and each key is copied only if present, so {"FirstName":"Ann"} updates the first
	 * name and keeps every other field and preference.
	 */
	private Handler mFacebookRegisterHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what != 24)
				return;

			if (mProgress != null)
				mProgress.dismiss();

			UserDbApi api = (UserDbApi)msg.obj;

			if (msg.arg1 == 1 && !api.isCancelled()) {
				Bundle params = api.getParams();
				// The "Profile" string is the JSON that saveProfileChanges built for this request.
				String jsonString = params.getString("Profile");

				try {
					JSONObject json = new JSONObject(jsonString);

					// After the update succeeds, update local preferences.
					Util.FVPreferences prefs = Util.readPreferences(mCtx);

					String key = "EmailAddress";
					if (json.has(key)) {
						mEmailReceived = json.getString(key);
						prefs.mEmail = mEmailReceived;
					}

					key = "Password";
					if (json.has(key)) {
						prefs.mPassword = json.getString(key);
					}

					key = "FirstName";
					if (json.has(key)) {
						mFirstEdited = json.getString(key);
						prefs.mFirst = mFirstEdited;
					}

					key = "LastName";
					if (json.has(key)) {
						mLastEdited = json.getString(key);
						prefs.mLast = mLastEdited;
					}

					key = "_Home";
					if (json.has(key)) {
						mHomeEdited = json.getString(key);
						prefs.mHome = mHomeEdited;
					}

					key = "AllowOffers";
					// AllowOffers follows the same rule as in mUpdateHandler: only "y" in any case
					// sets it to true.
					if (json.has(key)) {
						mAllowOffersEdited = false;
						String allowOffers = json.getString(key);
						if (allowOffers != null && !allowOffers.equals(""))
							if (allowOffers.toLowerCase().equals("y"))
								mAllowOffersEdited = true;
						prefs.mAllowOffers = mAllowOffersEdited;
					}

					key = "PreferredAirline";
					if (json.has(key)) {
						mAirlineEdited = json.getString(key);
						prefs.mAirline = mAirlineEdited;
					}

					key = "HomeAirport";
					if (json.has(key)) {
						mAirportEdited = json.getString(key);
						prefs.mAirport = mAirportEdited;
					}

					Util.writePreferences(mCtx, prefs);
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				if (!mNoDialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
					builder.setTitle("Update Successful").setMessage("Your profile has been updated.");
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else {
					finish();
				}

				loadView();
			}
			else {
				if (msg.arg2 == 102) {
					// User needs to relogin
					if (!mNoDialog) {
						Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(i);
					}
					else {
						finish();
					}
				}
				else if (msg.arg2 == 305) {
					// Go to login page with information about the unknown login
					if (!mNoDialog) {
						Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(i);
					}
					else {
						finish();
					}
				}
				else {
					if (!mNoDialog) {
						Util.showInfoErrorDialog(
								ProfileConfirm.this,
								"Unable to Update Profile",
								"Your changes were not successfully saved.  Please try again."
						);
					}
					else {
						finish();
					}
				}
				// As in mUpdateHandler, login failures finish the screen and an ordinary error leaves
				// it open so the user can save again.
				if (msg.arg2 == 102 || msg.arg2 == 305)
					finish();
				else
					mSaved = false;
			}
		}
	};

	/**
	 * Runs on the Timer's background thread. refresh only starts a request whose result is handled
	 * by mHandler, which was built on the main thread, so the view is rebuilt on the UI thread.
	 */
	private class ProfileTimerTask extends TimerTask
	{
		@Override
		public void run() {
			Log.i(TAG, "refreshing via timer");
			refresh();
		}
	}

	/**
	 * The first run time is set one interval in the past: with an interval of 60 seconds the date
	 * is 60000 ms before now. The same interval in milliseconds is the period between refreshes.
	 */
	private void createTimer()
	{
		Log.i(TAG, "create timer - begin");

		// The null check keeps a second onResume without an onPause from scheduling a second
		// timer.
		if (mTimer == null) {
			Util.FVPreferences prefs = Util.readPreferences(mCtx);
			Date date = new Date();
			date.setTime(date.getTime()-(prefs.mProfileAttemptIntervalMinimumSeconds*1000));
			mTimer = Util.createRefreshTimer(new ProfileTimerTask(), date, (prefs.mProfileAttemptIntervalMinimumSeconds*1000));
		}

		Log.i(TAG, "create timer - end");
	}

	/**
	 * cancel stops future runs, purge drops the cancelled task from the queue, and clearing the
	 * field lets the next createTimer build a new timer.
	 */
	private void destroyTimer()
	{
		if (mTimer != null) {
			Log.i(TAG, "stopping timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set first because the handlers, preference reads and database helpers below all use
    	// mCtx.
    	mCtx = this;
    	
    	// read the passed in extras
    	Bundle extras = getIntent().getExtras();
    	// Extras are applied first. The preference values read below fill the first name, last
    	// name and email that the extras left empty, and saved instance state replaces those in
    	// turn.
    	if (extras != null) {
    		String key = "facebook";
    		if (extras.containsKey(key))
    			mFacebookConfirm = extras.getBoolean(key);

    		key = "AccessToken";
    		if (extras.containsKey(key))
    			mAccessToken = extras.getString(key);

    		key = "firstname";
    		if (extras.containsKey(key))
    			mFirstEdited = extras.getString(key);

    		key = "lastname";
    		if (extras.containsKey(key))
    			mLastEdited = extras.getString(key);

    		key = "email";
    		if (extras.containsKey(key))
    			mEmailReceived = extras.getString(key);
    	}

    	// Only the non-Facebook path fetches the current account here; its result reaches
    	// mGetHandler.
    	if (!mFacebookConfirm) {
    		// get current account information
    		Bundle params = new Bundle();
    		params.putString("_Caller", "EditProfile");
    		mGetProfile = new UserDbApi(mCtx, mGetHandler, 2, null);
    	}

		Util.FVPreferences prefs = Util.readPreferences(mCtx);

		// Preference names and email fill only values the extras left empty; home and offers
		// always come from preferences at this step.
		if (mFirstEdited.equals("") && prefs.mFirst != null && !prefs.mFirst.equals(""))
			mFirstEdited = prefs.mFirst;
		if (mLastEdited.equals("") && prefs.mLast != null && !prefs.mLast.equals(""))
			mLastEdited = prefs.mLast;
		mHomeEdited = prefs.mHome;
		mAllowOffersEdited = prefs.mAllowOffers;
		if (mEmailReceived.equals("") && prefs.mEmail != null && !prefs.mEmail.equals(""))
			mEmailReceived = prefs.mEmail;
		mAlternatesReceived = prefs.mAlternateEmails;
		// Alternate emails are split on ", ", sorted and rejoined: "b@x, a@x" becomes "a@x, b@x".
		// The sort is case-sensitive string order, and a null value stays null.
		if (mAlternatesReceived != null) {
			String alternates[] = mAlternatesReceived.split(", "); 
			List<String> altList = new ArrayList<String>();
			for (int i=0; i<alternates.length; i++)
				altList.add(alternates[i]);
			Collections.sort(altList);
			mAlternatesReceived = "";
			for (int i=0; i<altList.size(); i++) {
				if (i!=0)
					mAlternatesReceived += ", ";
				mAlternatesReceived += altList.get(i);
			}

		}

		mAirportEdited = prefs.mAirport;
		mAirlineEdited = prefs.mAirline;

    	// Saved state holds widget text, and airport and airline text is passed through the
    	// display-name lookups before use.
    	if (savedInstanceState != null) {
    		String key = "first";
    		if (savedInstanceState.containsKey(key))
    			mFirstEdited = savedInstanceState.getString(key);

    		key = "last";
    		if (savedInstanceState.containsKey(key))
    			mLastEdited = savedInstanceState.getString(key);

    		key = "home";
    		if (savedInstanceState.containsKey(key))
    			mHomeEdited = savedInstanceState.getString(key);

    		key = "optin";
    		if (savedInstanceState.containsKey(key))
    			mAllowOffersEdited = savedInstanceState.getBoolean(key);

    		// The helper is opened only for the two lookups below and closed before
    		// super.onCreate.
    		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
    		dbHelper.open();

    		key = "airport";
    		if (savedInstanceState.containsKey(key)) {
    			String airport = savedInstanceState.getString(key);
    			if (airport != null && !airport.equals(""))
    				mAirportEdited = dbHelper.fetchAirportDisplayName(airport);
    		}

    		key = "airline";
    		if (savedInstanceState.containsKey(key)) {
    			String airline = savedInstanceState.getString(key);
    			if (airline != null && !airline.equals(""))
    				mAirlineEdited = dbHelper.fetchAirlineDisplayName(airline);
    		}

    		key = "facebook";
    		if (savedInstanceState.containsKey(key))
    			mFacebookConfirm = savedInstanceState.getBoolean(key);

    		key = "AccessToken";
    		if (savedInstanceState.containsKey(key))
    			mAccessToken = savedInstanceState.getString(key);

    		dbHelper.close();
    	}

    	// No layout is set here; the screen is first built by loadView from onResume.
    	super.onCreate(savedInstanceState);
    }

	/**
	 * Asks for the profile with the ViewProfile caller; the result reaches mHandler under what 2.
	 * Called from onResume and from the timer thread.
	 */
	private void refresh()
	{
		Bundle params = new Bundle();
		params.putString("_Caller", "ViewProfile");
		new UserDbApi(mCtx, mHandler, 2, params);
	}

    
    @Override
    protected void onResume()
    {
    	// Order matters. loadView builds the screen at once from stored values. The location
    	// thread then fills an empty mHomeEdited and triggers a second loadView when it finishes.
    	createTimer();
    	getLocation();
    	loadView();
    	refresh();
		super.onResume();
    }

    @Override
    protected void onPause()
    {
    	// Stopping the timer here keeps refresh requests from being sent while the screen is
    	// paused.
    	destroyTimer();
    	super.onPause();
    }

	/**
	 * The profile is marked confirmed on every stop, so leaving the screen without saving still
	 * counts as confirmation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Mark the profile as confirmed
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mProfileConfirmed = true;
		Util.writePreferences(mCtx, prefs);
	}

    /**
     * Calls setContentView each time, so every widget and listener is new after each call. Called
     * from onResume, the location handler and the result handlers.
     */
    private void loadView() {
        setContentView(R.layout.profileconfirm);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	setupActionBar(ab, "My Profile", true, false);
        }

		// set welcome text string with the application version
        TextView welcomeText = (TextView)findViewById(R.id.welcome);
        TextView confirmText = (TextView)findViewById(R.id.confirm);
        if (mFacebookConfirm) {
        	welcomeText.setVisibility(View.GONE);
			confirmText.setText(R.string.facebooksave);
        }
        else {
	        welcomeText.setVisibility(View.VISIBLE);
	        String welcomeString = getString(R.string.welcome);
	        // The "VERSION" placeholder in the welcome string is replaced with the app version.
	        welcomeString = welcomeString.replace("VERSION", Util.getAppVersion(mCtx));
	        welcomeText.setText(welcomeString);
	        confirmText.setText(R.string.pleaseconfirm);
        }
		
		mFirstEdit = (EditText)findViewById(R.id.firstname);
		mFirstEdit.setText(mFirstEdited);
		
		mLastEdit = (EditText)findViewById(R.id.lastname);
		mLastEdit.setText(mLastEdited);
		
		mAllowOffersToggleButton = (ToggleButton)findViewById(R.id.optin);
		mAllowOffersToggleButton.setEnabled(true);
		// The toggle shows the value that was loaded or restored.
		mAllowOffersToggleButton.setChecked(mAllowOffersEdited);
		
		mEmailText = (TextView)findViewById(R.id.email);
		mEmailText.setText(mEmailReceived);

		mAlternateEmailsText = (TextView)findViewById(R.id.alternates);
		mAlternateEmailsText.setText(mAlternatesReceived);

		// actionId IME_NULL is reported for the Enter key. On key-up the first suggestion row is
		// selected; both key-down and key-up return true so the default Enter handling does not
		// run.
		TextView.OnEditorActionListener enterToValidate = new TextView.OnEditorActionListener() {
        	// Touch enter button will select the first item in the list
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_NULL) {
	                if (event.getAction() == KeyEvent.ACTION_UP) {
	                	AutoCompleteTextView auto = (AutoCompleteTextView)v;
	                	auto.setListSelection(0);
	                }
	                handled = true;
	            }
	            return handled;
	        }
		};
		
		/* Airports */
        FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		if (mAirportsList==null) {
			dbHelper.open();
			mAirportsList = dbHelper.fetchAllAirportSearchnamesList();
			dbHelper.close();
		}
		// Each row shows the map's "searchname" value in the standard one-line item's text1 view.
		String[] from = new String[] {"searchname"};
        int[] to = new int[] { android.R.id.text1 };
		SimpleAdapter airportsAdapter = new SimpleAdapter(this, mAirportsList, android.R.layout.simple_list_item_1, from, to);

		mAirports = (SlashDashAutoCompleteTextView)findViewById(R.id.airport);
		mAirports.setHint(R.string.homeairportoptional);
		mAirports.setAdapter(airportsAdapter);
		mAirports.setOnEditorActionListener(enterToValidate);
		mAirports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mAirports.setListSelection(position);
                mAirports.dismissDropDown();
            }
        });
		// SearchType is a shared static value read back by setLookupSelection: 2 marks the airport
		// field, 0 the airline field and 4 home.
		mAirports.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(2);
				}
			}
	    });
		
		ImageView airportLookup = (ImageView)findViewById(R.id.airportLookup);
		if (airportLookup != null) {
			airportLookup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SearchType.setValue(2);
					// Typed text is copied into the fields before search opens, because returning
					// runs onResume and loadView redraws from those fields.
					saveEditedFields();
					onSearchRequested();
				}
			});
		}

		String airportToSet = mAirportEdited;
		
		if (airportToSet != null && !airportToSet.equals("")) {
			dbHelper.open();
			airportToSet = dbHelper.fetchAirportDisplayName(airportToSet);
			dbHelper.close();
		}
		// Sets the text with the adapter detached, so the suggestion dropdown does not pop up for
		// the restored value.
		setSelectionAndClearDropDown(mAirports, airportToSet);
		
		/* Airlines */
		if (mAirlinesList==null) {
			dbHelper.open();
			mAirlinesList = dbHelper.fetchAllAirlineSearchnamesList();
			dbHelper.close();
		}
		String[] from1 = new String[] {"searchname"};
        int[] to1 = new int[] { android.R.id.text1 };
		SimpleAdapter airlinesAdapter = new SimpleAdapter(this, mAirlinesList, android.R.layout.simple_list_item_1, from1, to1);

		mAirlines = (SlashDashAutoCompleteTextView)findViewById(R.id.airline);
		mAirlines.setHint(R.string.favoriteairlineoptional);
		mAirlines.setAdapter(airlinesAdapter);
		mAirlines.setOnEditorActionListener(enterToValidate);
		mAirlines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mAirlines.setListSelection(position);
                mAirlines.dismissDropDown();
            }
        });
		mAirlines.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(0);
				}
			}
	    });

		ImageView airlineLookup = (ImageView)findViewById(R.id.airlineLookup);
		if (airlineLookup != null) {
			airlineLookup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SearchType.setValue(0);
					saveEditedFields();
					onSearchRequested();
				}
			});
		}

		String airlineToSet = mAirlineEdited;
		
		if (airlineToSet != null && !airlineToSet.equals("")) {
			dbHelper.open();
			airlineToSet = dbHelper.fetchAirlineDisplayName(airlineToSet);
			dbHelper.close();
		}
		setSelectionAndClearDropDown(mAirlines, airlineToSet);
		
		/* Home */
		String entries[] = getResources().getStringArray(R.array.home_entries);

		// Home choices come from the home_entries string array, wrapped in the same "searchname"
		// maps as the other lists.
		if (mHomesList==null) {
			mHomesList = new ArrayList<Map<String, String>>();
			for (int entry = 0; entry < entries.length; entry++) {
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("searchname", entries[entry]);
				mHomesList.add(hash);
			}
		}
		String[] from2 = new String[] {"searchname"};
        int[] to2 = new int[] { android.R.id.text1 };
		SimpleAdapter homesAdapter = new SimpleAdapter(this, mHomesList, android.R.layout.simple_list_item_1, from2, to2);

		mHomes = (SlashDashAutoCompleteTextView)findViewById(R.id.home);
		mHomes.setHint(R.string.home);
		mHomes.setAdapter(homesAdapter);
		mHomes.setOnEditorActionListener(enterToValidate);
		mHomes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mHomes.setListSelection(position);
                mHomes.dismissDropDown();
            }
        });
		mHomes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(4);
				}
			}
	    });

		ImageView homeLookup = (ImageView)findViewById(R.id.homeLookup);
		if (homeLookup != null) {
			homeLookup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SearchType.setValue(4);
					onSearchRequested();
				}
			});
		}

		mHomes.setText(mHomeEdited);
		String homeToSet = mHomeEdited;
		setSelectionAndClearDropDown(mHomes, homeToSet);

		// Make sure the fields are enabled and focusable
		if (mFirstEdit != null) {
			mFirstEdit.setEnabled(true);
			mFirstEdit.setFocusable(true);
		}

		if (mLastEdit != null) {
			mLastEdit.setEnabled(true);
			mLastEdit.setFocusable(true);
		}

		if (mHomes != null) {
			mHomes.setEnabled(true);
			mHomes.setFocusable(true);
		}

		if (mAllowOffersToggleButton != null) {
			mAllowOffersToggleButton.setEnabled(true);
			mAllowOffersToggleButton.setFocusable(true);
		}

		if (mAirports != null) {
			mAirports.setEnabled(true);
			mAirports.setFocusable(true);
		}

		if (mAirlines != null) {
			mAirlines.setEnabled(true);
			mAirlines.setFocusable(true);
		}

		// setSelectionAndClearDropDown requested focus on each auto-complete field, so focus is
		// cleared everywhere once the screen is built.
		mFirstEdit.clearFocus();
		mLastEdit.clearFocus();
		mHomes.clearFocus();
		mAllowOffersToggleButton.clearFocus();
		mAirports.clearFocus();
		mAirlines.clearFocus();

		Button saveButton = (Button)findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// False means a normal save: success and error dialogs are shown and a login
				// failure opens Login.
				saveProfileChanges(false);
			}
		});
		
		Button cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			// Cancel marks the profile confirmed and closes without sending any changes.
			public void onClick(View v) {
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				prefs.mProfileConfirmed = true;
				Util.writePreferences(mCtx, prefs);
				finish();
			}
		});
		
		// Because handleIntent sets the intent to null after acting on it, a search intent is not
		// handled again on the next rebuild.
		handleIntent(getIntent());
		Util.displayControlMessages(this);
    }

	/**
	 * Shows a cancelable progress dialog, then looks up country and area on a background thread.
	 * US maps to the "admarea" value, CA, GB and PR to region names, any other country to "Other",
	 * and no country to "Unspecified".
	 */
	private void getLocation() {
    	initProgressLocation();
    
    	Runnable runnable = new Runnable() {
    		public void run() {
    			// If the country is unknown, the home stays "Unspecified".
    			String defaultHome = "Unspecified";
    			
    			LocationHelper locationHelper = LocationHelper.getInstance(mCtx);
    			Vector<String> keys = new Vector<String>();
    			keys.add("cntry");
    			keys.add("admarea");
    			Map<String, String> location = locationHelper.getMap(keys);
    			String key = "cntry";
    			
    			// retry getting location a few times
    			int tries = 0;
    			// Up to five retries with no delay, so at most six lookups before giving up with
    			// whatever map the last one returned.
    			while (location.isEmpty() && tries < 5) {
    				tries++;
    				location = locationHelper.getMap(keys);
    			}
    			
    			if (location.containsKey(key) && location.get(key) != null) {
    				if (location.get(key).equals("US"))
    					defaultHome = location.get("admarea");
    				else if (location.get(key).equals("CA"))
    					defaultHome = "Canada";
    				else if (location.get(key).equals("GB"))
    					defaultHome = "United Kingdom";
    				else if (location.get(key).equals("PR"))
    					defaultHome = "Puerto Rico";
    				else
    					defaultHome = "Other";
    			}
    			
    			// The detected home is used only when no home was restored from preferences or
    			// saved state. It is written off the UI thread and read only after the message
    			// below is handled.
    			if (mHomeEdited == null || mHomeEdited.equals(""))
    				mHomeEdited = defaultHome;
    			
    			// reload the view on the UI thread
    			mLoadViewHandler.sendEmptyMessage(0);
    		}
    	};
    	Thread thread = new Thread(runnable);
    	thread.start();
    }

    /**
     * Dismissing the old dialog first keeps repeated resumes from stacking location dialogs.
     */
    private void initProgressLocation() {
    	if (mProgressLocation != null)
    		mProgressLocation.dismiss();
    	// Empty title, indeterminate and cancelable; the location handler dismisses it when the
    	// thread finishes.
    	mProgressLocation = ProgressDialog.show(mCtx, "", "Finding location", true, true);
    }

    @Override
	protected void onDestroy()
	{
		// Dismissed here so the location dialog does not outlive the activity.
		if (mProgressLocation != null) {
			mProgressLocation.dismiss();
			mProgressLocation = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Stored so later getIntent calls, including the one in loadView, see the new intent.
		setIntent(intent);
		handleIntent(intent);
	}

	protected void handleIntent(Intent intent)
	{
		if (intent != null) {
			Log.d(TAG, "handling intent: " + intent.getAction());
			// A search query is forwarded to SearchResults for a result, and the intent is cleared
			// so it is not forwarded twice.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				Intent searchIntent = new Intent(this, SearchResults.class);
				searchIntent.putExtra(SearchManager.QUERY, query);
				setIntent(null);
				Log.d(TAG, "starting search results activity with search string: " + query);
				startActivityForResult(searchIntent, SEARCH_RESULT);
			}
			else if (ACTION_SEARCH_SELECTED.equals(intent.getAction())) {
				// The selected suggestion arrives as the intent's data string.
				setLookupSelection(intent.getDataString());
				setIntent(null);
			}
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	protected void setLookupSelection(String selection)
	{
		Log.d(TAG, "search suggestion selected: " + selection);
		if (selection != null && !selection.equals("")) {
			// Only airline (0) and airport (2) take a selection; home (4) and any other value are
			// ignored. The raw string is stored and turned into a display name on the next
			// loadView.
			switch (SearchType.getValue()) {
				case 0:
					mAirlineEdited = selection;
					setSelectionAndClearDropDown(mAirlines, selection);
					break;
				case 2:
					mAirportEdited = selection;
					setSelectionAndClearDropDown(mAirports, selection);
					break;
				default:
					break;
			}
		}
		// Keeps the keyboard hidden after a pick, and resets SearchType to the airline value.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SearchType.setValue(0);
	}

	/**
	 * Stores widget text rather than the fields, so unsaved typing is restored in onCreate. Needs
	 * loadView to have run, since the widgets are read directly.
	 */
	@Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Text fields
    	outState.putString("first", mFirstEdit.getText().toString());
    	outState.putString("last", mLastEdit.getText().toString());
    	outState.putString("home", mHomes.getText().toString());
    	outState.putBoolean("optin", mAllowOffersToggleButton.isChecked());
    	outState.putString("email", mEmailText.getText().toString());
    	outState.putString("airline", mAirlines.getText().toString());
   		outState.putString("airport", mAirports.getText().toString());
   		outState.putBoolean("facebook", mFacebookConfirm);
   		outState.putString("AccessToken", mAccessToken);

        super.onSaveInstanceState(outState);
    }

	/**
	 * The adapter is detached while the text is set so filtering does not open a dropdown, then
	 * reattached. The casts pick the setAdapter overload, whose type must be both a ListAdapter
	 * and Filterable.
	 */
	private void setSelectionAndClearDropDown(AutoCompleteTextView textView, String selection)
	{
        ListAdapter adapter = textView.getAdapter();
        textView.setAdapter((SimpleAdapter)null);
        textView.setText(selection);
        textView.requestFocus();
        if (adapter instanceof SimpleAdapter)
        	textView.setAdapter((SimpleAdapter)adapter);
        else if (adapter instanceof ArrayAdapter)
        	textView.setAdapter((ArrayAdapter<?>)adapter);
	}
	
	/**
	 * Copies widget state into the model fields; callers must run it before anything that calls
	 * loadView if typed text is to be kept.
	 */
	void saveEditedFields() {
	    // Save the user-edited fields to local vars for onResume()
		mFirstEdited = mFirstEdit.getText().toString();
		mLastEdited = mLastEdit.getText().toString();
		mHomeEdited = mHomes.getText().toString();
		mAllowOffersEdited = mAllowOffersToggleButton.isChecked();
		mAirportEdited = mAirports.getText().toString();
		mAirlineEdited = mAirlines.getText().toString();
	}

    /**
     * Shows a cancelable progress dialog only while the activity is not finishing; cancelling it
     * stops mSetProfile if that request is running.
     */
    protected void initSetProfileProgress() {
		if (!isFinishing()) {
			mProgress = ProgressDialog.show(this, "", "Updating profile", true, true,
					new DialogInterface.OnCancelListener() {
    				public void onCancel(DialogInterface dialog) {
    					if (mSetProfile != null && mSetProfile.isRunning())
    						mSetProfile.stop();
    				}
    		});
		}
    }
	
    protected void saveProfileChanges(boolean optout)
    {
    	// This guard blocks further saves. mSaved is cleared only after an ordinary update error,
    	// so the user can save again.
    	if (!mSaved) {
        	mSaved = true;
        	mNoDialog = optout;
        	
    		Bundle params = new Bundle();
        	
			final Util.FVPreferences prefs = Util.readPreferences(mCtx);

        	// The created and updated timestamps are passed through unchanged from preferences.
        	params.putString("CreatedUtc", prefs.mCreatedUtc);
        	params.putString("UpdatedUtc", prefs.mUpdatedUtc);
        	
        	if (mFirstEdit != null)
        		params.putString("FirstName", mFirstEdit.getText().toString());
        	if (mLastEdit != null)
        		params.putString("LastName", mLastEdit.getText().toString());
        	
        	if (mAllowOffersToggleButton != null) {
        		// On opt-out, force no offers and an unspecified home.
        		if (optout) {
        			// Util.createHomeBundle supplies the home entries, merged into the request
        			// with putAll.
        			params.putAll(Util.createHomeBundle("Unspecified"));
        			params.putString("AllowOffers", "N");
        		}
        		else {
        			if (mHomes != null)
        				params.putAll(Util.createHomeBundle(mHomes.getText().toString()));
        			
        			if (mAllowOffersToggleButton.isChecked())
            			params.putString("AllowOffers", "Y");
            		else
            			params.putString("AllowOffers", "N");
        		}
        	}
        	
        	if (mEmailText != null)
        		params.putString("EmailAddress", mEmailText.getText().toString());

    		// Text of 3 or more characters keeps only its first three, upper-cased, so "bos -
    		// Boston" becomes "BOS"; shorter text is sent as typed.
    		if (mAirports != null) {
    			String s = mAirports.getText().toString();
   				if (s != null && s.length() >= 3)
		        	s = s.substring(0,3).toUpperCase();
   				params.putString("HomeAirport", s);
   			}

    		if (mAirlines != null) {
    			String s = mAirlines.getText().toString();
   				// Text of 2 or more characters keeps only its first two, upper-cased, so "ua -
   				// United" becomes "UA". A single character is sent as typed, without upper-casing.
   				if (s != null && s.length() >= 2)
		        	s = s.substring(0,2).toUpperCase();
    			params.putString("PreferredAirline", s);
    		}

			// The profile is marked confirmed before the request's result is known.
			prefs.mProfileConfirmed = true;
			Util.writePreferences(this, prefs);

			// Every parameter whose key does not start with "_" goes into one JSON object. A value
			// that parses as a JSON object is nested as an object; any other value, such as "Ann",
			// is stored as a string.
			if (mFacebookConfirm) {
				// Assemble full profile.
				params.putString("ClientType", "A");

				JSONObject json = new JSONObject();

				Set<String> keys = params.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (!key.startsWith("_")) {
						String value = params.getString(key);
						try {
							JSONObject jsonParam = new JSONObject(value);
							json.put(key, jsonParam);
						}
						catch (Exception e) {
							try {
								json.put(key, value);
							}
							catch (JSONException e2) {
								e2.printStackTrace();
							}
						}
					}
				}
				Bundle facebookParams = new Bundle();
				facebookParams.putString("Profile", json.toString());
				// The access token comes from the extras or saved state and is sent only when one
				// is set.
				if (mAccessToken != null)
					facebookParams.putString("AccessToken", mAccessToken);

				// No progress, just do it in background
				mFacebookRegister = new UserDbApi(mCtx, mFacebookRegisterHandler, 24, facebookParams);
			}
			else {
				// start update
				mSetProfile = new UserDbApi(mCtx, mUpdateHandler, 3, params);
			}
        }
    }
    
    /**
     * Hides the soft keyboard for each field's window; the widgets must exist, so it needs
     * loadView to have run.
     */
    protected void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFirstEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mLastEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mAirports.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mAirlines.getWindowToken(), 0);
	}

}
