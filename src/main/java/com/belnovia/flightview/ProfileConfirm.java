/*
 * Shows the signed-in user's profile for confirmation and lets them edit name, home region, offers
 * opt-in, home airport and preferred airline, then saves it through UserDbApi. onCreate gathers
 * starting values from intent extras, preferences and saved state into the m...Edited fields.
 * onResume starts a periodic refresh timer, launches a background location lookup that guesses the
 * home region, rebuilds the layout and requests the profile. Every loadView copies those fields
 * into freshly inflated views, and saveEditedFields copies typed text back before a search screen
 * is opened. Saving sends an update (op 3), or a registration (op 24) when mFacebookConfirm is
 * set; its handler writes the result to preferences and finishes the screen.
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
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.LocationHelper;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileConfirm extends BaseAppCompatActivity
{
	private static final String TAG = "ProfileConfirm";

	private Context mCtx = null;

	/**
	 * These fields carry the profile values across layout rebuilds; loadView reads them and
	 * saveEditedFields, the search selection, the location lookup and the reply handlers write
	 * them.
	 */
	private String mEmailReceived = "";
	private String mAlternatesReceived = "";
	private String mFirstEdited = "";
	private String mLastEdited = "";
	private String mHomeEdited = "";
	private boolean mAllowOffersEdited = false;
	private String mAirportEdited = "";
	private String mAirlineEdited = "";
	/**
	 * View references are replaced on every loadView, so they are null until the first rebuild in
	 * onResume.
	 */
	private EditText mFirstEdit = null;
	private EditText mLastEdit = null;
	private ToggleButton mAllowOffersToggleButton = null;
	private TextView mEmailText = null;
	private TextView mAlternateEmailsText = null;
	private EditText mAirline = null;
	private EditText mAirport = null;
	private EditText mHome = null;
	ActionMode mActionMode = null;

	private ProgressDialog mProgress = null;

	private ProgressDialog mProgressLocation = null;

	/**
	 * Only mSetProfile is read back, by the cancel listener in initSetProfileProgress; the other
	 * two are just held.
	 */
	private UserDbApi mGetProfile = null;
	private UserDbApi mSetProfile = null;
	private UserDbApi mFacebookRegister = null;

	private Timer mTimer = null;

	/**
	 * mSaved blocks repeat saves while one is in flight. mNoDialog, taken from the last
	 * saveProfileChanges call, makes the reply handlers finish silently instead of showing dialogs
	 * or the login screen.
	 */
	private boolean mSaved = false;
	private boolean mNoDialog = false;
	/**
	 * Set from the "facebook" extra or saved state. It skips the initial profile fetch, changes
	 * the prompt text and routes saving to the registration request.
	 */
	private boolean mFacebookConfirm = false;
	private String mAccessToken = null;

	/**
	 * Request code for the SearchResults activity, matched in onActivityResult.
	 */
	private static final int SEARCH_RESULT		= 1;
	public static final String LOOKUP_SELECTION	= "lookup_selection";
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";

	private String mHomeText = "";

	/**
	 * TimerTask.run executes on the Timer's own thread. refresh only builds a request whose reply
	 * comes back on the main looper through mHandler.
	 */
	private class ProfileTimerTask extends TimerTask
	{
		@Override
		public void run ()
		{
			Log.i(TAG, "refreshing via timer");
			refresh();
		}
	}

	/**
	 * Creates the timer only when none exists, so repeated onResume calls without an onPause in
	 * between do not stack timers.
	 */
	private void createTimer()
	{
		Log.i(TAG, "create timer - begin");
		
		if (mTimer == null)
		{
			Util.FVPreferences prefs = Util.readPreferences(mCtx);
			
			Date startDate = new Date();
	        // Backdates the start by one interval, e.g. an interval of 60 seconds gives a start
	        // 60000 ms before now.
	        startDate.setTime(startDate.getTime()-(prefs.mProfileAttemptIntervalMinimumSeconds*1000));

			mTimer = Util.createRefreshTimer(new ProfileTimerTask(), startDate, prefs.mProfileAttemptIntervalMinimumSeconds*1000);
		}

		Log.i(TAG, "create timer - end");
	}

	/**
	 * Cancelling and nulling lets the next onResume create a fresh timer, since a cancelled Timer
	 * cannot be rescheduled.
	 */
	private void destroyTimer()
	{
		if (mTimer != null)
		{
			Log.i(TAG, "stopping timer");

			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	/**
	 * Values are layered in order: extras first, then preferences only where extras left a field
	 * empty, then saved instance state over both; super.onCreate runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		mCtx = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("facebook"))
			{
				mFacebookConfirm = extras.getBoolean("facebook");
			}
			
			if (extras.containsKey("AccessToken"))
			{
				mAccessToken = extras.getString("AccessToken");
			}
			
			if (extras.containsKey("firstname"))
			{
				mFirstEdited = extras.getString("firstname");
			}

			if (extras.containsKey("lastname"))
			{
				mLastEdited = extras.getString("lastname");
			}
			
			if (extras.containsKey("email"))
			{
				mEmailReceived = extras.getString("email");
			}
		}

		// The profile fetch uses op 2 and mGetHandler, whose case 2 matches that number.
		if (!mFacebookConfirm)
		{
			Bundle params = new Bundle();
			params.putString("_Caller", "EditProfile");
	
			mGetProfile = new UserDbApi(mCtx, mGetHandler, 2, null);
		}
		
		// Non-empty values from preferences fill the first name, last name and email that the
		// extras left empty; saved instance state below then overrides both.
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		if (mFirstEdited.equals("") && prefs.mFirst != null && !prefs.mFirst.equals(""))
			mFirstEdited = prefs.mFirst;
		if (mLastEdited.equals("") && prefs.mLast != null && !prefs.mLast.equals(""))
			mLastEdited = prefs.mLast;
		mHomeEdited = prefs.mHome;
		mAllowOffersEdited = prefs.mAllowOffers;
		if (mEmailReceived.equals("") && prefs.mEmail != null && !prefs.mEmail.equals(""))
			mEmailReceived = prefs.mEmail;
		mAlternatesReceived = prefs.mAlternateEmails;

		if (mAlternatesReceived != null)
		{
			String[] altemails = mAlternatesReceived.split(", ");
			ArrayList<String> list = new ArrayList<String>();
			for (int i=0; i<altemails.length; i++)
			{
				list.add(altemails[i]);
			}
			Collections.sort(list);
			mAlternatesReceived = "";
			for (int i=0; i<list.size(); i++)
			{
				if (i != 0)
				{
					mAlternatesReceived += ", ";
				}
				mAlternatesReceived += list.get(i);
			}
		}

		mAirportEdited = prefs.mAirport;
		mAirlineEdited = prefs.mAirline;

		// Saved state holds what the views showed at the moment of saving, so it wins over extras
		// and preferences.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("first"))
			{
				mFirstEdited = savedInstanceState.getString("first");
			}

			if (savedInstanceState.containsKey("last"))
			{
				mLastEdited = savedInstanceState.getString("last");
			}

			if (savedInstanceState.containsKey("home"))
			{
				mHomeEdited = savedInstanceState.getString("home");
			}

			if (savedInstanceState.containsKey("optin"))
			{
				mAllowOffersEdited = savedInstanceState.getBoolean("optin");
			}

			if (savedInstanceState.containsKey("airport"))
			{
				// The saved text is passed to the database helper and replaced by the display name
				// it returns.
				String code = savedInstanceState.getString("airport");
				if (code != null && !code.equals(""))
				{
					AirportDbHelper db = new AirportDbHelper(mCtx);
					db.open();
					mAirportEdited = db.fetchAirportDisplayName(code);
					db.close();
				}
			}

			if (savedInstanceState.containsKey("airline"))
			{
				String code = savedInstanceState.getString("airline");
				if (code != null && !code.equals(""))
				{
					AirlineDbHelper db = new AirlineDbHelper(mCtx);
					db.open();
					mAirlineEdited = db.fetchAirlineDisplayName(code);
					db.close();
				}
			}

			if (savedInstanceState.containsKey("facebook"))
			{
				mFacebookConfirm = savedInstanceState.getBoolean("facebook");
			}
			
			if (savedInstanceState.containsKey("AccessToken"))
			{
				mAccessToken = savedInstanceState.getString("AccessToken");
			}
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * Each call builds a new op-2 request with the "ViewProfile" caller; its reply is handled by
	 * mHandler.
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
		// Order matters: the timer and location thread are started first, loadView builds the
		// views that the reply handlers and saveEditedFields need, and refresh then requests the
		// profile.
		createTimer();
		getLocation();
		loadView();
		refresh();
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		destroyTimer();
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		// Leaving the screen by any route marks the profile as confirmed, so it is stored even
		// without a save.
		super.onStop();
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mProfileConfirmed = true;
		Util.writePreferences(mCtx, prefs);
	}
	
	/**
	 * Handles replies to refresh; only message what 2 is acted on.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 2:

				if (mProgress != null)
				{
					mProgress.dismiss();
				}

				UserDbApi api = (UserDbApi)msg.obj;

				// A reply counts as success only when arg1 is 1 and the request was not cancelled;
				// anything else is read as a failure code in arg2.
				if ((msg.arg1 == 1) &&
						(!api.isCancelled()))
				{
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
				else
				{
					// Code 102 opens Login with its login dialog and 305 with its unknown-account
					// dialog; any other failure is ignored and the screen stays as it is.
					if (msg.arg2 == 102)
					{
						// launch login activity
						Intent intent = new Intent(mCtx, Login.class);
						intent.putExtra("finish", true);
						intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(intent);
					}
					else if (msg.arg2 == 305)
					{
						// launch login activity
						Intent intent = new Intent(mCtx, Login.class);
						intent.putExtra("finish", true);
						intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(intent);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handles the reply to the op-3 profile update started by saveProfileChanges.
	 */
	private final Handler mUpdateHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 3:

				if (mProgress != null)
				{
					mProgress.dismiss();
				}

				UserDbApi api = (UserDbApi)msg.obj;

				if ((msg.arg1 == 1) &&
						(!api.isCancelled()))
				{
					// The saved values are taken from the request's parameter bundle and written
					// both to the fields and to preferences.
					Bundle data = api.getParams();

					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					mEmailReceived = data.getString("EmailAddress");
					prefs.mEmail = mEmailReceived;
					prefs.mPassword = data.getString("Password");
					mFirstEdited = data.getString("FirstName");
					prefs.mFirst = mFirstEdited;
					mLastEdited = data.getString("LastName");
					prefs.mLast = mLastEdited;
					mHomeEdited = data.getString("_Home");
					prefs.mHome = mHomeEdited;
					mAllowOffersEdited = false;
					String allowOffers = data.getString("AllowOffers");
					// Only a case-insensitive "y" turns offers on, e.g. "Y" gives true while "N",
					// "" or null give false.
					if (allowOffers != null && !allowOffers.equals("") && allowOffers.toLowerCase().equals("y"))
					{
						mAllowOffersEdited = true;
					}
					prefs.mAllowOffers = mAllowOffersEdited;
					mAirlineEdited = data.getString("PreferredAirline");
					prefs.mAirline = mAirlineEdited;
					mAirportEdited = data.getString("HomeAirport");
					prefs.mAirport = mAirportEdited;

					Util.writePreferences(mCtx, prefs);
					// With dialogs on, the screen finishes when OK is pressed; with mNoDialog it
					// finishes at once.
					if (!mNoDialog)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
						builder.setTitle("Update Successful").setMessage("Your profile has been updated.");
						builder.setNeutralButton("OK", (dialogInterface, i) -> finish());
						AlertDialog alert = builder.create();
						alert.show();
					}
					else
					{
						finish();
					}

					// Rebuilds the layout from the updated fields even though finish has been or
					// will be called.
					loadView();
				}
				else
				{
					if (msg.arg2 == 102)
					{
						if (!mNoDialog)
						{
							// launch login activity
							Intent intent = new Intent(mCtx, Login.class);
							intent.putExtra("finish", true);
							intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
							startActivity(intent);
						}
						else
						{
							finish();
						}
					}
					else if (msg.arg2 == 305)
					{
						if (!mNoDialog)
						{
							// launch login activity
							Intent intent = new Intent(mCtx, Login.class);
							intent.putExtra("finish", true);
							intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
							startActivity(intent);
						}
						else
						{
							finish();
						}
					}
					else
					{
						if (!mNoDialog)
						{
							Util.showInfoErrorDialog(ProfileConfirm.this,
									"Unable to Update Profile",
									"Your changes were not successfully saved.  Please try again.");
						}
						else
						{
							finish();
						}
					}

					// Login failures finish the screen. An ordinary error leaves it open, unless
					// mNoDialog is set, so the user can save again.
					if (msg.arg2 == 102 || msg.arg2 == 305)
						finish();
					else
						mSaved = false;
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Handles the initial profile fetch from onCreate, which is skipped when mFacebookConfirm is
	 * set.
	 */
	private final Handler mGetHandler = new Handler(Looper.getMainLooper()) 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case 2:

				if (mProgress != null)
				{
					mProgress.dismiss();
				}

				UserDbApi api = (UserDbApi)msg.obj;

				if ((msg.arg1 == 1) &&
						(!api.isCancelled()))
				{
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					mFirstEdited = prefs.mFirst;
					mLastEdited = prefs.mLast;
					mAirportEdited = prefs.mAirport;
					mAirlineEdited = prefs.mAirline;
					loadView();
					// Moves focus to the airport field once the fetched values are shown; mAirport
					// exists because loadView ran just before.
					mAirport.requestFocus();
				}
				else
				{
					if (msg.arg2 == 102)
					{
						// launch login activity
						Intent intent = new Intent(mCtx, Login.class);
						intent.putExtra("finish", true);
						intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(intent);
					}
					else if (msg.arg2 == 305)
					{
						// launch login activity
						Intent intent = new Intent(mCtx, Login.class);
						intent.putExtra("finish", true);
						intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(intent);
					}
				}
				break;
			default:

				break;
			}
		}
	};

	/**
	 * Handles the reply to the op-24 registration request; apart from JSON parsing it follows the
	 * same success and failure paths as mUpdateHandler.
	 */
	private final Handler mFacebookRegisterHandler = new Handler(Looper.getMainLooper()) 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case 24:

				if (mProgress != null)
				{
					mProgress.dismiss();
				}

				UserDbApi api = (UserDbApi)msg.obj;

				if ((msg.arg1 == 1) &&
						(!api.isCancelled()))
				{
					Bundle data = api.getParams();
					
					// The reply's "Profile" entry is a JSON string, and only keys present in it
					// overwrite fields and preferences, so absent keys keep their current values.
					String profile = data.getString("Profile");					
					
					try 
					{
						JSONObject obj = new JSONObject(profile);
						
						Util.FVPreferences prefs = Util.readPreferences(mCtx);
						
						if (obj.has("EmailAddress"))
						{
							mEmailReceived = obj.getString("EmailAddress");
							prefs.mEmail = mEmailReceived;
						}
						
						if (obj.has("Password"))
						{
							prefs.mPassword = obj.getString("Password");
						}
						
						if (obj.has("FirstName"))
						{
							mFirstEdited = obj.getString("FirstName");
							prefs.mFirst = mFirstEdited;
						}
						
						if (obj.has("LastName"))
						{
							mLastEdited = obj.getString("LastName");
							prefs.mLast = mLastEdited;
						}
						
						if (obj.has("_Home"))
						{
							mHomeEdited = obj.getString("_Home");
							prefs.mHome = mHomeEdited;
						}
						
						if (obj.has("AllowOffers"))
						{
							mAllowOffersEdited = false;
							String allowOffers = obj.getString("AllowOffers");
							if (allowOffers != null && !allowOffers.equals("") && allowOffers.toLowerCase().equals("y"))
							{
								mAllowOffersEdited = true;
							}
							prefs.mAllowOffers = mAllowOffersEdited;
						}
						
						if (obj.has("PreferredAirline"))
						{
							mAirlineEdited = obj.getString("PreferredAirline");
							prefs.mAirline = mAirlineEdited;
						}
						
						if (obj.has("HomeAirport"))
						{
							mAirportEdited = obj.getString("HomeAirport");
							prefs.mAirport = mAirportEdited;
						}
						
						Util.writePreferences(mCtx, prefs);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}	
					
					if (!mNoDialog)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
						builder.setTitle("Update Successful").setMessage("Your profile has been updated.");
						builder.setNeutralButton("OK", (dialogInterface, i) -> finish());
						AlertDialog alert = builder.create();
						alert.show();
					}
					else
					{
						finish();
					}

					loadView();
				}
				else
				{
					if (msg.arg2 == 102)
					{
						if (!mNoDialog)
						{
							// launch login activity
							Intent intent = new Intent(mCtx, Login.class);
							intent.putExtra("finish", true);
							intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
							startActivity(intent);
						}
						else
						{
							finish();
						}
					}
					else if (msg.arg2 == 305)
					{
						if (!mNoDialog)
						{
							// launch login activity
							Intent intent = new Intent(mCtx, Login.class);
							intent.putExtra("finish", true);
							intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
							startActivity(intent);
						}
						else
						{
							finish();
						}
					}
					else
					{
						if (!mNoDialog)
						{
							Util.showInfoErrorDialog(ProfileConfirm.this,
									"Unable to Update Profile",
									"Your changes were not successfully saved.  Please try again.");
						}
						else
						{
							finish();
						}
					}

					if (msg.arg2 == 102 || msg.arg2 == 305)
						finish();
					else
						mSaved = false;
				}
				break;
			default:

				break;
			}
		}
	};

	/**
	 * Re-inflates the whole layout each time, rebinding all views and listeners and filling them
	 * from the m...Edited fields.
	 */
	private void loadView()
	{
		setContentView(R.layout.profileconfirm);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			setupToolbar(actionBar, "My Profile", true, false);
		}

		TextView title = findViewById(R.id.welcome);
		TextView prompt = findViewById(R.id.confirm);

		if (mFacebookConfirm)
		{
			title.setVisibility(View.GONE);
			
			prompt.setText(R.string.facebooksave);
		}
		else
		{
			title.setVisibility(View.VISIBLE);
			
			// The welcome string's "VERSION" placeholder is replaced by the app version text.
			String str = getString(R.string.welcome);
			str = str.replace("VERSION", Util.getAppVersion(mCtx));
			title.setText(str);

			prompt.setText(R.string.pleaseconfirm);
		}

		mFirstEdit = findViewById(R.id.firstname);
		mFirstEdit.setText(mFirstEdited);

		mLastEdit = findViewById(R.id.lastname);
		mLastEdit.setText(mLastEdited);

		mAllowOffersToggleButton = findViewById(R.id.optin);
		mAllowOffersToggleButton.setEnabled(true);
		// The offers toggle shows the loaded or edited value on every rebuild.
		mAllowOffersToggleButton.setChecked(mAllowOffersEdited);

		mEmailText = findViewById(R.id.email);

		mEmailText.setText(mEmailReceived);

		mAlternateEmailsText = findViewById(R.id.alternates);

		mAlternateEmailsText.setText(mAlternatesReceived);

		TextView.OnEditorActionListener onEditListener = (v, actionId, event) -> {
			if (actionId == EditorInfo.IME_NULL)
			{
				if (event.getAction() == KeyEvent.ACTION_UP) 
				{
					((AutoCompleteTextView)v).setListSelection(0);
				}
				return true;
			}
			return false;
		};

		mAirport = findViewById(R.id.airport);
		// Each lookup click records which field the search is for (2 airport, 0 airline, 4 home)
		// and stores the typed values first, because the search result triggers a rebuild from
		// those fields.
		mAirport.setOnClickListener(v -> {
			SearchType.setValue(2);
			saveEditedFields();
			onSearchRequested();
		});

		ImageView lookup = findViewById(R.id.airportLookup);
		if (lookup != null)
		{
			lookup.setOnClickListener(v -> {
				SearchType.setValue(2);
				saveEditedFields();
				onSearchRequested();
			});
		}

		// Stored values are codes or names looked up in the local database; only the returned
		// display name is shown, and an empty value leaves the field blank.
		if (mAirportEdited != null && !mAirportEdited.equals(""))
		{
			AirportDbHelper db = new AirportDbHelper(mCtx);
			db.open();
			mAirport.setText(db.fetchAirportDisplayName(mAirportEdited));
			db.close();
		}

		mAirline = findViewById(R.id.airline);
		mAirline.setOnClickListener(v -> {
			SearchType.setValue(0);
			saveEditedFields();
			onSearchRequested();
		});

		lookup = findViewById(R.id.airlineLookup);
		if (lookup != null)
		{
			lookup.setOnClickListener(v -> {
				SearchType.setValue(0);
				saveEditedFields();
				onSearchRequested();
			});
		}

		if (mAirlineEdited != null && !mAirlineEdited.equals(""))
		{
			AirlineDbHelper db = new AirlineDbHelper(mCtx);
			db.open();
			mAirline.setText(db.fetchAirlineDisplayName(mAirlineEdited));
			db.close();
		}
		mHome = findViewById(R.id.edt_home);

		mHome.setOnClickListener(v -> {
			SearchType.setValue(4);
			saveEditedFields();
			onSearchRequested();
		});

		lookup = findViewById(R.id.homeLookup);
		if (lookup != null)
		{
			lookup.setOnClickListener(v -> {
				SearchType.setValue(4);
				saveEditedFields();
				onSearchRequested();
			});
		}

		mHome.setText(mHomeEdited);

		if (mFirstEdit != null)
		{
			mFirstEdit.setEnabled(true);
			mFirstEdit.setFocusable(true);
		}

		if (mLastEdit != null)
		{
			mLastEdit.setEnabled(true);
			mLastEdit.setFocusable(true);
		}

		if (mHome != null)
		{
			mHome.setEnabled(true);
			mHome.setFocusable(true);
		}

		if (mAllowOffersToggleButton != null)
		{
			mAllowOffersToggleButton.setEnabled(true);
			mAllowOffersToggleButton.setFocusable(true);
		}

		if (mAirport != null)
		{
			mAirport.setEnabled(true);
			mAirport.setFocusable(true);
		}

		if (mAirline != null)
		{
			mAirline.setEnabled(true);
			mAirline.setFocusable(true);
		}

		mFirstEdit.clearFocus();
		mLastEdit.clearFocus();
		mHome.clearFocus();
		mAllowOffersToggleButton.clearFocus();
		mAirport.clearFocus();
		mAirline.clearFocus();

		Button save = findViewById(R.id.save);
		save.setOnClickListener(view -> saveProfileChanges(false));

		Button cancel = findViewById(R.id.cancel);
		cancel.setOnClickListener(view -> {
			Util.FVPreferences prefs = Util.readPreferences(mCtx);
			prefs.mProfileConfirmed = true;
			Util.writePreferences(mCtx, prefs);
			finish();
		});

		// Applies any pending search intent on each rebuild; handleIntent then sets the intent to
		// null, so it is applied once.
		handleIntent(getIntent());

		Util.displayControlMessages(this);

		// Home is set last, after handleIntent, from mHomeEdited: the stored home, the location's
		// guess or a picked home search result.
		mHome.setText(mHomeEdited);
	}

	/**
	 * Guesses the home region on a background thread and then rebuilds the view through
	 * mLoadViewHandler; the "Finding location" dialog is dismissed there.
	 */
	private void getLocation()
	{
		initProgressLocation();

		Runnable getCountry = () -> {
			LocationHelper locationHelper = LocationHelper.getInstance(mCtx);

			Vector<String> keys = new Vector<>();
			keys.add("cntry");
			keys.add("admarea");

			Map<String,String> values = locationHelper.getMap(keys);
			// Calls getMap at most six times in all: the first call plus up to five retries while
			// the result stays empty.
			for (int i=0;	(values.isEmpty()) &&
					(i<5);
				i++)
			{
				// retry up to 5 more times
				values = locationHelper.getMap(keys);
			}

			String cntry = "";

			if (values.containsKey("cntry") &&
					values.get("cntry") != null)
			{
				// "US" yields the admarea value, CA, GB and PR map to fixed names, and any other
				// country gives "Other"; a missing cntry leaves "".
				cntry =	values.get("cntry").equals("US") ? values.get("admarea") :
					values.get("cntry").equals("CA") ? "Canada" :
						values.get("cntry").equals("GB") ? "United Kingdom" :
							values.get("cntry").equals("PR") ? "Puerto Rico" : "Other";
			}

			// Overwrites mHomeEdited on every resume, replacing any stored or picked home until
			// the user changes it again.
			mHomeEdited = cntry;

			mLoadViewHandler.sendEmptyMessage(0);		
		};

		new Thread(getCountry).start();
	}

	/**
	 * Created during activity construction, so it binds to that thread's looper and runs loadView
	 * there rather than on the location thread.
	 */
	private final Handler mLoadViewHandler = new Handler(Looper.myLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (mProgressLocation != null)
			{
				mProgressLocation.dismiss();
			}

			loadView();
		}
	};

	/**
	 * Dismisses any earlier location dialog so repeated resumes do not stack dialogs; the new one
	 * can be cancelled by the user.
	 */
	private void initProgressLocation()
	{
		if (mProgressLocation != null)
			mProgressLocation.dismiss();
		mProgressLocation = ProgressDialog.show(mCtx, "", "Finding location", true, true);
	}

	/**
	 * Dismisses the location dialog so it does not outlive the activity window.
	 */
	@Override
	protected void onDestroy()
	{
		if (mProgressLocation != null)
		{
			mProgressLocation.dismiss();
			mProgressLocation = null;
		}
		super.onDestroy();
	}

	/**
	 * Replacing the stored intent lets a later loadView see it as well; handleIntent clears it
	 * after use.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * ACTION_SEARCH forwards the query to SearchResults; ACTION_SEARCH_SELECTED applies the chosen
	 * value; other actions are ignored.
	 */
	protected void handleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		Log.d(TAG, "handling intent: " + intent.getAction());

		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			final String query = intent.getStringExtra(SearchManager.QUERY);

			Intent lookup = new Intent(this, SearchResults.class);
			lookup.putExtra("query", query);

			// Clears the stored intent so later rebuilds do not launch the search again.
			setIntent(null);

			Log.d(TAG, "starting search results activity with search string: " + query);

			startActivityForResult(lookup, SEARCH_RESULT);
		}
		else if (ACTION_SEARCH_SELECTED.equals(intent.getAction()))
		{
			String result = intent.getDataString();

			setLookupSelection(result);

			setIntent(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A successful search result comes back as an intent, which goes through handleIntent so a
		// selected-action result is applied like one delivered directly.
		if (requestCode == SEARCH_RESULT && resultCode == RESULT_OK && data != null) handleIntent(data);

	}

	/**
	 * Writes the picked value into the field and view chosen by SearchType; an empty or null
	 * result changes nothing but still hides the keyboard and resets the type.
	 */
	protected void setLookupSelection(String result)
	{
		Log.d(TAG, "search suggestion selected: " + result);

		if (result != null && !result.equals(""))
		{
			// 0 means airline and 2 airport; every other value, including 4, is treated as home.
			int searchType = SearchType.getValue();
			if (searchType == 0)
			{
				mAirlineEdited = result;
				mAirline.setText(mAirlineEdited);
			}
			else if (searchType == 2)
			{
				mAirportEdited = result;
				mAirport.setText(mAirportEdited);
			}
			else
			{
				mHomeEdited = result;
				mHomeText = mHomeEdited;
				mHome.setText(mHomeEdited);
			}
		}

		// Resetting the type to 0 afterwards means a later selection without a new lookup click
		// goes to the airline field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		SearchType.setValue(0);
	}

	/**
	 * Reads the views directly, so it needs loadView to have run; the keys match those read back
	 * in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("first", mFirstEdit.getText().toString());
		savedInstanceState.putString("last", mLastEdit.getText().toString());
		savedInstanceState.putString("home", mHome.getText().toString());
		savedInstanceState.putBoolean("optin", mAllowOffersToggleButton.isChecked());
		savedInstanceState.putString("email", mEmailText.getText().toString());
		savedInstanceState.putString("airline", mAirline.getText().toString());
		savedInstanceState.putString("airport", mAirport.getText().toString());
		savedInstanceState.putBoolean("facebook", mFacebookConfirm);
		savedInstanceState.putString("AccessToken", mAccessToken);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Copies the current view contents into the fields so the next loadView or reply handler
	 * rebuild does not lose typing; needs all six views to exist.
	 */
	void saveEditedFields()
	{
		mFirstEdited = mFirstEdit.getText().toString();
		mLastEdited = mLastEdit.getText().toString();
		mHomeEdited = mHome.getText().toString();
		mAllowOffersEdited = mAllowOffersToggleButton.isChecked();
		mAirportEdited = mAirport.getText().toString();
		mAirlineEdited = mAirline.getText().toString();
	}

	/**
	 * Shows a cancelable "Updating profile" dialog; cancelling it stops mSetProfile if that
	 * request is still running.
	 */
	protected void initSetProfileProgress()
	{
		if (!isFinishing())
		{
			mProgress = ProgressDialog.show(ProfileConfirm.this, "", "Updating profile", true, true,
					dialog -> {
						if ((mSetProfile != null) && 
								(mSetProfile.isRunning()))
						{
							mSetProfile.stop();
						}
					});
		}
	}

	/**
	 * Builds the request bundle from the views and starts either the update or the registration
	 * request.
	 */
	protected void saveProfileChanges(boolean noDialog)
	{
		// mSaved blocks further saves. It is cleared only after an ordinary update error, so the
		// user can save again.
		if (mSaved)
		{
			return;
		}

		mSaved = true;

		mNoDialog = noDialog;

		Bundle params = new Bundle();

		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		params.putString("CreatedUtc", prefs.mCreatedUtc);  // put back the same value
		params.putString("UpdatedUtc", prefs.mUpdatedUtc);  // put back the same value

		if (mFirstEdit != null)
		{
			params.putString("FirstName", mFirstEdit.getText().toString());	
		}

		if (mLastEdit != null)
		{
			params.putString("LastName", mLastEdit.getText().toString());
		}

		if (mAllowOffersToggleButton != null)
		{
			// The no-dialog path sends home as "Unspecified" and offers as "N", ignoring the home
			// field and the toggle.
			if (noDialog)
			{
				params.putAll(Util.createHomeBundle("Unspecified"));
				params.putString("AllowOffers", "N");
			}
			else
			{
				if (mHome != null)
				{
					params.putAll(Util.createHomeBundle(mHome.getText().toString()));
				}
				
				if (mAllowOffersToggleButton.isChecked())
				{
					params.putString("AllowOffers", "Y");
				}
				else
				{
					params.putString("AllowOffers", "N");
				}
			}

		}

		if (mEmailText != null)
		{
			params.putString("EmailAddress", mEmailText.getText().toString());
		}

		if (mAirport != null)
		{
			String str = mAirport.getText().toString();
			// Text of three or more characters is cut to its first three, upper-cased, e.g. "sfo
			// San Francisco" becomes "SFO"; shorter text is sent as typed.
			if (str != null && str.length() >= 3)
			{
				str = str.substring(0, 3).toUpperCase();
			}
			params.putString("HomeAirport", str);
		}

		if (mAirline != null)
		{
			String str = mAirline.getText().toString();
			// Text of 2 or more characters is cut to its first two, upper-cased, e.g. "ua United"
			// becomes "UA"; a single character is sent as typed, case unchanged.
			if (str != null && str.length() >= 2)
			{
				str = str.substring(0,2).toUpperCase();
			}
			params.putString("PreferredAirline", str);
		}
		
		// The profile is marked confirmed before the request is sent, whatever its outcome.
		prefs.mProfileConfirmed = true;
		Util.writePreferences(this, prefs);

		// Registration sends the parameters as one JSON "Profile" string plus the access token
		// when present, instead of the bundle itself.
		if (mFacebookConfirm)
		{			
			params.putString("ClientType", "A");
			
			JSONObject obj = new JSONObject();
			
			Set<String> keys = params.keySet();
			
			// keys starting with "_" are local-only and not sent
			for (String key : keys)
			{
				if (!key.startsWith("_"))
				{
					String value = params.getString(key);
					
					try 
					{					
						// Each value is first tried as a JSON object and, if that fails, stored as
						// a plain string, e.g. "Smith" fails to parse and goes in as text.
						obj.put(key, new JSONObject(value));
					}
					catch (Exception e) 
					{
						try 
						{
							obj.put(key, value);
						}
						catch (JSONException e1) 
						{
							e1.printStackTrace();
						}
					}						
				}
			}

			Bundle register = new Bundle();
			register.putString("Profile", obj.toString());
			if (mAccessToken != null)
			{
				register.putString("AccessToken", mAccessToken);
			}
			mFacebookRegister = new UserDbApi(mCtx, mFacebookRegisterHandler, 24, register);
		}
		else
		{			
			// Stored in mSetProfile so the progress dialog's cancel listener can stop it.
			mSetProfile = new UserDbApi(mCtx, mUpdateHandler, 3, params);
		}
	}

	/**
	 * Hides the soft keyboard using each field's window token; needs the views built by loadView.
	 */
	protected void closeKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFirstEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mLastEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mAirport.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mAirline.getWindowToken(), 0);
	}

	@Override
	public String getAnalyticsScreenName()
	{
		return getString(R.string.screen_ua_profile_optin_confirm);
	}
}
