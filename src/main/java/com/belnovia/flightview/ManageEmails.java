/*
 * Manages the signed-in user's email addresses, read from preferences: a spinner to pick the
 * primary address and a list of alternates that can be deleted. Picking a different spinner entry
 * sends a change-primary request (code 9) to mHandler. Tapping an alternate that is neither the
 * primary nor a Facebook email opens a confirmation dialog, which sends a delete request (code 10)
 * to mDeleteHandler. Each handler dismisses its own progress dialog and calls loadView, which
 * re-reads preferences and rebuilds the screen. mLoading stops the spinner listener from acting on
 * selections made in code.
 */
package com.belnovia.flightview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageEmails extends BaseAppCompatActivity {
	private Context mCtx = null;
	private ProgressDialog mProgress = null; // Progress dialog for changing user's primary email address
	private UserDbApi mChangePrimaryApi = null; // API for changing user's primary email address
	private ProgressDialog mProgressDelete = null; // Progress dialog for deleting email address
	private UserDbApi mDeleteEmailApi = null; // API for deleting email address
	ArrayAdapter<String> mSpinnerAdapter = null; // Adapter for editing the spinner
	EmailListAdapter mListAdapter = null;        // Adapter for editing the alternate email list
	private boolean mLoading = false;            // Whether the spinner selection is being set programmatically
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;
	}
	
	@Override
	protected void onResume() {
		// If they're not logged in, close this screen
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		// Only an empty stored email counts as logged out. The view still loads once after finish
		// is called.
		if (prefs.mEmail.equals("")) {
			finish();
		}
		
		loadView();
		super.onResume();
	}

	private void loadView() {
		setContentView(R.layout.manageemails);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, getString(R.string.manageemails), true, true);
		}

		Spinner spinner = (Spinner) findViewById(R.id.primaryspinner);
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		// Alternates are stored as one ", "-separated string, and empty pieces are dropped, so an
		// empty setting gives no alternates. For example, "b@x, a@x" with primary c@x gives list
		// entries [a@x, b@x] and spinner entries [a@x, b@x, c@x].
		String[] alternateEmails = prefs.mAlternateEmails.split(", ");
		List<String> listAlternateEmails = new ArrayList<String>();
		List<String> listEmails = new ArrayList<String>();
		for (int i = 0; i < alternateEmails.length; ++i) {
			if (alternateEmails[i].equals("")) {
				continue;
			}
			listAlternateEmails.add(alternateEmails[i]);
		}
		// listEmails takes its copy before the alternates are sorted, then is sorted itself once
		// the primary is added.
		listEmails.addAll(listAlternateEmails);
		Collections.sort(listAlternateEmails);
		
		listEmails.add(prefs.mEmail);
		Collections.sort(listEmails);
		mSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, listEmails);
		mSpinnerAdapter.setDropDownViewResource(R.layout.spinnerblack);
		spinner.setAdapter(mSpinnerAdapter);

		// Finds the primary in the sorted spinner list. mLoading is set around the selection so
		// the listener returns early instead of sending a change request for it.
		for (int i = 0; i < listEmails.size(); ++i) {
			if (listEmails.get(i).equals(prefs.mEmail)) {
				mLoading = true;
				spinner.setSelection(i);
				mLoading = false;
				break;
			}
		}
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (mLoading) {
					return;
				}
				Bundle bundle = new Bundle();
				try {
					String email = mSpinnerAdapter.getItem(pos);
					String prefEmail = Util.readPreferences(mCtx).mEmail;
					// Choosing the address that is already primary sends nothing. Only a different
					// address starts the code 9 request.
					if (!email.equals(prefEmail)) {
						bundle.putString("EmailAddress", email);
						initProgress();
						mChangePrimaryApi = new UserDbApi(mCtx, mHandler, 9, bundle);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
		});

		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A spinner holding only the primary has nothing to switch to. Every touch is
				// consumed so it never opens, and the hint dialog appears only on ACTION_DOWN,
				// once per tap.
				if (mSpinnerAdapter.getCount() == 1) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Util.showInfoErrorDialog(ManageEmails.this, "Add Alternate Email", "To choose a new primary email address, add an alternate email first.");
					}
					return true;
				}
				return false;
			}
		});

		mListAdapter = new EmailListAdapter(mCtx, R.layout.email_list_item, listAlternateEmails);
		ListView view = (ListView) findViewById(R.id.emailaddresses);
		view.setAdapter(mListAdapter);
		view.setOnItemClickListener((av, v, position, id) -> {
			// Preferences are read again at tap time, so a primary change made since the list was
			// built is respected.
			Util.FVPreferences latestPrefs = Util.readPreferences(mCtx);
			String email = mListAdapter.getItem(position);
			if (latestPrefs.mEmail.equals(email)) {
				Util.showInfoErrorDialog(this, "Primary Email", "Primary email address can't be deleted.");
				return;
			} else if (latestPrefs.mFacebookEmails != null) {
				// Facebook emails are split on bare commas, unlike the ", " list above, and
				// compared exactly with the tapped entry.
				String[] emails = latestPrefs.mFacebookEmails.split(",");
				boolean isFacebookEmail = false;
				for (int i = 0; i < emails.length; ++i) {
					if (emails[i].equals(email)) {
						Util.showInfoErrorDialog(this, "Facebook Email", "Facebook email address can't be deleted.");
						isFacebookEmail = true;
						break;
					}
				}
				if (isFacebookEmail) {
					return;
				}
			}

			showDeleteDialog(email);
		});

		View separator = findViewById(R.id.alternateseparator);
		if(separator != null) {
			// The separator is hidden only when there is exactly one alternate.
			if (listAlternateEmails.size() == 1) {
				separator.setVisibility(View.GONE);
			} else {
				separator.setVisibility(View.VISIBLE);
			}
		}

		View addAlternate = findViewById(R.id.addalternatelayout);
		if(addAlternate != null) {
			addAlternate.setOnClickListener((View v) -> {
	            Intent intent = new Intent(mCtx, AddEmail.class);
                startActivity(intent);
            });
		}

		Util.displayControlMessages(this);
	}
	
	/**
	 * Builds the confirmation from the shared info layout, setting the title and text only when
	 * those views exist. Delete shows the progress dialog first, then sends the code 10 request
	 * with the address as its parameter.
	 */
	protected void showDeleteDialog(final String email) {
		View dialog = getLayoutInflater().inflate(R.layout.dialog_info_error, null);
		if(dialog != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView titlebar = (TextView) dialog.findViewById(R.id.titlebar);
			TextView message = (TextView) dialog.findViewById(R.id.textMessage);
			if (titlebar != null) {
				titlebar.setText("Delete email?");
			}
			if (message != null) {
				message.setText("Would you like to delete " + email + "?");
			}
			builder.setView(dialog);
			builder.setPositiveButton("Delete", (d, id) -> {
				Bundle bundle = new Bundle();
				bundle.putString("EmailAddress", email);
				initProgressDelete(email);
				mDeleteEmailApi = new UserDbApi(mCtx, mDeleteHandler, 10, bundle);
				d.dismiss();
			});
			builder.setNegativeButton("Cancel", (d, id) -> d.cancel());
			builder.show();
		}
	}
	
	/**
	 * Skipped while finishing, so mProgress can be null. Cancelling the dialog stops a running
	 * change-primary request.
	 */
	private void initProgress() {
		if (!isFinishing()) {
			mProgress = ProgressDialog.show(this, "", "Changing primary email address", true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mChangePrimaryApi != null && mChangePrimaryApi.isRunning()) {
						mChangePrimaryApi.stop();
					}
				}
			});
		}
	}

	/**
	 * Same pattern as initProgress, for the delete request and its own progress field.
	 */
	private void initProgressDelete(String email) {
		if (!isFinishing()) {
			mProgressDelete = ProgressDialog.show(this, "", "Deleting " + email, true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mDeleteEmailApi != null && mDeleteEmailApi.isRunning()) {
						mDeleteEmailApi.stop();
					}
				}
			});
		}
	}

	private final Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
				mProgress = null;
			}
			// 9 = change primary email
			if (msg.what == 9) {
				UserDbApi changePrimaryApi = (UserDbApi)msg.obj;
				boolean success = false;
				// Success requires arg1 1, an uncancelled request and "Success" true in the JSON.
				// A parse error counts as failure.
				if (msg.arg1 == 1 && !changePrimaryApi.isCancelled()) {
					try {
						JSONObject json = new JSONObject(changePrimaryApi.getResponse());
						success = json.getBoolean("Success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (success) {
					Util.showInfoErrorDialog(ManageEmails.this, "Primary Email Changed", "You have successfully changed your primary email.");
					// Both outcomes call loadView, which re-reads preferences. This also puts the
					// spinner back on the stored primary after a failure.
					loadView();
				} else {
					String error = "Your primary email address could not be changed.";
					try {
						new JSONObject(changePrimaryApi.getResponse());
					} catch (Exception e) {
					}
					
					Util.showInfoErrorDialog(ManageEmails.this, "Unable to Change Primary Email", error);
					loadView();
				}
			}
		}
	};
	
	private final Handler mDeleteHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (mProgressDelete != null && mProgressDelete.isShowing()) {
				mProgressDelete.dismiss();
				mProgressDelete = null;
			}
			// 10 = delete email
			if (message.what == 10) {
				UserDbApi deleteEmailApi = (UserDbApi)message.obj;
				boolean success = false;
				if (message.arg1 == 1 && !deleteEmailApi.isCancelled()) {
					try {
						JSONObject json = new JSONObject(deleteEmailApi.getResponse());
						success = json.getBoolean("Success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The address in the message is taken from the request's own parameters, not from
				// the current selection.
				Bundle params = deleteEmailApi.getParams();
				String email = params.getString("EmailAddress");
				if (success) {
					Util.showInfoErrorDialog(ManageEmails.this, "Email address deleted", "You have successfully deleted " + email + ".");
				} else {
					String error = "Could not delete " + email;
					try {
						new JSONObject(deleteEmailApi.getResponse());
					} catch (Exception e) {
					}
					
					Util.showInfoErrorDialog(ManageEmails.this, "Unable to Delete email", error);
				}
				
			}
			// Runs for every message, including ones whose what is not 10, so the list is rebuilt
			// from preferences each time.
			loadView();
		}
	};
	
	/////////////////////////////////////////////////////////////////
	// onOptionsItemSelected(MenuItem)
	/////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = ActionBarHelper.onOptionsItemSelected(this,
				item,
				Profile.class);
		return (!handled) ? super.onOptionsItemSelected(item) : handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Row adapter for the alternate list. It ignores convertView and inflates a new row on each
	 * call.
	 */
	public class EmailListAdapter extends ArrayAdapter<String> {
        private Context    mCtx       = null;
        private int        mLayoutRes = 0;
        List<String>       mObjects   = null;

        public EmailListAdapter(Context context, int layoutRes, List<String> objects) {
            super(context, layoutRes, objects);
            mCtx = context;
            mLayoutRes = layoutRes;
            mObjects = objects;
        }

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

	        View view;

           	// True only when the list has exactly one entry, since position 0 is then also the
           	// last. That row uses the link_with_caret layout, and all other rows use the layout
           	// passed in.
           	if (position == 0 && position == mObjects.size() - 1) {
          		view = LayoutInflater.from(mCtx).inflate(R.layout.link_with_caret, null, true);
           	} else {
           		view = LayoutInflater.from(mCtx).inflate(mLayoutRes, null, true);
           	}
            ((TextView)view.findViewById(android.R.id.text1)).setText(mObjects.get(position));
           	return view;
        }
	}
}
