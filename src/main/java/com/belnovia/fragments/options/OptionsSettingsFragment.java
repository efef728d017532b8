/*
 * Builds and refreshes an account-and-settings screen: onCreateView inflates the layout once and
 * wires the codeshare checkbox, the units row and the phone-layout button, while loadView re-reads
 * stored preferences to switch between logged-in and logged-out rows and show current values.
 * Every setting change follows the same cycle of Util.readPreferences, edit one field, then
 * Util.writePreferences. The host activity must implement HelpEventListener, checked in onAttach,
 * because the login, signup and user rows forward numbered events to it. Switching to the phone
 * layout round-trips through a ModalDialog activity result, and logging out blanks stored account
 * fields and redraws through onResume.
 */
package com.belnovia.fragments.options;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Session;
import com.belnovia.common.FacebookHelper;
import com.belnovia.dialog.UnitsDialogFragment;
import com.belnovia.flightview_free.ModalDialog;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Startup;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.Util.FVPreferences;
import com.belnovia.fragments.listeners.HelpEventListener;

public class OptionsSettingsFragment extends SherlockFragment implements UnitsDialogFragment.UnitsDialogListener {
	/**
	 * Request code matched in onActivityResult to recognise the layout-switch confirmation.
	 */
	private static final int ACTIVITY_RESTART_CONFIRM = 0;
	static public final String TAG = "options_support";
	static public final String LOG_TAG = OptionsSettingsFragment.class.getSimpleName();
	
