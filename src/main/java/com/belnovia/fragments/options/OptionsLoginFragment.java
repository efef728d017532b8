/*
 * Runs the login screen for email/password sign-in and Facebook sign-in, and routes the user
 * onward through the host's HelpEventListener. onCreate builds the FacebookHelper and
 * UiLifecycleHelper. mHandler already exists at that point, because field initializers run when
 * the fragment is constructed. Each resume rebinds the buttons through loadView. A login click
 * starts a UserDbApi request and shows a progress dialog. Replies from that request, and
 * Facebook-driven replies, arrive at mHandler. mHandler dismisses the dialogs, checks the JSON
 * "Success" flag, and then saves credentials and navigates, or shows an error. Lifecycle callbacks
 * are forwarded to uiHelper so the Facebook session follows the fragment.
 */
package com.belnovia.fragments.options;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.UiLifecycleHelper;
import com.belnovia.common.FacebookHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionsLoginFragment extends SherlockFragment {
	public final static String LOG_TAG = OptionsLoginFragment.class.getSimpleName();
	
	/**
	 * Captured in onCreateView; the toasts, preferences and error dialogs below all use it as
	 * their Context.
	 */
	private Context mCtx = null;
	private SherlockFragmentActivity mActivity = null;
	private ProgressDialog mProgress = null;
	/**
	 * Holds the latest login request so the progress dialog's cancel listener can stop it.
	 */
	private UserDbApi mLoginApi = null;
	private EditText mEmailEdit = null;
	private EditText mPasswordEdit = null;

	protected HelpEventListener mListener = null;
	protected String mAlertStr;
	protected String mErrorStr;
	protected String mErrorTimeStr;
	protected String mPushStr;
	protected String mTokenStr;
	protected String mTokenTimeStr;
	protected String mDeviceStr;
	protected String mCarrierStr;
	protected String mVersionStr;
	protected String mAppVerStr;
	protected String mAccountStr;
	protected String mIntentStr;

    private UiLifecycleHelper uiHelper = null;
    private FacebookHelper mFacebookHelper = null;
    
	public final static String TAG = "options_login";

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFacebookHelper = new FacebookHelper(getActivity(), mHandler);
        uiHelper = new UiLifecycleHelper(getActivity(), mFacebookHelper.mSessionCallback);
        uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		
		final View v = inflater.inflate(R.layout.fragment_options_login, 
										container,
										false);
		mCtx = getActivity();
		mActivity = getSherlockActivity();
		
		return v;
	}		

	/**
	 * The host activity must implement HelpEventListener; otherwise attaching fails with a
	 * ClassCastException that names the activity.
	 */
	@Override public void onAttach(Activity activity) {
		try {
			mListener = (HelpEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement HelpEventListener");
		}
		super.onAttach(activity);
	}
	
	@Override public void onResume() {
		super.onResume();
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		// A non-empty stored cookie means a session already exists, so the fragment asks the host
		// to go back instead of showing the form.
		if (!prefs.mCookie.equals("")) mListener.onGoBack();
		
		// The fields are filled only when an earlier loadView call already found them; loadView
		// runs after these lines.
		if (mEmailEdit != null) mEmailEdit.setText(prefs.mEmail);
		if (mPasswordEdit != null) mPasswordEdit.setText(prefs.mPassword);
		loadView(getView());
        uiHelper.onResume();
	}

	public void refresh() {
    	loadView(getView());
    	Toast.makeText(mCtx, "Refresh complete", Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks up the form fields and attaches click listeners; a null view, for example before the
	 * layout exists, makes this do nothing.
	 */
	protected void loadView(View v) {
		if (v != null) {
			mEmailEdit = (EditText) v.findViewById(R.id.email);
			mPasswordEdit = (EditText) v.findViewById(R.id.password);
			
			View forgotPassword = (View) v.findViewById(R.id.forgotpassword);
			forgotPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onHelpItemSelected(28, "", 0);
				}
			});
			
			View mFacebookLoginButton = v.findViewById(R.id.facebooklogin);
			// The Facebook button is optional in the layout, unlike the forgot-password, login and
			// signup views, which are dereferenced without a check.
			if (mFacebookLoginButton != null) {
				mFacebookLoginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mFacebookHelper.handleFacebookLoginClick();
					}
				});
			}
			
			View loginButton = v.findViewById(R.id.login);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Checks the fields in order: an empty email or empty password shows a toast
					// and stops; only when both are present is a request sent.
					if (mEmailEdit != null) {
						String email = mEmailEdit.getText().toString();
						if (email.equals("")) {
							Toast.makeText(mCtx, "Email address not specified", Toast.LENGTH_SHORT)
								.show();
						} else {
							if (mPasswordEdit != null) {
								String password = mPasswordEdit.getText().toString();
								if (password.equals("")) {
									Toast.makeText(mCtx, "Password not specified", Toast.LENGTH_SHORT)
									.show();
								} else {
									Bundle params = new Bundle();
									params.putString("Email", email);
									params.putString("Password", password);
									// The reply is delivered to mHandler, which treats what values
									// 1, 22 and 23 as login results.
									mLoginApi = new UserDbApi(mCtx, mHandler, 
											1, params);
									// The keyboard is hidden before the blocking progress dialog
									// is shown.
									hideKeyboard();
									initProgress();
								}
							}
						}
					}
				}
			});

			View signupButton = v.findViewById(R.id.signup);
			signupButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					mListener.onHelpItemSelected(29, "", 0);
				}
			});
		}
	}
	
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        // Each field is checked separately, because only the one that currently owns the input
        // method has a window token that needs its keyboard hidden.
        if (mEmailEdit != null) {
        	if (mEmailEdit.isInputMethodTarget())
        		imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), 0); 
        }
        if (mPasswordEdit != null) {
        	if (mPasswordEdit.isInputMethodTarget())
        		imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0); 
        }
    }

	private void initProgress() {
		// The dialog is indeterminate and cancelable; cancelling stops a running request, and
		// mHandler then counts a cancelled request as a failure.
		mProgress = ProgressDialog.show(mCtx, "",
				"Logging in", true, true, new DialogInterface.OnCancelListener() {
					// make it cancelable
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mLoginApi != null && mLoginApi.isRunning()) mLoginApi.stop();
					}
				});
	}

	private Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			if (mProgress != null) {
				if (mProgress.isShowing()) {
					mProgress.dismiss();
					mProgress = null;
				}
			}
			
			if (mFacebookHelper != null) mFacebookHelper.dismissProgress();
			
			// A result counts as success only if arg1 is 1, the request was not cancelled, and the
			// response JSON has Success true; a parse error leaves success false.
			if (msg.what == 1 || 
					msg.what == 23 ||
					msg.what == 22) {
				UserDbApi api = (UserDbApi) msg.obj;

				boolean success = false;
				if (msg.arg1 == 1 && !api.isCancelled()) {
					try {
						final JSONObject obj = new JSONObject(api.getResponse());
						success = obj.getBoolean("Success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (success) {
					final Bundle params = api.getParams();
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					// A stored email is kept as is, while the password is always replaced with the
					// one just used.
					if (prefs.mEmail.equals("")) prefs.mEmail = params.getString("Email");
					prefs.mPassword = params.getString("Password");
					Util.writePreferences(mCtx, prefs);
					// A stored home value or a confirmed profile lets the user continue, going to
					// code 26 when login started from home or back otherwise; without either, code
					// 31 is sent instead.
					if ((prefs.mHome != null && !prefs.mHome.equals("")) || prefs.mProfileConfirmed) {
						if (Util.isLoginFromHome(mCtx))
							mListener.onHelpItemSelected(26, "", 0);
						else mListener.onGoBack();
					}
					else mListener.onHelpItemSelected(31, "", 0);
				} else {
					// FacebookHelper decides first whether a failed reply means a password is
					// required; only when it does not are the what codes 22 and 23 told apart.
					if (mFacebookHelper.isResponsePasswordRequired(msg, api)) {
			            mFacebookHelper.handlePasswordRequired(mActivity.getSupportFragmentManager());
					} else {
	                	if (msg.what == 22) {
							Util.showInfoErrorDialog((Activity) mCtx, "Wrong FlightView Password", 
									"The password you submitted does not match our records." +
									"  Don't know your FlightView password?" +
									"  Request a new one." +
									"  If this is not your FlightView account, create a new account directly with FlightView, " +
									"or change your Facebook email.");
						} else if (msg.what == 23) {
			            	FacebookHelper.getProfile(mCtx, mGetFacebookProfileHandler);
						} else {
							Util.showInfoErrorDialog(getActivity(), "Cannot Log In",
										"Your login attempt was not successful." +
										"  Please try again.");
						}
					}
				}
			}
		}
	};
	
	/**
	 * Receives the profile fetched after a what 23 failure and moves on with code 32 whatever the
	 * message holds.
	 */
	private Handler mGetFacebookProfileHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			mListener.onHelpItemSelected(32, "", 0);
		}
	};
	
	@Override public void onDestroyView() {
		super.onDestroyView();
		getView();
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Facebook's progress dialog is dismissed on pause and destroy as well, so it is not left
	 * attached to a window that is going away.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
        uiHelper.onDestroy();
        mFacebookHelper.dismissProgress();
	}
	
	@Override public void onPause() {
		super.onPause();
		uiHelper.onPause();
        mFacebookHelper.dismissProgress();
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
}
