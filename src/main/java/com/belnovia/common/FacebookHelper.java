package com.belnovia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.belnovia.dialog.LinkFacebookAccountDialogFragment;
import com.belnovia.dialog.PreLinkFacebookAccountDialogFragment;
import com.belnovia.flightview_free.ForgotPassword;
import com.belnovia.flightview_free.Util;
import com.belnovia.userdb.UserDbApi;

import java.util.List;

import org.json.JSONObject;

/**
 * Runs a Facebook login, then a FlightView login with the Facebook token through UserDbApi. API
 * results go to mHandler while a cancelable progress dialog is shown.
 */
public class FacebookHelper {
	private static final String LOG_TAG = "FacebookHelper";
	private static final String PASSWORD_REQUIRED = "PASSWORD_REQUIRED";
	private static final String CODE = "Code";
	private static final String REASON = "Reason";
	
	protected ProgressDialog mProgress;
	protected UserDbApi mLoginApi;
	protected Handler mHandler;
	protected Activity mActivity;
	
	public FacebookHelper(Activity aActivity, Handler aHandler) {
		mActivity = aActivity;
		mHandler = aHandler;
	}
	
	/**
	 * Make a call using the Facebook Graph API to get the user's profile, currently the email, first, and last names
	 * 
	 * @param aContext
	 * @param aCompletionHandler Once returning successfully the handler will have received a message
	 */
	public static void getProfile(final Context aContext, final Handler aCompletionHandler) {
		
		Session session = Session.getActiveSession();
		Request.newMeRequest(session, new Request.GraphUserCallback() {                           
            @Override 
            public void onCompleted(GraphUser user, Response response) {                              
                // Message 0 is sent only after the profile is saved to preferences. If anything
                // throws, it is only logged and no message is sent.
                if (response != null)  {
                	try {
                        String first = (String) user.getProperty("first_name");
                        String last = (String) user.getProperty("last_name");
                        String email = (String) user.getProperty("email");
                        
                        Util.FVPreferences prefs = Util.readPreferences(aContext);
        		    	
                		prefs.mFirst = first;
                		prefs.mLast = last;
                		prefs.mEmail = email;
                		Util.writePreferences(aContext, prefs);
                			
                        aCompletionHandler.sendEmptyMessage(0);
        				
        			} catch (Exception e) {
        				e.printStackTrace();
        				Log.d(LOG_TAG, "Exception e");
        			}
                }         
            }              
		}).executeAsync();
	}
	
	/**
	 * See if we have permission to read the email and birthday from the Facebook login
	 * 
	 * @param aSession
	 * @return
	 */
	public static boolean hasReadPermissions(Session aSession) {
		List<String> permissions = aSession.getPermissions();
	    // Both permissions are required. Missing either one sends the user through a new Facebook
	    // login.
	    if (permissions.contains("user_birthday") && permissions.contains("email"))
	    	return true;
	    else
	    	return false;
	}
	
	/**
	 * The user clicked the 'login with facebook' button
	 */
	public void handleFacebookLoginClick() {
		Session session = Session.getActiveSession();	
    	// An open session is reused only when both read permissions are granted. Otherwise the
    	// existing session, possibly null, is reopened for read.
    	if (session != null && session.isOpened() && hasReadPermissions(session)) {
	        Log.d(LOG_TAG, "handleFacebookLoginClick() - already logged in with proper permissions, call API");
	        
	        loginToFlightview(session.getAccessToken());
	        
        } else {
        	Log.d(LOG_TAG, "handleFacebookLoginClick() - session is null or not open, create a new one");

        	loginToFacebook(session);
        }
	}
	
	/**
	 * Login to Flightview from the Facebook access token
	 * 
	 * @param aAccessToken
	 */
	public void loginToFlightview(String aAccessToken) {
		Bundle params = new Bundle();
        params.putString("AccessToken", aAccessToken);
        
    	// Request 23 is the token-only login. isResponsePasswordRequired checks for the same value
    	// in msg.what.
    	mLoginApi = new UserDbApi(mActivity, mHandler, 23, params);
    	
        // The dialog opens after the call starts; cancelling it stops that call through the
        // listener.
        initProgress();
	}
	
	/**
	 * Start a new Session so that we are able to login to Facebook
	 * 
	 * @param aSession Existing facebook session (optional). If null a new one will be created.
	 */
	public void loginToFacebook(Session aSession) {
		if (aSession == null) {
        	aSession = new Session(mActivity);
            // Registered as active so later getActiveSession calls, such as in
            // handlePasswordRequired, find it.
            Session.setActiveSession(aSession);    
        } 
        Session.OpenRequest request = new Session.OpenRequest(mActivity);
        
        request.setCallback(mSessionCallback);
        
        // Asks for the same two permissions that hasReadPermissions checks.
        request.setPermissions("email", "user_birthday");
        
        aSession.openForRead(request);
	}

