/*
 * Shows a profile confirmation form, fills it from stored preferences, a device-location guess and
 * server profile reads, and submits the edited profile together with the active Facebook session's
 * access token. onResume starts a periodic refresh timer, loads saved preferences into the
 * m...Edited fields, draws the view, starts a background location lookup and issues profile reads.
 * Each asynchronous reply arrives at a Handler that checks msg.what, dismisses mProgress and, on
 * success (arg1 == 1 and not cancelled), copies values into the fields and preferences before
 * redrawing through loadView. The m...Edited fields are the shared state: loadView pushes them
 * into the widgets and saveEditedFields pulls the widgets back, so typed text survives a redraw
 * only if it was pulled back first. A static SearchType value, set when a field gains focus or its
 * lookup button is tapped, decides which field a search result fills.
 */
package com.belnovia.fragments.options;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Session;
import com.belnovia.common.LocationHelper;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.Login;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.SlashDashAutoCompleteTextView;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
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
 * The hosting activity must implement HelpEventListener, because every completion path reports
 * back through mListener.
 */
public class OptionsProfileFacebookConfirmFragment extends SherlockFragment {
	
	/**
	 * Also used as the log tag for the timer messages.
	 */
	public static final String TAG = "options_profilefacebookconfirm";
	public static final String LOG_TAG = OptionsProfileFacebookConfirmFragment.class.getSimpleName();
	/**
	 * Intent extra read in onActivityResult when a SEARCH_RESULT request returns.
	 */
	public static final String LOOKUP_SELECTION = "lookup_selection";
	private static final int SEARCH_RESULT = 1;
    
	/**
	 * Captured in onCreateView, so preferences, database, dialogs and requests all depend on the
	 * view having been created.
	 */
	private Context mCtx;

	    
	/**
	 * Shared by every request dialog, so whichever handler replies first dismisses it, whatever
	 * request it was shown for.
	 */
	ProgressDialog mProgress = null;
	/**
	 * Shown by getLocation and dismissed by mLoadViewHandler once the worker thread finishes.
	 */
	ProgressDialog mProgressLocation = null;
	
    private UserDbApi mSignupApi = null;

    private SlashDashAutoCompleteTextView mAirlines = null;
    /**
     * The suggestion lists are loaded once, when null, and reused on every later loadView.
     */
    private List<Map<String, String>> mAirlinesList = null;
    private SlashDashAutoCompleteTextView mAirports = null;
    private List<Map<String, String>> mAirportsList = null;    
    private SlashDashAutoCompleteTextView mHomes = null;
    private List<Map<String, String>> mHomesList = null;
    
	protected HelpEventListener mListener = null;

	/* widgets */
	private EditText mFirstEdit = null;
	private EditText mLastEdit = null;
	private CheckBox mAllowOffersCheckBox = null;
	private TextView mEmailText = null;
	private ViewGroup mAlternatesGroup = null;
	/**
	 * Built in getSavedProfile as a one-element list from the stored alternate emails; loadView
	 * draws one text row per entry.
	 */
	private List<String> mAlternatesReceived;
	/* data */
	
	
	private String mEmailReceived = "";
	/**
	 * The m...Edited values are the form's model between redraws; loadView writes them into the
	 * widgets.
	 */
	private String mFirstEdited = "";
	private String mLastEdited = "";
	private String mHomeEdited = "";
	private boolean mAllowOffersEdited = false;
	private String mAirportEdited = "";
	private String mAirlineEdited = "";
	
	/**
	 * Request objects are kept so the progress dialogs' cancel listeners can stop them while
	 * running.
	 */
	private UserDbApi mGetProfile = null;
	private UserDbApi mSetProfile = null;
	private UserDbApi mFacebookRegister = null;
	
	/**
	 * Updated from an "offline" extra in onActivityResult.
	 */
	private boolean mOffline = false;
	/**
	 * Once-only guard for saveProfile.
	 */
	private boolean mSaved = false;
	/**
	 * Copied from saveProfile's optout flag; when true, success dialogs and Login redirects are
	 * skipped.
	 */
	private boolean mNoDialog = false;
	
	/**
	 * Receives the reply (what 24) to the profile submission that saveProfile starts.
	 */
	private Handler mFacebookRegisterHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if( msg.what != 24 )
			{
				return;
			}

			if( mProgress != null )
			{
				mProgress.dismiss();
			}

