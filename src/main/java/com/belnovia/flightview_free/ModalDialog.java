/*
 * Shows an alert dialog whose title, message and up to three button labels come from the launching
 * intent's extras, and reports which button was pressed as this activity's result. Each button
 * listener only records a code in mResult. Clicking a button closes the dialog, which fires the
 * dismiss listener. That listener calls setResult with mResult and a result intent built from the
 * leftover extras, opens the matching action string as a view intent if one was given, and
 * finishes the activity.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class ModalDialog extends Activity {
	
	/**
	 * Extra keys set by the caller; the title, message and label keys are removed from the extras
	 * after use, so they are not copied back into the result intent.
	 */
	public final static String TITLE = "title";
	public final static String MESSAGE = "message";
	public final static String BUTTON = "button";
	public final static String BUTTON2 = "button2";
	public final static String BUTTON3 = "button3";

	// Actions called if user hit button
	public final static String BUTTON_ACTION = "buttonaction";
	public final static String BUTTON2_ACTION = "button2action";
	public final static String BUTTON3_ACTION = "button3action";
	
	// Result returned by this intent if user hit button
	public final static int BUTTON_PRESSED = 1;
	public final static int BUTTON2_PRESSED = 2;
	public final static int BUTTON3_PRESSED = 3;
	/**
	 * Built in onCreate from whatever extras remain; it stays null if the intent had no extras.
	 */
	private Intent mResultIntent = null;
	/**
	 * Stays 0 unless a button is clicked, so a dismissal without a click (e.g. the back key)
	 * reports result code 0, which equals Activity.RESULT_CANCELED.
	 */
	private int mResult = 0;

	/**
	 * Optional URI strings, one per button; null means no follow-up activity is started.
	 */
	private String mButtonAction = null;
	private String mButton2Action = null;
	private String mButton3Action = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setTitle("");
	    
	    final AlertDialog alertDialog;
	    alertDialog = new AlertDialog.Builder(this).create();
	    // The dismiss listener relies on this owner to get back to this activity through
	    // getOwnerActivity.
	    alertDialog.setOwnerActivity(this);
	    
	    Bundle ex = this.getIntent().getExtras();
	    if (ex != null) {
	    	// Grab the optional action to be executed when we return from here
	    	mButtonAction = ex.containsKey(BUTTON_ACTION) ? ex.getString(BUTTON_ACTION) : null;
	    	mButton2Action = ex.containsKey(BUTTON2_ACTION) ? ex.getString(BUTTON2_ACTION) : null;
	    	mButton3Action = ex.containsKey(BUTTON3_ACTION) ? ex.getString(BUTTON3_ACTION) : null;
	
	    	alertDialog.setTitle(ex.getString(TITLE));
	    	ex.remove(TITLE);

	    	alertDialog.setMessage(ex.getString(MESSAGE));
	    	ex.remove(MESSAGE);
	
	    	// The dialog closes itself after the click, so the dismiss listener runs after mResult
	    	// is set and sees the chosen code.
	    	alertDialog.setButton(ex.getString(BUTTON), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			if (dialog instanceof AlertDialog) {
	    				mResult = BUTTON_PRESSED;
	    			}
	    		}
	    	});
	    	ex.remove(BUTTON);

	    	alertDialog.setButton2(ex.getString(BUTTON2), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			if (dialog instanceof AlertDialog) {
	    				mResult = BUTTON2_PRESSED;
	    			}
	    		}
	    	});
	    	ex.remove(BUTTON2);

	    	alertDialog.setButton3(ex.getString(BUTTON3), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			if (dialog instanceof AlertDialog) {
	    				mResult = BUTTON3_PRESSED;
	    			}
	    		}
	    	});
	    	ex.remove(BUTTON3);

	    	// The action keys are never removed, so they are copied here as strings. Example:
	    	// leftover extras "_id"=42L and "flight"="X1" give a result intent with a long "_id"
	    	// and a string "flight".
	    	mResultIntent = new Intent();
	    	Set<String> keys = ex.keySet();
	    	Iterator<String> it = keys.iterator();
	    	while (it.hasNext()) {
	    		String key = it.next();
	    		// Keys starting with "_" carry long values (such as "_id"); all others are strings
	    		if (key.startsWith("_")) {
	    			mResultIntent.putExtra(key, ex.getLong(key));
	    		} else {
	    			mResultIntent.putExtra(key, ex.getString(key));
	    		}
	    	}
	    	
	    	alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    		public void onDismiss(DialogInterface dialog) {
	    			if (dialog instanceof AlertDialog) {
	    				AlertDialog ad = (AlertDialog) dialog;
	    				ModalDialog ac = (ModalDialog) ad.getOwnerActivity();
	    				// setResult must run before finish so the caller receives the code and
	    				// data.
	    				ac.setResult(ac.mResult, ac.mResultIntent);
	    				String action = null;
	    				switch (ac.mResult) {
	    					case BUTTON_PRESSED:
	    						action = mButtonAction;
	    						break;
	    					case BUTTON2_PRESSED:
	    						action = mButton2Action;
	    						break;
	    					case BUTTON3_PRESSED:
	    						action = mButton3Action;
	    						break;
	    					default:
	    						break;
	    				}
	    				// If set, then get the action and execute it before finishing the activity
	    				if (action != null) {
	    			    	// The chosen action is started before this activity finishes.
	    			    	Uri uri = Uri.parse(action);
	    			    	Intent i = new Intent(Intent.ACTION_VIEW, uri);
	    			    	startActivity(i);
	    				}
	    				ac.finish();
	    			}
	    		}
	    	});
	    }
	    // Shown whether or not extras existed; without extras the dialog has no text, no buttons
	    // and no dismiss listener.
	    alertDialog.show();
	}
}