	/**
	 * Check the result of a login API call to see if it resulted in a 'password required' code. Indicative that the
	 * password is required to link their FV account to their facebook.
	 * 
	 * @param aMsg The message returned by the login API call
	 * @param aApi The api which was used in the login call
	 * @return True if the user needs to enter in their password, false otherwise.
	 */
	public boolean isResponsePasswordRequired(Message aMsg, UserDbApi aApi) {
		boolean retVal = false;
		
		// Applies only to non-cancelled token logins (what 23). It needs Code "405" and Reason
		// PASSWORD_REQUIRED, matched case-insensitively. A missing key or bad JSON yields false.
		if (!aApi.isCancelled() && aMsg.what == 23) {
			try {
				JSONObject jsonObj = new JSONObject(aApi.getResponse());
				if (jsonObj != null) {
					String reason = jsonObj.getString(REASON);
					String code = jsonObj.getString(CODE);
					if (code.equals("405") && reason.equalsIgnoreCase(PASSWORD_REQUIRED)) {
						retVal = true;
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception parsing response checking for password required", e);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Show the user the 'pre facebook link' dialog then show the 'link facebook account' dialog
	 * 
	 * @param aManager
	 */
	public void handlePasswordRequired(FragmentManager aManager) {	
		// The pre-link dialog is shown first. Its positive click opens this dialog on the
		// pre-dialog's own manager.
		final LinkFacebookAccountDialogFragment dialog = new LinkFacebookAccountDialogFragment();
	    dialog.setArguments(new LinkFacebookAccountDialogFragment.LinkFacebookAccountDialogListener() {
					
			@Override
			public void onLinkFacebookAccountDialogPositiveClick(String aPassword) {
				
				Bundle params = new Bundle();
				
				Session session = Session.getActiveSession();
				
				params.putString("AccessToken", session.getAccessToken());
				params.putString("Password", aPassword);
				
				// Request 22 links the accounts with the token plus the entered password.
				mLoginApi = new UserDbApi(mActivity, mHandler, 22, params);
		    	
		    	initProgress();
			}
			
			@Override
			public void onLinkFacebookAccountDialogNegativeClick() {
				dialog.dismiss();
			}
			
			@Override
			public void onLinkFacebookAccountDialogForgotPassword() {
				dialog.dismiss();
				
				Intent i = new Intent(mActivity, ForgotPassword.class);
				mActivity.startActivity(i);
			}
		});
				
		final 	PreLinkFacebookAccountDialogFragment preDialog = new PreLinkFacebookAccountDialogFragment();
		preDialog.setArguments(new PreLinkFacebookAccountDialogFragment.PreLinkFacebookAccountDialogListener() {
					
					@Override
					public void onPreLinkFacebookAccountDialogPositiveClick() {
						dialog.show(preDialog.mManager, "link_facebook_account");
					}
		}, aManager);
		preDialog.show(aManager, "pre_link_facebook_account");
	}
	
	/**
	 * Handle the callback the Facebook Session in case it is needed
	 */
	public Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	    	
	        // A token update also triggers a FlightView login, so a refreshed token logs in again.
	        if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
	        	Log.d("FlightviewSessionCallback", "onSessionStateChange() - Facebook session open - calling FV login");

	        	loginToFlightview(session.getAccessToken());
	        	
	        } else if (state.isClosed()) {
	        	Log.d("FlightviewSessionCallback", "onSessionStateChange() - Facebook session closed");

	        	if (exception != null)
	        		Log.e("FlightviewSessionCallback", "onSessionStateChange() exception", exception);
	        }
	    }
	};

	private void initProgress() {
		// Nothing is shown while the activity is finishing, so mProgress may still be null.
		if (!mActivity.isFinishing()) {
			// Indeterminate and cancelable; cancelling calls the listener below.
			mProgress = ProgressDialog.show(mActivity, "", "Logging in", true, true, listener);
		}
	}

	/**
	 * Dismiss the progress bar
	 */
	public void dismissProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			// Cleared so repeated calls do nothing.
			mProgress = null;
		}
	}
	
	/**
	 * A listener for cancelling the progress dialog.  Cancelling the progress dialog while logging in will stop 
	 * the login.
	 * 
	 */
	private DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface arg0) {
			// Only a call that is still running is stopped; a finished call is left alone.
			if (mLoginApi != null && mLoginApi.isRunning()) {
				mLoginApi.stop();
			}
		}

	};
}
