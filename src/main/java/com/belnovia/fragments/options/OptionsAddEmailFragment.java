/*
 * Lets the user attach an email address to the account. The add button sends the address through
 * UserDbApi with request code 8 while a cancellable progress dialog shows. mHandler closes the
 * dialog, reports success or failure in a dialog, and on success asks the host to go back. The
 * host activity must implement HelpEventListener, which onAttach checks, and onResume rebinds the
 * view and click listener each time.
 */
package com.belnovia.fragments.options;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.userdb.UserDbApi;

public class OptionsAddEmailFragment extends SherlockFragment
{
	public static final String TAG = "options_forgotpw";
	public final static String LOG_TAG = OptionsAddEmailFragment.class.getSimpleName();
	
	private Context mCtx;
	
	protected HelpEventListener mListener = null;
	
	private EditText mEmailEdit = null;
	
	/**
	 * Set on each add click and dismissed by mHandler when the reply with code 8 arrives.
	 */
	ProgressDialog mProgress = null;
	
	private UserDbApi mAddEmail = null;	
    private Handler mHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) 
		{
			// Only replies with request code 8, the code the add click gives UserDbApi, are
			// handled. Any other message is ignored and the dialog stays open.
			if (msg.what == 8)
			{
				if (mProgress != null)
				{
					mProgress.dismiss();
				}
				
				UserDbApi api = (UserDbApi)msg.obj;
		    	// Success needs arg1 equal to 1 and a request that was not cancelled. A cancelled
		    	// request shows the failure dialog even if it finished.
		    	if (msg.arg1 == 1 && !api.isCancelled())
		    	{
	    			Util.showInfoErrorDialog(getActivity(), "Email Added", "The email address has been associated with your account.");
	    			mListener.onGoBack();
		    	}
		    	else
		    	{
	    			Util.showInfoErrorDialog(getActivity(), "Cannot Add Email", "There was a problem adding the email address.");
		    	}				
			}
		}
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_options_addemail, container, false);
		
		mCtx = getActivity();
		
		return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		View v = getView();
		loadView(v);
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		try 
		{
			// The cast comes before super.onAttach, so a host without HelpEventListener fails at
			// attach time, with a message that names it.
			mListener = (HelpEventListener) activity;
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString()
					+ " must implement HelpEventListener");
		}

		super.onAttach(activity);
	}
	
	/**
	 * Rebinds the view and shows a toast. mCtx is set in onCreateView, so call this only after the
	 * view has been created.
	 */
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
			// init email edit
			mEmailEdit = (EditText)v.findViewById(R.id.email);
			
			// add button
			View addButton = v.findViewById(R.id.add);
			addButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// Only empty text is rejected. The address format is not checked here, so any
					// non-empty text, even a single space, is sent.
					if (mEmailEdit.getText().toString().equals(""))
					{
		    			Util.showInfoErrorDialog(getActivity(), "Cannot Add Email", "There was a problem adding the email address.");							
					}
					else
					{
						Bundle params = new Bundle();
						params.putString("EmailAddress", mEmailEdit.getText().toString());
						
						// The dialog is cancelable; cancelling it stops mAddEmail only while that
						// request is still running.
						mProgress = ProgressDialog.show(mCtx, "", "Adding email", true, true,
								new DialogInterface.OnCancelListener() 
						{
							@Override
							public void onCancel(DialogInterface dialog) 
							{
								if (mAddEmail != null && mAddEmail.isRunning())
								{
				    				mAddEmail.stop();
				    			}
							}
						});
					    // Constructing UserDbApi is the only step taken to begin the request; its
					    // reply reaches mHandler tagged with 8.
					    mAddEmail = new UserDbApi(mCtx, mHandler, 8, params);				
					}
				}
            });
		}
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		getView();
	}
}
