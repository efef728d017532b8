package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovia.analytics.FAUtil;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.DelayQuery;
import com.belnovia.flightview.FIDSAirportQuery;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.flightview.Util;
import com.belnovia.fragments.CurrentWeather;

import java.util.Date;

/**
 * Dialog fragment for displaying airport navigation options
 *
 */
public class AirportNavigationDialogFragment extends BaseDialogFragment {

	private final String TAG = "AirportNavDlgFragment";

	private String			mAirportCode = null;
	private FIDSAirportQuery mQuery = null;
	protected DelayQuery	mSummaryQuery = null;
	protected int 			mCallingPage = 0;
	protected Activity		mCtx = null;
	protected boolean		mShowDelays = false;
	protected View 			mCustomView = null;
	/**
	 * Create new instance of dialog fragment for airport navigation options.
	 */
	public AirportNavigationDialogFragment() {
	}

	/**
	 * Set arguments used in the creation and operation of the airport navigation options.
	 * 
	 * @param airportCode Airport code to show options for.
	 * @param callingPage Page that opened the dialog.
	 */
	public void setArguments(String airportCode, int callingPage) {
		mAirportCode = airportCode;
		mCallingPage = callingPage;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This activity is captured once here. The handlers, database helpers and loadView all use
		// it.
		mCtx = getActivity();

		// Setup airport fids query to check to see if we need to free up query for detailed airport info
		// to check for weather to display based on day /night.
		String path = getString(R.string.fidsxml_url).replace("DEVICE",
				Util.getDeviceString())
				+ Util.getAppVersion(mCtx);
		// DEVICE in the configured URL is replaced with the device string, and the app version is
		// appended.
		Log.d(TAG, "FIDS: " + path.toString());
		// The FIDS result arrives on mFIDSHandler, which rebuilds the view when the query
		// succeeds.
		mQuery = new FIDSAirportQuery(mCtx, path, mFIDSHandler);

		// Setup delay summary to see if delays exist at airport and means needs to offer to navigate to delays.
		String delaysString = Util.getAirportDelaySummary(mCtx);
		Date delaysDate = Util.getAirportDelayDate(mCtx);
		Date timeNow = new Date();
		// The summary is refetched when it is missing, empty, or older than 24 * 60 * 60 * 1000 =
		// 86,400,000 ms. Because of short-circuiting, delaysDate is read only when a non-empty
		// summary exists.
		if (delaysString == null || delaysString.equals("") 
				|| (timeNow.getTime() - delaysDate.getTime()) > (24 * 60 * 60 * 1000)) {
			// Refresh the delay summary when it is missing or older than a day.
			mSummaryQuery = new DelayQuery(
					mCtx, 1, mDelaysHandler);			
		}
		
		// Set the text for the dialog based on parameters we were passed.
		if (mAirportCode != null) {
			// Codes are cut to their first three characters before matching and lookups. For
			// example, "BOSX" becomes "BOS".
			if (mAirportCode.length() > 3) {
				mAirportCode = mAirportCode.substring(0, 3);
			}
			// mShowDelays is first decided here, from the cached summary. A refreshed summary
			// recomputes it in mDelaysHandler.
			if (delaysString != null) {
				// The summary is a pipe-separated list of codes, for example "BOS|JFK|ORD". split
				// takes a regex, so the pipe must be escaped. The match ignores case.
				String[] delays = delaysString.split("\\|");
				for (int q = 0; q < delays.length; q++) {
					if (mAirportCode.equalsIgnoreCase(delays[q])) {
						mShowDelays = true;
						break;
					}
				}						
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.AlertDialogTheme);
		LayoutInflater inflater = mCtx.getLayoutInflater();
		mCustomView = inflater.inflate(R.layout.dialog_airportoptions, null);
		if (mCustomView != null) {

			loadView();

			builder.setView(mCustomView);
			builder.setCancelable(false);
			builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
		}
		return builder.create();
	}
	
	/**
	 * Retrieve name from airport code.
	 * 
	 * @param airport 3 letter airport code to look up name for
	 * @return Return name of airport code passed, empty string if unknown.
	 */
	protected String getAirportString(String airport) {
		// Lookup airport in database
		AirportDbHelper airportDb = new AirportDbHelper(mCtx);
		// The name starts empty, so a database error yields an empty name rather than null.
		String airportName = "";
		try {
			airportDb.open();
			airportName = airportDb.fetchAirportName(airport);
		} catch (SQLException e) {
			Log.e(TAG, "Error retrieving airport name", e);
		} finally {
			airportDb.close();
		}

		return airportName;
	}


	/**
	 * Handler for when the FIDS xml data is returned.
	 */
	private final Handler mFIDSHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (mQuery.getSuccess()) {
				// Setup and/or update view.
				loadView();
			}
		}
	};

	/**
	 * Handler for when the delay summary data is returned.
	 */
	private final Handler mDelaysHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only a String payload is treated as a result. It is cached with the current time, so
			// dialogs opened within the next 24 hours skip the refresh.
			if (msg.obj instanceof String) {
				String delays = (String)msg.obj;
				Util.setAirportDelaySummary(mCtx, delays);
				Date delaysDate = new Date();
				Util.setAirportDelayDate(mCtx, delaysDate);
				mShowDelays = false;
				if (mAirportCode != null) {
					for (String code : delays.split("\\|")) {
						if (mAirportCode.equalsIgnoreCase(code)) {
							mShowDelays = true;
							break;
						}
					}
				}
				// Setup and/or update view.
				loadView();
			}
		}
	};

	/**
	 * Initialize the view with the passed arguments
	 */
	private void loadView() {		
		// Set airport name/information
		TextView textView = (TextView)mCustomView.findViewById(R.id.airport);
		textView.setText(getAirportString(mAirportCode));
		FlightViewDbHelper flightViewDb = new FlightViewDbHelper(mCtx);
		flightViewDb.open();
		Cursor cursor = flightViewDb.fetchWeather(mAirportCode);
		// This is the default icon key. It is kept when there is no weather row, no
		// conditionsindex column, or an empty value.
		String weatherIcon = "01";
		Integer currentConditionsIcon = CurrentWeather.weatherIcons.get(weatherIcon);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int idx = cursor.getColumnIndex("conditionsindex");
				if (idx >= 0) {
					weatherIcon = cursor.getString(idx);
				}
				if (weatherIcon != null && !weatherIcon.equals("")) {
					currentConditionsIcon = CurrentWeather.weatherIcons.get(weatherIcon);
				}
			}
			cursor.close();
		}
		flightViewDb.close();

		// Setup arrivals and departures buttons
		boolean fids = false;
		AirportDbHelper airportDb = new AirportDbHelper(mCtx);
		airportDb.open();
		fids = airportDb.fetchAirportFIDS(mAirportCode);
		airportDb.close();
		// If the airport database does not mark the airport as FIDS, the list kept by Util is used
		// as a fallback.
		if (!fids) {
			fids = Util.getFidsAirports(mCtx).contains(mAirportCode);
		}

		// Page ids: 0 arrivals, 1 departures, 2 delays, 3 current weather,
		// 4 seven day forecast, 5 directions to airport
		View button = (View)mCustomView.findViewById(R.id.arrivals);
		// Arrivals and departures are offered only to elite users at FIDS airports.
		if (Util.isElite(mCtx) && fids) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View viw) {
							navigateToSelectedAirport(0);
							FAUtil.logEvent(getActivity(), "airports_detailed_arrivals");
						} });
		} else {
			button.setVisibility(View.GONE);
		}

		button = (View)mCustomView.findViewById(R.id.departures);
		if (Util.isElite(mCtx) && fids) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View viw) {
							navigateToSelectedAirport(1);
							FAUtil.logEvent(getActivity(), "airports_detailed_departures");
						} });
		} else {
			button.setVisibility(View.GONE);
		}

		// Setup current weather button
		View cwLayout = mCustomView.findViewById(R.id.currentweather);
		cwLayout.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View viw) {
						navigateToSelectedAirport(3);
						FAUtil.logEvent(getActivity(), "airports_detailed_current_weather");
					} });

		// Setup current weather icon to display
		ImageView cwImage = (ImageView)mCustomView.findViewById(R.id.currentweathericon);
		// The same conditions icon is used for both current weather and the seven day forecast.
		cwImage.setImageResource(currentConditionsIcon.intValue());

		View sdfLayout = mCustomView.findViewById(R.id.sevendayforecast);
		ImageView sdfImage = (ImageView)mCustomView.findViewById(R.id.sevendayforecasticon);
		sdfLayout.setVisibility(View.VISIBLE);
		sdfLayout.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View viw) {
						navigateToSelectedAirport(4);
						FAUtil.logEvent(getActivity(), "airports_detailed_7_day_forecast");
					} });

		sdfImage.setVisibility(View.VISIBLE);
		sdfImage.setImageResource(currentConditionsIcon.intValue());

		// Setup directions to airport button
		button = (View)mCustomView.findViewById(R.id.directions);
		// Directions are offered only when Google Maps is available.
		if (Util.hasGoogleMaps(this.getActivity())) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View viw) {
							navigateToSelectedAirport(5);
							FAUtil.logEvent(getActivity(), "airports_detailed_directions_to_airport");
						} });
		} else {
			button.setVisibility(View.GONE);			
		}

		button = (View)mCustomView.findViewById(R.id.delays);
		if (mShowDelays) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View viw) {
							navigateToSelectedAirport(2);
				
						} });
		} else {
			button.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Opens SingleAirport on the given page id, passing the calling page and the three-letter
	 * code, then dismisses this dialog.
	 */
	protected void navigateToSelectedAirport(int currentPageId) {
		Intent intentSelectPage = new Intent(mCtx, SingleAirport.class);
		intentSelectPage.putExtra("selectedPageId", currentPageId);
		intentSelectPage.putExtra("calling_page", mCallingPage);
		intentSelectPage.putExtra("code", mAirportCode);
		startActivity(intentSelectPage);
		
		// Once we are no longer needed, close ourselves
		dismiss();
	}	
}
