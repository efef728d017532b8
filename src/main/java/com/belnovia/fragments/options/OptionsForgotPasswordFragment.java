/*
 * Requests a password reset for an entered email address. The send button passes the address to
 * UserDbApi with request code 7 and shows a cancellable progress dialog. mHandler closes the
 * dialog and reads Success and Message from the JSON reply. On success it says a reset email is on
 * its way and asks the host to go back; otherwise it shows the server's message or a fallback
 * line. The host must implement HelpEventListener, and onResume rebinds the view each time.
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
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionsForgotPasswordFragment extends SherlockFragment
{
	public static final String TAG = "options_forgotpw";
	public final static String LOG_TAG = OptionsForgotPasswordFragment.class.getSimpleName();
	
	private Context mCtx;
	
    private ProgressDialog mProgress = null;
    private UserDbApi mResetPasswordApi = null;
    
	private TextView mEmailText = null;
	
	protected HelpEventListener mListener = null;

	private Handler mHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) 
		{
	 		// The dialog is closed and cleared on any reply, whatever its code.
	 		if (mProgress != null && mProgress.isShowing())
    		{
		    	mProgress.dismiss();
		    	mProgress = null;
    		}

	    	if (msg.what == 7)
	    	{
				UserDbApi api = (UserDbApi)msg.obj;
		    	boolean bSuccess = false;
		    	String sMsg = "";
		    	// Success is read before Message, so a reply with Success true but no Message
		    	// still counts as success, with sMsg left empty. A reply that is not JSON leaves
		    	// both defaults in place.
		    	if (msg.arg1 == 1 && !api.isCancelled())
		    	{
		    		try
					{
		    			JSONObject json = new JSONObject(api.getResponse());
		    			bSuccess = json.getBoolean("Success");
		    			sMsg = json.getString("Message");
					}
					catch (JSONException e)
					{
		    			e.printStackTrace();
					}
		    	}
		    	if (bSuccess)
		    	{
		    		Bundle params = api.getParams();
	    			Util.showInfoErrorDialog(getActivity(), "Password Reset", "An email has been sent to you and should arrive shortly.  Please check your email and follow the link to reset your password.");
	    			
					// The password is stored only when the request params are present and carry a
					// NewPassword entry.
					if (params != null && params.getString("NewPassword") != null)
					{
						Util.FVPreferences prefs = Util.readPreferences(mCtx);
						prefs.mPassword = params.getString("NewPassword");
						Util.writePreferences(mCtx, prefs);
					}
	    			
	    			mListener.onGoBack();
		    	}
		    	else
		    	{
	    			// An empty sMsg, from a failure, a cancellation or a parse error, becomes the
	    			// fallback line. Otherwise the server's own text is shown: a reply with
	    			// Success false and a Message shows that Message.
	    			Util.showInfoErrorDialog(getActivity(), "Problem Resetting Password", sMsg.equals("") ? "Please try again later." : sMsg);
		    	}
	    	}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_options_forgotpassword, container, false);
		
		mCtx = getActivity();
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		try 
		{
			mListener = (HelpEventListener) activity;
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString()
					+ " must implement HelpEventListener");
		}

		super.onAttach(activity);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		View v = getView();
		loadView(v);
	}
	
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
			mEmailText = (TextView)v.findViewById(R.id.email);
			
			// send button
			View sendButton = v.findViewById(R.id.send);
			sendButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// If the layout has no email view, a click does nothing; an empty address
					// shows a dialog and sends nothing.
					if (mEmailText != null)
					{
						String email = mEmailText.getText().toString();
						if (email.equals(""))
						{
			    			Util.showInfoErrorDialog(getActivity(), "Cannot Request New Password", "All required fields have not been completed correctly.");
						}
						else
						{
							Bundle params = new Bundle();
							params.putString("EmailAddress", email);
						    // The API object is assigned before initProgress, so cancelling the
						    // dialog can stop this request.
						    mResetPasswordApi = new UserDbApi(mCtx, mHandler, 7, params);						
							initProgress();
						}
					}
				}
            });
		}
	}
		
	private void initProgress()
	{
		mProgress = ProgressDialog.show(mCtx, "", "Resetting password", true, true,
								new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				if (mResetPasswordApi != null && mResetPasswordApi.isRunning())
				{
    				mResetPasswordApi.stop();
    			}
			}
		});
	}
		
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		getView();
	}
}
