/*
 * Requests a password-reset email for an address the user enters. onResume closes the screen when
 * preferences already hold both an email and a password; otherwise it builds the view. The send
 * button checks that the email is not empty, passes it to a UserDbApi with request code 7 and this
 * activity's handler, and shows a cancelable progress dialog. The handler closes that dialog,
 * reads the JSON reply's "Success" flag and shows either a confirmation or an error.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends BaseSherlockActivity {
	private Context mCtx = null;
	private ProgressDialog mProgress = null;
	private UserDbApi mResetPasswordApi = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		mCtx = this;

		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		// finish() only schedules the close, so loadView below still runs in that case.
		if (!prefs.mEmail.equals("") && !prefs.mPassword.equals("")) {
			finish();
		}
		
		loadView();
		
		super.onResume();
	}

    private void loadView() {
    	setContentView(R.layout.forgotpassword);
		
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            setupActionBar(ab, getString(R.string.forgotpassword), true, true);
        }
		
		View v = findViewById(R.id.send);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView emailTextView = (TextView) findViewById(R.id.email);
				if (emailTextView != null) {
					String email = emailTextView.getText().toString();
					if (email.equals("")) {
						Util.showInfoErrorDialog((Activity) mCtx, "Cannot Request New Password", "All required fields have not been completed correctly.");
						return;
					}

					Bundle params = new Bundle();
					params.putString("EmailAddress", email);
					// The request is kept in a field so the progress dialog's cancel listener can
					// stop it.
					mResetPasswordApi = new UserDbApi(mCtx, mHandler, 7, params);
					initProgress();
				}
			}
		});
		
		if (Util.isFree(mCtx)) {
			loadAdLayout();
		}

		Util.displayControlMessages(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initProgress() {
		// Showing a dialog on an activity that is finishing can fail, so no progress is shown
		// then.
		if (!isFinishing()) {
			mProgress = ProgressDialog.show(this, "", "Resetting password", true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mResetPasswordApi != null && mResetPasswordApi.isRunning()) {
						mResetPasswordApi.stop();
					}
				}
			});
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The helper handles the home/up item, navigating toward Login; anything else falls
    	// through to the base class.
    	boolean result = ActionBarHelper.onOptionsItemSelected(this, item, Login.class);
    	if (!result) {
        	result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, here
     * the activity's thread, so the dialogs below are shown on the UI thread.
     */
    private Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
    		// Any message ends the wait, whatever its code.
    		if (mProgress != null && mProgress.isShowing()) {
    			mProgress.dismiss();
    			mProgress = null;
    		}

    		// 7: reset password request finished
    		if (msg.what == 7) {
    			boolean success = false;
    			UserDbApi api = (UserDbApi) msg.obj;

    			// Only arg1 == 1 on a request that was not cancelled is parsed. For
    			// {"Success":true} without "Message", success is already true when getString
    			// throws, so the reset still counts. A reply that does not parse leaves success
    			// false.
    			if (msg.arg1 == 1 && !api.isCancelled()) {
    				try {
    					JSONObject json = new JSONObject(api.getResponse());
    					success = json.getBoolean("Success");
    					json.getString("Message");
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}
    			
    			if (success) {
    				// The request built on this screen carries only EmailAddress, so the stored
    				// password changes only when the params also hold a NewPassword key.
    				Bundle params = api.getParams();

    				Util.FVPreferences prefs = Util.readPreferences(mCtx);
    				if (params.getString("NewPassword") != null) {
    					prefs.mPassword = params.getString("NewPassword");
    					Util.writePreferences(mCtx, prefs);
    				}
    				
    				// RESULT_OK tells the launching screen that a reset was requested.
    				setResult(RESULT_OK);
    				
    				Util.showInfoErrorDialog((Activity) mCtx, "Password Reset", "An email has been sent to you and should arrive shortly.  Please check your email and follow the link to reset your password.", true);
    			}
    			else {
    				Util.showInfoErrorDialog((Activity) mCtx, "Problem Resetting Password", "Please try again later.");
    			}
    		}
		}
	};
}
