package com.belnovia.fragments.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.flightview_free.DelayQuery;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilWeather;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fragments.listeners.HomeEventListener;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.weather.GetCurrentWeather;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 *
 * This Fragment is the main screen of the application. It shows the sign up / log in prompt, and, when a home airport
 * is set, its delay status, current weather and links to its departures and arrivals.
 *
 */

public class HomeFragment extends SherlockFragment implements TabHost.TabContentFactory, TabHost.OnTabChangeListener
{
	// Tag for this fragment.
    public static final String TAG = "home";
	
	// Local log cat tag.
	private static final String LOG_TAG = HomeFragment.class.getSimpleName();

    // Used to temporarily store several preferences needed while the fragment is reloading.
    public static final String TEMP_PREFS_NAME = "temp_flightview.prefs";

    // Host Activity must implement this interface
	private HomeEventListener mListener = null;

	// Host Activity must implement this interface
	private StatusBarEventListener mStatusListener = null;

	// The host activity context.
	private Context mCtx = null;

	/**
	 * Null until the first refresh. Set to "" when signed out or when no airport is saved. Any
	 * difference from the saved preference clears mDelayText so a new delay query runs.
	 */
	private String mHomeAirport = null;

	@SuppressWarnings("unused")
	private boolean mOffline = false;
	// Display string for the airport delay status, eg "Normal", "Delays", etc. Null if no status is known.
	private String mDelayText = null;
	// Icon representing status found for the home airport delay status
	private int mDelayIcon = R.drawable.clock_lowtraffic;
	/*
	 * Represents an in process query for an up to date airport delay information.
	 */
	private DelayQuery mApdXmlQuery = null;

