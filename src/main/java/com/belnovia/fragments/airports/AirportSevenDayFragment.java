/*
 * Shows a seven-day weather forecast for one airport code, taken from the fragment arguments or
 * from updateArguments. onCreateView inflates the layout, fills the title and subtitle through
 * loadView, then reads any saved forecast for the airport from FlightViewDbHelper. If nothing is
 * saved, or the saved record has zero forecast days, refreshWeather starts a
 * GetCombined7DaysWeatherForecast query and shows a progress dialog. The query reports back
 * through mHandler, which keeps the new data only if it has current conditions and then calls
 * displayWeather. displayWeather turns each forecast day into one list row and adds a footer of
 * links that open pages in WebView.
 */
package com.belnovia.fragments.airports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilWeather;
import com.belnovia.flightview_free.WebView;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.weather.GetCombined7DaysWeatherForecast;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class AirportSevenDayFragment extends SherlockFragment
{
	// Data
	private String mAirportCode = null;
	
	// Widgets

	private View mView;

	
	// Helpers.
	private Context mCtx = null;
	private FlightViewDbHelper mDbHelper = null;
	private ProgressDialog mProgress = null;
	private LayoutInflater mInflater = null;
    protected StatusBarEventListener mListener = null;
    
	public static final String TAG = "airport_sevenday";


	
	@Override
	public void onAttach(Activity activity) {
		try
		{
			// The host activity receives status updates ("updating", "updated now") from
			// refreshWeather and mHandler, so an activity of the wrong type fails here at attach
			// time rather than later.
			mListener = (StatusBarEventListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mInflater = inflater;
		
		mView = inflater.inflate(R.layout.fragment_airport_sevenday, container, false);
		
		setHasOptionsMenu(true);
		
        // mCtx must be set before loadView runs below, because loadView opens a database helper
        // with it.
        mCtx = getActivity();

        // Take the airport code from the arguments if we don't have one yet.
        if (mAirportCode == null)
        {
        	Bundle arguments = getArguments();
            updateArguments(arguments);
        }
        else
        	loadView();

        mDbHelper = new FlightViewDbHelper(mCtx);
		mDbHelper.open();

		// A cached record with at least one forecast day is shown at once without a network query.
		// A null record or zero days forces a download.
		mWeather = mDbHelper.fetchUtilWeather(mAirportCode);
		if (mWeather == null)
        {
			refreshWeather();
        }
        else if (mWeather.mForecastDays == 0)
        {
			refreshWeather();
        }
        else
        	displayWeather();
		
        return mView;
	}

	@Override
	public void onDestroyView()
	{
		// The progress dialog is dismissed only while a query is still running, which stops the
		// dialog from outliving the view.
		if (mWeatherQuery != null)
		{
			mWeatherQuery.stop();
			mWeatherQuery = null;
			if (mProgress != null)
				mProgress.dismiss();
		}
		if (mDbHelper != null)
		{
			mDbHelper.close();
			mDbHelper = null;
		}
		super.onDestroyView();
	}

	private void loadView()
	{
		// This does nothing before onCreateView has inflated mView. An argument update that
		// arrives earlier only stores the code, and the view is filled in once onCreateView runs.
		if (mView != null)
		{
			mWeatherLayout = mView.findViewById(R.id.list);
			mNoWeather = mView.findViewById(R.id.noweather);
			
			TextView titleText = (TextView)mView.findViewById(R.id.title);
			titleText.setText(R.string.sevendayforecast);

			TextView subTitleText = (TextView)mView.findViewById(R.id.subtitle);
			FlightViewDbHelper temp = new FlightViewDbHelper(mCtx);
			temp.open();
			String airportCity = temp.fetchAirportName(mAirportCode);
			temp.close();
			// The subtitle falls back to the raw airport code when the database has no name for
			// it, or the name is empty.
			if ((airportCity != null) && (airportCity.equals("") == false))
				subTitleText.setText(airportCity);
			else
				subTitleText.setText(mAirportCode);
		}
	}

	
	public void updateArguments(Bundle arguments)
	{
		// Get the things we need to refresh and then call the proper update.
		if ((arguments != null) && (arguments.containsKey("code")))
			mAirportCode = arguments.getString("code");
		
		loadView();
	}
	
	
	// These are the room for the weather on the airport details view.
	private View mWeatherLayout = null;
	private View mNoWeather = null;
	
	
	// The data query.
	private GetCombined7DaysWeatherForecast mWeatherQuery;
	private UtilWeather mWeather;
	
	// Display
	private void displayWeather()
	{
		// If we don't have weather, forget it.
		if ((mWeather == null) || (mWeather.mConditions == null) || (mWeather.mConditions.equals("")))
        {
        	mWeatherLayout.setVisibility(View.GONE);
        	mNoWeather.setVisibility(View.VISIBLE);
        	return;	
        }
        else
        {
			// We have weather, show it.
        	mWeatherLayout.setVisibility(View.VISIBLE);
        	mNoWeather.setVisibility(View.GONE);
        }
		
        // OK, we have weather, display it.
        ArrayList<HashMap<String, String>> weatherList = new ArrayList<HashMap<String,String>>();
        // Each day index reads the same position from every parallel list in mWeather, so each
        // list must hold at least mForecastDays entries. For example, 7 forecast days give 7 rows,
        // indexes 0 to 6.
        for (int day = 0; day < mWeather.mForecastDays; day++)
        {
        	HashMap<String, String> hash = new HashMap<String, String>();
        	hash.put("daylabel", mWeather.mDayName.get(day)); 
        	hash.put("phrase", mWeather.mPhrase.get(day)); 
        	hash.put("icon", mWeather.mIcon.get(day));
        	hash.put("high", Util.weatherSingleStringUnits(mWeather.mHigh.get(day), mCtx));
        	hash.put("realfeelhigh", Util.weatherSingleStringUnits(mWeather.mRealFeelHigh.get(day), mCtx));
        	hash.put("precip", mWeather.mPrecip.get(day));
        	hash.put("nightphrase", mWeather.mNightPhrase.get(day));
        	hash.put("nighticon", mWeather.mNightIcon.get(day));
        	hash.put("low", Util.weatherSingleStringUnits(mWeather.mLow.get(day), mCtx));
        	// The key names and view ids in the two arrays below are matched by position, so both
        	// arrays must stay the same length and in the same order. This key carries the low
        	// real-feel value into pmrealfeel.
        	hash.put("realfeelhighlow", Util.weatherSingleStringUnits(mWeather.mRealFeelLow.get(day), mCtx));
        	hash.put("nightprecip", mWeather.mNightPrecip.get(day));
        	weatherList.add(hash);
        }
        
        // Create the simple adapter.
        SimpleAdapter adapter = new SimpleAdapter(mCtx, weatherList, 
        			R.layout.sevendayforecast_tablet_entry, 
        			new String[] {
        				"daylabel",
        				"phrase",
        				"icon",
        				"high",
        				"realfeelhigh",
        				"precip",
        				"nightphrase",
        				"nighticon",
        				"low",
        				"realfeelhighlow",
        				"nightprecip"
        				}, 
                	new int[] {
                		R.id.daylabel,
                		R.id.amdescription,
                		R.id.amicon,
                		R.id.amhi,
                		R.id.amrealfeel,
                		R.id.amprecip,
                		R.id.pmdescription,
                		R.id.pmicon,
                		R.id.pmlo,
                		R.id.pmrealfeel,
                		R.id.pmprecip
                		});

        // Set the view binder to display the proper icons and day labels.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder()
        {

			// Called for every cell.
        	@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation)
			{
				// If this is an image view...
				if (view instanceof ImageView)
				{
					// Set the image if we have one.
					ImageView iv = (ImageView)view;
					// An icon code with no entry, or with a null resource, falls through and
					// returns false, so SimpleAdapter applies its default image binding to the raw
					// string.
					if (CurrentWeather.weatherIcons.containsKey(textRepresentation) == true)
					{
						Integer resource = CurrentWeather.weatherIcons.get(textRepresentation);
						if (resource != null)
						{
							iv.setImageResource(resource);
							return(true);
						}
					}
				}
				else if (view instanceof TextView)
				{
					// Show dates as "Today" or as weekday and date; other text as is.
					TextView tv = (TextView)view;
					String text = textRepresentation;
					
					try
					{
						Date today = new Date();
						// Every text cell is tried as a date. Plain text such as a phrase or a
						// temperature throws ParseException, and the catch below leaves the text
						// unchanged.
						Date date = Flight.DATECOMPAREFORMAT.parse(textRepresentation);
						if (date != null)
						{
							// The date is compared with the current day by year, month and day of
							// month in local time, so the time of day is ignored. Any other date
							// becomes the weekday, a comma, then the month and day without the
							// year.
							if ((date.getYear() == today.getYear()) && (date.getMonth() == today.getMonth()) &&
									(date.getDate() == today.getDate()))
								text = "Today";
							else
								text = DateUtils.formatDateTime(AirportSevenDayFragment.this.getActivity(), date.getTime(), 
															DateUtils.FORMAT_SHOW_WEEKDAY) +
															", " +
															DateUtils.formatDateTime(AirportSevenDayFragment.this.getActivity(), date.getTime(), 
																					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
						}
					}
					catch(ParseException e)
					{
					}
					
					tv.setText(text);
					return(true);
				}

				// Not handled here, let the adapter bind it.
				return(false);
			}
        	
        }
        );
        
    	// Find the list.
        ListView listView = (ListView)mView.findViewById(R.id.list);

        // Add the footer only if there's no footer.
        if (listView.getFooterViewsCount() < 1)
        {
        	// displayWeather runs again after every refresh, and the footer check above keeps the
        	// list from gaining a second footer each time.
        	View footer = mInflater.inflate(R.layout.sevendayforecast_footer_tablet, null);
        	listView.addFooterView(footer);
	    	View moreDetailsText = footer.findViewById(R.id.moreinfo);
	    	moreDetailsText.setOnClickListener(new View.OnClickListener()
	    	{
	
				@Override
				public void onClick(View v)
				{
					// Prepare the URL for Accuweather.
					FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
					dbHelper.open();

					StringBuilder buffer = new StringBuilder();

					buffer.append(getString(R.string.accuweatherprefix));
					try
					{
						// If the location lookup or the encoding throws, the error is only printed
						// and the page opens with just the prefix as its URL.
						buffer.append(URLEncoder.encode(dbHelper.fetchAirportWeatherLocation(mAirportCode), "UTF-8"));
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
					}

					dbHelper.close();

					Intent i = new Intent(mCtx, WebView.class);
					i.putExtra("title", getString(R.string.currentweather));
					i.putExtra("url", buffer.toString());
					startActivity(i);
				}
	    		
	    	});
	    	
	    	View fifteenDayView = footer.findViewById(R.id.fifteenday);
	    	fifteenDayView.setOnClickListener(new View.OnClickListener()
	    	{
	
				@Override
				public void onClick(View v)
				{
					// Prepare the URL for Accuweather.
					FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
					dbHelper.open();

					StringBuilder buffer = new StringBuilder();

					buffer.append(getString(R.string.accuweatherforecastprefix));
					try
					{
						// This builds the URL the same way as the "more info" link, but uses the
						// forecast prefix and a different page title.
						buffer.append(URLEncoder.encode(dbHelper.fetchAirportWeatherLocation(mAirportCode), "UTF-8"));
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
					}

					dbHelper.close();
					
					Intent i = new Intent(mCtx, WebView.class);
					i.putExtra("title", getString(R.string.fifteenday));
					i.putExtra("url", buffer.toString());
					startActivity(i);
				}
	    		
	    	});
	    	
	    	// AccuWeather shortcut.
	    	View accuweatherView = footer.findViewById(R.id.accuweather);
	    	accuweatherView.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent(mCtx, WebView.class);
					i.putExtra("title", getString(R.string.accuweather));
					i.putExtra("url", getString(R.string.accuweatherhome));
					startActivity(i);
				}
	    		
	    	});
        }
        
        // Finally, set the adapter.
    	listView.setAdapter(adapter);	
	}
	
    private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Update the status.
			mListener.onUpdatedNow();
			
			// If we got weather, display it.
			if ((mWeatherQuery != null) && (mWeatherQuery.getResult() == true))
			{
				// A finished query replaces mWeather only when it carries non-empty current
				// conditions. Otherwise the earlier data stays on screen.
				UtilWeather weather = new UtilWeather(mWeatherQuery, mAirportCode);
				// we have to have at least the current conditions to have it pass.
				if ((weather.mConditions != null) && (weather.mConditions.equals("") == false))
					mWeather = weather;
			}
		
			if (mView == null)
				mProgress.dismiss();
			else
			{
				displayWeather();
				if (mProgress != null)
				{
					// The dialog is dismissed only while it is showing. A user cancel has already
					// dismissed it and cleared mProgress in its cancel listener.
					if (mProgress.isShowing() == true)
					{
						try {
							mProgress.dismiss();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						mProgress = null;
					}
				}
			}

		}
    };
    
	private void refreshWeather()
	{
		// Update the status.
		mListener.onSetStatus(getString(R.string.updating));
		
		// Start the query to get the weather.
		mProgress = ProgressDialog.show(
				mCtx, "", // title
				"Downloading weather...", // message
				true, // indeterminate
				true, // cancelable
				new DialogInterface.OnCancelListener()
				{
					// Cancelling only removes the dialog. The query keeps running, and its result
					// is still displayed when mHandler receives it.
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel - do we have weather?
						if (mProgress != null)
						{
							if (mProgress.isShowing() == true)
							{
								try {
									mProgress.dismiss();
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								mProgress = null;
							}
						}
						if ((mWeather != null) && (mWeather.mCurrentTemp != null) && (mWeather.mCurrentTemp.equals("")))
						{
						}
			
					}
				});
		// Any earlier query is stopped before a new one replaces it, so mHandler reads the result
		// from the latest query only.
		if (mWeatherQuery != null)
			mWeatherQuery.stop();
		Vector<String> locations = new Vector<String>();
		locations.add(mAirportCode);
		mWeatherQuery = new GetCombined7DaysWeatherForecast(mCtx, locations);
		// mHandler was created on the thread that built the fragment, so it handles the completion
		// message on that thread.
		mWeatherQuery.execute(mHandler);
	}

	public void handleRefreshAction()
	{
		Log.d(TAG, "handleRefreshAction()");
		// Public entry point that forces a new download even when cached weather exists.
		refreshWeather();
	}
}
