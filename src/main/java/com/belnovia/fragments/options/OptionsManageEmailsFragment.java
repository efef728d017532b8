/*
 * Manages the account's email addresses: it picks the primary from a spinner, lists alternates for
 * deletion, and opens the add-alternate screen through the HelpEventListener host. loadView
 * rebuilds everything from the stored preferences each time it runs. It runs on resume, on
 * refresh, and after a server reply. Changing the primary sends a UserDbApi request with code 9,
 * whose reply goes to mHandler. Deleting an alternate first opens a ModalDialog for confirmation;
 * its result in onActivityResult starts a code 10 request, whose reply goes to mDeleteHandler.
 * Each request has its own cancelable progress dialog, which the matching handler dismisses.
 */
package com.belnovia.fragments.options;

import android.app.Activity;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.ModalDialog;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionsManageEmailsFragment extends SherlockFragment {
	public final static String LOG_TAG = OptionsManageEmailsFragment.class.getSimpleName();
	
	private Context mCtx = null;
	private ProgressDialog mProgress = null;
	private UserDbApi mChangePrimaryApi = null;
	private ProgressDialog mProgressDelete = null;
	private UserDbApi mDeleteEmailApi = null;
	/**
	 * Shared between loadView and the spinner listeners so they can read item positions and the
	 * entry count.
	 */
	ArrayAdapter<String> mSpinnerAdapter = null;

	protected HelpEventListener mListener = null;
	private ViewGroup mAlternatesGroup = null;
	
	/**
	 * Raised around the programmatic setSelection so onItemSelected ignores that selection while
	 * the flag is set.
	 */
	private boolean mLoading = false;
	
	public final static String TAG = "options_profile";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_options_manageemails, container,
				false);
		mCtx = getActivity();

		return v;
	}
	
	@Override public void onAttach(Activity activity) {
		try {
			mListener = (HelpEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement HelpEventListener");
		}
		super.onAttach(activity);
	}
	
	@Override public void onResume() {
		super.onResume();
		loadView(getView());
	}

	public void refresh() {
    	loadView(getView());
	}

	/**
	 * Does nothing when the fragment has no view; otherwise rebuilds the spinner and the
	 * alternates list from scratch, so calling it again does not duplicate rows.
	 */
	protected void loadView(View v) {
		if (v != null) {
			final Util.FVPreferences prefs = Util.readPreferences(mCtx);
			Spinner spinner = (Spinner) v.findViewById(R.id.primaryspinner);
			List<String> spinnerArrayList = new ArrayList<String>();

			List<String> alternatesList = new ArrayList<String>();
			if (prefs.mAlternateEmails != null) {
				// Alternates are stored as one string joined by ", ", and empty pieces are
				// dropped; for example "b@x, a@x" gives [b@x, a@x], sorted to [a@x, b@x].
				String[] alternateEmails = prefs.mAlternateEmails.split(", ");
				for (int i=0; i<alternateEmails.length; i++) {
					if (!alternateEmails[i].equals(""))
						alternatesList.add(alternateEmails[i]);
				}
				// The spinner list is copied before alternatesList is sorted, but it is sorted
				// itself after the primary is added, so both end up in alphabetical order.
				spinnerArrayList.addAll(alternatesList);
				Collections.sort(alternatesList);
			}

			spinnerArrayList.add(prefs.mEmail);
			Collections.sort(spinnerArrayList);
			mSpinnerAdapter = new ArrayAdapter<String>(mCtx,
					R.layout.spinner_whitelarger, spinnerArrayList);
			mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_white_on_blue);
			spinner.setAdapter(mSpinnerAdapter);
			// Finds the primary's index after sorting; with alternates a@x and b@x and primary
			// c@x, the list is [a@x, b@x, c@x] and index 2 is selected.
			for (int i=0; i<spinnerArrayList.size(); i++) {
				String email = spinnerArrayList.get(i);
				if (email.equals(prefs.mEmail)) {
					mLoading = true;
					spinner.setSelection(i);
					mLoading = false;
					break;
				}
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
					if (!mLoading) {
						Bundle params = new Bundle();
						try {
							final String spinnerSelection = mSpinnerAdapter.getItem(position);
							final Util.FVPreferences prefs = Util.readPreferences(mCtx);
							// Choosing the address that is already primary sends nothing, which
							// also covers the spinner's own initial selection callback.
							if (!spinnerSelection.equals(prefs.mEmail)) {
								params.putString("EmailAddress", spinnerSelection);
								initProgress();
								mChangePrimaryApi = new UserDbApi(mCtx, mHandler,
										9, params);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			spinner.setOnTouchListener(new View.OnTouchListener() {
				@Override public boolean onTouch(View v, MotionEvent event) {
					// With only the primary listed there is nothing to switch to, so the touch is
					// consumed to keep the dropdown closed; the dialog appears on ACTION_DOWN
					// only, once per gesture.
					if (mSpinnerAdapter.getCount() == 1) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							Util.showInfoErrorDialog(getActivity(),
									"Add Alternate Email",
									"To choose a new primary email address, add an alternate email first.");
						}
						return true;
					}
					return false;
				}
	        });

			mAlternatesGroup = (ViewGroup) v.findViewById(R.id.alternates);
			mAlternatesGroup.removeAllViews();
			
			for (String alternate: alternatesList) {
				// Each row is inflated without a parent and added to mAlternatesGroup below, after
				// its text is set.
				View nextChild = LayoutInflater.from(mCtx).
							inflate(R.layout.alternateemaillistitem, null);
				nextChild.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						final Util.FVPreferences prefs = Util.readPreferences(mCtx);
						// Deletion proceeds only when the clicked row view is itself a TextView,
						// and its text is the address to delete.
						if (v instanceof TextView) {
							final TextView tv = (TextView) v;
							String emailToDelete = tv.getText().toString();
							if (!emailToDelete.equals("")) {
								if (prefs.mEmail.equals(emailToDelete)) {
									Util.showInfoErrorDialog(getActivity(), 
											"Primary Email",
											"Primary email address can't be deleted.");
								} else {
									boolean isFacebook = false;
									if (prefs.mFacebookEmails != null) {
										// Facebook emails are split on "," and trimmed, so "a@x,
										// b@x" and "a@x,b@x" both protect b@x from deletion.
										String[] facebookEmails = prefs.mFacebookEmails.split(",");
										for (int i=0; i<facebookEmails.length; i++) {
											if (facebookEmails[i].trim().equals(emailToDelete)) {
												Util.showInfoErrorDialog(getActivity(), 
														"Facebook Email",
														"Facebook email address can't be deleted.");
												isFacebook = true;
												break;
											}
										}
									}
									if (!isFacebook) {
										Intent dlg = new Intent(mCtx, ModalDialog.class);
										dlg.putExtra("title", "Delete email?");
										dlg.putExtra("message", "Would you like to delete "
												+ emailToDelete + "?");
										dlg.putExtra("button", "Delete");
										dlg.putExtra("button2", "Cancel");
										dlg.putExtra("email", emailToDelete);
										// The address is passed as the "email" extra, and
										// onActivityResult reads it back from the returned Intent.
										startActivityForResult(dlg, 0);
									}
								}
							}
						}
					}
				});
				TextView tv = (TextView) nextChild.findViewById(android.R.id.text1);
				tv.setText(alternate);
				tv.setTextColor(getResources().getColor(R.color.white));
				mAlternatesGroup.addView(nextChild);
			}

			View addAlternateButton = v.findViewById(R.id.addalternateemail);
			addAlternateButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					mListener.onHelpItemSelected(35, "", 0);
				}
			});
		}
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) { // deleting email
			// Depends on the ModalDialog result carrying the "email" extra that was put into the
			// request.
			String email = data.getStringExtra("email");

			final Bundle params = new Bundle();
			params.putString("EmailAddress", email);
			initProgressDelete(email);
			mDeleteEmailApi = new UserDbApi(mCtx, mDeleteHandler,
					10, params);

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initProgress() {
		mProgress = ProgressDialog.show(mCtx, "",
				"Changing primary email address", true, true, new DialogInterface.OnCancelListener() {
					// make it cancelable
					@Override
					public void onCancel(DialogInterface dialog) {
						// Stops the primary-change request only while it is still running;
						// mHandler then sees it as cancelled.
						if (mChangePrimaryApi != null && mChangePrimaryApi.isRunning()) 
							mChangePrimaryApi.stop();
					}
				});
	}

	private void initProgressDelete(String email) {
		mProgressDelete = ProgressDialog.show(mCtx, "",
				"Deleting " + email, true, true, new DialogInterface.OnCancelListener() {
					// make it cancelable
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mDeleteEmailApi != null && mDeleteEmailApi.isRunning()) 
							mDeleteEmailApi.stop();
					}
				});
	}

	/**
	 * Handles only what 9 replies; success requires arg1 of 1, no cancellation and a true
	 * "Success" field in the JSON.
	 */
	private Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			if (mProgress != null) {
				if (mProgress.isShowing()) {
					mProgress.dismiss();
					mProgress = null;
				}
			}
			
			if (msg.what == 9) {
				UserDbApi api = (UserDbApi) msg.obj;

				boolean success = false;
				if (msg.arg1 == 1 && !api.isCancelled()) {
					try {
						final JSONObject obj = new JSONObject(api.getResponse());
						success = obj.getBoolean("Success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (success) {
					Util.showInfoErrorDialog(getActivity(), "Primary Email Changed",
							"You have successfully changed your primary email.");
					// The view is reloaded on success and on failure alike, so the spinner returns
					// to whatever primary the preferences now hold.
					loadView(getView());
				} else {
					Util.showInfoErrorDialog(getActivity(), "Unable to Change Primary Email",
							"Your primary email address could not be changed.");
					loadView(getView());
				}
			}
		}
	};
	
	private Handler mDeleteHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			if (mProgressDelete != null) {
				if (mProgressDelete.isShowing()) {
					mProgressDelete.dismiss();
					mProgressDelete = null;
				}
			}
			
			if (msg.what == 10) {
				UserDbApi api = (UserDbApi) msg.obj;

				boolean success = false;
				if (msg.arg1 == 1 && !api.isCancelled()) {
					try {
						final JSONObject obj = new JSONObject(api.getResponse());
						success = obj.getBoolean("Success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The address comes from the request's own params, so the message names exactly
				// the address that was sent.
				String email = api.getParams().getString("EmailAddress");
				if (success) {
					Util.showInfoErrorDialog(getActivity(), "Email address deleted",
							"You have successfully deleted " + email + ".");
					// Only a successful delete reloads the list; after a failure the row stays as
					// it was.
					loadView(getView());
				} else {
					Util.showInfoErrorDialog(getActivity(), "Unable to Delete email",
							"Could not delete " + email + ".");
				}
			}
		}
	};
	
	@Override public void onDestroyView() {
		super.onDestroyView();
		getView();
	}

}
