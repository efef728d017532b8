package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets a logged-in user change the password. The rules are fetched on create, the change goes
 * through UserDbApi, and on success the new password is saved in preferences.
 */
public class ChangePassword extends BaseAppCompatActivity {

	/** Context for use in Handlers */
	private Context mCtx = null;

	/**
	 * View variables
	 */
	private TextView mPasswordRulesText = null;

	/**
	 * Progress dialog shown while the password is being changed
	 */
	private ProgressDialog mProgress = null;

	/** Change password request api */
	private UserDbApi mChangePasswordApi = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mCtx must be set before the handler, the API call and onResume() read preferences
		// through it.
		mCtx = this;
		// Model initialization
		Handler changePasswordHandler = new Handler(Looper.getMainLooper()) {

			/*
			 * handleMessage() defines the operations to perform when the
			 * Handler receives a new Message to process.
			 *
			 * @see android.os.Handler#handleMessage(android.os.Message)
			 */
			@Override
			public void handleMessage(Message message) {

				// Check for password rules request completion
				if (message.what == 6) {

					// On completion the rules text is reread from preferences, not taken from the
					// message.
					if (message.arg1 == 1) {

						// The reply can arrive before loadView() in onResume() has assigned the
						// rules view.
						if (mPasswordRulesText != null) {

							// Get access to preferences
							Util.FVPreferences appPrefs = Util.readPreferences(mCtx);
							mPasswordRulesText.setText(appPrefs.mPasswordText);
						}
					}
				}
			}
		};

