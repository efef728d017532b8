/*
 * Lets the user change the account password. The change button checks three password fields and
 * sends the email, existing password and new password through UserDbApi with request code 4. It
 * then hides the keyboard and shows a cancellable progress dialog. mHandler closes the dialog and
 * reads the JSON Success flag. On success it caches the new password in preferences and asks the
 * host to go back; otherwise it maps the JSON Code to an error dialog. Each onResume rebinds the
 * fields and requests the password rules with code 6, whose text is then read from preferences.
 * The host must implement HelpEventListener.
 */
package com.belnovia.fragments.options;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionsChangePasswordFragment extends SherlockFragment
{
	public static final String TAG = "options_login";
	public final static String LOG_TAG = OptionsChangePasswordFragment.class.getSimpleName();
	
	private Context mCtx;
	
	private ProgressDialog mProgress = null;
    private UserDbApi mChangePwApi = null;
    
    private EditText mCurrentEdit = null;
	private EditText mNewPasswordEdit = null;
	private EditText mConfirmPasswordEdit = null;
	
	private TextView mPasswordRulesText = null;
	
	protected HelpEventListener mListener = null;
	
    private Handler mHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) 
		{
	 		// The dialog is closed and cleared for every message, before the request code is
	 		// checked.
	 		if (mProgress != null && mProgress.isShowing())
    		{
		    	mProgress.dismiss();
		    	mProgress = null;
    		}

	    	if (msg.what == 4)
	    	{
				UserDbApi api = (UserDbApi)msg.obj;
		    	// Stays false unless arg1 is 1, the request was not cancelled, and the response
		    	// JSON holds Success true. A parse error or a missing key also leaves it false and
		    	// leads to the error branch.
		    	boolean bSuccess = false;
		    	if (msg.arg1 == 1 && !api.isCancelled())
		    	{
		    		try
					{
		    			JSONObject json = new JSONObject(api.getResponse());
		    			bSuccess = json.getBoolean("Success");
					}
					catch (JSONException e)
					{
		    			e.printStackTrace();
					}
		    	}
		    	if (bSuccess)
		    	{
		    		// The new password is read back from the params sent with this request rather
		    		// than from the edit field, which may have changed since the click.
		    		Bundle params = api.getParams();
	    			Util.showInfoErrorDialog(getActivity(), "Password Changed", "You have successfully changed your password.");
	    			
	    			// cache the new password
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					prefs.mPassword = params.getString("NewPassword");
					Util.writePreferences(mCtx, prefs);
	    			
	    			mListener.onGoBack();
		    	}
		    	else
		    	{
		    		try
					{
			    		// The response is parsed again to read Code. A response that is not JSON,
			    		// has no Code, or throws any other exception goes to the catch and shows
			    		// the generic message.
			    		JSONObject json = new JSONObject(api.getResponse());
			    		int nCode = json.getInt("Code");
			    		// Codes 100 and 101 only show a dialog. Codes 102 and 305 also call
			    		// onHelpItemSelected(27, "", 0) after the dialog. Any other code, for
			    		// example 200, shows the generic failure.
			    		switch (nCode)
			    		{
				    		case 100: 		Util.showInfoErrorDialog(getActivity(), "Unable to Change Password", "The password does not conform to the rules."); break;
				    		case 101:		Util.showInfoErrorDialog(getActivity(), "Unable to Change Password", "The current password you entered does not match our records."); break;
				    		case 102:		Util.showInfoErrorDialog(getActivity(), "Logged Out", "The FlightView systems have logged you out.");
				    						mListener.onHelpItemSelected(27, "", 0); break;
				    		case 305: 		Util.showInfoErrorDialog(getActivity(), "Unknown User", "User does not exist.");
				    						mListener.onHelpItemSelected(27, "", 0); break;
			    			default:		Util.showInfoErrorDialog(getActivity(), "Unable to Change Password", "Your password could not be changed.");
			    		}
			    	}
		    		catch (Exception e)
					{
		    			Util.showInfoErrorDialog(getActivity(), "Unable to Change Password", "Your password could not be changed.");
					}
		    	}
	    	}
		}
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_options_changepassword, container, false);
		
		mCtx = getActivity();
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		try 
		{
			mListener = (HelpEventListener) activity;
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString()
					+ " must implement HelpEventListener");
		}

		super.onAttach(activity);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		View v = getView();
		loadView(v);
		
		// load text
	    Handler passwordRulesHandler = new Handler()
	    {
			@Override
			public void handleMessage(Message msg) 
			{
				if (msg.what == 6 && msg.arg1 == 1 && mPasswordRulesText != null)
				{
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					mPasswordRulesText.setText(prefs.mPasswordText);
				}
			}
	    };
		new UserDbApi(mCtx, passwordRulesHandler, 6, null);
	}
	
	public void refresh()
	{
		View v = getView();
		loadView(v);
		Toast.makeText(mCtx, "Refresh complete", Toast.LENGTH_LONG).show();
	}
	
	protected void loadView(View v)
	{	  
		if (v != null)
		{
			mPasswordRulesText = (TextView) v.findViewById(R.id.passwordrules);
			
			// init edits
			mCurrentEdit = (EditText)v.findViewById(R.id.currentpassword);
			// Each field gets the default typeface and a PasswordTransformationMethod, so its
			// characters show masked in the default font.
			mCurrentEdit.setTypeface(Typeface.DEFAULT);
			mCurrentEdit.setTransformationMethod(new PasswordTransformationMethod());
			mNewPasswordEdit = (EditText)v.findViewById(R.id.newpassword);
			mNewPasswordEdit.setTypeface(Typeface.DEFAULT);
			mNewPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
			mConfirmPasswordEdit = (EditText)v.findViewById(R.id.confirmpassword);		
			mConfirmPasswordEdit.setTypeface(Typeface.DEFAULT);
			mConfirmPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
			
			// change button
			View changePwButton = v.findViewById(R.id.change);
			changePwButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// The checks run in order: current field present, new field present, new
					// differs from current, confirm field present, confirm equals new. The first
					// check that fails shows its dialog and stops. Empty text is not rejected on
					// its own: with all three fields empty, new equals current and the
					// same-password dialog appears.
					if (mCurrentEdit == null)
					{
		    			Util.showInfoErrorDialog(getActivity(), "Cannot Change Password", "All required fields have not been completed correctly.");
					}
					else
					{
						String current = mCurrentEdit.getText().toString();
						if (mNewPasswordEdit == null)
						{
			    			Util.showInfoErrorDialog(getActivity(), "Cannot Change Password", "All required fields have not been completed correctly.");
						}
						else
						{
							String password = mNewPasswordEdit.getText().toString();
							// Example: current "abc" and new "abc" stop here. Current "abc", new
							// "xyz" and confirm "xyZ" pass this check and fail the next one.
							if (password.equals(current))
							{
				    			Util.showInfoErrorDialog(getActivity(), "Cannot Change Password", "New password is the same as existing password.");
							}
							else
							{
								if (mConfirmPasswordEdit == null)
								{
					    			Util.showInfoErrorDialog(getActivity(), "Cannot Change Password", "All required fields have not been completed correctly.");
								}
								else
								{
									if (!mConfirmPasswordEdit.getText().toString().equals(password))
									{
										Util.showInfoErrorDialog(getActivity(), "Cannot Change Password", "The passwords entered are not identical.  Please enter them again.");
									}
									else
									{
										Util.FVPreferences prefs = Util.readPreferences(mCtx);
										Bundle params = new Bundle();
										// The account email comes from stored preferences, not
										// from this screen.
										params.putString("EmailAddress", prefs.mEmail);
										params.putString("ExistingPassword", current);
										params.putString("NewPassword", password);
									    // The API object is assigned before initProgress, so the
									    // dialog's cancel listener can already reach it.
									    mChangePwApi = new UserDbApi(mCtx, mHandler, 4, params);
									    hideKeyboard();
									    initProgress();
									}
								}
							}
						}
					}
				}
            });
		}
	}
	
	/**
	 * Only the current and new password fields are checked for input focus. For whichever holds
	 * it, the soft keyboard is hidden using that field's window token.
	 */
	protected void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (mCurrentEdit != null && mCurrentEdit.isInputMethodTarget())
    	{
    		imm.hideSoftInputFromWindow(mCurrentEdit.getWindowToken(), 0);      
	    }
    	if (mNewPasswordEdit != null && mNewPasswordEdit.isInputMethodTarget())
    	{
    		imm.hideSoftInputFromWindow(mNewPasswordEdit.getWindowToken(), 0);      
	    }
	}
	
	private void initProgress()
	{
		// The dialog is cancelable; cancelling it stops mChangePwApi only while the request is
		// still running, and mHandler dismisses the dialog when the reply arrives.
		mProgress = ProgressDialog.show(mCtx, "", "Changing password", true, true,
									new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				if (mChangePwApi != null && mChangePwApi.isRunning())
				{
    				mChangePwApi.stop();
    			}
			}
		});
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		getView();
	}
}
