/*
 * Shows a plain message dialog with an OK button. Callers set the text with setMessage before
 * calling show, and show does nothing unless the application is visible.
 */
package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.belnovia.flightview.FlightViewApplication;
import com.belnovia.flightview.R;

public class TextDialogFragment extends BaseDialogFragment {

	private String mMessage = "";
	protected Activity mCtx = null;
	
	public TextDialogFragment() {
	}
	
	public void setMessage( String msg ) {
		mMessage = msg;
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

	    mCtx = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder( mCtx );

		LayoutInflater inflater = mCtx.getLayoutInflater();
		View view = inflater.inflate( R.layout.dialog_text, null );

		if( view != null ) {
			builder.setView( view );

			// The view with the text id receives mMessage, which is an empty string when
			// setMessage was never called.
			View tv = view.findViewById( R.id.text );
			if( tv != null ) {
				( (TextView) tv ).setText( mMessage );
			}

			builder.setPositiveButton( "OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
						}
					} );
		}

		return builder.create();
	}
	
	// only show while the application is visible
	@Override
	public void show(FragmentManager manager, String tag) {
		// Does nothing while the app is not visible. Any exception thrown by super.show is printed
		// and swallowed instead of crashing the caller.
		if( FlightViewApplication.isApplicationVisible() ) {
			try {
				super.show( manager, tag );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}
}
