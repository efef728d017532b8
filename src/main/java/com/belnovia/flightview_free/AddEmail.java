/*
 * Lets a user who already has an email saved in preferences add another address to their account.
 * Each resume rebuilds the view and its click listener. Tapping the add control puts the typed
 * address in a Bundle and hands it to a new UserDbApi with operation code 8, while a cancellable
 * progress dialog is shown. The outcome arrives as a Message to mHandler, which dismisses the
 * dialog and shows success, a duplicate-address error or a general error. onDestroy dismisses any
 * dialog still showing and stops a running request.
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONObject;

public class AddEmail extends BaseSherlockActivity
{
	/**
	 * Holds the activity itself so the anonymous listener and the progress dialog can be given a
	 * Context.
	 */
	private Context mCtx = null;
	private ProgressDialog mProgress = null;
	/**
	 * The most recent add request, kept so the dialog's cancel listener and onDestroy can stop it
	 * while it is running.
	 */
	private UserDbApi     mAddEmail = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // save off the context for use in the async task
        mCtx = this;     
    }
    
    @Override
    protected void onResume()
    {
    	Util.FVPreferences fvPrefs = Util.readPreferences(mCtx);
    	
    	// An empty mEmail means no primary address is stored. finish() only marks the activity to
    	// close, so the view below is still built and super.onResume still runs.
    	if (fvPrefs.mEmail.equals(""))
    	{
    		// nothing to manage
    		finish();
    	}

        // Because the layout is set here rather than in onCreate, each resume builds fresh views,
        // so any typed text is lost.
        loadView();
        	
    	super.onResume();
    }
    
    // build the view
    private void loadView()
    {
        setContentView(R.layout.addemail);    

        ActionBar ab = this.getSupportActionBar();
    	if (ab != null)
    		setupActionBar(ab, getString(R.string.addalternateemail), true, true);        

		View textView = (View) findViewById(R.id.add);
		
	    textView.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View textView) 
	    	{        	
	            EditText edit = (EditText) findViewById(R.id.email);
	            
	            // An empty field shows the general error and sends no request. Text made only of
	            // spaces is not treated as empty.
	            if (edit.getText().toString().equals(""))
	            {
	            	Util.showInfoErrorDialog(AddEmail.this, "Cannot Add Email", "There was a problem adding the email address.");
	            }
	            else
	            {       
			        Bundle b = new Bundle();
			        // The address travels under the key "EmailAddress" in the Bundle passed to
			        // UserDbApi.
			        b.putString("EmailAddress", edit.getText().toString());
			        
		        	// kick off the progress dialog
		            mProgress = ProgressDialog.show(mCtx, "", "Adding email", true, true, new DialogInterface.OnCancelListener()
		            {
		            	// Since the dialog is cancelable, backing out of it stops the request if
		            	// it is still running.
		            	public void onCancel(DialogInterface dialog)
		            	{
		            		// see if there is a UserDbApi running that can be interrupted to stop the progress
		            		if (mAddEmail != null && mAddEmail.isRunning())
		            		{
		            			mAddEmail.stop();
		            		}
		            	}
		            });
		            
		    		// add the email
	            	mAddEmail = new UserDbApi(mCtx, mHandler, 8, b);
	            }
	        }    
	    });
	    
	    Util.displayControlMessages(this);	    
    }
    
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
   		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, ManageEmails.class);
   		
   		if (!result) {
   			result = super.onOptionsItemSelected(item);
   		}
   		
   		return result;
   	}
    
    // handle the response from the UserDbApi calls
    private Handler mHandler = new Handler()
    {
    	@Override
        public void handleMessage(Message msg) 
    	{
    		// Only messages tagged 8, the code given to UserDbApi for this add, are handled. Any
    		// other message is ignored.
    		if (msg.what == 8)
    		{           				
    			if (mProgress != null)
 	   				mProgress.dismiss();

    			UserDbApi result = (UserDbApi) msg.obj;

    			// process the response
    			if (msg.arg1 == 1 && !result.isCancelled())
    			{   				
   	   				Util.showInfoErrorDialog(AddEmail.this, "Email Added", "The email address has been associated with your account.", true);
    			}
    			else
    			{
    				try
    				{
	    				// The failure response must be JSON with Code and Reason; if parsing fails
	    				// the error is printed and a general error dialog appears.
	    				JSONObject jo = new JSONObject(result.getResponse());
	    				
	    				int errCode = jo.getInt("Code");
	    				String reason = jo.getString("Reason");
	    				
	    				// Only code 500 together with reason DUPLICATE_EMAIL_ADDRESS gets the
	    				// in-use message, and any other pair gets the general one. A missing Code
	    				// or Reason makes getInt or getString throw, which lands in the catch
	    				// below.
	    				if (errCode == 500
	    						&& reason.equals("DUPLICATE_EMAIL_ADDRESS"))
	    				{
	       					Util.showInfoErrorDialog(AddEmail.this, "Problem Addding Email", "The email address is already in use.");  					
	    				}
	    				else
	    				{	    				
	    					Util.showInfoErrorDialog(AddEmail.this, "Problem Addding Email", "There was a problem adding the email address.");
	    				}
   					}
    				catch(Exception e)
    				{
    					e.printStackTrace();
    					// When the request was cancelled, a parse failure shows no dialog, because
    					// the user has already backed out of the progress.
    					if (!result.isCancelled())
    						Util.showInfoErrorDialog(AddEmail.this, "Problem Addding Email", "There was a problem adding the email address.");
    				}
   				}
    			

    		}
    	}
    };
    
    @Override
    protected void onDestroy()
    {
    	// Dismissing here keeps the progress dialog from outliving its activity, and any request
    	// still running is stopped before the base class tears down.
    	if (mProgress != null && mProgress.isShowing())
    		mProgress.dismiss();
    	if (mAddEmail != null && mAddEmail.isRunning())
    		mAddEmail.stop();
    	super.onDestroy();
    }
 }
