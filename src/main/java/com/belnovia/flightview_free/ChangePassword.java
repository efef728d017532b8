/*
 * Lets a logged-in user change their account password. onCreate starts a UserDbApi request of type
 * 6, and its handler refreshes the rules text once the request reports success. onResume closes
 * the screen for users with no stored email and rebuilds it through loadView. The Change button
 * checks the three fields in order and, only if all pass, starts a type-4 UserDbApi request and
 * shows a cancelable progress dialog. mHandler gets that reply, closes the dialog, and either
 * saves the new password and sets RESULT_OK or turns the returned error code into a message.
 */
package com.belnovia.flightview_free;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends BaseSherlockActivity
{
	/**
	 * Holds the activity itself, so the handlers and the click listener can read preferences and
	 * build requests.
	 */
	private Context mCtx = null;
	/**
	 * Null until loadView runs, which is why the rules handler checks it before writing.
	 */
	private TextView mPasswordRulesText = null;
	/**
	 * Set by initProgress and cleared by mHandler once a reply arrives, so a second dismiss is
	 * skipped.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Kept so the progress dialog's cancel listener can stop the request while it is running.
	 */
	private UserDbApi mChangePasswordApi = null;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		mCtx = this;
		
		// get the password rules first
		Handler passwordRulesHandler = new Handler()
    	{
        	@Override
        	public void handleMessage(Message msg)
        	{
    			// Only replies with what == 6, the id passed to the rules request below, are
    			// handled here, and only when arg1 is 1.
    			if (msg.what == 6)
    			{
    				if (msg.arg1 == 1)
    				{
    					if (mPasswordRulesText != null)
    					{
	    					// Rereads preferences rather than the message, so the label shows
	    					// whatever mPasswordText holds at that moment.
	    					Util.FVPreferences prefs = Util.readPreferences(mCtx);
	    					
	    					mPasswordRulesText.setText(prefs.mPasswordText);
    					}
    				}
    			}
    		}
    	};
    	
    	// The instance is not kept; results reach the activity only through passwordRulesHandler.
    	new UserDbApi(mCtx, passwordRulesHandler, 6, null);
	}
  	
	@Override
	protected void onResume()
	{
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		
		// if user is not logged in, close out this activity
		if (prefs.mEmail.equals(""))
		{
			finish();
		}
		
		// Called on every resume, so the layout, action bar and click listener are rebuilt each
		// time the activity comes back to the foreground.
		loadView();
		
		super.onResume();
	}
	
	private void loadView()
	{
		setContentView(R.layout.changepassword);

		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			setupActionBar(ab, getString(R.string.changefvpassword), true, true);
		}
	
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		
		mPasswordRulesText = (TextView) findViewById(R.id.passwordrules);
		// Shows the rules text already in preferences at once; the rules reply from onCreate may
		// overwrite it later.
		mPasswordRulesText.setText(prefs.mPasswordText);
		
		View changeButton = findViewById(R.id.change);
		
		changeButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Preferences are read at click time, so the email sent is the one stored now.
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				
				EditText currentPasswordEdit = (EditText) findViewById(R.id.currentpassword);
				 
				if (currentPasswordEdit != null)
				{
					String currentPassword = currentPasswordEdit.getText().toString();
					
					// An empty current password stops here, before the other fields are read.
					if ((currentPassword == "") || (currentPassword.equals("")))
					{
						Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "All required fields have not been completed correctly.");
					}
					else
					{
						EditText newPasswordEdit = (EditText) findViewById(R.id.newpassword);
												
						if (newPasswordEdit == null)
						{
							Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "All required fields have not been completed correctly.");
						}
						else
						{
							String newPassword = newPasswordEdit.getText().toString();
							
							// This check runs before the confirmation check, so typing the same
							// text in all three fields gives this message rather than a mismatch.
							if (newPassword.equals(currentPassword))
							{
								Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "New password is the same as existing password.");
							}
							else
							{
								EditText confirmNewPasswordEdit = (EditText) findViewById(R.id.confirmnewpassword);
								
								if (confirmNewPasswordEdit == null)
								{
									Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "All required fields have not been completed correctly.");
								}
								else
								{
									String confirmNewPassword = confirmNewPasswordEdit.getText().toString();
									
									// Exact, case-sensitive comparison: "Abc" and "abc" count as
									// different.
									if (!confirmNewPassword.equals(newPassword))
									{
										Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "The passwords entered are not identical.  Please enter them again.");
									}
									else
									{
										// now call api to change password
										Bundle params = new Bundle();
										
										// These keys are read back through api.getParams() in
										// mHandler, where NewPassword is saved on success.
										params.putString("EmailAddress", prefs.mEmail);
										params.putString("ExistingPassword", currentPassword);
										params.putString("NewPassword", newPassword);
										
										mChangePasswordApi = new UserDbApi(mCtx, mHandler, 4, params);
										
										// The dialog is shown after the request is created, so its
										// cancel listener can reach mChangePasswordApi.
										initProgress();
									}
								}
							}
						}
					}
				}
			}
		});
		
		Util.displayControlMessages(this);
	}
	
	/**
	 * Built while the activity is constructed on the main thread, with no explicit looper, so its
	 * messages are handled on that thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// dismiss the dialog box
			if (mProgress != null && mProgress.isShowing()) 
			{
				mProgress.dismiss();
				mProgress = null;
			}
			
			if (msg.what == 4)
			{
				boolean success = false;

				UserDbApi api = (UserDbApi) msg.obj;

				// A cancelled request or an arg1 other than 1 leaves success false and falls
				// through to the error branch.
				if ((msg.arg1 == 1) && (!api.isCancelled()))
				{
					try
					{
						JSONObject jsonObject = new JSONObject(api.getResponse());

						// A missing or non-boolean Success key throws JSONException, which also
						// leaves success false.
						success = jsonObject.getBoolean("Success");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				if (success)
				{
					Bundle params = api.getParams();
					
					// we have changed password successfully, now update it in prefs
					Util.FVPreferences prefs = Util.readPreferences(mCtx);

					// The stored password becomes the value sent in the request, not a value taken
					// from the response.
					prefs.mPassword = params.getString("NewPassword");

					// write the prefs
					Util.writePreferences(mCtx, prefs);	
					
					setResult(RESULT_OK);
					
					Util.showInfoErrorDialog(ChangePassword.this, "Password Changed", "You have successfully changed your password.", true);
				}
				else
				{
					// get the error code
					try
					{
						// Parses the same response again; an unparsable body or a missing Code key
						// lands in the catch and shows the generic message.
						JSONObject jsonObject = new JSONObject(api.getResponse());
						int errorCode = jsonObject.getInt("Code");

						// Codes 100, 101, 102 and 305 each get their own message; for example 101
						// reports a current-password mismatch, and any other code goes to default.
						switch(errorCode)
						{
							case 102:
								Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password", "Your password could not be changed.  You must login again.");
								break;
		
							case 101:
								Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password", "The current password you entered does not match our records.");
								break;

							case 100:
								Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password", "The password does not conform to the rules.");
								break;

							case 305:
								Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password", "Your password could not be changed.  User does not exist.");
								break;

							default:
								Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password", "Your password could not be changed.");
						}
					}
					catch (Exception e)
					{
						Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password", "Your password could not be changed.");
					}
				}
			}
		}
	};
	
	@Override
	protected void onDestroy()
	{
		// Closes a dialog that is still showing so it is not left attached to a destroyed
		// activity.
		if (mProgress != null && mProgress.isShowing())
		{
			mProgress.dismiss();
		}
		mProgress = null;
		super.onDestroy();
	}
	
	private void initProgress()
	{		
		// No dialog is shown while finishing, so mProgress stays null and later dismiss checks are
		// skipped.
		if (!isFinishing())
		{
			// Cancelling the dialog stops the request, but only while it is still running.
			mProgress = ProgressDialog.show(this, "", "Changing password", true, true, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog) 
				{
					if (mChangePasswordApi != null)
					{
						if (mChangePasswordApi.isRunning())
						{
							mChangePasswordApi.stop();
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// ActionBarHelper handles the item first, with Profile as the target class; items it does
		// not handle go to the superclass.
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, Profile.class);
		
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
}
