/*
 * Shows a title-less prompt screen that, on confirmation, hands a prepared plain-text email to
 * whatever app the user picks from a chooser. onCreate fills the message, subject, attachment and
 * label fields from intent extras or from defaults, lets a saved instance state replace the
 * message, and cancels the notification that launched it. loadView then binds those fields to the
 * layout and wires the two buttons, both of which end the activity. cleanup detaches their
 * listeners in onDestroy.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Allow user to easily email support
 * You can pass following intent extras for customization:
 *     message = the string to include in the email as the message
 *     subject = the string to include in the email subject
 *       (if not provided, will default to "FlightView ", 
 *        which will add versions to that below)
 *     file.attach = the uri file path (i.e /sdcard/log.txt) to attach 
 *        to the email as an attachment
 *     dialog.text = the prompt text to display to users
 *     label.email = text for email button
 *     label.cancel = text for cancel button
 */
public class SupportEmail extends Activity {

	/**
	 * Defaults used when the matching intent extra is absent; the subject default is extended in
	 * onCreate rather than used as is, and mAttachUri stays null unless an attachment extra is
	 * passed.
	 */
	String mMessage = "message";
	String mSubject = "FlightView";
	String mDialogText = "";
	String mAttachUri = null;
	String mEmailButtonLabel = "";
	String mCancelButtonLabel = "";

	public static final String MESSAGE_KEY = "message";
	public static final String SUBJECT_KEY = "subject";
	public static final String FILE_ATTACH = "file.attach";
	public static final String DIALOGTEXT_KEY = "dialog.text";
	public static final String BUTTON_LABEL_EMAIL = "label.email";
	public static final String BUTTON_LABEL_CANCEL = "label.cancel";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView in loadView, because requesting a window feature after
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (getIntent().hasExtra(MESSAGE_KEY)) {
			mMessage = getIntent().getStringExtra(MESSAGE_KEY);
		}

		// An explicit subject is used verbatim; otherwise an edition word and the app version are
		// appended, so the subject ends in, for example, " Elite " followed by the version string.
		if (getIntent().hasExtra(SUBJECT_KEY)) {
			mSubject = getIntent().getStringExtra(SUBJECT_KEY);
		} else {
			if (Util.isFree(this)) {
				mSubject += " Free ";
			} else if (Util.isElite(this)) {
				mSubject += " Elite ";
			} else {
				mSubject += " Standard ";
			}
			mSubject += Util.getAppVersion(this);
		}
		
		if (getIntent().hasExtra(FILE_ATTACH)) {
			mAttachUri = getIntent().getStringExtra(FILE_ATTACH);
		}
		
		if (getIntent().hasExtra(DIALOGTEXT_KEY)) {
			mDialogText = getIntent().getStringExtra(DIALOGTEXT_KEY);
		} else {
			mDialogText = this.getString(R.string.supportemail);
		}
		
		if (getIntent().hasExtra(BUTTON_LABEL_EMAIL)) {
			mEmailButtonLabel = getIntent().getStringExtra(BUTTON_LABEL_EMAIL);
		} else {
			mEmailButtonLabel = this.getString(R.string.createemail);
		}
		
		if (getIntent().hasExtra(BUTTON_LABEL_CANCEL)) {
			mCancelButtonLabel = getIntent().getStringExtra(BUTTON_LABEL_CANCEL);
		} else {
			mCancelButtonLabel = this.getString(R.string.cancel);
		}

		// Runs after the extras are read, so a message kept across a configuration change wins
		// over the launching intent's message.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(MESSAGE_KEY)) {
				mMessage = savedInstanceState.getString(MESSAGE_KEY);
			}
		}

		/*
		 * Cancel the notification if we were started by one.
		 */
		String key = "notification_id";
		// An id of 0 is the getIntExtra default and is treated as meaning no notification, so
		// nothing is cancelled for it.
		if (getIntent().hasExtra(key)) {
			int notificationId = getIntent().getIntExtra(key, 0);
			if (notificationId != 0) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notificationId);
			}
		}
		
		loadView();
	}

	private void loadView() {
		setContentView(R.layout.supportemail);
		TextView message = (TextView)findViewById(R.id.supportMessage);
		message.setText(mDialogText);
		Button email = (Button) findViewById(R.id.emailbutton);
		email.setText(mEmailButtonLabel);
		email.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent
						.putExtra(
								android.content.Intent.EXTRA_EMAIL,
								new String[] { "appsupport@mail.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						mSubject);
				// An attachment takes the place of the body: when mAttachUri is set, mMessage is
				// not put into the email at all.
				if (mAttachUri != null) {
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.parse(mAttachUri));
				} else {
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							mMessage);
				}
				// The chooser lets the user pick the mail app; finishing right after means this
				// prompt is gone when the user returns.
				startActivity(Intent.createChooser(emailIntent, "Send email"));
				finish();
			}
		});
		Button cancel = (Button) findViewById(R.id.cancelbutton);
		cancel.setText(mCancelButtonLabel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Only the message is saved; every other field is rebuilt from the intent each time
        // onCreate runs.
        outState.putString(MESSAGE_KEY, mMessage);
    }

    @Override
    protected void onDestroy() {
    	cleanup();
    	super.onDestroy();
    }
    
    /**
     * Detaches the button listeners so the anonymous listeners, which reference this activity, are
     * dropped; the null checks cover buttons missing from the layout.
     */
    protected void cleanup() {
    	Button email = (Button)findViewById(R.id.emailbutton);
    	if(email != null) {
    		email.setOnClickListener(null);
    	}
    	Button cancel = (Button)findViewById(R.id.cancelbutton);
    	if(cancel != null) {
    		cancel.setOnClickListener(null);
    	}
    }
}
