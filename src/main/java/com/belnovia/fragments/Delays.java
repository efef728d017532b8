/*
 * Shows delay information for one airport code, taken from the launching intent or saved state, by
 * combining two delay downloads. A refresh, started from onCreateView, the refresh menu item or a
 * repeating timer, launches the FAA status query; its handler picks the matching airport and then
 * launches the second query, whose handler finishes the refresh, stores a summary and a time, and
 * redraws. Both handlers run on the main looper and share the fragment's fields with loadView,
 * which rebuilds labels, bars and visibility from those fields on each call. The fragment is
 * retained and saves the same fields to its instance state, so a recreated view can skip the
 * download.
 */
package com.belnovia.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.analytics.HitInfo;
import com.belnovia.common.BarParameters;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.delayxml.FaaDelayStatus;
import com.belnovia.delayxml.FaaDsAirport;
import com.belnovia.flightview.DelayQuery;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Delays extends BaseAppCompatFragment {
	private static String TAG = "Delays";
	private FlightViewDbHelper mDbHelper = null;

	private ProgressDialog mProgress = null;
	private DelayQuery mFaaDelayQuery = null;
	private DelayQuery mApdXmlQuery = null;
	private FaaDelayStatus mFaaDelayStatus = null;
	private FaaDsAirport mFaaDsAirport = null;
	private String mFaaDsUpdated = null;
	private AirportDelayResults mAirportDelayResults = null;
	private ApdAirport mApdAirport = null;
	private String mApdUpdated = null;
	private TextView mUpdatingText = null;
	private TextView mUpdatedLabelText = null;
	private TextView mUpdatedText = null;
	private AppCompatActivity mCtx = null;

	/**
	 * Null means the offline flag has not been read yet; onCreateView fills it only while it is
	 * null, so a retained instance keeps its current value.
	 */
	private Boolean mOffline = null;

	/**
	 * Starts true and is set true again before each query starts; only mApdHandler clears it, so
	 * loadView shows the bars as loading until the second query has answered.
	 */
	private boolean mRunning = true;

	private String mAirportCode = null;

	private TextView mFaaStatusText = null;
	private TextView mFaaDeparturesText = null;
	private TextView mFaaArrivalsText = null;

	private Timer mTimer = null;

	private Date mUpdated = null;

	/**
	 * First step of a refresh, run on the main thread when the FAA query reports back. A parsed
	 * status is kept and scanned for mAirportCode, ignoring case; a failed parse keeps the old
	 * status and airport. Either way the second query is started, so the APD handler always
	 * finishes the chain.
	 */
	public Handler mFaaHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (mFaaDelayQuery != null) {
				mOffline = mFaaDelayQuery.isOffline();
				FaaDelayStatus faaDelayStatus = mFaaDelayQuery
						.getFaaDelayStatus();
				if (faaDelayStatus != null) {
					mFaaDelayStatus = faaDelayStatus;
					Log.d(TAG, "Successfully parsed FAA Delay Status");
					// This redraw hides the updating label and rebuilds the view references, so
					// the three visibility lines after it show the label again while the second
					// query is still running. mFaaDsAirport and mFaaDsUpdated are set only after
					// this call, so the FAA section shows the new values on the redraw done by
					// mApdHandler.
					loadView(null);
					mFaaDsUpdated = Util.formatUpdatedBottomTime(
							mFaaDelayStatus.getNationalStatus().getUpdated(),
							mCtx);
					mUpdatingText.setVisibility(View.VISIBLE);
					mUpdatedLabelText.setVisibility(View.GONE);
					mUpdatedText.setVisibility(View.GONE);
					Vector<FaaDsAirport> airports = mFaaDelayStatus
							.getAirports();
					FaaDsAirport airport;
					for (int i = 0; i < airports.size(); i++) {
						airport = airports.get(i);
						if (airport.getCode().compareToIgnoreCase(mAirportCode) == 0) {
							// found airport
							mFaaDsAirport = airport;
							// Setting the index to the size ends the loop at the first match; a
							// later airport with the same code is ignored.
							i = airports.size();
						}
					}

				}
				mRunning = true;
				// The second query is created only here, so the two downloads run one after the
				// other, never side by side.
				mApdXmlQuery = new DelayQuery(mCtx, 3, mApdHandler);
			} else {
				// Dismiss the progress bar if it's showing
				if (mProgress != null && mProgress.isShowing()) {
					try {
						mProgress.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mProgress = null;
				}
			}
		}
	};
	/**
	 * Last step of a refresh: clears the running flag, closes the progress dialog and, if results
	 * were parsed, stores a summary and picks this airport's entry. The updated time is stamped
	 * even when parsing failed, so the footer shows the time of the attempt.
	 */
	public Handler mApdHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mRunning = false;
			// Dismiss the progress bar if it's showing
			if (mProgress != null && mProgress.isShowing()) {
				try {
					mProgress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mProgress = null;
			}
			if (mApdXmlQuery != null) {
				mOffline = mApdXmlQuery.isOffline();
				AirportDelayResults airportDelayResults = mApdXmlQuery
						.getAirportDelayResults();
				if (airportDelayResults != null) {
					mAirportDelayResults = airportDelayResults;

					Iterator<ApdAirport> airportsIt = mAirportDelayResults
							.getAirports().iterator();
					// Each code is prefixed with a bar, so airports ABC and DEF give "|ABC|DEF",
					// and an empty list stores an empty string.
					String airportCodes = "";
					ApdAirport airport;
					while (airportsIt.hasNext()) {
						airport = airportsIt.next();
						airportCodes = airportCodes + "|"
								+ airport.getAirportCode();
					}
					Util.setAirportDelaySummary(mCtx, airportCodes);
					Util.setAirportDelayDate(mCtx, new Date());

					mApdUpdated = Util.formatUpdatedBottomTime(
							mAirportDelayResults.getUpdated(), mCtx);
					Vector<ApdAirport> airports = mAirportDelayResults
							.getAirports();
					for (int i = 0; i < airports.size(); i++) {
						airport = airports.get(i);
						if (airport.getAirportCode().compareToIgnoreCase(
								mAirportCode) == 0) {
							// found airport
							mApdAirport = airport;
							// Same early exit as in mFaaHandler: the first airport whose code
							// matches wins.
							i = airports.size();
						}
					}

				}
			}

			mUpdatingText.setVisibility(View.GONE);
			mUpdatedLabelText.setVisibility(View.VISIBLE);
			mUpdatedText.setVisibility(View.VISIBLE);
			mUpdated = new Date();
			mUpdatedText.setText(Util.formatUpdatedBottomTime(mUpdated, mCtx));

			loadView(null);
		}
	};
	private Menu mMenu = null;
	private SubMenu mSubMenu = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstance) {
		Log.d(TAG, "onCreateView() called");

		// Save required resources
		mCtx = (AppCompatActivity) getActivity();
		// Retaining the fragment keeps the fields across configuration changes; onCreateView then
		// runs again on the kept instance and only fills gaps.
		setRetainInstance(true);

		// Inflate the layout to get the view ID for use in references below
		View overallView = (View) inflater.inflate(R.layout.delays, container, false);
		setHasOptionsMenu(true);

		Bundle bundle = null;
		if (mCtx.getIntent() != null) {
			bundle = mCtx.getIntent().getExtras();
		}

		// Saved state is read after the intent extras, so it takes precedence. Bundle.getBoolean
		// returns false for a missing key, so the flag is no longer null once either bundle
		// exists; the last check covers the case with neither.
		if (mOffline == null) {
			if (bundle != null) {
				mOffline = bundle.getBoolean("offline");
			}
			if (savedInstance != null) {
				mOffline = savedInstance.getBoolean("offline");
			}

			if (mOffline == null)
				mOffline = false;
		}

		if (bundle != null) {
			mAirportCode = bundle.getString("code");
			if (bundle.containsKey("updated")) {
				mUpdated = new Date();
				mUpdated.setTime(bundle.getLong("updated"));
			}
			if (bundle.containsKey("faadsupdated")) {
				mFaaDsUpdated = bundle.getString("faadsupdated");
			}
			if (bundle.containsKey("apdupdated")) {
				mApdUpdated = bundle.getString("apdupdated");
			}
			if (bundle.containsKey("faadsairport")) {
				mFaaDsAirport = bundle.getParcelable("faadsairport");
			}
			if (bundle.containsKey("apdairport")) {
				mApdAirport = bundle.getParcelable("apdairport");
			}
		}

		// Saved state overrides the intent values. The code and both time strings are read without
		// a key check, so a missing key leaves them null.
		if (savedInstance != null) {

			mAirportCode = savedInstance.getString("code");
			mFaaDsUpdated = savedInstance.getString("faadsupdated");
			mApdUpdated = savedInstance.getString("apdupdated");
			if (savedInstance.containsKey("updated")) {
				mUpdated = new Date();
				mUpdated.setTime(savedInstance.getLong("updated"));
			}
			if (savedInstance != null) {
				if (savedInstance.containsKey("faadsairport")) {
					mFaaDsAirport = savedInstance.getParcelable("faadsairport");
				}
				if (savedInstance.containsKey("apdairport")) {
					mApdAirport = savedInstance.getParcelable("apdairport");
				}
			}
		}

		mDbHelper = new FlightViewDbHelper(mCtx);
		mDbHelper.open();

		// Populate the inflated view
		loadView(overallView);

		// A download starts only when one of the two airport entries is still missing, from the
		// extras, saved state or the retained instance.
		if (mFaaDsAirport == null || mApdAirport == null) {
			refreshDelays(false);
		}

		return overallView;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Destroy any open connections that may have already been created with
	 * external data sources (e.g., databases).
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}

		cleanup();
	}

	/**
	 * Retreive the airport and delay data and assign that data to their
	 * representative UI elements for display (e.g., the arrival and
	 * departure delay bars.)
	 */
	private void loadView(View inflatedView) {		
		// Every piece of UI state is derived from the fields, so this is safe to call repeatedly.
		// It also re-binds the updating and updated label fields that the handlers and
		// refreshDelays use, so it must run once before either of them.
		String airportName = null;
		Util.displayControlMessages(mCtx);
		if (inflatedView == null) {
			inflatedView = getView();
		}
		// No view yet, or the view is gone: skip rather than touch missing widgets.
		if (inflatedView == null) {
			return;
		}
		TextView airportNameText = (TextView) inflatedView
				.findViewById(R.id.airportname);
		AirportDbHelper db = new AirportDbHelper(mCtx);
		db.open();
		airportName = db.fetchAirportName(mAirportCode);
		db.close();
		// Falls back to the raw code when the airport database has no name, or an empty one, for
		// it.
		if (airportName == null || airportName.equals("")) {
			airportNameText.setText(mAirportCode);
		} else {
			airportNameText.setText(airportName);
		}

		// Position delay bars
		View graphsView = inflatedView.findViewById(R.id.delaygraphs);
		if (graphsView != null) {
			boolean faaRunning = false;
			if (mFaaDelayQuery != null) {
				faaRunning = mFaaDelayQuery.isRunning();
			}
			boolean apdRunning = false;
			if (mApdXmlQuery != null) {
				apdRunning = mApdXmlQuery.isRunning();
			}
			// The bars count as loading while either query is running or the chain has not reached
			// mApdHandler.
			apdRunning = mRunning || faaRunning || apdRunning;
			BarParameters.setupDelaysBars(graphsView, mApdAirport, mApdUpdated,
					apdRunning);
		}

		TextView faaDelaysAsOfText = (TextView) inflatedView
				.findViewById(R.id.faadelays_asof);
		View faaDelaysView = inflatedView.findViewById(R.id.faadelays);
		View faaDelaysGroupBox = inflatedView.findViewById(R.id.faadelays_group);
		mFaaStatusText = (TextView) inflatedView.findViewById(R.id.faastatus);
		mFaaDeparturesText = (TextView) inflatedView
				.findViewById(R.id.faadepartures);
		mFaaArrivalsText = (TextView) inflatedView.findViewById(R.id.faaarrivals);

		// Without a matching FAA entry the whole FAA section is hidden.
		if (mFaaDsAirport == null) {
			faaDelaysView.setVisibility(View.GONE);
			faaDelaysGroupBox.setVisibility(View.GONE);
			faaDelaysAsOfText.setVisibility(View.GONE);
			faaDelaysAsOfText.setText(getString(R.string.unavailable));
		} else {
			faaDelaysView.setVisibility(View.VISIBLE);
			faaDelaysGroupBox.setVisibility(View.VISIBLE);
			String faaStatus = mFaaDsAirport.getStatus();
			// Status matching ignores case; a status outside these values keeps whatever text
			// color the view already had.
			if (faaStatus.equalsIgnoreCase("CLOSED")) {
				mFaaStatusText.setTextColor(getResources().getColor(
						R.color.faa_closed));
			} else if (faaStatus.equalsIgnoreCase("ADVISORY")) {
				mFaaStatusText.setTextColor(getResources().getColor(
						R.color.faa_advisory));
			} else if (faaStatus.equalsIgnoreCase("NORMAL")) {
				mFaaStatusText.setTextColor(getResources().getColor(
						R.color.faa_normal));
			} else if (faaStatus.equalsIgnoreCase("MINOR")
					|| faaStatus.equalsIgnoreCase("MINOR DELAY")
					|| faaStatus.equalsIgnoreCase("MINOR DELAYS")) {
				mFaaStatusText.setTextColor(getResources().getColor(
						R.color.faa_minordelays));
			} else if (faaStatus.equalsIgnoreCase("MAJOR")
					|| faaStatus.equalsIgnoreCase("MAJOR DELAY")
					|| faaStatus.equalsIgnoreCase("MAJOR DELAYS")) {
				mFaaStatusText.setTextColor(getResources().getColor(
						R.color.faa_majordelays));
			}

			mFaaStatusText.setText(faaStatus);

			TextView faaAdvisoryText = (TextView) inflatedView
					.findViewById(R.id.advisory);

			// Show the advisory if there is one
			if (mFaaDsAirport.getAdvisory() != null
					&& !mFaaDsAirport.getAdvisory().equals("")) {
				faaAdvisoryText.setVisibility(View.VISIBLE);
				faaAdvisoryText.setText(mFaaDsAirport.getAdvisory());
			} else {
				faaAdvisoryText.setVisibility(View.GONE);
			}

			mFaaDeparturesText.setText(mFaaDsAirport.getDepartureDelay());
			mFaaArrivalsText.setText(mFaaDsAirport.getArrivalDelay());

			faaDelaysAsOfText.setVisibility(View.VISIBLE);
			faaDelaysAsOfText.setText("As of: " + mFaaDsUpdated);
		}

		mUpdatingText = (TextView) inflatedView.findViewById(R.id.updating);
		mUpdatingText.setVisibility(View.GONE);
		mUpdatedLabelText = (TextView) inflatedView.findViewById(R.id.updatedlabel);
		mUpdatedText = (TextView) inflatedView.findViewById(R.id.updated);
		if (mUpdated != null) {
			mUpdatedLabelText.setVisibility(View.VISIBLE);
			mUpdatedText.setVisibility(View.VISIBLE);
			mUpdatedText.setText(Util.formatUpdatedBottomTime(mUpdated, mCtx));
		} else {
			mUpdatedLabelText.setVisibility(View.GONE);
			mUpdatedText.setVisibility(View.GONE);
		}

		// Offline replaces the updated label with the offline text in red and blanks the time
		// beside it.
		if (mOffline) {
			mUpdatedLabelText.setText(R.string.offline);
			mUpdatedLabelText.setTextColor(getResources().getColor(
					R.color.fv_red));
			mUpdatedText.setText("");
		} else {
			mUpdatedLabelText.setText(R.string.updated_colon);
			mUpdatedLabelText.setTextColor(getResources().getColor(
					R.color.headerTextColor));
		}
		getDfpTargetingParameters();
	}

	/**
	 * Create/start the Timer class used to update the delays shown in this
	 * fragment every 10 minutes (600,000 ms).
	 */
	private void createTimer() {
		Log.i(TAG, "create timer - begin");
		// The null check keeps repeated resumes from stacking timers; onPause clears the field
		// through destroyTimer so the next resume creates a new one.
		if (mTimer == null) {
			mTimer = Util.createRefreshTimer(new DelaysTimerTask(), mUpdated,
					600000);
		}

		Log.i(TAG, "create timer - end");
	}

	/**
	 * Stop and destroy the Timer instance associated with this fragment.
	 */
	private void destroyTimer() {
		if (mTimer != null) {
			Log.i(TAG, "stopping timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	/**
	 * This method is called directly by the Timer class instatiated in the
	 * createTimer bound method.
	 */
	private class DelaysTimerTask extends TimerTask {
		@Override
		public void run() {
			refreshDelays(true);
		}
	}

	/**
	 * Starts the two-query chain. With updateInBackground false it shows the updating label and a
	 * cancellable progress dialog first. Nothing starts while the activity is finishing, so
	 * mRunning stays as it was.
	 */
	private void refreshDelays(boolean updateInBackground) {
		if (!updateInBackground) {
			mUpdatingText.setVisibility(View.VISIBLE);
			mUpdatedLabelText.setVisibility(View.GONE);
			mUpdatedText.setVisibility(View.GONE);
		}
		if (!mCtx.isFinishing()) {
			if (!updateInBackground) {
				mProgress = ProgressDialog.show(mCtx, "",
						"Downloading delays...", true, true,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismiss the progress bar if it's showing
								if (mProgress != null && mProgress.isShowing()) {
									try {
										mProgress.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
									mProgress = null;
								}
								// Cancelling only restores the labels; the query already started
								// keeps running and its handlers still update and redraw the view.
								mUpdatingText.setVisibility(View.GONE);
								mUpdatedLabelText.setVisibility(View.VISIBLE);
								mUpdatedText.setVisibility(View.VISIBLE);
							}
						});
			}

			// Set before the query starts so a redraw in between shows the bars as loading.
			mRunning = true;
			mFaaDelayQuery = new DelayQuery(mCtx, 2, mFaaHandler);
			// We will update the display once both queries have completed
		}
	}

	@Override
	public void onPause() {
		// The dialog is closed on pause so it is not left attached to a window that may go away; a
		// refresh still in progress will find the field null and skip dismissing.
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}

		// The timer only runs while the fragment is resumed; onResume creates it again.
		destroyTimer();

		super.onPause();
	}

	@Override
	public void onResume() {
		if (mAirportCode != null && !mAirportCode.equals("")) {
			mAdHelper.setAirportCode(mAirportCode);
		}

		createTimer();

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each value is stored under the key onCreateView reads back; null fields are left out.
		if (mOffline != null) {
			outState.putBoolean("offline", mOffline);
		}
		if (mAirportCode != null) {
			outState.putString("code", mAirportCode);
		}
		if (mFaaDsUpdated != null) {
			outState.putString("faadsupdated", mFaaDsUpdated);
		}
		if (mApdUpdated != null) {
			outState.putString("apdupdated", mApdUpdated);
		}
		if (mFaaDsAirport != null) {
			outState.putParcelable("faadsairport", mFaaDsAirport);
		}
		if (mApdAirport != null) {
			outState.putParcelable("apdairport", mApdAirport);
		}
		if (mUpdated != null) {
			outState.putLong("updated", mUpdated.getTime());
		}
	}

	/**
	 * Removes click listeners from the navigation views if the view still exists; each lookup may
	 * find no such view in this layout.
	 */
	protected void cleanup() {

		View view = getView();
		if (view == null) {
			return;
		}
		// Clear listeners on navigation elements
		View menu = view.findViewById(R.id.menu);
		if (menu != null) {
			menu.setOnClickListener(null);
		}

		View refresh = view.findViewById(R.id.refresh);
		if (refresh != null) {
			refresh.setOnClickListener(null);
		}

		View moreInfo = view.findViewById(R.id.moreinfo);
		if (moreInfo != null) {
			moreInfo.setOnClickListener(null);
		}
	}

	/**
	 * Builds a new map on each call; the same code is used for both the departure and arrival keys
	 * because the screen covers one airport.
	 */
	public Map<String, String> getDfpTargetingParameters() {
		Map<String, String> dfpTargetingParameters = 
				new HashMap<String, String>();
		dfpTargetingParameters.put("pageid", "APD");
		dfpTargetingParameters.put("depapt", mAirportCode);
		dfpTargetingParameters.put("arrapt", mAirportCode);
		return dfpTargetingParameters;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean bRet = false;
		if (id == R.id.menu_refresh) {
			refreshDelays(false);
			bRet = true;
		}
		// Only the refresh item is handled here; any other item goes to the superclass.
		return bRet ? bRet : super.onOptionsItemSelected(item);
	}
	

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_airport_delay);
	}

	@Override
	public HitInfo getAnalyticsHitInfo() {
		HitInfo hitInfo = new HitInfo();
		// One airport per screen, so it fills both the departure and the arrival fields.
		hitInfo.setDepartureAirportCode(mAirportCode);
		hitInfo.setArrivalAirportCode(mAirportCode);
		return hitInfo;
	}
}