	/*
	 * Represents an in process query for an up to date weather information for the home airport.
	 */
	private GetCurrentWeather mWeatherQuery;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_home, container, false);

		// Let the call back know we have menu options.
		setHasOptionsMenu(true);

		return v;
	}

    @Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Kept so refresh, the handlers and displayWeather can read preferences and the database.
		mCtx = activity;
		
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the HomeEventListener so we can send events to
			// the host
			mListener = (HomeEventListener) activity;
		}
		catch (ClassCastException e)
		{
			// The hosting activity didn't implement our interface
			throw new ClassCastException(activity.toString() + " must implement HomeEventListener");
		}

		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the StatusBarEventListener so we can send events to the host
			mStatusListener = (StatusBarEventListener) activity;
			
			if (mStatusListener != null)
			{
				mStatusListener.onUpdatedNow();

				// Set the preferences to pass to the Ad.
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				// Ad targeting sends the home airport as both departure and arrival airport, and
				// the airline only when set. Empty values are left out, not sent blank. pageid is
				// always "HME".
				Map<String, String> params = new HashMap<String, String>();
				if (prefs.mAirport != "" && !prefs.mAirport.equals(""))
				{
					params.put("depapt", prefs.mAirport);
					params.put("arrapt", prefs.mAirport);
				}
				if (prefs.mAirline != "" && !prefs.mAirline.equals(""))
					params.put("al", prefs.mAirline);
				params.put("pageid", "HME");

				mStatusListener.setAdParameters(params);
			}
		}
		catch (ClassCastException e)
		{
			// The hosting activity didn't implement our interface
			throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
		}
	}
    
	/**
	 * Rebuilds the screen from saved preferences; does nothing while there is no view. No email
	 * shows a sign up / log in prompt with the airport panels hidden. An email with no airport
	 * shows a prompt to set one. With both, the delay, weather, departures and arrivals panels are
	 * shown.
	 */
	public void refresh()
	{
		View v = getView();
		if (v != null)
		{
			Util.displayControlMessages(mCtx);

			// Load settings.
			Util.FVPreferences prefs = Util.readPreferences(mCtx);

			// "My Home Airport"
			TextView myHomeAirportText = (TextView) getView().findViewById(R.id.myhomeairport);

			TextView signupLoginText = (TextView) getView().findViewById(R.id.signuplogin);
			// No email, sign up or log in.
			if (prefs.mEmail.equals(""))
			{
				signupLoginText.setVisibility(View.VISIBLE);
				Spannable span = Spannable.Factory.getInstance().newSpannable("Please sign up or log in to FlightView to set your home airport.");
				ClickableSpan signupClick = new ClickableSpan()
				{
					@Override
					public void onClick(View v)
					{
						// Call back to parent activity
						mListener.onOptionsSignupSelected();
					}
				};
				// Offsets are character indexes into the message. "Please " is 7 characters, so
				// "sign up" spans 7 to 14 and "log in" spans 18 to 24. Changing the text requires
				// moving these offsets.
				span.setSpan(signupClick, 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				ClickableSpan loginClick = new ClickableSpan()
				{
					@Override
					public void onClick(View v)
					{
					    // Prepare to become logged in after a login dialog success.
                        Util.loginFromHome(mCtx, true);

						// Call back to parent activity
						mListener.onOptionsLoginSelected();
					}
				};
				span.setSpan(loginClick, 18, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				signupLoginText.setText(span);
				signupLoginText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			// Has an email, enter the home airport.
			else if (prefs.mAirport.equals(""))
			{
				signupLoginText.setVisibility(View.VISIBLE);
				Spannable span = Spannable.Factory.getInstance().newSpannable("Please set your home airport here.");
				ClickableSpan profileClick = new ClickableSpan()
				{
					@Override
					public void onClick(View v)
					{
						// Call back to parent activity
						mListener.onOptionsProfileSelected();
					}
				};
				// "here" spans 29 to 33 in this message; change text and offsets together.
				span.setSpan(profileClick, 29, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				signupLoginText.setText(span);
				signupLoginText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			else
			{
				signupLoginText.setVisibility(View.GONE);
			}

			View homeAirportView = getView().findViewById(R.id.homeairportlayout);
			View homeAirportEliteView = getView().findViewById(R.id.homeairportelitelayout);
			// No email, home airport won't be available.
			if (prefs.mEmail.equals(""))
			{
				mHomeAirport = "";
				
				homeAirportView.setVisibility(View.GONE);
				homeAirportEliteView.setVisibility(View.GONE);
			}
			else
			{
				// Any change in the home airport or the delay status requires a
				// delay status update.
				if (mHomeAirport == null || mHomeAirport.equals(prefs.mAirport) == false)
				{
					mHomeAirport = prefs.mAirport;

					// Refresh the airport delay status.
					mDelayText = null;
				}

				String myHomeEmailString = getString(R.string.myhomeairport);
				// Signed in but no airport: only the heading is shown, with no panels.
				if (mHomeAirport.equals(""))
				{
					myHomeAirportText.setText(myHomeEmailString);
					homeAirportView.setVisibility(View.GONE);
					homeAirportEliteView.setVisibility(View.GONE);
				}
				else
				{
					myHomeAirportText.setText(myHomeEmailString + " - " + mHomeAirport);

					View delayLayout = getView().findViewById(R.id.delaylayout);
					delayLayout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Call back to parent activity
							if (mDelayText.equals("Unavailable") == false)
							{
					            mListener.onHomeAirportSelected(11, mHomeAirport);
							}
						}
					});
					TextView airportDelaysText = (TextView) getView().findViewById(R.id.airportdelays);
					airportDelaysText.setText(mHomeAirport + " " + mCtx.getString(R.string.delays));
					ImageView delayIcon = (ImageView) getView().findViewById(R.id.delayicon);
					TextView delayMessageText = (TextView) getView().findViewById(R.id.delaymessage);
					// Null delay text means no result for this airport yet. Show "Loading...",
					// then start a delay query reported to mApdHandler and a weather query
					// reported to mWeatherHandler. A non-null text is reused, so returning to the
					// screen does not query again.
					if (mDelayText == null)
					{
						// Set a message indicating this is loading.
						mDelayText = "Loading...";
						delayMessageText.setText(mDelayText);

						mDelayIcon = R.drawable.clock_lowtraffic;

						// Query the server for an update.
						mApdXmlQuery = new DelayQuery(mCtx, 3, mApdHandler);
						
						if (mHomeAirport.equals("") == false)
						{
    						// Update home airport weather
    						Vector<String> locations = new Vector<String>();
    						locations.add(mHomeAirport);
    						mWeatherQuery = new GetCurrentWeather(mCtx, locations);
    						mWeatherQuery.execute(mWeatherHandler);
						}
					}
					else if (mDelayText.equals("Unavailable"))
					{
					    // "Unavailable" is set by mApdHandler when the last result lacked this
					    // airport. The panel stays hidden until the home airport changes and
					    // clears the text.
					    delayLayout.setVisibility(View.GONE);
					}
					else
					{
					    delayLayout.setVisibility(View.VISIBLE);
						delayMessageText.setText(mDelayText);
					}
					// The icon is applied in all three branches, from whichever value mDelayIcon
					// currently holds.
					delayIcon.setImageResource(mDelayIcon);

					View favWeatherView = getView().findViewById(R.id.favweatherlayout);
					displayWeather(mHomeAirport, favWeatherView);

					View departuresLayout = getView().findViewById(R.id.departureslayout);
					departuresLayout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Call back to parent activity
							mListener.onHomeAirportSelected(6, mHomeAirport);
						}
					});
					View arrivalsLayout = getView().findViewById(R.id.arrivalslayout);
					arrivalsLayout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Call back to parent activity
							mListener.onHomeAirportSelected(5, mHomeAirport);
						}
					});
					homeAirportView.setVisibility(View.VISIBLE);

					// Elite FIDS gates
					if (Util.isElite(mCtx))
					{
    					String fidsAirports = Util.getFidsAirports(mCtx);
    					// The elite panel appears only for elite users whose FIDS airports string
    					// contains the home airport code.
    					if (fidsAirports.contains(mHomeAirport))
    						homeAirportEliteView.setVisibility(View.VISIBLE);
    					else
    						homeAirportEliteView.setVisibility(View.GONE);
					}
					else
						homeAirportEliteView.setVisibility(View.GONE);
				}
			}

			if (mStatusListener != null)
				mStatusListener.onUpdatedNow();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		refresh();

		Util.displayControlMessages(getActivity());
	}

	/**
	 * Handlers built with the no-argument constructor use the looper of the thread creating the
	 * fragment, so messages arrive on that thread and may update views. The message content is
	 * ignored; the panel is redrawn from the database.
	 */
	private Handler mWeatherHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (mHomeAirport != null)
			{
				View v = getView();
				if (v != null)
				{
					View favWeatherView = getView().findViewById(R.id.favweatherlayout);
					displayWeather(mHomeAirport, favWeatherView);
				}
			}
		}
	};
	/**
	 * Handles a finished delay query. It stores a summary of every airport in the results, then
	 * sets the home airport status from its departures delay category. Missing results, or results
	 * without the home airport, end in "Unavailable" with the panel hidden.
	 */
	public Handler mApdHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			boolean delayResultFound = false;
			
            if (mApdXmlQuery != null)
            {
            	mOffline = mApdXmlQuery.isOffline();
            
	            AirportDelayResults airportDelayResults = mApdXmlQuery.getAirportDelayResults();
	            if (airportDelayResults != null)
	            {
	            	// Iterate the airports and record in the summary
	            	String airportSummary = "";
	            	Iterator<ApdAirport> itAirport = airportDelayResults.getAirports().iterator();
	            	// Process the airports
	            	while (itAirport.hasNext())
	            	{
	            		ApdAirport airport = itAirport.next();
	            		// Example: results for BOS and JFK give "|BOS|JFK"; empty results store
	            		// "".
	            		airportSummary += "|" + airport.getAirportCode();
	            	}
					// Write out the airport summary to SharedPreferences
					Util.setAirportDelaySummary(mCtx, airportSummary);
					// Save the date, so we know when to expire the summary.
					Util.setAirportDelayDate(mCtx, new Date());

	            	// Look for the home airport
					Vector<ApdAirport> airports = airportDelayResults.getAirports();
					for (int i = 0; i < airports.size(); i++)
					{
						ApdAirport airport = airports.get(i);
						// Codes match regardless of case.
						if (airport.getAirportCode().compareToIgnoreCase(mHomeAirport) == 0)
						{
						    delayResultFound = true;
						    
							// Use the departures delay category to describe the delays.
							mDelayText = airport.getDeparturesStatistics().getCategory();
							
							// Known server categories become display text and an icon. Any other
							// category is shown as received and keeps the previous icon.
							if (mDelayText.equals("OnTime"))
							{
								mDelayText = "Normal";
								mDelayIcon = R.drawable.clock_normal;
							}
							else if (mDelayText.equals("Delay"))
							{
								mDelayText = "Delays";
								mDelayIcon = R.drawable.clock_delays;
							}
							else if (mDelayText.equals("MajorDelay"))
							{
								mDelayText = "Major Delays";
								mDelayIcon = R.drawable.clock_majordelays;
							}
							else if (mDelayText.equals("LowTraffic"))
							{
								mDelayText = "Low Traffic";
								mDelayIcon = R.drawable.clock_lowtraffic;
							}

							View delayLayout = getView() == null ? null : getView().findViewById(R.id.delaylayout);
							if (delayLayout == null)
							{
								// No view to update; refresh shows the stored status.
							}
							else if (mDelayText.equals("Unavailable"))
								delayLayout.setVisibility(View.GONE);
							else
							{
								delayLayout.setVisibility(View.VISIBLE);
								
								View v = getView();
								if (v != null)
								{
									TextView delayMessageText = (TextView) getView().findViewById(R.id.delaymessage);
									delayMessageText.setText(mDelayText);
									ImageView delayIcon = (ImageView) getView().findViewById(R.id.delayicon);
									delayIcon.setImageResource(mDelayIcon);
								}
							}
							// Stop once the home airport is found.
							i = airports.size();
						}
					}
	            }
            }

            View delayLayout = getView() == null ? null : getView().findViewById(R.id.delaylayout);
            // Reached even when the query object is null. Without a match the text becomes
            // "Unavailable", which refresh also keeps hidden.
            if (delayResultFound == true)
            {
                if (delayLayout != null)
                    delayLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                if (delayLayout != null)
                    delayLayout.setVisibility(View.GONE);
                
                Log.d("Home", mHomeAirport + " delay status is Unavailable");
                
                mDelayText = "Unavailable";
                mDelayIcon = R.drawable.clock_lowtraffic;

                View v = getView();
                if (v != null)
                {
                    TextView delayMessageText = (TextView) getView().findViewById(R.id.delaymessage);
                    delayMessageText.setText(mDelayText);
                    ImageView delayIcon = (ImageView) getView().findViewById(R.id.delayicon);
                    delayIcon.setImageResource(mDelayIcon);
                }
            }
		}
	};

	/**
	 * Fills a weather panel from the database rows for the airport. With no weather row it shows
	 * "Loading...". The icon is hidden with INVISIBLE, so it keeps its space.
	 */
	void displayWeather(String airportCode, View v)
	{
		// Weather read from the database.
		UtilWeather mUtilWeather = null;

		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		// The database is opened and closed within this call; nothing stays open between
		// refreshes.
		dbHelper.open();

		String city = dbHelper.fetchAirportCity(airportCode);

		mUtilWeather = dbHelper.fetchUtilWeather(airportCode);

		dbHelper.close();

		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Call back to parent activity
				mListener.onHomeAirportSelected(7, mHomeAirport);
			}
		});

		TextView airportCodeText = (TextView) v.findViewById(R.id.airportcode);
		// The click handler is set before the views are filled, so it works even while
		// "Loading..." is shown.
		airportCodeText.setText(airportCode);

		TextView cityText = (TextView) v.findViewById(R.id.city);
		cityText.setText(city);

		ImageView conditionsIcon = (ImageView) v.findViewById(R.id.conditionsicon);
		TextView tempFText = (TextView) v.findViewById(R.id.tempf);
		TextView tempCText = (TextView) v.findViewById(R.id.tempc);
		TextView conditionsText = (TextView) v.findViewById(R.id.conditions);

		if (mUtilWeather == null)
		{
			conditionsIcon.setVisibility(View.INVISIBLE);
			tempFText.setText("");
			tempCText.setText("");
			conditionsText.setText("Loading...");
		}
		else
		{
			conditionsIcon.setVisibility(View.VISIBLE);

			conditionsIcon.setImageResource(CurrentWeather.weatherIcons.get(mUtilWeather.mConditionsIndex));

			// Example: "72°F / 22°C" becomes ["72°F", "22°C"]. With mUnits true the first view
			// shows "72°F" and the second "/22°C"; with false they swap. Fewer than two parts
			// shows "--" placeholders in the same unit order.
			String[] splits = mUtilWeather.mCurrentTemp.replace(" ", "").split("/");

			Util.FVPreferences prefs = Util.readPreferences(mCtx);
			if (splits.length >= 2)
			{
				if (prefs.mUnits == true)
					tempFText.setText(splits[0]);
				else
					tempFText.setText(splits[1]);
			}
			else
			{
				if (prefs.mUnits == true)
					tempFText.setText("--\u00B0F");
				else
					tempFText.setText("--\u00B0C");
			}

			if (splits.length >= 2)
			{
				if (prefs.mUnits == true)
					tempCText.setText("/" + splits[1]);
				else
					tempCText.setText("/" + splits[0]);
			}
			else
			{
				if (prefs.mUnits == true)
					tempCText.setText("/--\u00B0C");
				else
					tempCText.setText("/--\u00B0F");
			}

			conditionsText.setText(mUtilWeather.mConditions);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onTabChanged(String tabId)
	{
	}

	/**
	 * Required by TabHost.TabContentFactory; supplies no content view.
	 */
	@Override
	public View createTabContent(String tag)
	{
		return null;
	}

}
