/*
 * Runs the sign-in screen: email and password login, Facebook login, and links to sign-up and
 * password recovery. onCreate reads the launch extras and any saved state. onResume rebuilds the
 * layout and shows at most one pending notice. A login click starts a UserDbApi request whose
 * reply arrives in mHandler, which stores the credentials on success and closes this screen,
 * possibly opening profile confirmation or settings, or passes Facebook cases to FacebookHelper.
 * The lifecycle overrides forward each call to the Facebook UiLifecycleHelper.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.common.FacebookHelper;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseSherlockActivity 
{
	/**
	 * Request code for the sign-up screen; onActivityResult uses it to tell a sign-up result from
	 * any other, and it is also sent as the "calling_page" extra.
	 */
	private static final int ACTIVITY_SIGNUP = 0;
	/**
	 * Keys of boolean intent extras read in onCreate; each one, when true, makes onResume show one
	 * notice dialog.
	 */
	public static String KEY_SHOWLOGINDIALOG = "showlogindialog";
	public static String KEY_SHOWUNKNOWNDIALOG = "showunknowndialog";
	public static String KEY_SHOWPASSWORDRESETDIALOG = "showpasswordresetdialog";

	private Context mCtx = null;
	/**
	 * When true, a successful login or sign-up only closes this screen and returns to the caller
	 * instead of opening settings; it survives recreation through onSaveInstanceState.
	 */
	private boolean mFinish = false;
	private boolean mShowLoginDialog = false;
	private boolean mShowUnknownDialog = false;
	private boolean mShowPasswordResetDialog = false;
	/**
	 * Email put back into the email field whenever the layout is rebuilt; it is filled from saved
	 * state and refreshed in onSaveInstanceState.
	 */
	private String mEmail = "";
	private EditText mEmailEdit = null;
	private ProgressDialog mProgress = null;
	/**
	 * Kept so the progress dialog's cancel listener can stop the current login attempt.
	 */
	private UserDbApi mLoginApi = null;
	private UiLifecycleHelper uiHelper = null;
	private FacebookHelper mFacebookHelper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Intent extras are read first, so a saved "finish" value further down overrides the extra
		// when the activity is recreated.
		String key = "finish"; 
		if (getIntent().hasExtra(key))
		{
			mFinish = getIntent().getBooleanExtra(key, false);
		}
		
		key = KEY_SHOWLOGINDIALOG;
		if (getIntent().hasExtra(key))
		{
			mShowLoginDialog = getIntent().getBooleanExtra(key, false);
		}
		
		key = KEY_SHOWUNKNOWNDIALOG;
		if (getIntent().hasExtra(key))
		{
			mShowUnknownDialog = getIntent().getBooleanExtra(key, false);
		}

		key = KEY_SHOWPASSWORDRESETDIALOG;
		if (getIntent().hasExtra(key))
		{
			mShowPasswordResetDialog = getIntent().getBooleanExtra(key, false);
		}

		if (savedInstanceState != null)
		{
			key = "finish";
			if (savedInstanceState.containsKey(key))
			{
				mFinish = savedInstanceState.getBoolean(key);
			}
			
			key = "email";
			if (savedInstanceState.containsKey(key))
			{
				mEmail = savedInstanceState.getString(key);
			}
		}
		
		// Init  Facebook helper
		mFacebookHelper = new FacebookHelper(this, mHandler);
		
		// Setup session callback from facebook helper
		uiHelper = new UiLifecycleHelper(this, mFacebookHelper.mSessionCallback);
		// Passes the saved state to the Facebook helper; every later lifecycle method forwards to
		// it the same way.
		uiHelper.onCreate(savedInstanceState);
	}

	
	@Override
	protected void onResume() 
	{
		// mCtx is set here rather than in onCreate, so the click listeners and handlers that use
		// it depend on onResume having run.
		mCtx = this;
		uiHelper.onResume();
		
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
    	// A stored non-empty email and password mean a login already exists; finish() only marks
    	// the activity to close, so the rest of this method still runs.
    	if (!prefs.mEmail.equals("") && !prefs.mPassword.equals(""))
    	{
    		// User has already logged in; skip this activity.
    		finish();
    	}
		// loadView rebuilds the whole layout on every resume and attaches all click listeners
		// again.
		loadView();
		super.onResume();
		
	    // Check the login intent
	    if (mShowLoginDialog)
	    {
	    	Util.showInfoErrorDialog(this, "Logged Out", "The FlightView systems have logged you out."); 
	    	// Each flag is cleared once shown, so a later resume does not repeat the notice;
	    	// because the branches form an else-if chain, only one notice shows per resume. For
	    	// example, with both the logged-out and unknown-user flags set, the first resume shows
	    	// "Logged Out" and the next shows "Unknown User".
	    	mShowLoginDialog = false;
	    }
	    // Check whether we're dealing with a new user
	    else if (mShowUnknownDialog)
	    {
	    	Util.showInfoErrorDialog(this, "Unknown User", "User does not exist."); 
	    	mShowUnknownDialog = false;
	    }
	    // Check whether the password was just reset
	    else if (mShowPasswordResetDialog)
	    {
	    	Util.showInfoErrorDialog(this, "Password Changed", "You have successfully changed your password."); 
	    	mShowPasswordResetDialog = false;
	    }
	    
	}

	private void loadView() 
	{
		setContentView(R.layout.login);

		// Set up action bar
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
        	setupActionBar(ab, getString(R.string.login), true, true);
		}

		mEmailEdit = (EditText) findViewById(R.id.email);
		if (mEmailEdit != null)
		{
			// Restores the email typed before recreation; the password field is not restored.
			mEmailEdit.setText(mEmail);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Keeps the soft keyboard closed when the screen appears.
			imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), 0);	
		}
		
		View facebookLoginButton = findViewById(R.id.facebooklogin);
		if (facebookLoginButton != null)
		{
			facebookLoginButton.setOnClickListener(new View.OnClickListener() 
			{
		          public void onClick(View v) 
		          {
		        	  // Make sure session is null before attempting login.
		        	  Session.setActiveSession(null);
		        	  mFacebookHelper.handleFacebookLoginClick();
		          } 
		     });
		}
		
		View loginButton = (View) findViewById(R.id.login);
		loginButton.setOnClickListener
		(
			new View.OnClickListener() 
	        {
	           	@Override
				public void onClick(View v) 
	          	{
	           		if (mEmailEdit != null)
	           		{
	           			String email = mEmailEdit.getText().toString();
	           			// Email and password are only checked for being empty, with a toast naming
	           			// the first one missing; no format check is made.
	           			if (email.equals(""))
	           			{
							Toast.makeText(mCtx, "Email address not specified", Toast.LENGTH_SHORT).show();
	           			}
	           			else
	           			{
	           				final TextView passwordText = (TextView) findViewById(R.id.password);
	           				if (passwordText != null)
	           				{
	           					String password = passwordText.getText().toString();
	           					if (password.equals(""))	
	           					{
	           						Toast.makeText(mCtx, "Password not specified", Toast.LENGTH_SHORT).show();
	           					}
	           					else
	           					{
		           					Bundle params = new Bundle();
		           					params.putString("Email", email);
		           					params.putString("Password", password);
		           					// The request gets mHandler for its reply; mHandler's
		           					// regular-login branch tests for this same code 1 and later
		           					// reads "Email" and "Password" back through api.getParams().
		           					mLoginApi = new UserDbApi(mCtx, mHandler, 1, params);
		           					// The progress dialog is cancelable, and cancelling it stops
		           					// this request through listener.
		           					initProgress();
	           					}
	           				}
	           			}
	           		}
	          	}
	        }
		);

		
		
		View signupButton = (View) findViewById(R.id.signup);
		signupButton.setOnClickListener
		(
			new View.OnClickListener() 
	        {
	           	@Override
				public void onClick(View v) 
	          	{
	        		Intent i = new Intent(mCtx, Signup.class);
	        	    i.putExtra("calling_page", ACTIVITY_SIGNUP);
	        	    // Started for a result so onActivityResult can close this screen after a
	        	    // successful sign-up.
	        	    startActivityForResult(i, ACTIVITY_SIGNUP);
	          	}
	        }
		);

		View forgotPassword = (View) findViewById(R.id.forgotpassword);
		forgotPassword.setOnClickListener
		(
			new View.OnClickListener() 
	        {
	           	@Override
				public void onClick(View v) 
	          	{
	           		Intent i = new Intent(mCtx, ForgotPassword.class);
	        	    // Started without a result, so this screen stays open underneath.
	        	    startActivity(i);
	          	}
	        }
		);
		
		Util.displayControlMessages(this);
	}
	
	
    // Handler to process the login attempt
    private Handler mHandler = new Handler()
    {
	   	@Override
		public void handleMessage(Message msg)
	   	{
	   		// The progress dialogs are dismissed for every message, before its code is checked.
	   		if (mProgress != null && mProgress.isShowing() == true)
	   		{
	   			mProgress.dismiss();
	    		mProgress = null;
	    	}
          	mFacebookHelper.dismissProgress();
          	
          	// Response to a regular login (1), a Facebook login (23) or a
          	// Facebook login that requires the FlightView password (22)
			if ((msg.what == 1) || (msg.what == 23)|| (msg.what == 22))
			{
	           	if (msg.what == 23)
	           	{
	           		Log.d("Login", "handleMessage() - Facebook login");
	           	}
	           	else
	           	{
	           		Log.d("Login", "handleMessage() - Regular login");
	           	}
	           	UserDbApi api = (UserDbApi)msg.obj;
	           	boolean success = false;
	           	// success stays false unless arg1 is 1, the request was not cancelled, and the
	           	// reply is JSON with a true "Success"; a parse error or missing key is printed and
	           	// counts as failure.
	           	if (msg.arg1 == 1 && !api.isCancelled())
           		{
		           	String response = api.getResponse();
		           	JSONObject json;
					try 
					{
						json = new JSONObject(response);
		            	success = json.getBoolean("Success");
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
           		}
	           	
	           	if (success)
	           	{
	           		Bundle params = api.getParams();
           			Util.FVPreferences prefs = Util.readPreferences(mCtx);
	           		// When params has no "Email", the stored email is kept; the password is
	           		// written either way and becomes null if params lacks it.
	           		if (params.containsKey("Email"))
	           		{
	           			// Store the email address used to log in.
	           			prefs.mEmail = params.getString("Email");
	           		}

		           	// Write the login info into the preferences.
					prefs.mPassword = params.getString("Password");
					Util.writePreferences(mCtx, prefs);
		
					// Report success to the caller
					setResult(Activity.RESULT_OK);
					
					// The caller sees RESULT_OK, and finishing before starting the next screen
					// keeps Back from that screen from returning to the login form.
					finish();
	    			
	    			// If we don't have a home location or we haven't been asked to
	    			// skip the profile confirmation, launch the profile confirm activity;
	    			// otherwise, launch the settings page.
	    			if ((prefs.mHome == null || prefs.mHome.equals("")) && !prefs.mProfileConfirmed)
	    			{
	    				Intent i = new Intent(mCtx, ProfileConfirm.class);
	    				startActivity(i);
	    			}
	    			else if (mFinish == false)
	    			{
	    				Intent i = new Intent(mCtx, Settings.class);
	    				startActivity(i);
	    			}
	           	}
	           	else
	           	{
		           	// Check whether the FlightView password is required
		           	if (mFacebookHelper.isResponsePasswordRequired(msg, api))
		           	{
		           		// This password-required check runs before the what-code branches, so it
		           		// takes priority for all three codes.
		           		mFacebookHelper.handlePasswordRequired(getSupportFragmentManager());
		           	}
		           	else if (msg.what == 22)
		           	{
		           		Util.showInfoErrorDialog((Activity)mCtx, "Wrong FlightView Password", "The password you submitted does not match our records.  Don't know your FlightView password?  Request a new one.  If this is not your FlightView account, create a new account directly with FlightView, or change your Facebook email.");
		           	}
		           	// Facebook login without a FlightView account
		           	else if (msg.what == 23)
		           	{
			           	// Get the Facebook profile and redirect to profile confirmation
		           		FacebookHelper.getProfile(mCtx, mGetFacebookProfileHandler);
		           	}
		           	else
		           	{
			           	// Any other failure ends here, including a cancelled request or a reply
			           	// that is not valid JSON.
			           	Util.showInfoErrorDialog((Activity)mCtx, "Cannot Log In", "Your login attempt was not successful.  Please try again.");
		           	}
	           	}
	           }
	    }
   	};
   	
   	
    // Handler to process get profile response from Facebook call
    private Handler mGetFacebookProfileHandler = new Handler()
    {
	   	@Override
		public void handleMessage(Message msg)
	   	{
   			// The message content is not read; the access token comes from the active Facebook
   			// session, which must be non-null at this point.
   			Intent i = new Intent(mCtx, ProfileConfirm.class);
   			// Add intent to call out this is a facebook user
   			i.putExtra("facebook", true);
   			// Send the access token
   			i.putExtra("AccessToken", Session.getActiveSession().getAccessToken());
   			// The login screen is finished right after, so it is not left on the back stack under
   			// profile confirmation.
   			startActivity(i);
   			//Finish the current activity
			finish();
	    }
   	};

    
   	
	@Override
	public void onPause() 
	{
	    super.onPause();
    	// The Facebook helper is given every lifecycle call: pause, destroy, saved state and
    	// activity results.
    	uiHelper.onPause();
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
    	uiHelper.onDestroy();
    	// Dismisses a still-open progress dialog so it does not outlive the activity.
    	if (mProgress != null && mProgress.isShowing() == true)
    	{
    		mProgress.dismiss();
    		mProgress = null;
    	}
    	mFacebookHelper.dismissProgress();
	}
	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
    {
		// These keys are the ones onCreate reads back; the email is taken from the live field, so
		// recreation keeps what was typed.
		outState.putBoolean("finish", mFinish);
		if (mEmailEdit != null)
		{
			mEmail = mEmailEdit.getText().toString();
			outState.putString("email", mEmail);
		}
		super.onSaveInstanceState(outState);
    	uiHelper.onSaveInstanceState(outState);
	}
	

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if (requestCode == ACTIVITY_SIGNUP)
        {
            if (resultCode == RESULT_OK)
            {
            	// A successful sign-up also closes this screen, opening settings only when mFinish
            	// is false, as after a login.
            	finish();
            	if (mFinish == false)
            	{
            		Intent i = new Intent(this, Settings.class);
            		startActivity(i);
            	}
            }
        }
        // Handle Facebook sign up canceled
        else
        {
        	// For any other request code, RESULT_CANCELED closes and clears the active Facebook
        	// session; this assumes a session is active.
        	if  (resultCode == RESULT_CANCELED)
        	{
            	Session session = Session.getActiveSession();
        		session.close();
        		Session.setActiveSession(null);
        	}
        }
        // Every result is still forwarded to the base class and to the Facebook helper.
        super.onActivityResult(requestCode, resultCode, data);
    	uiHelper.onActivityResult(requestCode, resultCode, data);
    }
	
 
	private void initProgress()
	{
		// No dialog is shown for a finishing activity, for example when onResume has already
		// called finish().
		if (isFinishing()) 
		{
	          return;
		}
		
		// Indeterminate and cancelable; cancelling calls listener, which stops the login request.
		mProgress = ProgressDialog.show(this, "", "Logging in", true, true, listener);
		
	}
	

	private DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog) 
		{
			// Only a request that is still running is stopped; a finished or absent one is left
			// alone.
			if ((mLoginApi != null) && (mLoginApi.isRunning() == true))
			{
				mLoginApi.stop();
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// ActionBarHelper gets the item first, with Settings as its target class; items it does
		// not handle fall back to the base class.
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, Settings.class);
		if (result == false)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
