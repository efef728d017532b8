/*
 * Builds a share dialog for either one flight (set with setFlight) or one saved trip (set with
 * setTrip), and attaches each button to a way of sending its details. onCreateDialog inflates the
 * layout and calls loadView. loadView opens the FlightViewDbHelper kept in mDbHelper, loads the
 * trip cursor when no flight is set, and attaches the email, SMS, Twitter, LinkedIn, calendar and
 * Facebook handlers. Message text comes from emailFlightMessage, emailTripMessage or
 * shortFlightMessage, which look names up in the airline and airport databases. The flight or trip
 * must be set before the dialog is shown, and onDestroy closes the trip cursor and the helper.
 */
package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnovia.common.LinkedInUtil;
import com.belnovia.common.TwitterUtil;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.LinkedInPost;
import com.belnovia.flightview.R;
import com.belnovia.flightview.TwitterPost;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

import java.util.List;
import java.util.Map;

import twitter4j.auth.RequestToken;

public class ShareDialogFragment extends BaseDialogFragment {

	private final String TAG = "ShareDialogFragment";

	protected boolean isPostPending = false;
	private String mFacebookMessage;
	private String mFacebookCaption;

	/**
	 * The flight being shared. When it is set and has an airline code, loadView uses flight mode
	 * instead of mTripRowId and enables the SMS, Twitter and LinkedIn buttons.
	 */
	private UtilFlight mFlight = null;
	/**
	 * Row id of the trip to share. It is only used when mFlight or its airline is null, and the
	 * calendar button treats 0 the same as no trip.
	 */
	private Long mTripRowId = null;
	/**
	 * Cursor over the trip row, opened in loadView and closed in onDestroy. The email handler
	 * reads its "name" column for the subject.
	 */
	private Cursor mTrip = null;
	private Activity mCtx = null;
	private FlightViewDbHelper mDbHelper = null;
	/**
	 * Progress spinner shown while an auth task fetches a request token. initProgress creates it
	 * only when it is null, and destroyProgress clears it.
	 */
	ProgressDialog mProgress = null;

	public void setFlight(UtilFlight flight) {
		mFlight = flight;
	}

	public void setTrip(long rowid) {
		mTripRowId = rowid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Kept in a field because the click listeners and async tasks later use it for database
		// helpers, preferences and starting activities.
		mCtx = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

		LayoutInflater inflater = mCtx.getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_share, null);

		if (view != null) {
			loadView(view);

			builder.setView(view);

			// The back key cannot close the dialog, so the user leaves through Cancel or a share
			// button, and each of those dismisses it.
			builder.setCancelable(false);

			builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
		}

