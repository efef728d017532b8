/*
 * Screen for writing and posting a Twitter status. onCreate takes the message from saved state
 * first, then the "message" intent extra, then the message saved in TwitterUtil. If the activity
 * was opened by the oauth callback URI, it swaps the verifier for an access token in the
 * background; otherwise it rebuilds the token from shared preferences. The post button runs
 * TwitterUpdateStatusTask with the editor text and mAccessToken. MessageChangedListener keeps the
 * character counter and the post button in step with a 140-character limit.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.common.FVConstants;
import com.belnovia.common.TwitterUtil;
import com.belnovia.phone.FlightViewPhoneActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterPost extends BaseSherlockActivity {
	protected final static String TAG = TwitterPost.class.getSimpleName();
	
	public static int ERROR_CODE = 1;
	
	private EditText mMessageText = null;
	private TextView mCharsRemaining = null;
	private TextView mCharsRemainingLabel = null;
	private Button mPostButton = null;
	private ProgressDialog mProgress = null;
	private String mMessage = null;
	private Context mCtx = null;
	/**
	 * Stays null until built from stored preferences or set by TwitterGetAccessTokenTask; while it
	 * is null, posting reports failure.
	 */
	private AccessToken mAccessToken = null;
	
	/**
	 * Created once with the activity so that cleanup can remove the same instance it added in
	 * loadView.
	 */
	private MessageChangedListener mMessageListener = new MessageChangedListener();
	
	@Override
  protected void onCreate(final Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	
  	mCtx = this;
  	
  	// retrieve saved state
  	String message = null;
  	
  	// Saved state wins over the intent extra, so text edited before a recreation is restored
  	// rather than replaced by the original extra.
  	if (savedInstanceState != null) {
      message = savedInstanceState.getString("message");
    }
  	
  	// retrieve the message from the intent
  	Bundle extras = getIntent().getExtras();
  	
  	if (message == null) {
  		message = extras != null ? extras.getString("message") : null;
  	}
  	if (message == null) {
  		mMessage =  TwitterUtil.getInstance().getSavedMessage();
  	} else {
  		mMessage = message;
  	}
  	
  	// Must run before mMessageText is used below, because loadView is where the view fields are
  	// assigned.
  	loadView();
  	
  	// setup ActionBar
		ActionBar ab = getSupportActionBar();
  	if (ab != null) {
  		setupActionBar(ab, "Post to Twitter", true, true);
  	}
  	// Setting the text fires afterTextChanged, which sets up the counter and the button; an empty
  	// message gives 140 remaining and a disabled post button.
  	mMessageText.setText(mMessage);
  	
  	Uri uri = getIntent().getData();
  	
		// Runs only on first creation, so a recreated activity does not swap the same verifier a
		// second time.
		if (savedInstanceState == null && uri != null && uri.toString().startsWith("oauth://com.belnovia.twitter.oauth")) {
			// parse the oath_verifier
			String verifier = uri.getQueryParameter(FVConstants.URL_PARAMETER_OAUTH_VERIFIER);
			// execute the task to get the access token
			new TwitterGetAccessTokenTask().execute(verifier);
		} else if (mAccessToken == null) {
			// When no stored login exists, mAccessToken stays null, and a later post ends with the
			// error toast.
			if (TwitterUtil.getInstance().isAuthenticated(mCtx)) { 
	  		// Get access token from the shared preferences
	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	    	// get the previously authenticated twitter login info from the shared preferences
	    	String token = settings.getString(FVConstants.PREF_TWITTER_OAUTH_TOKEN, null);
	    	String tokenSecret = settings.getString(FVConstants.PREF_TWITTER_OAUTH_TOKEN_SECRET, null);
			  	mAccessToken = new AccessToken(token, tokenSecret);
	  	} else {
	  		Log.i(TAG, "Access Token not in shared preferences, cannot log into Twitter");
	  	}
		}
  }

  private void loadView() {
  	setContentView(R.layout.twitterlogin);
  	
  	loadAdLayout();

  	mCharsRemaining = (TextView) findViewById(R.id.charsremaining);
  	mCharsRemainingLabel = (TextView) findViewById(R.id.charsremaininglabel);
  	mMessageText = (EditText) findViewById(R.id.status);
  	mMessageText.addTextChangedListener(mMessageListener);
  	mPostButton = (Button) findViewById(R.id.post);
  	
    // Shows the progress dialog first; the task's onPostExecute dismisses it.
    mPostButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
      	initProgress("Updating Twitter status");
      	new TwitterUpdateStatusTask().execute(mMessageText.getText().toString());
      }
    });
  }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
      
		// Any RESULT_OK from a launched activity also closes this screen, whatever the request
		// code.
		if (resultCode == Activity.RESULT_OK) {
			finish();
  	}
	}
  	
  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back under the same key in onCreate on recreation.
    outState.putString("message",  mMessageText.getText().toString());
  }
    
  @Override
  protected void onDestroy() {
  	// The dialog is dismissed before the views are detached and the activity is torn down.
  	destroyProgress();
  	cleanup();
    super.onDestroy();
  }
    
  /**
   * Removes the click handler and the text watcher and drops the view references, so the views no
   * longer point back into this activity.
   */
  protected void cleanup() {
  	if (mPostButton != null) {
      mPostButton.setOnClickListener(null);
      mPostButton = null;
    }
    if (mMessageText != null) {
      mMessageText.removeTextChangedListener(mMessageListener);
      mMessageText = null;
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	// The helper gets the first chance at the item; the keyboard is hidden either way, and super
  	// is asked only if the helper did not handle it.
  	boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
  	// hide the soft keyboard
  	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
  	View v = this.getCurrentFocus();
  	if (v != null) {
	  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  	}
  	
  	if (!result) {
  		result = super.onOptionsItemSelected(item);
  	}
  	return result;
  }
  
  protected void initProgress(String msg) {
  	// Shows at most one dialog at a time and none while finishing. Cancelling only dismisses the
  	// dialog; the running task goes on.
  	if (!isFinishing() && mProgress == null) {
    	mProgress = ProgressDialog.show(TwitterPost.this,
    			"", msg + "...",
    			true, true,
    			new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dlg) {
    			dlg.dismiss();
    		}
    	});
    }
  }
    
  protected void destroyProgress() {
    if (mProgress != null) {
    	// Dismiss can throw if the window is already gone; the exception is logged and the field
    	// is still cleared.
    	try {
        mProgress.dismiss();
    	} catch (Exception e) {
  			e.printStackTrace();
  		}
      mProgress = null;
    }
  }
  
  class TwitterUpdateStatusTask extends AsyncTask<String, String, Boolean> {
  	@Override
    protected void onPostExecute(Boolean result) {
    	destroyProgress();
  		
  		if (result) {
    		Toast.makeText(mCtx, "Posted to Twitter successfully.", Toast.LENGTH_LONG).show();
    		finish();
    	} else {
    		Toast.makeText(mCtx, "Error posting to Twitter.  Please try authorizing again.", Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
    protected Boolean doInBackground(final String... params) {
    	// Stays false when there is no access token or Twitter raises a TwitterException.
    	Boolean result = false;
    	
    	try {
    		if (mAccessToken != null) {
    			//Instantiate a factory for new twitter object
    			TwitterFactory factory = TwitterUtil.getInstance().getTwitterFactory();
    			// Instantiate a new Twitter object
    			Twitter twitter = factory.getInstance(mAccessToken);
    			twitter.updateStatus(params[0]);
    			
    			result = true;
    		}
    	} catch (TwitterException e) {
    		Log.e(TwitterUpdateStatusTask.class.getSimpleName(), "Error updating Twitter status", e);
    	}
    	return result;
    }
  }
  
  class TwitterGetAccessTokenTask extends AsyncTask<String, String, String> {
    protected final String TAG = TwitterGetAccessTokenTask.class.getSimpleName();
  	
  	@Override
    protected void onPostExecute(String username) {
    }
    
    @Override
    protected String doInBackground(final String... params) {
    	Twitter twitter = TwitterUtil.getInstance().getTwitter();
    	// The verifier can only be exchanged together with the request token TwitterUtil holds
    	// from the authorization step that led to this callback.
    	RequestToken requestToken = TwitterUtil.getInstance().getRequestToken();
    	String username = null;

    	String verifier = params[0];
  		
  		// A null or empty verifier skips the exchange, which leaves mAccessToken null and returns
  		// a null username.
  		if (verifier != null && !verifier.equals("")) {
        try {
        	// Get the access token
          mAccessToken = twitter.getOAuthAccessToken(requestToken, verifier);
          
          // Shared Preferences
      		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            
      		SharedPreferences.Editor editor = sharedPreferences.edit();
      		// These keys are the ones onCreate reads to rebuild the token on later launches; the
      		// "twitterisloggedin" flag is set along with them.
      		editor.putString(FVConstants.PREF_TWITTER_OAUTH_TOKEN, mAccessToken.getToken());
      		editor.putString(FVConstants.PREF_TWITTER_OAUTH_TOKEN_SECRET, mAccessToken.getTokenSecret());
      		editor.putBoolean("twitterisloggedin", true);
      		editor.commit();
          
          // Runs after the commit, so if the user lookup throws, the token is already stored.
          username = twitter.showUser(mAccessToken.getUserId()).getName();
        } catch (TwitterException e) {
            //Log the error if the login attempt fails
          	Log.e(TAG, "Error getting Twitter access token", e);
        }
  		}
  		return username;
    }
  }
  
  class MessageChangedListener implements TextWatcher {
    public void afterTextChanged(final Editable s) {
    	// For example, 150 characters gives -10: the counter shows 10 with the "over" label, shown
    	// in red, and the post button is disabled.
    	int remaining = 140 - s.length();
    	
      if (remaining >= 0) {
    		mCharsRemaining.setText(Integer.toString(remaining));
      	
      	if (remaining == 1) {
      		mCharsRemainingLabel.setText(R.string.charremaining);
      	} else {
      		mCharsRemainingLabel.setText(R.string.charsremaining);
      	}
      	
      	// Only empty text (140 remaining) disables the button while within the limit.
      	if (remaining == 140) {
      		mPostButton.setEnabled(false);
      		mPostButton.setTextColor(getResources().getColor(R.color.gray));
      	} else {
      		mPostButton.setEnabled(true);
      		mPostButton.setTextColor(getResources().getColor(R.color.white));
      	}
    		mCharsRemaining.setTextColor(getResources().getColor(R.color.green));
      } else {
    		remaining = remaining * -1;
      	mCharsRemaining.setText(Integer.toString(remaining));
      	if (remaining == 1) {
      		mCharsRemainingLabel.setText(R.string.charover);
      	} else {
      		mCharsRemainingLabel.setText(R.string.charsover);
      	}
    		mPostButton.setEnabled(false);
      	mPostButton.setTextColor(getResources().getColor(R.color.gray));
  			mCharsRemaining.setTextColor(getResources().getColor(R.color.red));
      }
    }
    
    /**
     * Required by TextWatcher; all updates happen in afterTextChanged.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
  }
}
