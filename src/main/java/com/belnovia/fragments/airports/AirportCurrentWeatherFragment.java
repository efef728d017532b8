/*
 * Shows the current weather for one airport code, read first from a local database and otherwise
 * fetched through GetCurrentWeather. onCreateView takes the code from the fragment arguments
 * unless one is already set, fills titles and link handlers through loadView, then opens a
 * FlightViewDbHelper that stays open until onDestroyView. Depending on the database result it
 * either displays the stored weather or starts a refresh. refreshWeather shows a cancelable
 * progress dialog and hands mHandler to the query; the handler adopts the result only if it has
 * conditions text, redraws and closes the dialog. Every fetch reports its status through the
 * host's StatusBarEventListener.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilWeather;
import com.belnovia.flightview_free.WebView;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.weather.GetCurrentWeather;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

public class AirportCurrentWeatherFragment extends SherlockFragment
{
    public static final String TAG = "airport_currentweather";

    /**
     * Key for every database lookup and the weather query; it stays null until updateArguments
     * finds a "code" entry.
     */
    private String mAirportCode = null;
    private View mView;
    private View mWeatherLayout = null;
    private View mNoWeather = null;
    private FlightViewDbHelper mDbHelper = null;
    private ProgressDialog mProgress = null;
	private Context mCtx = null;

    // map the weather index to a weather icon
    public static final HashMap<String, Integer> weatherIcons = new HashMap<String, Integer>()
    {
        // The anonymous HashMap subclass is Serializable, so it declares its own serialVersionUID.
        private static final long serialVersionUID = -3555751093701564191L;

        {
            put("01", R.drawable.weather_01);
            put("02", R.drawable.weather_02);
            put("03", R.drawable.weather_03);
            put("04", R.drawable.weather_04);
            put("05", R.drawable.weather_05);
            put("06", R.drawable.weather_06);
            put("07", R.drawable.weather_07);
            put("08", R.drawable.weather_08);
            put("11", R.drawable.weather_11);
            put("12", R.drawable.weather_12);
            put("13", R.drawable.weather_13);
            put("14", R.drawable.weather_14);
            put("15", R.drawable.weather_15);
            put("16", R.drawable.weather_16);
            put("17", R.drawable.weather_17);
            put("18", R.drawable.weather_18);
            put("19", R.drawable.weather_19);
            put("20", R.drawable.weather_20);
            put("21", R.drawable.weather_21);
            put("22", R.drawable.weather_22);
            put("23", R.drawable.weather_23);
            put("24", R.drawable.weather_24);
            put("25", R.drawable.weather_25);
            put("26", R.drawable.weather_26);
            put("29", R.drawable.weather_29);
            put("30", R.drawable.weather_30);
            put("31", R.drawable.weather_31);
            put("32", R.drawable.weather_32);
            put("33", R.drawable.weather_33);
            put("34", R.drawable.weather_34);
            put("35", R.drawable.weather_35);
            put("36", R.drawable.weather_36);
            put("37", R.drawable.weather_37);
            put("38", R.drawable.weather_38);
            put("39", R.drawable.weather_39);
            put("40", R.drawable.weather_40);
            put("41", R.drawable.weather_41);
            put("42", R.drawable.weather_42);
            put("43", R.drawable.weather_43);
            put("44", R.drawable.weather_44);
        }
    };

    // weather info object for this fragment
    private UtilWeather mWeather;
    /**
     * Non-null from the first refresh until onDestroyView; the handler reads its result only while
     * it is still set.
     */
    private GetCurrentWeather mWeatherQuery;

    /**
     * Reference to the status bar listener to post events to.
     */
    protected StatusBarEventListener mListener = null;

    @Override
	public void onAttach(Activity activity) {
		// Setting mListener here makes it available to refreshWeather, which onCreateView may call
		// before returning.
		try {
			mListener = (StatusBarEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
        }
		
		super.onAttach(activity);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Both layouts must provide the same view ids, because loadView and displayWeather look
    	// them up without checking for null.
    	if(Util.isKindleForFormatting()){
			mView = inflater.inflate(R.layout.fragment_airport_currentweather_kfhd7, container, false);
		}else{
			mView = inflater.inflate(R.layout.fragment_airport_currentweather, container, false);
		}
        setHasOptionsMenu(true);

        // mCtx must be set before loadView runs, since loadView opens a database helper and builds
        // intents with it.
        mCtx = getActivity();
        
        // A code already set, for example by an earlier updateArguments call, is kept and the
        // arguments are not read again; loadView binds the new view in both branches.
        if (mAirportCode == null)
        {
            // handle arguments
            Bundle arguments = getArguments();
            updateArguments(arguments);
        }
        else
        {
            loadView();
        }

        // This helper stays open for the lifetime of the view and is closed in onDestroyView.
        mDbHelper = new FlightViewDbHelper(mCtx);

        // load from database, or load from the network in the
        // background if nothing is stored yet
        mDbHelper.open();
        mWeather = mDbHelper.fetchUtilWeather(mAirportCode);
        // When the lookup returns null a network fetch starts; otherwise the stored data is shown
        // and no refresh happens until the refresh action is used.
        if (mWeather == null)
            refreshWeather();
        else
            displayWeather();

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        if (mWeatherQuery != null)
        {
            // Clearing the reference makes a late handler message skip the result; the query
            // object itself is not stopped here.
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
        // Before a view exists nothing is bound, so an early updateArguments call only stores the
        // code and onCreateView binds later.
        if(mView != null)
        {
            mWeatherLayout = mView.findViewById(R.id.weatherlayout);
            mNoWeather = mView.findViewById(R.id.noweather);

            TextView text = (TextView)mView.findViewById(R.id.title); // title
            text.setText(R.string.currentweather);

            TextView subTitleText = (TextView)mView.findViewById(R.id.subtitle); // sub-title
            // A short-lived helper is used because loadView can run before mDbHelper is opened in
            // onCreateView.
            FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
            dbHelper.open();
            String airportCity = dbHelper.fetchAirportName(mAirportCode);
            dbHelper.close();

            // An empty or missing airport name falls back to showing the raw airport code.
            if (airportCity != null && !airportCity.equals(""))
            {
                subTitleText.setText(airportCity);
            }
            else
            {
                subTitleText.setText(mAirportCode);
            }

            View moreInfoView = mView.findViewById(R.id.moreinfo);
            moreInfoView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
                    dbHelper.open();

                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.accuweatherprefix));
                    try
                    {
                        // If the location lookup or the encoding throws, the URL is just the
                        // prefix string.
                        sb.append(URLEncoder.encode(dbHelper.fetchAirportWeatherLocation(mAirportCode), "UTF-8"));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    dbHelper.close();

                    Intent i = new Intent(mCtx, WebView.class);
                    i.putExtra("title", getString(R.string.currentweather));
                    i.putExtra("url", sb.toString());
                    startActivity(i);
                }
            });

            View accuweatherView = mView.findViewById(R.id.accuweather);
            accuweatherView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent i = new Intent(mCtx, WebView.class);
                    i.putExtra("title", getString(R.string.accuweather));
                    i.putExtra("url", getString(R.string.accuweatherhome));
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Implement a method to allow this fragment to be started in
     * different ways.
     */
    public void updateArguments(Bundle arguments)
    {
        // A null bundle or a bundle without "code" keeps the current code but still rebinds the
        // view.
        if (arguments != null)
        {
            if (arguments.containsKey("code"))
                mAirportCode = arguments.getString("code");
        }

        loadView();
    }

    /**
     * Display the weather info in mWeather.
     */
    private void displayWeather()
    {
        // Weather without conditions text counts as no weather; this relies on loadView having set
        // mWeatherLayout and mNoWeather.
        if (mWeather == null || mWeather.mConditions == null || mWeather.mConditions.equals(""))
        {
            mWeatherLayout.setVisibility(View.GONE);
            mNoWeather.setVisibility(View.VISIBLE);
        }
        else
        {
            mWeatherLayout.setVisibility(View.VISIBLE);
            mNoWeather.setVisibility(View.GONE);

            // put data in the view...
            TextView conditionsText = (TextView)mView.findViewById(R.id.conditions);
            conditionsText.setText(mWeather.mConditions);

            ImageView conditionsIconImage = (ImageView)mView.findViewById(R.id.conditionsicon);
            if ((mWeather.mConditionsIndex != null) && (!mWeather.mConditionsIndex.equals("")))
            {
                // The map lookup is keyed by the exact index string, so "1" does not match "01".
                if (weatherIcons.containsKey(mWeather.mConditionsIndex))
                {
                    // this should always return, as we checked if containsKey() is true
                    Integer icon = weatherIcons.get(mWeather.mConditionsIndex);
                    if (icon != null)
                        conditionsIconImage.setImageResource(icon.intValue());
                }
            }

            TextView currentTempText = (TextView)mView.findViewById(R.id.currenttemp);
            currentTempText.setText(Util.weatherStringUnits(mWeather.mCurrentTemp, mCtx));

            TextView realFeelText = (TextView)mView.findViewById(R.id.realfeel);
            realFeelText.setText(Util.weatherStringUnits(mWeather.mRealFeel, mCtx));

            TextView windText = (TextView)mView.findViewById(R.id.wind);
            windText.setText(Util.windSpeedStringUnits(mWeather.mWind, mCtx));

            TextView humidityText = (TextView)mView.findViewById(R.id.humidity);
            // Humidity is shown as stored, without a unit conversion helper.
            humidityText.setText(mWeather.mHumidity);

            TextView pressureText = (TextView)mView.findViewById(R.id.pressure);
            pressureText.setText(Util.pressureStringUnits(mWeather.mPressure, mCtx));

            TextView visibilityText = (TextView)mView.findViewById(R.id.visibility);
            visibilityText.setText(Util.distanceStringUnits(mWeather.mVisibility, mCtx));
        }
    }

    private void refreshWeather()
    {
    	mListener.onSetStatus(getString(R.string.updating));

        // The dialog uses mCtx, so it requires onCreateView to have run before any refresh.
        mProgress = ProgressDialog.show(mCtx, "", "Downloading weather...", true, true, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                if (mProgress != null && mProgress.isShowing())
                {
                    try {
                        mProgress.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mProgress = null;
                }

                if (mWeather != null && mWeather.mCurrentTemp != null && mWeather.mCurrentTemp.equals(""))
                {
                }
            }
        });

        // The query takes a list of locations; only this airport is requested.
        Vector<String> locations = new Vector<String>();
        locations.add(mAirportCode);
        mWeatherQuery = new GetCurrentWeather(mCtx, locations);
        // mHandler is set by a field initializer, so it already exists when onCreateView triggers
        // the first refresh.
        mWeatherQuery.execute(mHandler);
    }

    // receives the result of the weather query
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	// The status is marked as updated whether the fetch succeeded or not.
        	mListener.onUpdatedNow();
        	
            if (mWeatherQuery != null && mWeatherQuery.getResult())
            {
                // A successful query is still ignored below when it carries no conditions text,
                // keeping the previous mWeather.
                UtilWeather weather = new UtilWeather(mWeatherQuery, mAirportCode);

                // on success replace mWeather, otherwise keep the old data
                if (weather.mConditions != null && !weather.mConditions.equals(""))
                {
                    mWeather = weather;
                }
            }

            // update the interface or dismiss the dialog...
            if (mView == null)
            {
                // Without a view there is nothing to redraw, so only the dialog is closed.
                mProgress.dismiss();
            }
            else
            {
                // Redraws from mWeather, which still holds the older data when this fetch produced
                // nothing usable.
                displayWeather();

                if (mProgress != null && mProgress.isShowing())
                {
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
	 * Handles refresh action clicks by reloading the weather.
	 */
	public void handleRefreshAction()
	{
		Log.d(TAG, "handleRefreshAction()");
		
        // Runs the same network fetch as the first load, with a new progress dialog and query.
        refreshWeather();
	}
}
