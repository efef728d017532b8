/*
 * Shows the current weather for one airport in a fragment. onCreateView works out the offline flag
 * and airport code from the intent extras and the saved state, and opens a database helper. It
 * then fills the airport header through loadView, and either draws cached weather from the
 * database or starts a download. refreshWeather shows a cancelable progress dialog and runs a
 * query whose completion message reaches mHandler on the main thread. The handler takes the
 * query's offline flag, keeps the new result only if its conditions text is non-empty, redraws
 * through displayWeather and dismisses the dialog; the refresh menu item reaches the same path
 * through handleRefresh.
 */
package com.belnovia.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.analytics.HitInfo;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.flightview.WebView;
import com.belnovia.fvxml.Flight;
import com.belnovia.weather.GetCurrentWeather;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CurrentWeather extends BaseAppCompatFragment {
	/**
	 * Maps two-digit condition index strings to drawable ids. displayWeather looks up
	 * mConditionsIndex here, and an index with no entry, such as "09" or "27", leaves the icon
	 * view's current image unchanged.
	 */
	public static final HashMap<String, Integer>weatherIcons = new HashMap<String, Integer> () {
		private static final long serialVersionUID = -3555751093701564191L;

		{
			put("01", Integer.valueOf(R.drawable.weather_01));
			put("02", Integer.valueOf(R.drawable.weather_02));
			put("03", Integer.valueOf(R.drawable.weather_03));
			put("04", Integer.valueOf(R.drawable.weather_04));
			put("05", Integer.valueOf(R.drawable.weather_05));
			put("06", Integer.valueOf(R.drawable.weather_06));
			put("07", Integer.valueOf(R.drawable.weather_07));
			put("08", Integer.valueOf(R.drawable.weather_08));
			put("11", Integer.valueOf(R.drawable.weather_11));
			put("12", Integer.valueOf(R.drawable.weather_12));
			put("13", Integer.valueOf(R.drawable.weather_13));
			put("14", Integer.valueOf(R.drawable.weather_14));
			put("15", Integer.valueOf(R.drawable.weather_15));
			put("16", Integer.valueOf(R.drawable.weather_16));
			put("17", Integer.valueOf(R.drawable.weather_17));
			put("18", Integer.valueOf(R.drawable.weather_18));
			put("19", Integer.valueOf(R.drawable.weather_19));
			put("20", Integer.valueOf(R.drawable.weather_20));
			put("21", Integer.valueOf(R.drawable.weather_21));
			put("22", Integer.valueOf(R.drawable.weather_22));
			put("23", Integer.valueOf(R.drawable.weather_23));
			put("24", Integer.valueOf(R.drawable.weather_24));
			put("25", Integer.valueOf(R.drawable.weather_25));
			put("26", Integer.valueOf(R.drawable.weather_26));
			put("29", Integer.valueOf(R.drawable.weather_29));
			put("30", Integer.valueOf(R.drawable.weather_30));
			put("31", Integer.valueOf(R.drawable.weather_31));
			put("32", Integer.valueOf(R.drawable.weather_32));
			put("33", Integer.valueOf(R.drawable.weather_33));
			put("34", Integer.valueOf(R.drawable.weather_34));
			put("35", Integer.valueOf(R.drawable.weather_35));
			put("36", Integer.valueOf(R.drawable.weather_36));
			put("37", Integer.valueOf(R.drawable.weather_37));
			put("38", Integer.valueOf(R.drawable.weather_38));
			put("39", Integer.valueOf(R.drawable.weather_39));
			put("40", Integer.valueOf(R.drawable.weather_40));
			put("41", Integer.valueOf(R.drawable.weather_41));
			put("42", Integer.valueOf(R.drawable.weather_42));
			put("43", Integer.valueOf(R.drawable.weather_43));
			put("44", Integer.valueOf(R.drawable.weather_44));
			}
	};
	
	/**
	 * Owned by this fragment: it is replaced on each onCreateView and closed in onDestroy.
	 */
	private FlightViewDbHelper mDbHelper = null;
	private ProgressDialog mProgress = null;
	private UtilWeather mWeather;
	private TextView mUpdatingText = null;
	private TextView mUpdatedLabelText = null;
	private TextView mUpdatedText = null;
	private AppCompatActivity mCtx = null;
	/**
	 * A Boolean so that null can mean not yet resolved; onCreateView fills it only while it is
	 * still null.
	 */
	private Boolean mOffline = null;
	private String mAirportCode = null;
	private View mWeatherLayout = null;
	private View mNoWeather = null;
	/**
	 * The last query started; mHandler reads its result and offline flag when the completion
	 * message arrives.
	 */
	private GetCurrentWeather mWeatherQuery;
	private Menu mMenu = null;
	private SubMenu mSubMenu = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("CurrentWeather", "onCreateView() called");
		mCtx = (AppCompatActivity) getActivity();
		// Because the instance is retained, fields survive configuration changes, so mOffline
		// keeps its value and is resolved only on first creation.
		setRetainInstance(true);
		View v = inflater.inflate(R.layout.currentweather_elite, container, false);

		setHasOptionsMenu(true);
		
		Bundle extras = null;
		
		if(mCtx.getIntent()!=null) {
			extras = mCtx.getIntent().getExtras();
		}

		// Extras are read first, then saved state overrides them. Bundle.getBoolean returns false
		// for a missing key, so the default below applies only when both sources are null.
		if(mOffline == null) {
			if(extras != null) {mOffline = extras.getBoolean("offline");}

			if(savedInstanceState != null) {
				//Allow saved instance to override
				mOffline = savedInstanceState.getBoolean("offline");
			}

			//Default to false if not set
			if(mOffline == null) {mOffline = false;}
		}

		//If saved code exist use it
		if(savedInstanceState != null) {
			// The saved code is applied first so that a code from the intent extras, applied next,
			// takes precedence when both exist.
			mAirportCode = savedInstanceState.getString("code");
		}

		//Allow use of passed code if given
		if(extras != null) {mAirportCode = extras.getString("code");}
		
		// A retained fragment can build its view more than once, so a helper from an earlier view
		// is closed before it is replaced.
		if(mDbHelper != null) {mDbHelper.close();}
		mDbHelper = new FlightViewDbHelper(mCtx);
		// Reopened with each new view; the last one is closed in onDestroy.
		mDbHelper.open();
		
		// loadView must run first because it binds the status views and panels that displayWeather
		// and refreshWeather use.
		loadView(v);

		// A null from the cache starts an asynchronous download; the view is then drawn by
		// mHandler instead of here.
		mWeather = mDbHelper.fetchUtilWeather(mAirportCode);
		if(mWeather == null) {
			refreshWeather();
		} else {
			displayWeather(v);
		}

		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}

		cleanup();
	}

	/**
	 * Binds the header and status views and shows the airport name. If the lookup gives null or an
	 * empty string, the code itself is shown, for example "JFK".
	 */
	private void loadView(View v) {
		Util.displayControlMessages(mCtx);
		
		if(v == null) {v = this.getView();}
		if(v == null) {return;}
		
		mWeatherLayout = v.findViewById(R.id.weatherlayout);
		mNoWeather = v.findViewById(R.id.noweather);

		TextView t = (TextView) v.findViewById(R.id.airportname);
		
		AirportDbHelper db = new AirportDbHelper(mCtx);
		db.open();
		String name = db.fetchAirportName(mAirportCode);
		db.close();
		
		if((name == null) || name.equals("")) {name = mAirportCode;}
		t.setText(name);
		
		mUpdatingText = (TextView) v.findViewById(R.id.updating);
		mUpdatingText.setVisibility(View.GONE);
		mUpdatedLabelText = (TextView) v.findViewById(R.id.updatedlabel);
		mUpdatedText = (TextView) v.findViewById(R.id.updated);

		View f = v.findViewById(R.id.moreinfo);
		// Builds the link from the string-resource prefix plus encoded latitude and longitude. If
		// the lookup or encoding throws, the trace is printed and only the prefix is opened.
		f.setOnClickListener(v1 -> {
			AirportDbHelper adb = new AirportDbHelper(mCtx);
			adb.open();
			StringBuilder url = new StringBuilder(getString(R.string.accuweatherprefix));
			try {
				AirportDbHelper.LatLongString l = adb.fetchAirportLatLongString(mAirportCode);
				url.append("lat=").append(URLEncoder.encode(l.latitude, "UTF-8"))
						.append("&lon=").append(URLEncoder.encode(l.longitude, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			adb.close();
			// Market 2 opens the page in an external browser
			if(Util.getMarket(getActivity()) == 2) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
			} else {
				Intent intent = new Intent(mCtx, WebView.class);
				intent.putExtra("title", getString(R.string.currentweather));
				intent.putExtra("url", url.toString());
				startActivity(intent);  
			}
		});


		getDfpTargetingParameters();
	}

	/**
	 * Chooses between the no-weather panel and the full panel, based on whether the conditions
	 * text is non-empty.
	 */
	private void displayWeather(View v) {
		if(v == null) {v = this.getView();}
		if(v == null) {return;}

		if((mWeather == null) || (mWeather.mConditions == null) || mWeather.mConditions.equals("")) {
			mWeatherLayout.setVisibility(View.GONE);
			mNoWeather.setVisibility(View.VISIBLE);
			mUpdatingText.setVisibility(View.GONE);
			
			// With no weather while offline, the label reads offline in red and the time is
			// hidden; online, the label's visibility is left as it was.
			if(mOffline) {
				mUpdatedLabelText.setVisibility(View.VISIBLE);
				mUpdatedText.setVisibility(View.GONE);

				mUpdatedLabelText.setText(R.string.offline);
                mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
			}
		} else {
			mWeatherLayout.setVisibility(View.VISIBLE);
			mNoWeather.setVisibility(View.GONE);
			mUpdatingText.setVisibility(View.GONE);
			mUpdatedLabelText.setVisibility(View.VISIBLE);
			mUpdatedText.setVisibility(View.VISIBLE);
			
			if(mOffline) {
				mUpdatedLabelText.setText(R.string.offline_colon);		
                mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
			} else {
				mUpdatedLabelText.setText(R.string.updated_colon);
				mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
			}
			
			try {
				// The stored update time is parsed with the flight comparison format; if parsing
				// fails, the earlier time text stays.
				Date time = Flight.DATECOMPAREFORMAT.parse(mWeather.mUpdated);
				mUpdatedText.setText(Util.formatUpdatedBottomTime(time, mCtx));
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			TextView t = (TextView) v.findViewById(R.id.conditions);
			t.setText(mWeather.mConditions);

			ImageView iv = (ImageView) v.findViewById(R.id.conditionsicon);

			if((mWeather.mConditionsIndex != null) && !mWeather.mConditionsIndex.equals("")) {
				//Treatment for current conditions
				if(weatherIcons.containsKey(mWeather.mConditionsIndex)) {
					Integer icon = weatherIcons.get(mWeather.mConditionsIndex);
					
					if(icon != null) {
						iv.setImageResource(icon);
					}
				}
			}
			
			t = (TextView) v.findViewById(R.id.currenttemp);
			// Temperatures, wind, pressure and visibility go through Util helpers that apply the
			// user's units; humidity is shown as stored.
			t.setText(Util.weatherStringUnits(mWeather.mCurrentTemp, mCtx));
			
			t = (TextView) v.findViewById(R.id.realfeel);
			t.setText(Util.weatherStringUnits(mWeather.mRealFeel, mCtx));

			t = (TextView) v.findViewById(R.id.wind);
			t.setText(Util.windSpeedStringUnits(mWeather.mWind, mCtx));

			t = (TextView) v.findViewById(R.id.humidity);
			t.setText(mWeather.mHumidity);
			
			t = (TextView) v.findViewById(R.id.pressure);
			t.setText(Util.pressureStringUnits(mWeather.mPressure, mCtx));
			
			t = (TextView) v.findViewById(R.id.visibility);
			t.setText(Util.distanceStringUnits(mWeather.mVisibility, mCtx));
		}

		getDfpTargetingParameters();
	}

	/**
	 * Bound to the main looper so handleMessage can touch views. It keeps the previous mWeather
	 * when the query fails or returns empty conditions, so a failed refresh still shows the cached
	 * data.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {			
			// The query's offline state is taken on before redrawing, so displayWeather labels the
			// data as offline or updated.
			if(mOffline != mWeatherQuery.getOffline()) {
				mOffline = mWeatherQuery.getOffline();
			}

			if((mWeatherQuery != null) && mWeatherQuery.getResult()) {
				UtilWeather w = new UtilWeather(mWeatherQuery, mAirportCode);
				if((w.mConditions != null) && !w.mConditions.equals("")) {
					mWeather = w;
				}
			}
			
			displayWeather(null);
			
			if((mProgress != null) && mProgress.isShowing()) {
				try {mProgress.dismiss();} catch (Exception e) {e.printStackTrace();}
				mProgress = null;
			}
		}
	};
	
	/**
	 * Does nothing while the activity is finishing. Cancelling the dialog only restores the
	 * updated labels and leaves the query running, so its message still reaches mHandler.
	 */
	private void refreshWeather() {
		if(mCtx.isFinishing()) {return;}

		mProgress = ProgressDialog.show(mCtx, "", "Downloading weather...", true, true, dialog -> {
			if((mProgress != null) && mProgress.isShowing()) {
				try{mProgress.dismiss();} catch (Exception e) {e.printStackTrace();}
				mProgress = null;
			}

			mUpdatingText.setVisibility(View.GONE);
			mUpdatedLabelText.setVisibility(View.VISIBLE);
			mUpdatedText.setVisibility(View.VISIBLE);
		});

		// The query takes a list of airports; this screen always passes a one-element vector.
		Vector<String> airports = new Vector<>();
		airports.add(mAirportCode);
		mWeatherQuery = new GetCurrentWeather(mCtx, airports);
		mWeatherQuery.execute(mHandler);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.refresh, menu);
	}
	
	/**
	 * Only the refresh item is handled here; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;		
		
		switch(item.getItemId())
		{
		case R.id.menu_refresh:
			handleRefresh();
			r = true;
			break;
		}

		if(!r) {r = super.onOptionsItemSelected(item);}
		return r;
	}

	/**
	 * Shows the updating text in place of the updated labels; displayWeather hides it again once
	 * the handler runs.
	 */
	protected void handleRefresh() {
		mUpdatingText.setVisibility(View.VISIBLE);
		mUpdatedLabelText.setVisibility(View.GONE);
		mUpdatedText.setVisibility(View.GONE);
		
		refreshWeather();
	}
	
	/**
	 * Dismissing here stops the dialog from staying attached to the paused activity. Because
	 * mProgress is then null, the handler and the cancel listener skip their own dismissal.
	 */
	@Override
	public void onPause() {
		if((mProgress != null) && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
		super.onPause();
	}
		
	@Override
	public void onResume() {		
		// The ad helper comes from the base class and gets the code only when it is non-empty.
		if((mAirportCode != null) && !mAirportCode.equals("")) {
			mAdHelper.setAirportCode(mAirportCode);
		}
		
		super.onResume();
	}
	
	/**
	 * The keys match those read in onCreateView, so a recreated fragment gets back its offline
	 * flag and airport code.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(mOffline != null) {outState.putBoolean("offline", mOffline);}
		if(mAirportCode != null) {outState.putString("code", mAirportCode);}
	}

	/**
	 * Removes click listeners so the views no longer hold lambdas that refer to this fragment. It
	 * returns early when the view is already gone, and ids not found in the layout are skipped.
	 */
	protected void cleanup() {
		View root = getView();
		if(root == null) {return;}

		//Fix leaks

		View f = root.findViewById(R.id.menu);
		if(f != null) {f.setOnClickListener(null);}

		f = root.findViewById(R.id.refresh);
		if(f != null) {f.setOnClickListener(null);}
		
		f = root.findViewById(R.id.moreinfo);
		if(f != null) {f.setOnClickListener(null);}
	}

	/**
	 * Builds a new map on each call. The one airport code fills both the departure and arrival
	 * keys, because the screen is about a single airport.
	 */
	public Map<String, String> getDfpTargetingParameters() {
		Map<String, String> m = new HashMap<>();
		
		m.put("pageid", "WCC");
		m.put("depapt", mAirportCode);
		m.put("arrapt", mAirportCode);
		
		return m;
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_airport_wx_current);
	}

	/**
	 * As with ad targeting, the same airport code is set as both departure and arrival for the
	 * analytics hit.
	 */
	@Override
	public HitInfo getAnalyticsHitInfo() {
		HitInfo hitInfo = new HitInfo();
		hitInfo.setDepartureAirportCode(mAirportCode);
		hitInfo.setArrivalAirportCode(mAirportCode);

		return hitInfo;
	}
}