			// The request object comes back in msg.obj; arg1 1 means success, and arg2 carries a
			// status code on failure.
			UserDbApi api = (UserDbApi)msg.obj;
			if( msg.arg1 == 1 && ( !api.isCancelled() ) )
			{
				// The "Profile" entry is the JSON string saveProfile built from the form.
				Bundle params = api.getParams();

				/*
				 * update preferences
				 */
				String profile = params.getString("Profile");
				// Any parse or preference error skips writePreferences entirely, mProfileConfirmed
				// included, yet the success path below still runs.
				try
				{
					JSONObject object = new JSONObject(profile);
					Util.FVPreferences pref = Util.readPreferences(mCtx);

					// Each key overwrites its field and preference only when present, so absent
					// keys keep their earlier values.
					String key = "EmailAddress";
					if( object.has(key) ) {
						mEmailReceived = object.getString(key);
						pref.mEmail = mEmailReceived;
					}
					key = "Password";
					if( object.has(key) ) {
						pref.mPassword = object.getString(key);
					}
					key = "FirstName";
					if( object.has(key) ) {
						mFirstEdited = object.getString(key);
						pref.mFirst = mFirstEdited;
					}
					key = "LastName";
					if( object.has(key) ) {
						mLastEdited = object.getString(key);
						pref.mLast = mLastEdited;
					}
					key = "_Home";
					if( object.has(key) ) {
						mHomeEdited = object.getString(key);
						pref.mHome = mHomeEdited;
					}
					// Only a case-insensitive "y" turns offers on: "Y" gives true, while "N",
					// "yes" or "" give false.
					key = "AllowOffers";
					if( object.has(key) ) {
						mAllowOffersEdited = false;
						String offers = object.getString(key);
						if( ( offers != null ) && ( !( offers.equals(""))) ) {
							if( offers.toLowerCase().equals("y")) {
								mAllowOffersEdited = true;
							}
						}

						pref.mAllowOffers = mAllowOffersEdited;
					}
					key = "PreferredAirline";
					if( object.has(key) ) {
						mAirlineEdited = object.getString(key);
						pref.mAirline = mAirlineEdited;
					}
					key = "HomeAirport";
					if( object.has(key) ) {
						mAirportEdited = object.getString(key);
						pref.mAirport = mAirportEdited;
					}

					pref.mProfileConfirmed = true;
					Util.writePreferences(mCtx, pref);
				} catch(Exception e) {
					e.printStackTrace();
				}

				// With dialogs on, onGoBack waits for OK to be tapped; in opt-out mode it runs at
				// once.
				if( mNoDialog != true) {
					AlertDialog.Builder alert = new AlertDialog.Builder(mCtx);
					alert.setTitle("Update Successful").setMessage("Your profile has been updated.");
					alert.setNeutralButton("OK", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mListener.onGoBack();
						}
					});