		// Call API to find out what the password rules are
		new UserDbApi(mCtx, changePasswordHandler, 6, null);

	}

	/**
	 * Called when the app is resumed after a suspension.
	 */
	@Override
	protected void onResume() {

		// Make sure actually logged in
		Util.FVPreferences appPrefs = Util.readPreferences(mCtx);
		// An empty e-mail means no login. finish() only schedules closing, so the view below is
		// still loaded.
		if (appPrefs.mEmail.equals("")) {

			finish();
		}

		// Display primary view
		loadView();
		super.onResume();

	}

	/**
	 * Load up the main view for this activity.
	 */
	private void loadView() {

		// Set basic view
		setContentView(R.layout.changepassword);

		// The toolbar is set up only when an action bar exists.
		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null) {
			setupToolbar(actionBar, getString(R.string.changefvpassword),
					true, true);
		}

		// Get access to preferences
		Util.FVPreferences appPrefs = Util.readPreferences(mCtx);

		// Show the password rules and set click handler for the change button
		this.mPasswordRulesText = (TextView)findViewById(R.id.passwordrules);
		mPasswordRulesText.setText(appPrefs.mPasswordText);
		// Checks run in order: current password non-empty, new password different from current,
		// confirmation equal to new. The first failure shows a dialog and stops.
		findViewById(R.id.change).setOnClickListener(v -> {

            // Get access to preferences
            Util.FVPreferences appPrefs1 = Util.readPreferences(mCtx);

            // Validate fields
            EditText view = (EditText) findViewById(R.id.currentpassword);
            if (view == null) {
                return;
            }
            String currentPassword = view.getText().toString();
            if (currentPassword == "" || currentPassword.equals("")) {

                Util.showInfoErrorDialog(ChangePassword.this,
                        "Cannot Change Password",
                        "All required fields have not been completed correctly.");
                return;
            }

            view = (EditText) findViewById(R.id.newpassword);
            if (view == null) {

                Util.showInfoErrorDialog(ChangePassword.this,
                        "Cannot Change Password",
                        "All required fields have not been completed correctly.");
                return;
            }
            String newPassword = view.getText().toString();
            if (newPassword.equals(currentPassword)) {

                Util.showInfoErrorDialog(ChangePassword.this,
                        "Cannot Change Password",
                        "New password is the same as existing password.");
                return;
            }

            view = (EditText) findViewById(R.id.confirmnewpassword);
            if (view == null) {

                Util.showInfoErrorDialog(ChangePassword.this,
                        "Cannot Change Password",
                        "All required fields have not been completed correctly.");
                return;
            }
            String confirmPassword = view.getText().toString();
            if (!confirmPassword.equals(newPassword)) {

                Util.showInfoErrorDialog(ChangePassword.this,
                        "Cannot Change Password",
                        "The passwords entered are not identical.  Please enter them again.");
                return;
            }

            // Create the parameters
            Bundle parameters = new Bundle();
            // mHandler reads "NewPassword" back through getParams() to store it after a successful
            // change.
            parameters.putString("EmailAddress",
                    appPrefs1.mEmail);
            parameters.putString("ExistingPassword",
                    currentPassword);
            parameters.putString("NewPassword", newPassword);

            // Call for change password
            mChangePasswordApi = new UserDbApi(mCtx, mHandler,
                    4, parameters);
            // The request is created before the dialog, so cancelling the dialog can stop a
            // running request.
            initProgress();
        });

		Util.displayControlMessages(this);

	}

	/**
	 * Cleanup this Activity if Destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		mProgress = null;
		super.onDestroy();
	}

	/**
	 * initProgress - create the progress dialog
	 */
	private void initProgress() {

		// No dialog is shown while the activity is finishing.
		if (this.isFinishing() == false) {

			// The dialog is cancelable. Cancelling stops the change request only if it is still
			// running.
			mProgress = ProgressDialog.show(this, "", "Changing password", true, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mChangePasswordApi != null && mChangePasswordApi.isRunning()) {
						mChangePasswordApi.stop();
					}
				}
			});
		}

	}

	/**
	 * Handle the menu press
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Check for default handling
		boolean returnOK = ActionBarHelper.onOptionsItemSelected(this, item, Profile.class);
		if (!returnOK) {

			// Let menu handle itself
			returnOK = super.onOptionsItemSelected(item);

		}
		return returnOK;
	}

	/** Message handler for processing asynchronous messages from the other threads */
	private final Handler mHandler = new Handler(Looper.myLooper()) {

		/*
		 * handleMessage() defines the operations to perform when the Handler
		 * receives a new Message to process.
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// Clear progress bar
			if (mProgress != null && mProgress.isShowing()) {
				// The progress dialog is dismissed before any result dialog, whatever the message
				// type.
				mProgress.dismiss();
				mProgress = null;
			}
			if (msg.what == 4) {

				UserDbApi update = (UserDbApi) msg.obj;
				// The change succeeds only when arg1 is 1, the request was not cancelled and the
				// response has "Success" true. A JSON error leaves it false.
				boolean changeOK = false;
				// Special processing
				if (msg.arg1 == 1 && !update.isCancelled()) {

					// Extract result
					try {
						JSONObject json = new JSONObject(update.getResponse());
						changeOK = json.getBoolean("Success");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				if (changeOK) {

					// Get parameters
					Bundle parameters = update.getParams();

					// Save new password in preferences
					Util.FVPreferences appPrefs = Util.readPreferences(mCtx);
					// The stored password is the one sent in the request, not one taken from the
					// response.
					appPrefs.mPassword = parameters.getString("NewPassword");
					Util.writePreferences(mCtx, appPrefs);

					setResult(RESULT_OK);
					Util.showInfoErrorDialog(ChangePassword.this, "Password Changed",
							"You have successfully changed your password.", true);

				} else {

					// The response is parsed again for "Code". A null or malformed response, or a
					// missing code, shows the generic message.
					try {
						JSONObject json = new JSONObject(update.getResponse());
						int errorCode = json.getInt("Code");
						switch (errorCode) {

						case 101:
							Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
									"The current password you entered does not match our records.");
							break;

						case 100:
							Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
									"The password does not conform to the rules.");
							break;

						case 305:
							Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
									"Your password could not be changed.  User does not exist.");
							break;

						case 102:
							Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
									"Your password could not be changed.  You must login again.");
							break;

						default:
							Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
									"Your password could not be changed.");
							break;

						}
					} catch (Exception e) {

						Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
								"Your password could not be changed.");

					}

				}
			}
		}
	};

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_ua_password_change);
	}

}
