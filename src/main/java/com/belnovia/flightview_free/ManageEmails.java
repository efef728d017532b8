/*
 * Lets a logged-in user pick a primary email from a spinner and delete alternate emails from a
 * list, both built from stored preferences. loadView fills both widgets and attaches their
 * listeners. Choosing another spinner entry sends a change request answered in mHandler. Tapping a
 * deletable list entry asks for confirmation and sends a delete request answered in
 * mDeleteHandler. Each request shows a cancelable progress dialog that stops the request when
 * cancelled, and the handlers rebuild the view with loadView after a reply.
 */
package com.belnovia.flightview_free;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageEmails extends BaseSherlockActivity
{
	private Context mCtx = null;
	private ProgressDialog mProgress = null;
	/**
	 * Kept so the change dialog's cancel listener can stop a change request that is still running.
	 */
	private UserDbApi mChangePrimaryApi = null;
	private ProgressDialog mProgressDelete = null;
	/**
	 * Plays the same role for delete requests, paired with its own dialog in mProgressDelete.
	 */
	private UserDbApi mDeleteEmailApi = null;
	ArrayAdapter<String> mSpinnerAdapter = null;
	EmailListAdapter mListAdapter = null;
	/**
	 * Set only while loadView selects the primary entry, so onItemSelected can tell that
	 * programmatic selection from a choice the user made.
	 */
	private boolean mLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mCtx = this;
	}
	
	
	@Override
	protected void onResume() 
	{
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
    	// With no stored primary email the screen is closed; finish() does not return early, so
    	// loadView still runs once.
    	if (prefs.mEmail.equals(""))
    	{
    		// User is not logged in; skip this activity.
    		finish();
    	}
		loadView();
		super.onResume();
	}

	private void loadView() 
	{
		setContentView(R.layout.manageemails);

		// Set up action bar
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
        	setupActionBar(ab, getString(R.string.manageemails), true, true);
		}

		Spinner primarySpinner = (Spinner)findViewById(R.id.primaryspinner);
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		String alternateEmails = prefs.mAlternateEmails;
		String[] emailArray = alternateEmails.split(", ");
		List<String> emailList = new ArrayList<String>();
		List<String> spinnerList = new ArrayList<String>();
		for (int i = 0; i < emailArray.length; i++)
		{
			if (emailArray[i].equals("") == false)
			{
				emailList.add(emailArray[i]);
			}
		}
		
    	// Add primary in spinner
		spinnerList.addAll(emailList);
    	Collections.sort(emailList);
    	spinnerList.add(prefs.mEmail);
    	Collections.sort(spinnerList);
    	mSpinnerAdapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, spinnerList);
    	mSpinnerAdapter.setDropDownViewResource(R.layout.spinnerblack);
    	primarySpinner.setAdapter(mSpinnerAdapter);
    	
    	// Finds the primary's index in the sorted spinner list so it shows as selected, for
    	// example index 1 in [a, b, c].
    	for (int i = 0; i < spinnerList.size(); i++)
    	{
    		String entry = spinnerList.get(i);
    		if (entry.equals(prefs.mEmail))
    		{
    			// Setting to true to stop triggering onItemSelected below
    			mLoading = true;
    			primarySpinner.setSelection(i);
    			mLoading = false;
    			break;
    		} 
    	}
    	
    	// Add on item selected listener to deal with changes
    	primarySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
    	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				if (mLoading == false)
				{
					Bundle params = new Bundle();
					try
					{
						String entry = (String) mSpinnerAdapter.getItem(position);
						Util.FVPreferences prefs = Util.readPreferences(mCtx);
						// Choosing the entry that is already primary sends nothing; any other
						// entry sends a change request with code 9, which mHandler tests for.
						if (entry.equals(prefs.mEmail) == false)
						{
							params.putString("EmailAddress", entry);
			    			// The progress dialog is shown before the request is created, so its
			    			// cancel listener can reach mChangePrimaryApi.
			    			initProgress();
			    			mChangePrimaryApi = new UserDbApi(mCtx, mHandler, 9, params);
						}
					}
					catch (Exception e)
					{
						// Any exception while building the request is printed and otherwise
						// ignored.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
		});
    	
    	primarySpinner.setOnTouchListener( new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Disable dropdown spinner if there are no non-primary alternate
				// emails
				boolean noAction = true;
				// A count of 1 means the spinner holds only the primary; returning true consumes
				// the touch so the dropdown does not open. The dialog shows on ACTION_DOWN only,
				// so one touch gives one dialog.
				if (mSpinnerAdapter.getCount() == 1)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						Util.showInfoErrorDialog(ManageEmails.this, "Add Alternate Email", "To choose a new primary email address, add an alternate email first."); 
					}
				}
				else
				{
					// With two or more entries the touch is passed on and the dropdown opens
					// normally.
					noAction = false;
				}
				return noAction;
			}
        });
 
    	// Create string adapter for the alternate emails
    	mListAdapter = new EmailListAdapter(mCtx, R.layout.email_list_item, emailList);
    	ListView emailListView = (ListView)findViewById(R.id.emailaddresses);
    	emailListView.setAdapter(mListAdapter);
    	
    	// Set up on item click listener
    	emailListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// An entry is deletable unless it equals the stored primary or matches one of the
				// Facebook emails.
				boolean deleteable = true;
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				String email = (String)mListAdapter.getItem(position);
				// Check to see if primary email
				if (prefs.mEmail.equals(email))
				{
					deleteable = false;
					Util.showInfoErrorDialog(ManageEmails.this, "Primary Email", "Primary email address can't be deleted."); 
				}
				else if (prefs.mFacebookEmails != null)
				{
					// Facebook emails are split on a bare comma, and each part is compared exactly
					// with the tapped entry.
					String[] facebookEmails = prefs.mFacebookEmails.split(",");
					for (int i = 0; i < facebookEmails.length; i++)
					{
						if (facebookEmails[i].equals(email))
						{
							deleteable = false;
							Util.showInfoErrorDialog(ManageEmails.this, "Facebook Email", "Facebook email address can't be deleted."); 
							break;
						}
					}
				}
				if (deleteable == true)
				{
					showDeleteDialog(email);
				}
			}
    	});
    	
    	View alternateSeparator = findViewById(R.id.alternateseparator);
    	if (alternateSeparator != null)
    	{
    		// The separator is hidden only when there is exactly one alternate; zero, two or more
    		// alternates show it.
    		if (emailList != null && emailList.size() == 1)
    		{
    			alternateSeparator.setVisibility(View.GONE);
    		}
    		else
    		{
    			alternateSeparator.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	// Listener for add alternate
    	View addAlternateView = findViewById(R.id.addalternatelayout);
    	if (addAlternateView != null)
    	{
    		addAlternateView.setOnClickListener
    	 	(
    			new View.OnClickListener() 
    	        {
    	           	@Override
    				public void onClick(View v) 
    	          	{
    	        		Intent i = new Intent(mCtx, AddEmail.class);
    	        	    // AddEmail is started without a result; loadView runs again from onResume
    	        	    // when this screen comes back.
    	        	    startActivity(i);
    	          	}	
    	        }
    	);
    	}
    	
		Util.displayControlMessages(this);
	}

	// Handler to process the change primary email result
    private Handler mHandler = new Handler()
    {
	   	@Override
		public void handleMessage(Message msg)
	   	{
	   		// The change dialog is dismissed for every message, before its code is checked.
	   		if (mProgress != null && mProgress.isShowing() == true)
	   		{
	   			mProgress.dismiss();
	    		mProgress = null;
	    	}
			if (msg.what == 9)
			{
	           	UserDbApi api = (UserDbApi)msg.obj;
	           	boolean success = false;
	           	// success needs arg1 to be 1, a request that was not cancelled, and a JSON reply
	           	// whose "Success" is true; a parse error leaves it false.
	           	if (msg.arg1 == 1 && !api.isCancelled())
           		{
		           	String response = api.getResponse();
		           	JSONObject json;
					try 
					{
						json = new JSONObject(response);
		            	success = json.getBoolean("Success");
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
           		}
	           	if (success == true)
	           	{
					Util.showInfoErrorDialog(ManageEmails.this, "Primary Email Changed", "You have successfully changed your primary email.");       			
		       		// Reload view
	           		loadView();
	           	}
	           	else
	           	{
					String errorText = "Your primary email address could not be changed.";  
	    			// Check whether the server response parses as JSON
	    			try
	    			{
		            	JSONObject json = new JSONObject(api.getResponse());
	    			}
	    			catch (Exception e)
	    			{
		           	}
	           		Util.showInfoErrorDialog(ManageEmails.this, "Unable to Change Primary Email", errorText); 
	           		// Rebuilding after a failure puts the spinner back on the stored primary,
	           		// undoing the selection the user made.
	           		loadView();
	           	}
          }
   	}
   	};
   	
   	private Handler mDeleteHandler = new Handler()
    {
	   	@Override
		public void handleMessage(Message msg)
	   	{
	   		if (mProgressDelete != null && mProgressDelete.isShowing() == true)
	   		{
	   			mProgressDelete.dismiss();
	   			mProgressDelete = null;
	    	}
			// The loadView call at the end of this method runs for every message, whatever its
			// code, after the delete dialog is dismissed.
			if (msg.what == 10)
			{
	           	UserDbApi api = (UserDbApi)msg.obj;
	           	boolean success = false;
	           	if (msg.arg1 == 1 && !api.isCancelled())
           		{
		           	String response = api.getResponse();
		           	JSONObject json;
					try 
					{
						json = new JSONObject(response);
		            	success = json.getBoolean("Success");
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
           		}
	           	// Get params for deleted email
	           	String email = api.getParams().getString("EmailAddress");
	           	// The failure text is the default; it names the address read back from the
	           	// request's own params, so the message matches what was sent.
	           	String text = "Could not delete " + email;

	           	if (success == true)
	           	{
	           		text = "You have successfully deleted " + email + ".";
					Util.showInfoErrorDialog(ManageEmails.this, "Email address deleted", text); 
	           	}
	           	else
	           	{
	    			// Check whether the server response parses as JSON
	    			try
	    			{
		            	JSONObject json = new JSONObject(api.getResponse());
	    			}
	    			catch (Exception e)
	    			{
		           	}
	           		Util.showInfoErrorDialog(ManageEmails.this, "Unable to Delete email", text); 
	           	}
          }
			
			// Regardless of success or failure refresh view to show latest info
			loadView();
   	}
   	};

     /**
      * Shows each address in the text1 view of a row layout, and picks the caret layout when the
      * list holds exactly one entry.
      */
     public class EmailListAdapter extends ArrayAdapter<String> 
     {
		private int mLayoutRes = 0;
   		private Context mCtx = null;
   		/**
   		 * The same list given to the base adapter, so getItem and mObjects.get agree on positions.
   		 */
   		List<String> mObjects = null;
		
		public EmailListAdapter(Context context, int textViewResourceId, List<String> objects) 
		{
			super(context, textViewResourceId, objects);
			this.mCtx = context;
			this.mLayoutRes = textViewResourceId;
			this.mObjects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
		  View view;
		  // True only for a one-entry list, at position 0; with two or more entries every row uses
		  // mLayoutRes.
		  if (position == 0 && position == mObjects.size() - 1)
		  {
			  // Only entry uses the caret link layout
			  view = LayoutInflater.from(mCtx).inflate(R.layout.link_with_caret, null, true);
		  }
		  else
		  {
			  // A new row is inflated on every call; both layouts must contain android.R.id.text1
			  // for setText below to work.
			  view = LayoutInflater.from(mCtx).inflate(mLayoutRes, null, true);
		  }
		  
		  android.widget.TextView text1 = (android.widget.TextView)view.findViewById(android.R.id.text1);
		  text1.setText(mObjects.get(position));
		  return view;
		}
     } 
	
	protected void showDeleteDialog(final String email) 
	{
        // get dialog_info_error.xml view
		LayoutInflater layoutInflater = getLayoutInflater();
		// The confirmation reuses the info/error dialog layout and fills its title and message
		// views when they exist; if inflation gives null, no dialog appears.
		View promptView = layoutInflater.inflate(R.layout.dialog_info_error, null);
		if (promptView != null)
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        TextView title = (TextView)promptView.findViewById(R.id.titlebar);
	        TextView text  = (TextView)promptView.findViewById(R.id.textMessage);
	        
	        if (title != null)
	        {
	        	title.setText("Delete email?");
	        }
	        if (text != null)
	        {
	        	text.setText("Would you like to delete " + email + "?");
	        }
	        
	        builder.setView(promptView);
	        // setup a dialog window
	        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	    			Bundle params = new Bundle();
	    			params.putString("EmailAddress", email);
	    			// The delete progress dialog is shown before the request with code 10 is
	    			// created, so its cancel listener can reach mDeleteEmailApi; mDeleteHandler
	    			// tests for that code.
	    			initProgressDelete(email);
	    			mDeleteEmailApi = new UserDbApi(mCtx, mDeleteHandler, 10, params);
	                dialog.dismiss();
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                // Cancel only closes the dialog; no request is sent.
	                dialog.cancel();
	            }
	        });
	 
	        // create an alert dialog
	        AlertDialog alertD = builder.create();
	        alertD.show();
		}
	}


	private void initProgress()
	{
		// No dialog is shown once the activity is finishing.
		if (isFinishing()) 
		{
	          return;
		}
		
		// Indeterminate and cancelable; cancelling stops the change request if it is still
		// running.
		mProgress = ProgressDialog.show(this, "", "Changing primary email address", true, true, 
		new DialogInterface.OnCancelListener() 
		{
			public void onCancel(DialogInterface dialog) 
			{
				if ((mChangePrimaryApi != null) && mChangePrimaryApi.isRunning())
				{
					mChangePrimaryApi.stop();
				}
			}
		});
		
	}
	
	private void initProgressDelete(String email)
	{
		if (isFinishing()) 
		{
	          return;
		}
		
		mProgressDelete = ProgressDialog.show(this, "", "Deleting " + email, true, true, 
		new DialogInterface.OnCancelListener() 
		{
			public void onCancel(DialogInterface dialog) 
			{
				if ((mDeleteEmailApi != null) && mDeleteEmailApi.isRunning())
				{
					mDeleteEmailApi.stop();
				}
			}
		});
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// ActionBarHelper is tried first, with Profile as its target class; items it does not
		// handle go to the base class.
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, Profile.class);
		if (result == false)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