					AlertDialog alrt = alert.create();
					alrt.show();
				}
				else {
					mListener.onGoBack();
				}
			}
			else
			{
				// 102 sends the user to Login with the login dialog flag; 305 does so with the
				// unknown-user flag. Both are skipped in opt-out mode.
				if( msg.arg2 == 102 )
				{
					if( mNoDialog != true) {
						Intent clear = new Intent(mCtx, Login.class);
						clear.putExtra("finish", true);
						clear.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(clear);
					}
					else {
						mListener.onGoBack();
					}
				}
				else if( msg.arg2 == 305 )
				{
					if( mNoDialog != true) {
						Intent intent = new Intent(mCtx, Login.class);
						intent.putExtra("finish", true);
						intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(intent);
					}
				}
				else if( mNoDialog != true)
				{
					Util.showInfoErrorDialog(getActivity(), "Unable to Update Profile", "Your changes were not successfully saved.  Please try again.");			
				}
				// Reached on every failure branch, after any Login launch or error dialog.
				mListener.onGoBack();
			}
		}
	};

	/**
	 * The location worker posts here so that the dismiss and redraw run on the thread that created
	 * this Handler rather than the worker thread.
	 */
	private Handler mLoadViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( mProgressLocation != null ) {
				mProgressLocation.dismiss();
			}
			/* location should be set, done in thread */
			loadView(getView());
		}
	};
		/**
		 * Null whenever no timer is running; createTimer builds one only then, and destroyTimer
		 * resets it.
		 */
		private Timer mTimer = null;
	/**
	 * Handles the timed "ViewProfile" reads (code 2). On success it redraws from stored
	 * preferences, keeping typed field values, not from the reply itself.
	 */
	private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
			if( msg.what != 2 )
			{
				return;
			}
			
			if( mProgress != null )
			{
				mProgress.dismiss();
			}
			
			UserDbApi api = (UserDbApi)msg.obj;
			if( msg.arg1 == 1 && ( !api.isCancelled() ) )
			{
				// mFirstEdit stands in for every widget: all are null until loadView first runs,
				// and saveEditedFields reads them all.
				getSavedProfile();
				if( mFirstEdit != null ) {
					saveEditedFields();
				}
				loadView(getView());
			}
			else if( msg.arg2 == 102 )
			{
				// Other failure codes are ignored here; 102 and 305 show a dialog and then ask the
				// host for help item 27.
				Util.showInfoErrorDialog(getActivity(), "Logged Out", "The FlightView systems have logged you out.");
				mListener.onHelpItemSelected(27, "", 0);
			}
			else if( msg.arg2 == 305 )
			{
				Util.showInfoErrorDialog(getActivity(), "Unknown User", "User does not exist.");
				mListener.onHelpItemSelected(27, "", 0);				
			}
        }
    };
    
	/**
	 * Receives the "EditProfile" read from getProfileFromAPI. Unlike mHandler, it copies only
	 * name, airport and airline from preferences, leaving home, offers and email as they were.
	 */
	private Handler mGetHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
			if( msg.what != 2 )
			{
				return;
			}
			
			if( mProgress != null )
			{
				mProgress.dismiss();
			}
			
			UserDbApi api = (UserDbApi)msg.obj;
			if( msg.arg1 == 1 && ( !api.isCancelled() ) )
			{				
				Util.FVPreferences pref = Util.readPreferences(mCtx);

				mFirstEdited = pref.mFirst;
				mLastEdited = pref.mLast;
				mAirportEdited = pref.mAirport;
				mAirlineEdited = pref.mAirline;

				refresh();
				// The redraw leaves focus on the airline field, because
				// setSelectionAndClearDropDown requests focus for each field it fills and handles
				// airline last; this moves focus back to the airport field.
				mAirports.requestFocus();
			}
			else if( msg.arg2 == 102 )
			{
				Util.showInfoErrorDialog(getActivity(), "Logged Out", "The FlightView systems have logged you out.");
				mListener.onHelpItemSelected(27, "", 0);
			}
			else if( msg.arg2 == 305 )
			{
				Util.showInfoErrorDialog(getActivity(), "Unknown User", "User does not exist.");
				mListener.onHelpItemSelected(27, "", 0);				
			}
        }
    };
    
	/**
	 * Handles what 3 by taking each value straight from the request's params; a missing key gives
	 * null from Bundle.getString.
	 */
	private Handler mUpdateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
			if( msg.what != 3 )
			{
				return;
			}

			if( mProgress != null )
			{
				mProgress.dismiss();
			}

			
			UserDbApi api = (UserDbApi)msg.obj;
			if( msg.arg1 == 1 && ( !api.isCancelled() ) )
			{
				/*
				 * update preferences
				 */
				Bundle params = api.getParams();
				Util.FVPreferences pref = Util.readPreferences(mCtx);
								
				mEmailReceived = params.getString("EmailAddress");
				pref.mEmail = mEmailReceived;

				pref.mPassword = params.getString("Password");
				
				mFirstEdited = params.getString("FirstName");
				pref.mFirst = mFirstEdited;
				
				mLastEdited = params.getString("LastName");
				pref.mLast = mLastEdited;
				
				mHomeEdited = params.getString("_Home");
				pref.mHome = mHomeEdited;
				
				// Same "y" rule as the Facebook handler.
				mAllowOffersEdited = false;
				String offers = params.getString("AllowOffers");
				if( ( offers != null ) && ( !( offers.equals(""))) ) {
					if( offers.toLowerCase().equals("y")) {
						mAllowOffersEdited = true;
					}
				}
				
				pref.mAllowOffers = mAllowOffersEdited;
				
				mAirlineEdited = params.getString("PreferredAirline");
				pref.mAirline = mAirlineEdited;
				
				mAirportEdited = params.getString("HomeAirport");
				pref.mAirport = mAirportEdited;
								
								
				Util.writePreferences(mCtx, pref);

				// In opt-out mode neither success nor failure calls onGoBack here.
				if( mNoDialog != true) {
					Util.showInfoErrorDialog(getActivity(), "Update Successful", "Your profile has been updated.");
					mListener.onGoBack();
				}
			}
			else
			{
				if( mNoDialog != true) {
					mListener.onGoBack();
				}

			}
        }
    };
    

    /**
     * The layout is inflated empty; widgets are found and filled later by loadView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_options_profilefacebookconfirm, container, false);

        mCtx = this.getActivity();
        
        return v;
    }    
    
    @Override
    public void onAttach(Activity activity)
    {
        try
        {
        	// Fails fast at attach time so later mListener calls cannot hit a wrong type.
        	mListener = (HelpEventListener) activity;
        }
        catch( ClassCastException e )
        {
            throw new ClassCastException(activity.toString() + " must implement HelpEventListener");
        }
        super.onAttach(activity);
    }
	
	/**
	 * Starts the "EditProfile" read, whose reply goes to mGetHandler, then pulls the current
	 * widget values into the fields and redraws, so typing survives. It needs loadView to have
	 * found the widgets first, which is why onResume calls it after loadView.
	 */
	public void getProfileFromAPI()
	{
		/* do not include initGetProfileProgress() */
		Bundle params = new Bundle();
		params.putString("_Caller", "EditProfile");	
		mGetProfile = new UserDbApi(mCtx, mGetHandler, 2, params);
		
        mAirports.requestFocus();
        mFirstEdited = mFirstEdit.getText().toString();
        mLastEdited = mLastEdit.getText().toString();
        mHomeEdited = mHomes.getText().toString();
        mAllowOffersEdited = mAllowOffersCheckBox.isChecked();
        mAirportEdited = mAirports.getText().toString();
        mAirlineEdited = mAirlines.getText().toString();
                
        refresh();
	}
	
	/**
	 * Sends the form once. With optout true, home is forced to "Unspecified", offers to "N", and
	 * no progress or success dialog is shown.
	 */
	public void saveProfile(boolean optout)               
	{		
		// mSaved is cleared nowhere here, so later calls, including retries after a failed save,
		// do nothing.
		if( mSaved == false )
		{
			mSaved = true;
			mNoDialog = optout;
			
			Bundle params = new Bundle();
			Util.FVPreferences pref = Util.readPreferences(mCtx);
			// The creation and update timestamps come from stored preferences, not the form.
			params.putString("CreatedUtc", pref.mCreatedUtc);
			params.putString("UpdatedUtc", pref.mUpdatedUtc);

			if( mFirstEdit != null ) {
				params.putString("FirstName", mFirstEdit.getText().toString());			
			}
			if( mLastEdit != null ) {
				params.putString("LastName", mLastEdit.getText().toString());			
			}
			if( mHomes != null ) {
				// Adds whatever entries Util.createHomeBundle derives from the home text.
				params.putAll(Util.createHomeBundle(mHomes.getText().toString()));
			}
			if( mAllowOffersCheckBox != null ) {
				if( mAllowOffersCheckBox.isChecked() ) {
					params.putString("AllowOffers", "Y");
				}
				else {
					params.putString("AllowOffers", "N");					
				}
			}
			if( mEmailText != null ) {
				params.putString("EmailAddress", mEmailText.getText().toString());
			}
			if( mAirports != null ) {
				String temp = mAirports.getText().toString();
				if( temp != null ) {
					// Keeps the three-letter code at the front, e.g. "bos - Boston" becomes "BOS";
					// shorter text is sent as typed.
					if( temp.length() >= 3 ) {
						temp = temp.substring(0, 3);
						temp = temp.toUpperCase();
					}
					params.putString("HomeAirport", temp);
				}
			}
			if( mAirlines != null ) {
				String temp = mAirlines.getText().toString();
				if( temp != null ) {
					// Keeps only the two-character code at the front, e.g. "aa - American" becomes
					// "AA".
					if( temp.length() >= 2 ) {
						temp = temp.substring(0, 2);
						temp = temp.toUpperCase();
					}
					params.putString("PreferredAirline", temp);
				}
			}

			// The request bundle was filled from the widgets above, so the opt-out values replace
			// those entries as well as the local fields.
			if( optout == true ) {
				/* set default home to unspecified and allowoffers to false */
				mHomeEdited = "Unspecified";
				mAllowOffersEdited = false;
				params.putAll(Util.createHomeBundle(mHomeEdited));
				params.putString("AllowOffers", "N");
			}

			if( mNoDialog != true) {
				initSetProfileProgress();
			}

			// The profile is marked confirmed locally before any reply arrives.
			pref.mProfileConfirmed = true;

			Util.writePreferences(mCtx, pref);

			params.putString("ClientType", "A");

			/* convert into JSON object */
			
			JSONObject profile = new JSONObject();
			// Keys starting with "_" stay out of the JSON. A value that parses as a JSON object is
			// nested as an object, e.g. "{\"a\":1}"; anything else, such as "Smith", fails the
			// parse and is stored as a plain string.
			Set<String> set = params.keySet();
			Iterator<String> iter = set.iterator();
			while( iter.hasNext() ) {
				String key = iter.next();
				if( !key.startsWith("_") ) {
					String value = params.getString(key);
					JSONObject object;
					try {
						object = new JSONObject(value);
						profile.put(key, object);
					} catch (Exception e) {
						try {
							profile.put(key, value);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

			/* store into a JSON object and pass it in */
			Bundle facebookParams = new Bundle();
			facebookParams.putString("Profile", profile.toString());
			// Requires an open active Facebook session; its token goes alongside the profile JSON.
			facebookParams.putString("AccessToken", Session.getActiveSession().getAccessToken());			
			// The reply is delivered to mFacebookRegisterHandler with what 24.
			mFacebookRegister = new UserDbApi(mCtx, mFacebookRegisterHandler, 24, facebookParams);
		}
	}
	
	
    
    /**
     * Reloads the fields from preferences, AllowOffers included.
     */
    void getSavedProfile() {
		Util.FVPreferences pref = Util.readPreferences(mCtx);
		mFirstEdited = pref.mFirst;
		mLastEdited = pref.mLast;
		mHomeEdited = pref.mHome;
		mAllowOffersEdited = pref.mAllowOffers;
		mEmailReceived = pref.mEmail;
		// The alternate list is replaced only when preferences hold a value; otherwise the
		// previous list stays.
		if( pref.mAlternateEmails != null ) {
			mAlternatesReceived = new ArrayList<String>();
			mAlternatesReceived.add(pref.mAlternateEmails);	
		}

		mAirportEdited = pref.mAirport;
		mAirlineEdited = pref.mAirline;
    }
    
	/**
	 * Guesses a home region on a worker thread and then redraws through mLoadViewHandler. US maps
	 * to the area value itself; CA, GB and PR map to fixed names; any other country gives "Other";
	 * no country gives "Unspecified". The redraw resets every widget from the fields, so the
	 * location result also replaces the current home text.
	 */
	private void getLocation() {
		initProgressLocation();
		
		Runnable runnable = new Runnable() {
			public void run() {
				LocationHelper location = LocationHelper.getInstance(mCtx);
				String country;
				String state;
				String finalHome = "Unspecified";
				
				Vector<String> keys = new Vector<String>();
				keys.add("cntry");
				keys.add("admarea");
				
				Map<String, String> map;
				map = location.getMap(keys);
		
				int ctr = 0;
				/* give it 5 tries */
				while (map.isEmpty() == true && ctr < 5) {
					ctr++;
					map = location.getMap(keys);
				}
				
				/* check for country and state and set it */
				country = "cntry";
				state = "admarea";
				if( ( map.containsKey(country)) && (map.get(country) != null )) {
					if( map.get(country).equals("US") ) {
						finalHome = map.get(state);
					}
					else if( map.get(country).equals("CA") ) {
						finalHome = "Canada";
					}
					else if( map.get(country).equals("GB") ) {
						finalHome = "United Kingdom";
					}
					else if( map.get(country).equals("PR") ) {
						finalHome = "Puerto Rico";
					}
					else {
						finalHome = "Other";
					}
				}
				
				// Written on the worker thread and read by loadView only after the handler message
				// arrives.
				mHomeEdited = finalHome;
				mLoadViewHandler.sendEmptyMessage(0);
			}
		};
	
		Thread thread = new Thread(runnable);
		thread.start();		
	}

    /*
     * TIMING OPERATIONS
     */
	private void createTimer() {
		Log.i(TAG, "create timer - begin");

		if( mTimer == null ) {
			Util.FVPreferences pref = Util.readPreferences(mCtx);
			Date initialTime = new Date();
			initialTime.setTime( ( initialTime.getTime() - ( pref.mProfileAttemptIntervalMinimumSeconds * 1000 ) ) );
			mTimer = Util.createRefreshTimer(new ProfileTimerTask(), initialTime, pref.mProfileAttemptIntervalMinimumSeconds * 1000 );
		}
		Log.i(TAG, "create timer - end");	
	}

	/**
	 * Cancel, purge and null together let the next createTimer build a fresh timer.
	 */
	private void destroyTimer() {
		if( mTimer != null ) {
			Log.i(TAG, "stopping timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	/**
	 * Timed "ViewProfile" read answered by mHandler; the timer task calls it from the Timer
	 * thread, and the Handler delivers the reply to its own thread.
	 */
	private void loadUserProfile() {
		Bundle params = new Bundle();
		params.putString("_Caller", "ViewProfile");	
		/* no progress dialog for the timed refresh */
		new UserDbApi(mCtx, mHandler, 2, params);
	}
	
	/**
	 * Runs on the Timer's thread and only starts a request; all UI work happens in mHandler.
	 */
	private class ProfileTimerTask extends TimerTask {

	    @Override
	    public void run() {
	        Log.i(TAG, "refreshing via timer");
	        loadUserProfile();
	    }
	}

    
    /**
     * Order matters: getSavedProfile fills the fields before loadView draws them, and
     * getProfileFromAPI reads widgets, so it must follow loadView. The location lookup and both
     * reads finish later, and each of them redraws.
     */
    @Override
    public void onResume()
    {
    	super.onResume();

		createTimer();
		getSavedProfile();
		loadView(getView());
		getLocation();
		getProfileFromAPI();
        loadUserProfile();
    }   
    
	/**
	 * Leaving the screen marks the profile confirmed and stops the timed refresh.
	 */
	@Override
	public void onPause() {
		Util.FVPreferences pref = Util.readPreferences(mCtx);
		pref.mProfileConfirmed = true;
		Util.writePreferences(mCtx, pref);
		destroyTimer();
		super.onPause();
	}

    
    public void refresh()
    {
    	loadView(getView());
    }

    /**
     * Finds the widgets again, rebinds their listeners and pushes the fields into them on every
     * call. With no view it returns and leaves the earlier widget references in place.
     */
    protected void loadView(View v) {
       	if( v == null ) {
    		return;
    	}

    	mFirstEdit = (EditText) v.findViewById(R.id.first);
    	mFirstEdit.setText(mFirstEdited);
    	mFirstEdit.setTextColor(getResources().getColor(R.color.black));
    	
    	mLastEdit = (EditText) v.findViewById(R.id.last);
    	mLastEdit.setText(mLastEdited);
    	mLastEdit.setTextColor(getResources().getColor(R.color.black));
    	
    	mAllowOffersCheckBox = (CheckBox) v.findViewById(R.id.optin);
    	mAllowOffersCheckBox.setChecked(mAllowOffersEdited);
    	
    	mEmailText = (TextView) v.findViewById(R.id.email);
    	mEmailText.setText(mEmailReceived);
    	
    	/* overwrite the enter key event to attempt to set the selection */
        TextView.OnEditorActionListener enterToValidate = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME_NULL comes from the hardware enter key; on key up the first suggestion row
                // is selected, and both down and up are consumed.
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
        if( mAirportsList == null ) {
            // The airport names are read once per fragment instance, then the database is closed.
            FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
            db.open();

            mAirportsList = db.fetchAllAirportSearchnamesList();

            db.close();        	
        }

        String[] fromCols = new String[] {
               "searchname"
        };
        int[] toViews = new int[] {
               android.R.id.text1
        };

        SimpleAdapter adapter = new SimpleAdapter(mCtx, mAirportsList,
               android.R.layout.simple_list_item_1, fromCols, toViews);
                        
        mAirports = (SlashDashAutoCompleteTextView)v.findViewById(R.id.airport);

    	setSelectionAndClearDropDown(mAirports, mAirportEdited);
        mAirports.setHint(R.string.homeairportoptional);
        mAirports.setAdapter(adapter);
        mAirports.setOnEditorActionListener(enterToValidate);
        mAirports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAirports.setListSelection(position);
				mAirports.dismissDropDown();
			}
        });
        mAirports.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
    			if( hasFocus == true ) {
    				// Focus on airport sets SearchType 2, airline sets 0 and home sets 4;
    				// setLookupSelection uses this to pick the target field.
    				SearchType.setValue(2);
    			}
        	}        	
        });

        /* lookup button for airport */
        ImageView imageView = (ImageView)v.findViewById(R.id.airportLookup);
        if( imageView != null ) {
        	imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			SearchType.setValue(2);
	    			// Pulls typed values into the fields before the search opens, so the redraw
	    			// after the result keeps them.
	    			saveEditedFields();
	    			getActivity().onSearchRequested();
				}
            });
        }
        

        /* Airlines */
        if( mAirlinesList == null ) {
            FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
            db.open();

            mAirlinesList = db.fetchAllAirlineSearchnamesList();

            db.close();        	
        }

        fromCols = new String[] {
               "searchname"
        };
        toViews = new int[] {
               android.R.id.text1
        };

        adapter = new SimpleAdapter(mCtx, mAirlinesList,
               android.R.layout.simple_list_item_1, fromCols, toViews);
                
        mAirlines = (SlashDashAutoCompleteTextView)v.findViewById(R.id.airline);

    	setSelectionAndClearDropDown(mAirlines, mAirlineEdited);

    	mAirlines.setHint(R.string.favoriteairlineoptional);
    	mAirlines.setAdapter(adapter);
        mAirlines.setOnEditorActionListener(enterToValidate);
        mAirlines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAirlines.setListSelection(position);
				mAirlines.dismissDropDown();
			}
        });
        mAirlines.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
    			if( hasFocus == true ) {
    				SearchType.setValue(0);
    			}
        	}        	
        });

        /* lookup button for airline */
        imageView = (ImageView)v.findViewById(R.id.airlineLookup);
        if( imageView != null ) {
        	imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			SearchType.setValue(0);
	    			saveEditedFields();
	    			getActivity().onSearchRequested();
				}
            });
        }
        

        /* Home - built from a string array instead of the database */
        String[] home_entries = getResources().getStringArray(R.array.home_entries);

        // Home choices come from a string array resource, wrapped in maps under "searchname" to
        // match the adapter's column.
        if( mHomesList == null ) {
            mHomesList = new ArrayList<Map<String, String>>();

            for(int i = 0; i < home_entries.length; i++)
    	    {
    	        HashMap<String, String> hash = new HashMap<String, String>();
    	        hash.put("searchname", home_entries[i]);
    	        mHomesList.add(hash);
    	    }
        }

        fromCols = new String[] {
               "searchname"
        };
        toViews = new int[] {
               android.R.id.text1
        };

        adapter = new SimpleAdapter(getActivity(), mHomesList,
               android.R.layout.simple_list_item_1, fromCols, toViews);
                
        mHomes = (SlashDashAutoCompleteTextView)v.findViewById(R.id.home);

    	mHomes.setHint(R.string.home);
    	mHomes.setAdapter(adapter);
        mHomes.setOnEditorActionListener(enterToValidate);
        mHomes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mHomes.setListSelection(position);
				mHomes.dismissDropDown();
			}
        });
        mHomes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
    			if( hasFocus == true ) {
    				SearchType.setValue(4);
    			}
        	}        	
        });

        /* lookup button for home */
        imageView = (ImageView)v.findViewById(R.id.homeLookup);
        if( imageView != null ) {
        	imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			SearchType.setValue(4);
	    			getActivity().onSearchRequested();
				}
            });
        }
    	mHomes.setText(mHomeEdited);
        
    	mAlternatesGroup = (ViewGroup) v.findViewById(R.id.alternates);
    	// Cleared first so repeated redraws don't stack duplicate rows.
    	mAlternatesGroup.removeAllViews();
    	if( mAlternatesReceived != null ) {
	    	for( String s : mAlternatesReceived ) {
	    		View alternateView = LayoutInflater.from(mCtx)
	    		        .inflate(R.layout.alternateemaillistitem, null);
	    		TextView textView = (TextView) alternateView.findViewById(android.R.id.text1);
	    		textView.setText(s);
	    		textView.setTextColor(getResources().getColor(R.color.white));
	    		mAlternatesGroup.addView(textView);
	    	}
    	}

    	/* save button */
    	View button = (View) v.findViewById(R.id.save);
        if( button != null ) {
        	button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A normal save, with progress and result dialogs.
					saveProfile(false);
				}
            });
            
            
    		Util.readPreferences(mCtx);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Search results fill a field; any other request only records an "offline" flag when one
        // is present.
        switch (requestCode) {
            case SEARCH_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    setLookupSelection(data.getStringExtra(LOOKUP_SELECTION));
                }
                break;

            default:
    			if( ( data != null ) && ( data.hasExtra("offline") ) ) {
	            	mOffline = data.getBooleanExtra("offline", mOffline);

	            	Intent returnIntent = new Intent();
	            	returnIntent.putExtra("offline", mOffline);
				}
				break;
        }
    }
    
    /**
     * Null or empty selections are ignored, but the keyboard is still hidden and SearchType reset.
     * Only types 0, 1, 2 and 4 fill a field.
     */
    public void setLookupSelection(String searchname) {
        Log.d(LOG_TAG, "search suggestion selected: " + searchname);

        if ((searchname != null) && !searchname.equals("")) {
            // Airline (0), airport (1 or 2) and home (4) results are applied.
            switch (SearchType.getValue()) {
                case 0:
            		mAirlineEdited = searchname;

            		setSelectionAndClearDropDown(mAirlines, searchname);
                    break;
                case 1:
                case 2:
            		mAirportEdited = searchname;

            		setSelectionAndClearDropDown(mAirports, searchname);
                	break;
                case 4:
            		mHomeEdited = searchname;

            		setSelectionAndClearDropDown(mHomes, searchname);
                	break;
            }
        }

        // Resets SearchType to 0, the airline type, whether or not a field was filled.
        getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SearchType.setValue(0);
    }
    
    /**
     * Throws if loadView has not yet found the widgets, because it reads each one without a null
     * check.
     */
    void saveEditedFields() {
        mFirstEdited = mFirstEdit.getText().toString();
        mLastEdited = mLastEdit.getText().toString();
        mHomeEdited = mHomes.getText().toString();
        mAllowOffersEdited = mAllowOffersCheckBox.isChecked();
        mAirportEdited = mAirports.getText().toString();
        mAirlineEdited = mAirlines.getText().toString();
    }

    private void setSelectionAndClearDropDown(AutoCompleteTextView view, String value) {
        /* setting the text on a focused view pops up the drop down, so the adapter
         * is detached while the text is set and restored afterwards
         */
        ListAdapter adapter = view.getAdapter();
        // Setting text with an adapter attached would pop up the suggestion list, so the adapter
        // is detached first. Only SimpleAdapter and ArrayAdapter are put back; any other type
        // stays detached. requestFocus moves focus to this view.
        view.setAdapter((SimpleAdapter) null);
        view.setText(value);
        view.requestFocus();

        if( adapter instanceof SimpleAdapter ) {
            view.setAdapter((SimpleAdapter)adapter);
        }
        else if( adapter instanceof ArrayAdapter ) {
            view.setAdapter((ArrayAdapter) adapter);        	
        }
    }
    
	/**
	 * Checks four fields in turn; the home field is not among them.
	 */
	protected void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if( mFirstEdit != null )
		{
			if( mFirstEdit.isInputMethodTarget() == true )
			{
				imm.hideSoftInputFromWindow(mFirstEdit.getWindowToken(), 0);
			}
		}
		
		if( mLastEdit != null )
		{
			if( mLastEdit.isInputMethodTarget() == true )
			{
				imm.hideSoftInputFromWindow(mLastEdit.getWindowToken(), 0);
			}
		}
		
		if( mAirports != null ) {
			if( mAirports.isInputMethodTarget() == true )
			{
				imm.hideSoftInputFromWindow(mAirports.getWindowToken(), 0);
			}
		}
		
		if( mAirlines != null ) {
			if( mAirlines.isInputMethodTarget() == true )
			{
				imm.hideSoftInputFromWindow(mAirlines.getWindowToken(), 0);
			}
		}	
	}
	
    private void initProgress() {
		mProgress = ProgressDialog.show(mCtx, "", "Signing up", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops mSignupApi only while it is running.
				if( ( mSignupApi != null ) && ( mSignupApi.isRunning() == true ) ) {
					mSignupApi.stop();
				}
			}
        });
	}
      
    private void initProgressLocation() {
	    // Cancelable, but with no listener, so the location worker keeps running and still posts
	    // its redraw.
	    mProgressLocation = ProgressDialog.show(mCtx, "", "Finding location", true, true);
	}
    
    private void initGetProfileProgress() {
	    mProgress = ProgressDialog.show(mCtx, "", "Reading profile", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
		        // Cancelling stops the "EditProfile" read if it is still running.
		        if( (mGetProfile != null) && mGetProfile.isRunning() ) {
		        	mGetProfile.stop();
		        }
			}
        });
	}
    
    protected void initSetProfileProgress() {
	    mProgress = ProgressDialog.show(mCtx, "", "Updating profile", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops the Facebook profile submission if it is still running.
				if( ( mFacebookRegister != null ) && ( mFacebookRegister.isRunning() == true ) ) {
					mFacebookRegister.stop();
				}
			}
        });
	}
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getView();
	}

	

}
