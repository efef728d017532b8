/*
 * Lets a user request a password reset email. The send button checks the email field, starts a
 * UserDbApi request with code 7 and shows a cancelable progress dialog. The main-thread Handler
 * dismisses that dialog on any reply and, for code 7, reads the JSON response to show success or
 * failure. A user with both email and password already stored is sent away on resume.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.belnovia.analytics.FAUtil;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends BaseAppCompatActivity {
	
	private Context mCtx = null;
	private ProgressDialog mProgress = null;
	private UserDbApi mResetPasswordApi = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Any message closes the progress dialog, so a reply always ends the waiting state.
			if (mProgress != null && mProgress.isShowing() == true) {
				mProgress.dismiss();
				mProgress = null;
			}
			switch(msg.what) {
			case 7:
				UserDbApi passwordApi = (UserDbApi) msg.obj;
				boolean resetOk = false;
				// The response is read only when arg1 is 1 and the request was not cancelled;
				// otherwise, or on malformed JSON or a false Success, the failure dialog shows.
				if (msg.arg1 == 1 && passwordApi.isCancelled() == false) {
					try {
						JSONObject response = new JSONObject(passwordApi.getResponse());
						resetOk = response.getBoolean("Success");
						// Success is read before Message, so a missing Message key keeps the
						// Success value but skips the analytics event.
						response.getString("Message");
						FAUtil.logEvent(ForgotPassword.this, "login_forgot_password_reset_send");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (resetOk) {
					Bundle passwordData = passwordApi.getParams();
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					// Keeps the stored password unless the request parameters carry NewPassword;
					// this screen only puts EmailAddress in them.
					prefs.mPassword = passwordData.getString("NewPassword", prefs.mPassword);
					Util.writePreferences(mCtx, prefs);
					setResult(Activity.RESULT_OK);
					Util.showInfoErrorDialog((Activity) mCtx, "Password Reset", 
						"An email has been sent to you and should arrive shortly.  " +
						"Please check your email and follow the link to reset your password.",
						true);
				} else {
					Util.showInfoErrorDialog((Activity) mCtx, "Problem Resetting Password", 
						"Please try again later.");
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		mCtx = this;

		Util.FVPreferences prefs = Util.readPreferences(this);
		// Both values stored means the user is already signed in, so the screen closes; the view
		// is still built for the finishing activity.
		if (!prefs.mEmail.equals("") && !prefs.mPassword.equals("")) {
			finish();
		}

		loadView();
		super.onResume();
	}
	
	private void loadView() {
		setContentView(R.layout.forgotpassword);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, getString(R.string.forgotpassword), true, true);
		}
		
		final EditText emailEdit = (EditText)findViewById(R.id.email);
		emailEdit.requestFocus();
		
		Button sendBtn = (Button)findViewById(R.id.send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String emailStr = emailEdit.getText().toString();
				if (emailStr.equals("")) {
					Util.showInfoErrorDialog((Activity) mCtx, "Cannot Request New Password",
						"All required fields have not been completed correctly.");
					return;
				}
				Bundle parms = new Bundle();
				parms.putString("EmailAddress", emailStr);
				// Code 7 must match the case in mHandler, which is how the reply is recognised.
				mResetPasswordApi = new UserDbApi(mCtx, mHandler, 7, parms);
				initProgress();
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
		if (!isFinishing()) {
			// Cancelling the dialog stops a running request, and a cancelled request is then
			// reported as a failure in the handler.
			mProgress = ProgressDialog.show(this, "", "Resetting password", true, true, new DialogInterface.OnCancelListener() {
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
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, Login.class);
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_ua_password_forgot);
	}
}