	private Context mCtx;
	/**
	 * Handed to each UnitsDialogFragment, so a positive click in that dialog calls
	 * onUnitsDialogPositiveClick here.
	 */
	private UnitsDialogFragment.UnitsDialogListener mUnitsListener = this;
	/**
	 * Set in onAttach; the login, signup and user click handlers call it, so they need the
	 * fragment to be attached.
	 */
	protected HelpEventListener mListener = null;
	private CheckBox mShowCodesharesCheck = null;
	private TextView mUnitsText = null;
	ProgressDialog mProgress = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_options_settings, container, false);
		// The activity context is cached here and reused by every listener and by loadView for
		// preference reads and writes.
		mCtx = getActivity();
		
		mShowCodesharesCheck = (CheckBox)v.findViewById(R.id.codeshares);
		mShowCodesharesCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Reads the whole preferences object and writes it back with only the codeshare
	        	// flag changed, so other stored fields keep their values.
	        	FVPreferences prefs = Util.readPreferences(mCtx);
	        	prefs.mShowCodeshares = isChecked;
	        	Util.writePreferences(mCtx, prefs);
	        }
		});
		
		View unitsLayout = v.findViewById(R.id.unitslayout);
		unitsLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is created on each click and shown under the tag "units".
				UnitsDialogFragment dialog = new UnitsDialogFragment();
				dialog.setListener(mUnitsListener);
				dialog.show(getFragmentManager(), "units");				
			}
        });
		mUnitsText = (TextView) v.findViewById(R.id.units);
		
		
		Button gotoPhoneButton = (Button)v.findViewById(R.id.gotophonelayout);
		gotoPhoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent dlg = new Intent(mCtx, ModalDialog.class);
		        dlg.putExtra("title", "Switch layout?");
		        dlg.putExtra("message", "Would you like to restart FlightView in phone layout?");
		        dlg.putExtra("button", "Switch layout and restart");
		        dlg.putExtra("button2", "Cancel");
		        // The answer arrives in onActivityResult under ACTIVITY_RESTART_CONFIRM.
		        startActivityForResult(dlg, ACTIVITY_RESTART_CONFIRM);
			}
    	});
		
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == ACTIVITY_RESTART_CONFIRM) {
	    	// Only a result code of 1 counts as confirmation; any other code leaves preferences
	    	// and the process untouched.
	    	if (resultCode == 1) {
	    		FVPreferences prefs = Util.readPreferences(mCtx);
	            prefs.mIsTablet = false;
	    		Util.writePreferences(mCtx, prefs);

	    		// The preference write above must finish before System.exit below, so Startup,
	    		// scheduled through AlarmManager to launch 100 ms from now, reads mIsTablet as
	    		// false when the process comes back.
	    		Intent mStartActivity = new Intent(mCtx, Startup.class);
		        int mPendingIntentId = 123456;
		        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request id,
		        // so only this launch stays scheduled.
		        PendingIntent mPendingIntent = PendingIntent.getActivity(mCtx, mPendingIntentId, mStartActivity,
		                PendingIntent.FLAG_CANCEL_CURRENT);
		        AlarmManager mgr = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		        System.exit(0);
	    	}
	    }
	    // Every request code is still passed to the superclass; the confirmed branch exits before
	    // reaching it.
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onAttach(Activity activity) {
        //  Verify that the host activity implements the callback interface
        try {
            //  Keep the HelpEventListener so we can send events to the host
            mListener = (HelpEventListener)activity;
        } catch (ClassCastException e) {
            //  The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement HelpEventListener");
        }
        super.onAttach(activity);
		
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Update the view
        loadView(getView());
    }
    
    /**
     * Public redraw from stored preferences, followed by a long Toast.
     */
    public void refresh() {
    	loadView(getView());
		Toast.makeText(mCtx, "Refresh complete", Toast.LENGTH_LONG).show();
    }
    
    protected void loadView(View v) {
    	// getView returns null before onCreateView or after the view is destroyed, in which case
    	// nothing is updated.
    	if (v != null) {
    		
    		View loginLayout = v.findViewById(R.id.loginlayout);
    		View userLayout = v.findViewById(R.id.userlayout);
    		View signupLayout = v.findViewById(R.id.signuplayout);
    		View logoutLayout = v.findViewById(R.id.logoutlayout);
    		
	    	FVPreferences prefs = Util.readPreferences(mCtx);
	    	// When logged out, the login and signup rows show and the user and logout rows hide;
	    	// the else branch is the mirror image. Listeners are set on every call, replacing
	    	// earlier ones on the same views.
	    	if (!Util.loggedIn(mCtx)) {
	    	    loginLayout.setVisibility(View.VISIBLE);
	    	    userLayout.setVisibility(View.GONE);
	    	    signupLayout.setVisibility(View.VISIBLE);
	    	    logoutLayout.setVisibility(View.GONE);
	    	    
	    	    loginLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Starts the login flow, then reports help event 27 to the host.
						Util.loginFromHome(mCtx, false);
						mListener.onHelpItemSelected(27, "", 0);
					}    	    	
	    	    });
	    	    
	    	    signupLayout.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						mListener.onHelpItemSelected(29, "", 0);
					}    	    	
	    	    });
	    	    
	    	} else {
	    	    loginLayout.setVisibility(View.GONE);
	    	    userLayout.setVisibility(View.VISIBLE);
	    	    signupLayout.setVisibility(View.GONE);
	    	    logoutLayout.setVisibility(View.VISIBLE);
	    	    
	    	    TextView emailText = (TextView)v.findViewById(R.id.email);
	    	    // Shows the stored email; logout later blanks it to an empty string.
	    	    emailText.setText(prefs.mEmail);
	    	    
	    	    userLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mListener.onHelpItemSelected(30, "", 0);						
					}
	    	    });
	    	    
	    	    View logoutButton = v.findViewById(R.id.logout);
	    	    logoutButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
		
						Session session = Session.getActiveSession();
				
						// Only an open session with read permissions is closed and cleared; in
						// every case the stored account fields below are blanked.
						if (session != null && session.isOpened() && FacebookHelper.hasReadPermissions(session)) {
						    session.closeAndClearTokenInformation();
							Session.setActiveSession(null);
						}
		
	    	        	// Wipe out prefs we care about
	    	        	FVPreferences prefs = Util.readPreferences(mCtx);
	    	        	prefs.mEmail = "";
	    	        	prefs.mAlternateEmails = "";
	    	        	prefs.mPassword = "";
	    	        	prefs.mFirst = "";
	    	        	prefs.mLast = "";
	    	        	prefs.mAirline = "";
	    	        	prefs.mAirport = "";
	    	        	prefs.mCookie = "";
	    	        	Util.writePreferences(mCtx, prefs);
	    	        	
	    	        	// Update to reflect log-out
	    	        	onResume();
		
	    		        // Started after the redraw, so the screen underneath already shows the
	    		        // logged-out rows.
	    		        Intent dlg = new Intent(mCtx, ModalDialog.class);
	    		        dlg.putExtra("title", "Logged Out");
	    		        dlg.putExtra("message", "You have logged out of your FlightView account.");
	    		        dlg.putExtra("button", "OK");
	    		        startActivity(dlg);
					}	    	    	
	    	    });
	    	}
	
	    	// Runs in both branches; setChecked fires the codeshare listener only when the state
	    	// actually changes, which writes the same value back.
	    	mShowCodesharesCheck.setChecked(prefs.mShowCodeshares);
	
	    	// mUnits true selects the imperial label, false the metric one.
	    	if (prefs.mUnits)
	    		mUnitsText.setText(getString(R.string.imperial));
	    	else
	    		mUnitsText.setText(getString(R.string.metric));

	        Util.displayControlMessages(mCtx);
    	}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        getView();
	}
	
	@Override
	public void onUnitsDialogPositiveClick(DialogFragment dialog) {
		// Redraws from stored preferences after the dialog's positive button, updating the units
		// label.
		loadView(getView());
	}
}
