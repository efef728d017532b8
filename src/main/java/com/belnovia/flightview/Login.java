/*
 * Signs the user in, either with a typed email and password or with a Facebook access token, by
 * handing a UserDbApi request a code that comes back to mHandler as msg.what. A cancelable
 * progress dialog covers each request, and cancelling it stops the request through the shared
 * listener. On success mHandler stores the credentials in preferences, finishes this screen and
 * opens profile confirmation or Settings, depending on the profile state and the "finish" flag.
 * Intent extras can ask for one notice dialog, which onResume shows once. onCreate only reads
 * flags, and onResume rebuilds the layout and its listeners each time through loadView.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.belnovia.analytics.FAUtil;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseAppCompatActivity {
	public static String KEY_SHOWLOGINDIALOG = "showlogindialog";
	public static String KEY_SHOWUNKNOWNDIALOG = "showunknowndialog";
	public static String KEY_SHOWPASSWORDRESETDIALOG = "showpasswordresetdialog";
	
	private Context mCtx = null;
	/**
	 * Read from the "finish" intent extra, but a value saved in the instance state replaces it, so
	 * the choice survives recreation.
	 */
	private boolean mFinish = false;             // Whether to just close after login instead of opening settings
	private boolean mShowLoginDialog = false;    // Whether to show "Logged out" dialog
	private boolean mShowUnknownDialog = false;  // Whether to show "Unknown user" dialog
	private boolean mShowPasswordResetDialog = false; // Whether to show "Password changed" dialog
	private String mEmail = "";                  // Email text box contents
	private EditText mEmailEdit = null;          // Email edit box object
	private ProgressDialog mProgress = null;     // Progress dialog for login api
	private UserDbApi mLoginApi = null;          // API for logging in

	private LoginButton mFacebookButton = null;
	private CallbackManager mCallbackManager = null;

	private static final int ACTIVITY_SIGNUP = 0;

	/**
	 * Receives every login result. The message carries the UserDbApi that made the request in obj,
	 * and a status in arg1 where 1 means the request completed. Any open progress dialog is
	 * dismissed first, whatever the outcome.
	 */
	private final Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
				mProgress = null;
			}
			// 1 = regular login, 23 = Facebook login, 22 = invalid password
			if (msg.what == 1 || msg.what == 23 || msg.what == 22) {
				if (msg.what == 23) {
					Log.d("Login", "handleMessage() - Facebook login");
				} else {
					Log.d("Login", "handleMessage() - Regular login");
				}
				UserDbApi api = (UserDbApi)msg.obj;
				boolean success = false;
				// A login only counts as successful when arg1 is 1, the request wasn't cancelled
				// and the JSON response has "Success" true. A response that fails to parse leaves
				// success false and falls through to the failure branches.
				if (msg.arg1 == 1 && !api.isCancelled()) {
					try {
						JSONObject json = new JSONObject(api.getResponse());
						success = json.getBoolean("Success");

						if (success) {
							Bundle bundle = new Bundle();
							bundle.putString("success", "0");
							FAUtil.logEvent(Login.this, "login_email_address_login", bundle);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (success) {
					Bundle bundle = api.getParams();
					Util.FVPreferences prefs = Util.readPreferences(mCtx);

					// If the user's email is empty, use the one they typed
					if (prefs.mEmail.equals("")) {
						prefs.mEmail = bundle.getString("Email");
					}
					prefs.mPassword = bundle.getString("Password");
					Util.writePreferences(mCtx, prefs);

					// The result is set before finish so that a caller that started this screen
					// for a result receives RESULT_OK.
					setResult(RESULT_OK);
					finish();
					// Profile confirmation takes priority when there is no home value and the
					// profile hasn't been confirmed. Otherwise Settings opens, unless the caller
					// asked this screen only to close.
					if ((prefs.mHome == null || prefs.mHome.equals("")) && !prefs.mProfileConfirmed) {
						Intent intent = new Intent(mCtx, ProfileConfirm.class);
						startActivity(intent);
					} else {
						if (!mFinish) {
							Intent intent = new Intent(mCtx, Settings.class);
							startActivity(intent);
						}
					}
				} else {
					if (msg.what == 22) {
						Util.showInfoErrorDialog((Activity)mCtx, "Wrong flightview Password", "The password you submitted does not match our records.  Don't know your flightview password?  Request a new one.  If this is not your flightview account, create a new account directly with flightview, or change your Facebook email.");
					} else if (msg.what == 23){
						// A failed Facebook login goes to profile confirmation with the name and
						// email from "UserProfile" prefilled. If that parse fails, the screen
						// still opens without those extras, but always with the facebook flag and
						// the token that was sent.
						Intent intent = new Intent(mCtx, ProfileConfirm.class);
						try {
							JSONObject json = new JSONObject(api.getResponse());
							json = json.getJSONObject("UserProfile");
							intent.putExtra("firstname", json.getString("FirstName"));
							intent.putExtra("lastname", json.getString("LastName"));
							intent.putExtra("email", json.getString("EmailAddress"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						intent.putExtra("facebook", true);
						intent.putExtra("AccessToken", api.getParams().getString("AccessToken"));
						startActivity(intent);
						finish();
					} else {
						Util.showInfoErrorDialog((Activity)mCtx, "Cannot Log In", "Your login attempt was not successful.  Please try again.");
					
						Bundle bundle = new Bundle();
						bundle.putString("failure", "0");
						FAUtil.logEvent(Login.this, "login_email_address_login", bundle);
					}
				}
			}
		}
	};

	/**
	 * Shared by every progress dialog here, so cancelling the "Logging in" dialog stops whichever
	 * login request is still running.
	 */
	private DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (mLoginApi != null && mLoginApi.isRunning()) {
				mLoginApi.stop();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each flag keeps its false default unless the extra is present.
		if (getIntent().hasExtra("finish")) {
			mFinish = getIntent().getBooleanExtra("finish", false);
		}
		if (getIntent().hasExtra(KEY_SHOWLOGINDIALOG)) {
			mShowLoginDialog = getIntent().getBooleanExtra(KEY_SHOWLOGINDIALOG, false);
		}
		if (getIntent().hasExtra(KEY_SHOWUNKNOWNDIALOG)) {
			mShowUnknownDialog = getIntent().getBooleanExtra(KEY_SHOWUNKNOWNDIALOG, false);
		}
		if (getIntent().hasExtra(KEY_SHOWPASSWORDRESETDIALOG)) {
			mShowPasswordResetDialog = getIntent().getBooleanExtra(KEY_SHOWPASSWORDRESETDIALOG, false);
		}
		// Saved state is read after the intent, so a restored "finish" value wins over the extra.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("finish")) {
				mFinish = savedInstanceState.getBoolean("finish");
			}
			if (savedInstanceState.containsKey("email")) {
				mEmail = savedInstanceState.getString("email");
			}
		}
	}
	
	@Override
	protected void onResume() {
		// mCtx is first set here, so the handler and click listeners depend on onResume having
		// run.
		mCtx = this;
		
		// If they're already logged in, close this screen
		Util.FVPreferences prefs = Util.readPreferences(this);
		// Only a stored email and password together count as logged in. An email alone keeps the
		// screen open.
		if (!prefs.mEmail.equals("") && !prefs.mPassword.equals("")) {
			finish();
		}
			
		// The layout is inflated again on every resume, so the views, listeners and Facebook
		// CallbackManager are new each time, and the email box is refilled from mEmail.
		loadView();

		super.onResume();
		
		// At most one notice shows per resume, in the order logged out, unknown user, password
		// changed. Each flag is cleared after use so a later resume of this instance doesn't
		// repeat it.
		if (mShowLoginDialog) {
			Util.showInfoErrorDialog(this, "Logged Out", "The flightview systems have logged you out.");
			mShowLoginDialog = false;
		} else if (mShowUnknownDialog) {
			Util.showInfoErrorDialog(this, "Unknown User", "User does not exist.");
			mShowUnknownDialog = false;
		} else if (mShowPasswordResetDialog) {
			Util.showInfoErrorDialog(this, "Password Changed", "You have successfully changed your password.");
			mShowPasswordResetDialog = false;
		}
	}

	/**
	 * Sends the Facebook token as the request parameter under code 23, then shows the progress
	 * dialog. Its result returns to mHandler like a typed login.
	 */
	public void loginToFlightview(AccessToken accessToken){
		Bundle b = new Bundle();
		b.putString("AccessToken", accessToken.getToken());
		mLoginApi = new UserDbApi(this, mHandler, 23, b);
		initProgress();
	}
	
	private void loadView() {
		setContentView(R.layout.login);


		mFacebookButton = findViewById(R.id.facebooklogin);
		mFacebookButton.setReadPermissions("email");
		// onActivityResult forwards to this manager, which is how the Facebook login result
		// reaches the callback registered below.
		mCallbackManager = CallbackManager.Factory.create();
		mFacebookButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				loginToFlightview(loginResult.getAccessToken());
				Bundle bundle = new Bundle();
				bundle.putString("success", "0");
				FAUtil.logEvent(Login.this, "detailed_flight_details_refreshed", bundle);
			}

			@Override
			public void onCancel() {
				Log.d("Login", "FacebookCallback.onCancel()");
				Bundle bundle = new Bundle();
				bundle.putString("failure", "0");
				FAUtil.logEvent(Login.this, "detailed_flight_details_refreshed", bundle);

			}

			@Override
			public void onError(FacebookException error) {
				Log.d("Login", "FacebookCallback.onError(" + error.toString() + ")");
				error.printStackTrace();

			}
		});

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, getString(R.string.login), true, true);
		}

		mEmailEdit = (EditText)findViewById(R.id.email);
		if (mEmailEdit != null) {
			mEmailEdit.setText(mEmail);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), 0);
		}
	
		// Sign In button actions
		View btn = findViewById(R.id.login);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in order: the email box, then an empty email, then the password view,
				// then an empty password. Empty fields show a toast and send no request.
				if (mEmailEdit == null) {
					return;
				}
				String email = mEmailEdit.getText().toString();
				if (email.equals("")) {
					Toast toast = Toast.makeText(mCtx, R.string.empty_email, Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				TextView pw = (TextView)findViewById(R.id.password);
				if (pw == null) {
					return;
				}
				String password = pw.getText().toString();
				if (password.equals("")) {
					Toast toast = Toast.makeText(mCtx, R.string.empty_password, Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("Email", email);
				bundle.putString("Password", password);
				// The Email and Password put in this bundle are read back through getParams in
				// mHandler and written to preferences on success.
				mLoginApi = new UserDbApi(mCtx, mHandler, 1, bundle);
				initProgress();
			}
		});

		// Start Signup button actions
		btn = findViewById(R.id.signup);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, Signup.class);
				intent.putExtra("calling_page", ACTIVITY_SIGNUP);
				// The result arrives in onActivityResult under ACTIVITY_SIGNUP. A successful
				// signup closes this screen there.
				startActivityForResult(intent, ACTIVITY_SIGNUP);
                FAUtil.logEvent(Login.this, "login_sign_up_for_free");
            }
		});
		
		
		// "Forgot your password" actions
		btn = findViewById(R.id.forgotpassword);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, ForgotPassword.class);
				startActivity(intent);
                FAUtil.logEvent(Login.this, "login_forgot_password");
			}
		});

		Util.displayControlMessages(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The email typed so far is copied into mEmail so loadView can put it back after
		// recreation.
		outState.putBoolean("finish", mFinish);
		if (mEmailEdit != null) {
			mEmail = mEmailEdit.getText().toString();
			outState.putString("email", mEmail);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
		// The Facebook manager sees every result first. The signup check below then acts only on
		// its own request code.
		if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(reqCode, resultCode, intent);
		}
		if (reqCode == ACTIVITY_SIGNUP) {
			if (resultCode == RESULT_OK) {
				finish();
				// As after a login, Settings opens unless this screen was started only to sign in
				// and close.
				if (!mFinish) {
					Intent i = new Intent(Login.this, Settings.class);
					startActivity(i);
				}
			}
		}
		super.onActivityResult(reqCode, resultCode, intent);
	}
	
	private void initProgress() {
		// No dialog is shown once the activity is finishing, so mProgress can stay null. The
		// handler and onDestroy both check it before dismissing.
		if (!isFinishing()) {
			mProgress = ProgressDialog.show(this, "", "Logging in", true, true, listener);
		}
	}
		
	/////////////////////////////////////////////////////////////////
	// onOptionsItemSelected(MenuItem)
	/////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = ActionBarHelper.onOptionsItemSelected(this,
				item,
				Settings.class);
		// The base class handles the item only when ActionBarHelper didn't, with Settings given as
		// the helper's target.
		return (!handled) ? super.onOptionsItemSelected(item) : handled;
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_ua_login);
	}

}