		return builder.create();
	}

	/**
	 * Fills the inflated layout and attaches every share handler. The database helper opened here
	 * stays open for emailTripMessage and is closed in onDestroy.
	 */
	protected void loadView(View view) {
		mDbHelper = new FlightViewDbHelper(mCtx);
		mDbHelper.open();

		TextView flightInfoView = view.findViewById(R.id.flightinfo);
		StringBuilder sb = new StringBuilder();

		// In flight mode the header reads "<airline name> <flight number>", otherwise it shows the
		// trip's name. For a null or empty trip cursor the dialog dismisses itself and the header
		// stays blank.
		if (mFlight != null && mFlight.mAirline != null) {
			AirlineDbHelper airlinedb = new AirlineDbHelper(mCtx);
			airlinedb.open();
			sb.append(airlinedb.fetchAirlineName(mFlight.mAirline));
			sb.append(" ");
			sb.append(mFlight.mFlightNumber);
			airlinedb.close();
		} else if (mTripRowId != null) {

			mTrip = mDbHelper.fetchTrip(mTripRowId);

			if (mTrip != null) {
				if (mTrip.getCount() > 0) {
					mTrip.moveToFirst();
					sb.append(mTrip.getString(mTrip.getColumnIndexOrThrow("name")));
				} else {
					dismiss();
				}
			} else {
				dismiss();
			}
		}

		flightInfoView.setText(sb.toString());
		// set up the email view
		View emailView = view.findViewById(R.id.email);
		// A null result means no email handler is installed, so the button is hidden.
		ResolveInfo emailinfo = Util.getEmailInfo(mCtx);

		// if email is setup on phone, show email button
		if (emailinfo != null) {
			emailView.setVisibility(View.VISIBLE);

			emailView.setOnClickListener(v -> {

				final Intent tintent = new Intent(android.content.Intent.ACTION_SEND);
				tintent.setType("text/plain");

				// build the message subject
				if (mFlight != null && mFlight.mAirline != null) {
					// The subject joins the airline name, the flight number and the route. For
					// example, departure "BOS" and arrival "SFO" end the subject with "BOS-SFO".
					AirlineDbHelper airlinedb = new AirlineDbHelper(mCtx);
					airlinedb.open();
					String flightname = airlinedb.fetchAirlineName(mFlight.mAirline) + " " + mFlight.mFlightNumber;
					airlinedb.close();

					tintent.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						"My flight details for: " + flightname + " " + mFlight.mDepartAirport + "-" + mFlight.mArriveAirport
					);

					tintent.putExtra(android.content.Intent.EXTRA_TEXT, emailFlightMessage());
				} else {
					// In trip mode the subject takes the name from mTrip, the cursor that loadView
					// moved to its first row.
					StringBuilder sbMail = new StringBuilder();

					sbMail.append("Trip Status from flightview");
					if (Util.isElite(mCtx)) {
						sbMail.append(" Elite");
					}
					sbMail.append(": My itinerary for ");
					sbMail.append(mTrip.getString(mTrip.getColumnIndexOrThrow("name")));
					tintent.putExtra(Intent.EXTRA_SUBJECT, sbMail.toString());
					tintent.putExtra(Intent.EXTRA_TEXT, emailTripMessage());
				}

				// The dialog is dismissed before the chooser starts so it does not stay over the
				// email app.
				dismiss();
				startActivityForResult(Intent.createChooser(tintent, "Send email"), ACTIVITY_STATUS);
			});
		} else {
			emailView.setVisibility(View.GONE);
		}

		View smsView = view.findViewById(R.id.sms);
		View twitterView = view.findViewById(R.id.twitter);
		View linkedinView = view.findViewById(R.id.linkedin);

		// These three channels send shortFlightMessage, which needs a flight, so a trip is offered
		// only email, calendar and Facebook.
		if (mFlight == null || mFlight.mAirline == null) {
			// not sharing a flight, so can't share from SMS, twitter or LinkedIn
			smsView.setVisibility(View.GONE);
			twitterView.setVisibility(View.GONE);
			linkedinView.setVisibility(View.GONE);
		} else {
			// determine if there is an app on this phone that handles SMS messages
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The probe uses the same intent type as the click handler sends, so the button
			// appears only when resolveActivity finds a default handler.
			intent.setType("vnd.android-dir/mms-sms");

			int flag = PackageManager.MATCH_DEFAULT_ONLY;

			ResolveInfo resinfo = mCtx.getPackageManager().resolveActivity(intent, flag);

			// if there is no app that handles SMS messages, remove the sms button
			if (resinfo == null) {
				smsView.setVisibility(View.GONE);
			} else {
				smsView.setVisibility(View.VISIBLE);
				smsView.setOnClickListener(v -> {
					if (mFlight != null && mFlight.mAirline != null) {
						Intent intent1 = new Intent(Intent.ACTION_VIEW);
						intent1.setType("vnd.android-dir/mms-sms");
						intent1.putExtra("sms_body", shortFlightMessage());

						try {
							dismiss();
							startActivityForResult(intent1, ACTIVITY_STATUS);
						} catch (ActivityNotFoundException anfe) {
							Log.d("Share", "Unable to find native SMS activity");
						}
					}
				});
			}

			twitterView.setOnClickListener(v -> {
				if (mFlight != null && mFlight.mAirline != null) {
					// The login flag is stored in the default shared preferences. While it is
					// false, the task below fetches a request token and opens the browser instead
					// of the posting screen.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx.getApplicationContext());
					boolean twitterLoggedIn = prefs.getBoolean("twitterisloggedin", false);

					if (!twitterLoggedIn) {
						TwitterAuthenticateTask task = new TwitterAuthenticateTask();
						task.execute();

						// The spinner is shown right after execute. onPostExecute runs later on
						// the main thread, so it still finds mProgress set and dismisses it.
						initProgress("Authenticating to Twitter");
					} else {
						final Intent intent1 = new Intent(v.getContext(), TwitterPost.class);

						intent1.putExtra("message", shortFlightMessage());
						startActivityForResult(intent1, ACTIVITY_STATUS);
					}
					// Runs in both branches. The task keeps a reference to this fragment and uses
					// mCtx after the dialog has closed.
					dismiss();
				}
			});

			linkedinView.setOnClickListener(v -> {
				if (mFlight != null && mFlight.mAirline != null) {
					// Follows the same flow as Twitter, keyed on "linkedinisloggedin" and posting
					// through LinkedInPost.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx.getApplicationContext());
					boolean linkedinLoggedIn = prefs.getBoolean("linkedinisloggedin", false);

					if (!linkedinLoggedIn) {
						LinkedInAuthenticateTask linkedintask = new LinkedInAuthenticateTask();
						linkedintask.execute();

						initProgress("Authenticating to LinkedIn");
					} else {
						final Intent intent1 = new Intent(v.getContext(), LinkedInPost.class);
						intent1.putExtra("message", shortFlightMessage());
						startActivityForResult(intent1, ACTIVITY_STATUS);
					}

					dismiss();
				}
			});
		}

		// Passes the flight or the trip to a CalendarShareDialogFragment. The two checks are
		// independent, so with both a flight and a nonzero trip set, two calendar dialogs are
		// shown.
		view.findViewById(R.id.calendar).setOnClickListener(v -> {
			if (mFlight != null) {
				CalendarShareDialogFragment calshare = new CalendarShareDialogFragment();
				calshare.setFlight(mFlight);
				calshare.show(getFragmentManager(), "flight_calendar_share");
			}

			if (mTripRowId != null && mTripRowId != 0) {
				CalendarShareDialogFragment calshare = new CalendarShareDialogFragment();
				calshare.setTrip(mTripRowId);
				calshare.show(getFragmentManager(), "trip_calendar_share");
			}

			dismiss();
		});

		// Set up the wrapper for the Facebook button
		View facebookView = view.findViewById(R.id.facebook);

		// Attach the listener to the Facebook button
		if (facebookView != null) {
			// handleFacebookPostClick has an empty body in this class, so the button does nothing
			// unless a subclass overrides it.
			facebookView.setOnClickListener(v -> handleFacebookPostClick());
		}
	}

	/**
	 * Empty here; a subclass can override it to react to the Facebook button.
	 */
	protected void handleFacebookPostClick() {
	}

	protected void postToFacebook() {
	}

	/**
	 * Builds the long plain-text email body for mFlight. It writes a header and the status, then
	 * the departure and arrival blocks, adding divert and recover sections when the status names
	 * them. It ends with terminal, baggage and in-flight figures, then a footer.
	 */
	private String emailFlightMessage() {

		AirlineDbHelper airlinedb = new AirlineDbHelper(mCtx);
		airlinedb.open();
		String flightname = airlinedb.fetchAirlineName(mFlight.mAirline) + " " + mFlight.mFlightNumber;
		airlinedb.close();

		AirportDbHelper airportdb = new AirportDbHelper(mCtx);
		airportdb.open();

		StringBuilder sbMail = new StringBuilder("");

		// build the message
		sbMail.append("Here's a status update for my flight, ");
		sbMail.append(flightname);
		sbMail.append(", sent from my flightview");
		if (Util.isElite(mCtx)) {
			sbMail.append(" Elite");
		}
		sbMail.append(" Android App.");
		sbMail.append("  Check updates for it and track it on a map at https://www.planetrack.example");
		sbMail.append("\n\n");
		sbMail.append(flightname);
		sbMail.append("\n");
		sbMail.append("Status: ");
		sbMail.append(mFlight.mFlightStatus);
		sbMail.append("\n\n");

		sbMail.append("Departure: ");
		sbMail.append(airportdb.fetchAirportName(mFlight.mDepartAirport));
		sbMail.append("\n");
		sbMail.append("Scheduled: ");
		sbMail.append(mFlight.mSchedDepart);
		sbMail.append("\n");

		// Each ALL* pair is two newline-joined strings read in parallel. For example, labels
		// "Estimated:\nActual:" with data "10:05\n10:12" give the lines "Estimated: 10:05" and
		// "Actual: 10:12". The pair is skipped when the counts differ, which keeps labels from
		// being matched to the wrong data.
		if (mFlight.mAllDepartLabels != null
				&& !mFlight.mAllDepartLabels.equals("")
				&& mFlight.mAllDepartData != null
				&& !mFlight.mAllDepartData.equals("")) {
			// the database columns ALL* separates all fields with a newline character
			String[] labels = mFlight.mAllDepartLabels.split("\n");
			String[] data = mFlight.mAllDepartData.split("\n");

			if (labels.length == data.length) {
				for (int i = 0; i < labels.length; i++) {
					sbMail.append(labels[i]);
					sbMail.append(" ");
					sbMail.append(data[i]);
					sbMail.append("\n");
				}
			}
		}

		if (mFlight.mDepartTermGate != null
				&& !mFlight.mDepartTermGate.equals("")) {
			sbMail.append("Terminal-Gate: ");
			sbMail.append(mFlight.mDepartTermGate);
			sbMail.append("\n");
		}

		sbMail.append("\n");

		sbMail.append("Arrival: ");
		sbMail.append(airportdb.fetchAirportName(mFlight.mArriveAirport));
		sbMail.append("\n");
		sbMail.append("Scheduled: ");
		sbMail.append(mFlight.mSchedArrive);
		sbMail.append("\n");

		// this is a diverted flight - we need to list the diverted arrival info only,
		// not the departed-from info
		if (mFlight.mFlightStatus.contains("Diverted") || mFlight.mFlightStatus.contains("Recovered")) {
			sbMail.append("Diverted To: ");
			sbMail.append(airportdb.fetchAirportName(mFlight.mDivertAirport));
			sbMail.append("\n");

			if (mFlight.mAllDivertLabels != null
					&& !mFlight.mAllDivertLabels.equals("")
					&& mFlight.mAllDivertData != null
					&& !mFlight.mAllDivertData.equals("")) {
				// the database columns ALL* separates all fields with a newline character
				String[] labels = mFlight.mAllDivertLabels.split("\n");
				String[] data = mFlight.mAllDivertData.split("\n");

				if (labels.length == data.length) {
					for (int i = 0; i < labels.length; i++) {
						sbMail.append(labels[i]);
						sbMail.append(" ");
						sbMail.append(data[i]);
						sbMail.append("\n");
					}
				}
			}

			sbMail.append("\n");
		}

		// if this is a recovered flight (cancelled originally, but was rescheduled into a new record)
		// we display its arrival from the divert airport, but its departure from the recover airport
		if (mFlight.mFlightStatus.contains("Recovered")) {

			// For a recovered flight, the arrival airport is printed again after the recover block
			// so that the last leg ends at the destination.
			sbMail.append("Diversion Departure: ");
			sbMail.append(airportdb.fetchAirportName(mFlight.mRecoverAirport));
			sbMail.append("\n");

			if (mFlight.mAllRecoverLabels != null
					&& !mFlight.mAllRecoverLabels.equals("")
					&& mFlight.mAllRecoverData != null
					&& !mFlight.mAllRecoverData.equals("")) {
				// the database columns ALL* separates all fields with a newline character
				String[] labels = mFlight.mAllRecoverLabels.split("\n");
				String[] data = mFlight.mAllRecoverData.split("\n");

				if (labels.length == data.length) {
					for (int i = 0; i < labels.length; i++) {
						sbMail.append(labels[i]);
						sbMail.append(" ");
						sbMail.append(data[i]);
						sbMail.append("\n");
					}
				}
			}

			sbMail.append("Arrival: ");
			sbMail.append(airportdb.fetchAirportName(mFlight.mArriveAirport));
			sbMail.append("\n");
		}

		// Closed here because the sections that follow print only fields of mFlight and need no
		// airport names.
		airportdb.close();

		// format the labels*data fields for arrival if it is not null
		if (mFlight.mAllArriveLabels != null
				&& !mFlight.mAllArriveLabels.equals("")
				&& mFlight.mAllArriveData != null
				&& !mFlight.mAllArriveData.equals("")) {
			// the database columns ALL* separates all fields with a newline character
			String[] labels = mFlight.mAllArriveLabels.split("\n");
			String[] data = mFlight.mAllArriveData.split("\n");

			if (labels.length == data.length) {
				for (int i = 0; i < labels.length; i++) {
					sbMail.append(labels[i]);
					sbMail.append(" ");
					sbMail.append(data[i]);
					sbMail.append("\n");
				}
			}
		}

		if (mFlight.mArriveTermGate != null && !mFlight.mArriveTermGate.equals("")) {
			sbMail.append("Terminal-Gate: ");
			sbMail.append(mFlight.mArriveTermGate);
			sbMail.append("\n");
		}

		if (mFlight.mBaggage != null && !mFlight.mBaggage.equals("")) {
			sbMail.append("Baggage: ");
			sbMail.append(mFlight.mBaggage);
			sbMail.append("\n");
		}

		sbMail.append("\n");

		// The header is written when altitude or speed is non-empty, and each line appears only
		// for a non-empty value.
		if (!(mFlight.mSpeed == null ||
				mFlight.mSpeed.equals("")) ||
				!(mFlight.mAltitude == null || mFlight.mAltitude.equals(""))) {

			sbMail.append("In-flight Details: ");
			sbMail.append("\n");

			if (!(mFlight.mAltitude == null || mFlight.mAltitude.equals(""))) {
				sbMail.append("Altitude: ");
				sbMail.append(mFlight.mAltitude);
				sbMail.append("\n");
			}
			if (!(mFlight.mSpeed == null || mFlight.mSpeed.equals(""))) {
				sbMail.append("Speed: ");
				sbMail.append(mFlight.mSpeed);
				sbMail.append("\n");
			}
			sbMail.append("\n");
		}

		sbMail.append("Sent from my flightview");
		if (Util.isElite(mCtx)) {
			sbMail.append(" Elite");
		}
		sbMail.append(" App for Android.");
		sbMail.append("\n\n");
		sbMail.append("Learn more about flightview's Mobile Apps"
				+ " and download the one for your mobile device at https://www.planetrack.example");

		return sbMail.toString();
	}

	/**
	 * Builds the trip email body from mDbHelper.fetchFlightsInTrip, one block per flight map keyed
	 * by column names. A null list produces only the header and footer.
	 */
	private String emailTripMessage() {

		StringBuilder sbMail = new StringBuilder();

		sbMail.append("Here's a copy of my itinerary sent from my flightview");
		if (Util.isElite(mCtx)) {
			sbMail.append(" Elite");
		}
		sbMail.append(" Android App.");
		sbMail.append("  Check the status of my flights and track them on a map at: https://www.planetrack.example");
		sbMail.append("\n");
		sbMail.append("\nFLIGHTS");
		sbMail.append("\n\n");

		// need to fetch the details for each flight (row)
		List<Map<String, String>> rows = mDbHelper.fetchFlightsInTrip(mTripRowId);

		if (rows != null) {
			for (int i = 0; i < rows.size(); ++i) {
				Map<String, String> flight = rows.get(i);

				// use the airline code to get the airline name
				String accode = flight.get("airline");

				// New airline and airport helpers are opened and closed for every row.
				AirlineDbHelper airlinedb = new AirlineDbHelper(mCtx);
				airlinedb.open();
				String airlinename = airlinedb.fetchAirlineName(accode);
				sbMail.append(airlinename);
				sbMail.append(" ");
				String flightno = flight.get("flightnumber");
				sbMail.append(flightno);
				sbMail.append("\n");
				airlinedb.close();

				String status = flight.get("status");
				sbMail.append(getString(R.string.status_colon));
				sbMail.append(" ");
				sbMail.append(status);
				sbMail.append("\n");

				String departcode = flight.get("depart");
				AirportDbHelper airportdb = new AirportDbHelper(mCtx);
				airportdb.open();
				sbMail.append(getString(R.string.departure_colon));
				sbMail.append(" ");
				String airportname = airportdb.fetchAirportName(departcode);
				sbMail.append(airportname);
				sbMail.append("\n");

				// When "departlabel" is present, departure uses that label with "departdata".
				// Otherwise it falls back to "scheddepart" under the scheduled-departure string.
				// Arrival has no such fallback.
				String label = flight.get("departlabel");
				if (label == null) {
					sbMail.append(getString(R.string.scheduleddeparture_colon));
					sbMail.append(" ");
					String scheduled = flight.get("scheddepart");
					sbMail.append(scheduled);
					sbMail.append("\n");
				} else {
					sbMail.append(label);
					sbMail.append(" ");
					String scheduled = flight.get("departdata");
					sbMail.append(scheduled);
					sbMail.append("\n");
				}

				String arrivecode = flight.get("arrive");
				sbMail.append(getString(R.string.arrival_colon));
				sbMail.append(" ");
				airportname = airportdb.fetchAirportName(arrivecode);
				sbMail.append(airportname);
				sbMail.append("\n");
				airportdb.close();

				label = flight.get("arrivelabel");
				// Appended as-is, so a null label becomes the text "null" through
				// StringBuilder.append.
				sbMail.append(label);
				sbMail.append(" ");
				String scheduled = flight.get("arrivedata");
				sbMail.append(scheduled);
				sbMail.append("\n");

				sbMail.append("\n");
			}
		}

		sbMail.append("Sent from my flightview");
		if (Util.isElite(mCtx)) {
			sbMail.append(" Elite");
		}
		sbMail.append(" App for Android.");
		sbMail.append("\n\n");
		sbMail.append("Learn more about flightview's Mobile Apps"
				+ " and download the one for your mobile device"
				+ " at https://www.planetrack.example");
		sbMail.append(".");

		return sbMail.toString();
	}

	/**
	 * One-line text for SMS, Twitter and LinkedIn. The airline code and flight number are joined
	 * without a space, so "UA" and "123" give "UA123".
	 */
	private String shortFlightMessage() {
		StringBuilder sb = new StringBuilder("");
		sb.append("The status of my flight ");
		sb.append(mFlight.mAirline);
		sb.append(mFlight.mFlightNumber);
		sb.append(" is: ");
		sb.append(mFlight.mFlightStatus);
		sb.append(" - track it on www.planetrack.example. Sent from my flightview");
		if (Util.isElite(mCtx)) {
			sb.append(" Elite");
		}
		sb.append(" App.");

		return sb.toString();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The cursor is closed and cleared first. mDbHelper is set only in loadView, so this step
		// depends on the dialog having been created.
		if (mTrip != null) {
			mTrip.close();
			mTrip = null;
		}

		mDbHelper.close();
		mDbHelper = null;
	}

	/**
	 * Fetches a Twitter request token off the main thread. It then stores the short message in
	 * TwitterUtil for posting after login and opens the token's authentication URL in a browser.
	 */
	class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {
		@Override
		protected RequestToken doInBackground(String... params) {
			return TwitterUtil.getInstance().getRequestToken();
		}

		@Override
		protected void onPostExecute(RequestToken token) {
			destroyProgress();

			// save the message to post once authenticated
			TwitterUtil.getInstance().setSavedMessage(shortFlightMessage());

			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthenticationURL()));
			mCtx.startActivity(intent);
		}
	}

	/**
	 * LinkedIn version of the Twitter task: the message is stored in LinkedInUtil and the
	 * authorization URL is opened.
	 */
	class LinkedInAuthenticateTask extends AsyncTask<String, String, LinkedInRequestToken> {

		@Override
		protected LinkedInRequestToken doInBackground(String... params) {
			return LinkedInUtil.getInstance().getRequestToken();
		}

		@Override
		protected void onPostExecute(LinkedInRequestToken token) {
			destroyProgress();

			// save the message to post once authenticated
			LinkedInUtil.getInstance().setSavedMessage(shortFlightMessage());

			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthorizationUrl()));
			mCtx.startActivity(intent);
		}
	}

	/**
	 * Skipped while the activity is finishing. The last two flags make the spinner indeterminate
	 * and cancelable, and its cancel listener dismisses it.
	 */
	private void initProgress(String sMsg) {
		if (!mCtx.isFinishing()) {
			if (mProgress == null) {
				mProgress = ProgressDialog.show(
					mCtx,
					"",
					sMsg + "...",
					true,
					true,
					dialogInterface -> {
						dialogInterface.dismiss();
					}
				);
			}
		}
	}

	/**
	 * Dismisses the spinner only while it is still showing. Any exception from dismiss is printed
	 * and ignored, and the field is cleared.
	 */
	protected void destroyProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private static final String PUBLISH_PERMISSION = "publish_actions";
	/**
	 * Request code passed to every startActivityForResult call here; onActivityResult only
	 * forwards the result to super.
	 */
	private static final int ACTIVITY_STATUS = 0;
}
