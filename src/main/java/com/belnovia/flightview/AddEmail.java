/*
 * Lets a signed-in user link another email address to their account through UserDbApi. Tapping Add
 * sends the typed address with request code 8 and shows a cancelable progress dialog. The result
 * comes back on mHandler on the main thread. mHandler dismisses the dialog and shows a success
 * dialog, a duplicate-address error, or a general error. Cancelling the dialog or destroying the
 * activity stops a request that is still running.
 */
package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONObject;

public class AddEmail extends BaseAppCompatActivity
{
	
	private Context mCtx = null;
	
	private ProgressDialog mProgress = null;
	private UserDbApi	mAddEmail = null;
	/**
	 * Bound to the main looper so the dialogs it shows are created on the UI thread, whatever
	 * thread posts the result.
	 */
	private final Handler mHandler = new  Handler(Looper.getMainLooper() ) {
		
        @Override
		public void handleMessage(Message msg) 
        {
        	// 8: add email command
        	if (msg.what == 8)
        	{
	        	if (mProgress != null) mProgress.dismiss();
	        	
	        	// msg.obj is expected to be the UserDbApi that sent the result, so its cancel
	        	// state and response text can be read. arg1 of 1 marks success.
	        	UserDbApi aEmail = (UserDbApi) msg.obj;
	    		if (msg.arg1 == 1 && !aEmail.isCancelled() )
				{
					Util.showInfoErrorDialog(AddEmail.this, "Email Added", "The email address has been associated with your account.", true);
				} else {
			        // If the response does not parse or lacks either key, the stack trace is printed
			        // and, unless the request was cancelled, the general error dialog is shown.
			        try
			        {
			        	JSONObject response = null;
			        	response = new JSONObject(aEmail.getResponse());
			        	int code = response.getInt("Code");
			        	String reason = response.getString("Reason");

			        	// Only the pair Code 500 and Reason DUPLICATE_EMAIL_ADDRESS gets the
			        	// "already in use" text. Any other code or reason gets the general error.
			        	if (code == 500 && reason.equals("DUPLICATE_EMAIL_ADDRESS")) {
			        		Util.showInfoErrorDialog(AddEmail.this, "Problem Addding Email", "The email address is already in use.");
			        	} else {
			        		Util.showInfoErrorDialog(AddEmail.this, "Problem Addding Email", "There was a problem adding the email address.");
			        	}
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		if (!aEmail.isCancelled())
		        			Util.showInfoErrorDialog(AddEmail.this, "Problem Addding Email", "There was a problem adding the email address.");
		        	}
				}
        	}
        }
	};
    



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mCtx = this;
		
	}

	@Override
	protected void onResume()
	{
        // The saved account email decides whether the screen is usable; an empty value calls
        // finish().
        if (Util.readPreferences( mCtx ).mEmail.equals(""))
        {
        	finish();
        }
        loadView();
        super.onResume();
	}
	
	private void loadView()
	{
		// The layout and click listener are rebuilt on every resume, not only in onCreate.
		setContentView(R.layout.addemail);

		ActionBar ab = getSupportActionBar();

		if (ab != null) {
			setupToolbar(ab, getString(R.string.addalternateemail), true, true);
		}

        findViewById(R.id.add).setOnClickListener( (v) -> {
	            	EditText email = (EditText) findViewById(R.id.email);
	            	// An empty field is rejected locally, and no request is sent.
	            	if (email.getText().toString().equals(""))
	            	{
	            		Util.showInfoErrorDialog(AddEmail.this, "Cannot Add Email", "There was a problem adding the email address.");
	            	} else {
		        		Bundle data = new Bundle(); 
		        		data.putString("EmailAddress", email.getText().toString());
		        		
	                	// The cancel listener stops the request only while it is still running, so
	                	// cancelling after a result arrives has no effect.
	                	mProgress = ProgressDialog.show( mCtx, "", "Adding email", true, true, dialog -> {
				    				if (mAddEmail != null && mAddEmail.isRunning())
				    					mAddEmail.stop();
				    		    }
	                	);
	                	// The 8 passed here is the same request code the handler checks in
	                	// msg.what.
	                	mAddEmail = new UserDbApi( mCtx, mHandler, 8, data );
	            	}
	        	}
        );
        
		Util.displayControlMessages(this);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, ManageEmails.class);

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing the dialog and stopping the request here keeps a late result from reaching a
		// destroyed activity.
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
		if (mAddEmail != null && mAddEmail.isRunning())
			mAddEmail.stop();
		super.onDestroy();
	}
}
