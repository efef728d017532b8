/*
 * Drives the app's home screen. It shows the signed-in user's home airport with its delay status
 * and weather, and below that the ongoing trips or else the nearest future trip, each with its
 * flights and the weather at their airports. onResume draws everything from preferences and the
 * local databases, then starts three timers: a profile reload, a periodic flight refresh and a
 * sync. onPause stops all three. Background work reports back through main-looper Handlers, which
 * rewrite shared fields such as mDelayText, mTrips and mWeatherLocations and redraw parts of the
 * view. getNextTrip reads trips off the main thread, groups them in the nested TripsData
 * container, builds the trip rows and then starts a weather query.
 */
package com.belnovia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belnovia.analytics.FAUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.flightview.DelayQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.Login;
import com.belnovia.flightview.Profile;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Signup;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.SingleTrip;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.fragments.listeners.HomeAddTripListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;
import com.belnovia.weather.GetCurrentWeather;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The hosting activity must implement HomeAddTripListener, because onAttach casts it and throws
 * otherwise. RecordableScreen supplies the analytics screen name and hit info at the end of the
 * class.
 */
public class Home extends Fragment implements RecordableScreen {

    protected final static String TAG = "Home";

    /**
     * Copied from the delay query's isOffline result. It is passed as the "offline" extra to every
     * SingleAirport, SingleTrip and SingleFlight screen opened from here.
     */
    private boolean mOffline = false;

    /**
     * Set in onCreateView and used afterwards as the context for databases, preferences, inflaters
     * and intents. Timer tasks and handlers also read it, so they depend on onCreateView having
     * run.
     */
    private AppCompatActivity mCtx = null;

    /**
     * Null until the first refreshView. It is "" when logged out or when no airport is set, and
     * otherwise the airport code from preferences. When it changes, mDelayText is reset to null,
     * which makes refreshView start a new delay query.
     */
    private String mHomeAirport = null;
    /**
     * The delay query last started by refreshView. mApdHandler reads its offline flag and results
     * when it reports back.
     */
    private DelayQuery mApdXmlQuery = null;

    /**
     * The weather query started at the end of getNextTrip. displayWeather checks whether it is
     * still running to choose between "Loading..." and "Unavailable" for airports with no cached
     * weather.
     */
    private GetCurrentWeather mWeatherQuery;

    /**
     * Delay state for the home airport. Null means not fetched yet, and refreshView then starts a
     * query. "Loading..." means a query is pending. "Unavailable" hides the delay box and turns
     * its click into a no-op. Any other value is a display label.
     */
    private String mDelayText = null;

    private int mDelayIcon = R.drawable.clock_lowtraffic;

    /**
     * Airports whose flights are in the shown trips and whose weather option is 1, in first-seen
     * order and without duplicates. onPostExecute rebuilds it each time, and
     * displayWeatherLocations lays it out in a grid.
     */
    private Vector<String> mWeatherLocations = null;

    /**
     * Bundle key for mLastRefresh. The stored value is the epoch milliseconds written as a decimal
     * string.
     */
    protected static final String LAST_REFRESH_TIME = "lastRefreshTime";

    private HomeAddTripListener mAddTripListener = null;

    /**
     * Written on the AsyncTask background thread and read in onPostExecute and in the row click
     * listeners. Those listeners resolve rows through the groupnum and childnum indexes stored in
     * these maps.
     */
    private TripsData mTrips = null;

    /**
     * Time the last trip refresh was started. It survives recreation through the instance state
     * and becomes the first-run date of the trip timer.
     */
    protected Date mLastRefresh = null;
    /**
     * Each of the three timers is null while stopped. createTimer builds only the ones that are
     * null, and destroyTimer cancels and nulls all of them.
     */
    private Timer mTimer = null;
    private Timer mTripTimer = null;
    private Timer mSyncTimer = null;

    /**
     * Receives the completion message from the SyncManager started by SyncTimerTask.
     */
    private final Handler mSyncTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Log.d(TAG, "SYNC: sync complete, resetting timer properly");

            // A sync has just finished, so the old sync timer is cancelled and purged before a new
            // one is made. Only one sync schedule exists at a time, and each next sync is timed
            // from the end of the previous one. Once onPause has dropped the timer, none is made;
            // onResume makes the next one.
            if (mSyncTimer != null) {
                mSyncTimer.cancel();
                mSyncTimer.purge();
                mSyncTimer = null;

                mSyncTimer = Util.createSyncTimer(getContext(), new SyncTimerTask(), TAG);
            }
        }
    };

    /**
     * Passed to MyTrips.RefreshRunnable in updateFlights. Any message redraws the whole screen
     * with refreshView.
     */
    private final Handler mRefreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            refreshView();
        }
    };

    /**
     * Runs on the main thread when the DelayQuery started in refreshView reports back. It finds
     * the home airport in the results, turns its departure category into a label and icon, and
     * updates the delay box. The final block further down sets "Unavailable" whenever no match was
     * found.
     */
    public Handler mApdHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            boolean hasDelayInfo = false;

            if (mApdXmlQuery != null) {
                mOffline = mApdXmlQuery.isOffline();

                AirportDelayResults airportDelayResults =
                    mApdXmlQuery.getAirportDelayResults();
                if (airportDelayResults != null &&
                    airportDelayResults.getAirports() != null) {

                    // Every airport code is prefixed with "|". For example, results for ATL and
                    // BOS give "|ATL|BOS", which is stored as the summary together with the
                    // current date.
                    String airportCodes = "";
                    for (ApdAirport airport : airportDelayResults.getAirports()) {
                        airportCodes += "|" + airport.getAirportCode();
                    }

                    Util.setAirportDelaySummary(mCtx, airportCodes);
                    Util.setAirportDelayDate(mCtx, new Date());

                    Vector<ApdAirport> airports =
                        airportDelayResults.getAirports();

                    // Linear search for the home airport, ignoring case. Only an entry with
                    // departure statistics counts as a match.
                    for (int i = 0; i < airports.size(); ++i) {
                        ApdAirport airport = airports.get(i);

                        if (airport.getAirportCode().
                            compareToIgnoreCase(mHomeAirport) == 0 &&
                            airport.getDeparturesStatistics() != null) {

                            hasDelayInfo = true;

                            Log.d("Home",
                                  mHomeAirport + " delay status is *" +
                                  airport.getDeparturesStatistics().
                                  getCategory());

                            mDelayText =
                                airport.getDeparturesStatistics().getCategory();

                            // Maps the four known categories to labels and clock icons. Any other
                            // category text is shown as it stands, with whatever icon was last
                            // set.
                            if (mDelayText.equals("OnTime")) {
                                mDelayText = "Normal";
                                mDelayIcon = R.drawable.clock_normal;
                            } else if (mDelayText.equals("Delay")) {
                                mDelayText = "Delays";
                                mDelayIcon = R.drawable.clock_delays;
                            } else if (mDelayText.equals("MajorDelay")) {
                                mDelayText = "Major Delays";
                                mDelayIcon = R.drawable.clock_majordelays;
                            } else if (mDelayText.equals("LowTraffic")) {
                                mDelayText = "Low Traffic";
                                mDelayIcon = R.drawable.clock_lowtraffic;
                            }

                            if (getView() != null) {
                                View delayLayout =
                                    getView().findViewById(R.id.delaylayout);
                                if (mDelayText.equals("Unavailable")) {
                                    delayLayout.setVisibility(View.GONE);
                                } else {
                                    delayLayout.setVisibility(View.VISIBLE);
                                    TextView delayMessage = (TextView)
                                        getView().findViewById(R.id.delaymessage);
                                    delayMessage.setText(mDelayText);
                                    ImageView delayIcon = (ImageView)
                                        getView().findViewById(R.id.delayicon);
                                    delayIcon.setImageResource(mDelayIcon);
                                }
                            }

                            // Setting i to the size ends the loop after the first match.
                            i = airports.size();
                        }
                    }
                }
            }

            // Final visibility pass. When there was no query, no results, or no usable entry for
            // the home airport, the text becomes "Unavailable". That also disables the delay
            // click, and refreshView will not query again until the home airport changes.
            if (getView() != null) {
                View delayLayout = getView().findViewById(R.id.delaylayout);
                if (hasDelayInfo == true) {
                    delayLayout.setVisibility(View.VISIBLE);
                } else {
                    delayLayout.setVisibility(View.GONE);

                    Log.d("Home", mHomeAirport + " delay status is Unavailable");

                    mDelayText = "Unavailable";
                    mDelayIcon = R.drawable.clock_lowtraffic;

                    if (getView() != null) {
                        TextView delayMessage = (TextView)
                            getView().findViewById(R.id.delaymessage);
                        delayMessage.setText(mDelayText);
                        ImageView delayIcon = (ImageView)
                            getView().findViewById(R.id.delayicon);
                        delayIcon.setImageResource(mDelayIcon);
                    }
                }
            }
        }
    };

    /**
     * Runs when the weather query finishes. It redraws the home airport box and then the trip
     * weather grid, and displayWeather reads the freshly cached weather from the local database.
     */
    private final Handler mWeatherHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (mHomeAirport != null && getView() != null) {
                View favWeatherLayout =
                    getView().findViewById(R.id.favweatherlayout);

                displayWeather(mHomeAirport, favWeatherLayout);
            }

            displayWeatherLocations();
        }
    };

    /**
     * Handles the result of the profile load that loadUserProfile starts with callback id 2, which
     * arrives as message.what. A success with arg1 1 on an uncancelled request redraws the screen.
     * Otherwise the arg2 codes 102 and 305 each open Login with a different dialog flag.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 2) {

                UserDbApi userDbApi = (UserDbApi) message.obj;

                if (message.arg1 == 1 && !userDbApi.isCancelled()) {

                    refreshView();

                } else if (message.arg2 == 102) {

                    Intent intent = new Intent(mCtx, Login.class);
                    intent.putExtra("finish", true);
                    intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
                    startActivity(intent);

                } else if (message.arg2 == 305) {

                    //show error message diaog
                    Intent intent = new Intent(mCtx, Login.class);
                    intent.putExtra("finish", true);
                    intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
                    startActivity(intent);
                }
            }
        }
        };

    /**
     * Same handling as mHandler, but for the profile update sent by setFavoriteAirport with
     * callback id 3. A change to one branch usually belongs in both handlers.
     */
    private final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {

            if (message.what == 3) {

                UserDbApi userDbApi = (UserDbApi) message.obj;

                if(message.arg1 == 1 && ! userDbApi.isCancelled()){
                    refreshView();

                } else if (message.arg2 == 102) {

                    Intent intent = new Intent(mCtx, Login.class);
                    intent.putExtra("finish", true);
                    intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
                    startActivity(intent);

                } else if (message.arg2 == 305) {

                    //show error message diaog
                    Intent intent = new Intent(mCtx, Login.class);
                    intent.putExtra("finish", true);
                    intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Only inflates the layout, enables the options menu, caches the activity and restores the
     * last refresh time. All drawing happens later in refreshView from onResume, once getView is
     * non-null.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        View homeView = inflater.inflate(R.layout.home, container, false);

        setHasOptionsMenu(true);

        mCtx = (AppCompatActivity) getActivity();

        if (savedInstanceState != null) {
            String lastRefreshTimeStr =
                savedInstanceState.getString(LAST_REFRESH_TIME);

            // Only a non-empty value is parsed. onSaveInstanceState always writes the digits of
            // getTime, so Long.valueOf gets a numeric string.
            if (lastRefreshTimeStr != null && lastRefreshTimeStr.equals("") == false) {
                long lastRefreshTime = Long.valueOf(lastRefreshTimeStr);

                mLastRefresh = new Date(lastRefreshTime);
                Log.d(TAG, "onCreateView() - saved last refresh time: " + mLastRefresh);
            }
        }

        return homeView;
    }

    /**
     * Creates whichever timers are missing, so it can be called after destroyTimer or again while
     * they run without creating duplicates.
     */
    private void createTimer() {
        Log.i(TAG, "create timer - begin");

        if (mTimer == null) {
            Util.FVPreferences fvPreferences =
                Util.readPreferences(mCtx);

            Date current = new Date();
            // The first-run date is placed one full interval before now. For example, with a
            // minimum interval of 600 seconds the start is ten minutes ago and the period is
            // 600000 ms.
            Date startDate = new Date(
                    current.getTime() -
                    fvPreferences.mProfileAttemptIntervalMinimumSeconds * 1000
            );

            mTimer =
                Util.createRefreshTimer(
                    new ProfileTimerTask(),
                    startDate,
                    fvPreferences.mProfileAttemptIntervalMinimumSeconds * 1000);
        }

        if (mTripTimer == null) {
            //default to 5 minutes
            Date current = new Date();
            // With no saved refresh time, the start is five minutes ago, matching the 300000 ms (5
            // × 60 × 1000) period. With a saved time, the schedule continues from the last refresh
            // instead.
            Date startDate = new Date(current.getTime() - (5 * 60 * 1000));

            if (mLastRefresh != null) {
                Log.d(TAG, "Creating trip refresh timer using last refresh time: " + mLastRefresh);

                startDate = mLastRefresh;
            } else {
                Log.d(TAG, "Creating trip refresh timer using default time: " + startDate);
            }

            mTripTimer =
                Util.createRefreshTimer(
                    new TripTimerTask(),
                    startDate,
                    300000L
                );
        }

        // The sync timer comes from a separate Util factory. mSyncTimerHandler replaces it after
        // each completed sync.
        if (mSyncTimer == null) {
            mSyncTimer = Util.createSyncTimer(getContext(), new SyncTimerTask(), TAG);
        }

        Log.i(TAG, "create timer - end");
    }

    /**
     * Cancel, purge and null each timer. A cancelled java.util.Timer cannot accept new tasks, so
     * createTimer must see null to build a fresh one.
     */
    private void destroyTimer() {
        if (mTimer != null) {
            Log.i(TAG, "stopping timer");
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if (mTripTimer != null) {
            Log.i(TAG, "stopping trip timer");
            mTripTimer.cancel();
            mTripTimer.purge();
            mTripTimer = null;
        }

        if (mSyncTimer != null) {
            Log.i(TAG, "stopping sync timer");
            mSyncTimer.cancel();
            mSyncTimer.purge();
            mSyncTimer = null;
        }
    }

    /**
     * Runs on the trip timer's thread. It reads every stored flight row into two lists in the same
     * order: one of query objects, one of FlightQueryInfo holding api id, row id, arrival compare
     * time and status. Both lists go to MyTrips.RefreshRunnable on a new thread, which reports to
     * mRefreshHandler.
     */
    private void updateFlights() {
        Log.d(TAG, "updateFlights() - begin");
        // Starts as an empty list so the log line and the runnable get an empty list when the
        // cursor is null.
        List flightDataList = new ArrayList<>();
        List <FlightQueryInfo> flightQueryInfoList = new ArrayList<>();

        FlightViewDbHelper helper = new FlightViewDbHelper(mCtx);

        helper.open();

        Cursor c = helper.fetchAllFlights();
        if (c != null) {
            flightDataList = new ArrayList<>();
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                String query =
                    c.getString(c.getColumnIndexOrThrow("query"));

                flightDataList.add(
                    Util.getQuery(
                        mCtx,
                        query));

                    // Each FlightQueryInfo is built from the same cursor row as the query added
                    // just above, which keeps the two lists index-aligned.
                    String queryType =
                        c.getString(c.getColumnIndex("apiid"));

                    long id = c.getLong(
                            c.getColumnIndexOrThrow(
                                    "_id"));

                String utc = c.getString(
                        c.getColumnIndexOrThrow(
                                "arrivecompareutc"));

                String statusDesc = c.getString(
                        c.getColumnIndexOrThrow(
                                "status"));

                FlightQueryInfo flightQueryInfo =
                    new FlightQueryInfo(queryType, id, utc, statusDesc);

                flightQueryInfoList.add(flightQueryInfo);

                c.moveToNext();
            }

            c.close();
        }

        // The database is closed before the refresh thread starts, so the runnable works only from
        // the two lists handed to it.
        helper.close();

        Log.d(TAG, "updateFlights() - there are " + flightDataList.size() +
            " to refresh");

        MyTrips.RefreshRunnable refresh =
            new MyTrips.RefreshRunnable(
                mCtx,
                flightDataList,
                mRefreshHandler,
                flightQueryInfoList);

        Thread t = new Thread(refresh);

        t.start();

        // Records when the refresh started, not when it finished. The thread may still be running
        // when this is saved or used as a timer start date.
        mLastRefresh = new Date();

        Log.d(TAG, "updateFlights() - end");
    }

    /**
     * refreshView runs before the timers are created, so the cached data is on screen before any
     * timer task fires.
     */
    @Override
    public void onResume()
    {
        refreshView();
        createTimer();

        super.onResume();
    }

    /**
     * Stopping every timer here means no profile reload, flight refresh or sync is scheduled while
     * the fragment is paused. onResume starts them again.
     */
    @Override
    public void onPause()
    {
        destroyTimer();

        super.onPause();
    }

    /**
     * Called from ProfileTimerTask on the timer thread. The request carries mHandler and callback
     * id 2, which mHandler checks as message.what.
     */
    protected void loadUserProfile() {

        Bundle userb = new Bundle();

        // When user profile is loaded and is a callback id is 2
        userb.putString("_Caller", "Home");

        new UserDbApi(mCtx, mHandler, 2, userb);       
    }

    /**
     * Rebuilds the screen from preferences and local data. It is called from onResume,
     * configuration changes, mRefreshHandler and both profile handlers. It starts at most one
     * delay query per home airport change, draws the home weather from the cache, and then
     * launches getNextTrip for the trip section.
     */
    void refreshView() {

        // Control messages are shown even when the view is gone, which is why this comes before
        // the getView check.
        Util.displayControlMessages(mCtx);

        if (getView() == null) {
            return;
        }

        Util.FVPreferences fvPreferences = Util.readPreferences(mCtx);
        TextView myHomeAirport = (TextView)
            getView().findViewById(R.id.myhomeairport);

        View setHomeAirportLayout =
            getView().findViewById(R.id.sethomeairportlayout);
        // An empty email means logged out. The set-home-airport row then opens Login; otherwise it
        // opens Profile.
        if (fvPreferences.mEmail.equals("") == true) {

            setHomeAirportLayout.setOnClickListener((v) -> {

                        FAUtil.logEvent(
                            getActivity(),
                            "set_home_airport_clicked_not_logged_in");

                        Intent intent = new Intent(mCtx, Login.class);
                        intent.putExtra("finish", true);

                        startActivity(intent);
                    });
        } else {

            setHomeAirportLayout.setOnClickListener((v) -> {

                        FAUtil.logEvent(
                            getActivity(),
                            "set_home_airport_clicked_logged_in");

                        Intent intent = new Intent(mCtx, Profile.class);
                        intent.putExtra("finish", true);

                        startActivity(intent);
                    });

        }

        View homeAirportLayout =
            getView().findViewById(R.id.homeairportlayout);
        View homeAirportEliteLayout = getView().findViewById(R.id.homeairportelitelayout);

        //If the cache value for the homeairport is empty OR the preferences
        //cache type if empty then we've been logged out so blank the
        //homeAirport var and the screen.
        if (fvPreferences.mEmail.equals("") == true) {
            // Using "" rather than null still forces a new delay fetch after login. For example,
            // with mHomeAirport "" and a new preference "ATL", the equals check below fails, so
            // mDelayText is reset to null and a query starts.
            mHomeAirport = "";

            myHomeAirport.setText(
                getString(R.string.homeairport));
            setHomeAirportLayout.setVisibility(View.VISIBLE);
            homeAirportLayout.setVisibility(View.GONE);
            if (null!=homeAirportEliteLayout)
                homeAirportEliteLayout.setVisibility(View.GONE);

        } else {

            //If the home airport has changed then we want to get the delay
            //status again. So set it to null to trigger that conditional.
            if (mHomeAirport == null ||
                mHomeAirport.equals(fvPreferences.mAirport) == false) {

                mHomeAirport = fvPreferences.mAirport;
                mDelayText = null;
            }

            String homeAirportLabel = getString(R.string.homeairport);

            // Logged in but with no airport set gives the same layout as logged out.
            if (mHomeAirport.equals("")) {

                myHomeAirport.setText(homeAirportLabel);
                setHomeAirportLayout.setVisibility(View.VISIBLE);
                homeAirportLayout.setVisibility(View.GONE);
                if (null!=homeAirportEliteLayout)
                    homeAirportEliteLayout.setVisibility(View.GONE);

            } else {

                myHomeAirport.setText(homeAirportLabel + " - " + mHomeAirport);

                View delayLayout = getView().findViewById(R.id.delaylayout);
                // The listener reads mDelayText and mHomeAirport when clicked, not when bound.
                // selectedPageId picks the SingleAirport page: 2 here, 1 for departures, 0 for
                // arrivals and 3 from a weather box.
                delayLayout.setOnClickListener((v) -> {

                            if (mDelayText.equals("Unavailable") == true)
                                return;

                            Intent intent =
                                new Intent(mCtx, SingleAirport.class);
                            intent.putExtra("code", mHomeAirport);
                            intent.putExtra("selectedPageId", 2);
                            intent.putExtra("offline", mOffline);
                            startActivity(intent);
                        });

                TextView airportDelays = (TextView)
                    getView().findViewById(R.id.airportdelays);
                airportDelays.setText(mHomeAirport + " " +
                    mCtx.getString(R.string.delays));

                ImageView delayIcon = (ImageView)
                    getView().findViewById(R.id.delayicon);
                TextView delayMessage = (TextView)
                    getView().findViewById(R.id.delaymessage);
                // With no delay state yet, "Loading..." is shown and a DelayQuery with id 3 is
                // created. It reports to mApdHandler. Later refreshes while it is pending fall
                // into the last branch and keep showing "Loading...".
                if (mDelayText == null) {

                    mDelayText = "Loading...";

                    delayMessage.setText(mDelayText);

                    mDelayIcon = R.drawable.clock_lowtraffic;

                    mApdXmlQuery = new DelayQuery(mCtx, 3, mApdHandler);

                } else if (mDelayText.equals("Unavailable") == true) {

                    delayLayout.setVisibility(View.GONE);
                } else {

                    delayLayout.setVisibility(View.VISIBLE);
                    delayMessage.setText(mDelayText);
                }

                // The current icon is applied in all three branches. Before any result it is the
                // low-traffic clock.
                delayIcon.setImageResource(mDelayIcon);

                View favWeatherLayout =
                    getView().findViewById(R.id.favweatherlayout);
                // Drawn from the local cache. It may show "Loading..." or "Unavailable" until the
                // weather query finishes and mWeatherHandler redraws it.
                displayWeather(mHomeAirport, favWeatherLayout);

                View departuresLayout =
                    getView().findViewById(R.id.departureslayout);
                departuresLayout.setOnClickListener((v) -> {

                            Intent intent = new Intent(mCtx, SingleAirport.class);
                            intent.putExtra("code", mHomeAirport);
                            intent.putExtra("selectedPageId", 1);
                            intent.putExtra("offline", mOffline);
                            startActivity(intent);
                        });

                View arrivalsLayout =
                    getView().findViewById(R.id.arrivalslayout);
                arrivalsLayout.setOnClickListener((v) -> {

                            Intent intent = new Intent(mCtx, SingleAirport.class);
                            intent.putExtra("code", mHomeAirport);
                            intent.putExtra("selectedPageId", 0);
                            intent.putExtra("offline", mOffline);
                            startActivity(intent);
                        });

                setHomeAirportLayout.setVisibility(View.GONE);
                homeAirportLayout.setVisibility(View.VISIBLE);

                //For elite, hide the departures and arrivals boxes if they're
                //not in the FIDS airport list
                if (Util.isElite(mCtx)) {
                    // Departures and arrivals boxes appear only for elite users whose home airport
                    // is in the FIDS list. Every other case hides them.
                    if (Util.getFidsAirports(mCtx).contains(mHomeAirport)) {
                        if (null!=homeAirportEliteLayout)
                            homeAirportEliteLayout.setVisibility(View.VISIBLE);
                        departuresLayout.setVisibility(View.VISIBLE);
                        arrivalsLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (null!=homeAirportEliteLayout)
                            homeAirportEliteLayout.setVisibility(View.GONE);
                        departuresLayout.setVisibility(View.GONE);
                        arrivalsLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (null!=homeAirportEliteLayout)
                        homeAirportEliteLayout.setVisibility(View.GONE);
                    departuresLayout.setVisibility(View.GONE);
                    arrivalsLayout.setVisibility(View.GONE);
                }

                TextView myNextTrip = (TextView)
                    getView().findViewById(R.id.mynexttrip);
                myNextTrip.setText(getString(R.string.upcoming_trips));
            }            
        }

        View addTripLayout =
            getView().findViewById(R.id.addtriplayout);
        View nextTripLayout =
            getView().findViewById(R.id.nexttriplayout);
        View nextTripWeatherLayout =
            getView().findViewById(R.id.nexttripweatherlayout);

        Button addTripButton = ((Button)
            getView().findViewById(R.id.btn_add_trip));

        // The add-trip button forwards to the activity through the listener. The analytics event
        // is logged only while attached.
        addTripButton.setOnClickListener(v -> {

            if (mAddTripListener != null) {

                if(getActivity() != null) {

                    FAUtil.logEvent(getActivity(), "home_add_trip_clicked");

                }

                mAddTripListener.onHomeAddTripSelected();

            }

        });

        // Starts the asynchronous trip load. Its onPostExecute decides whether the add-trip prompt
        // or the trip and weather sections are visible.
        getNextTrip();

        View signinLayout = getView().findViewById(R.id.layout_sign_in);
        //if user not logged in, show sign in toolbar, else dont
        if (!Util.loggedIn(getActivity())) {

            Button signInButton = ((Button) getView().findViewById(R.id.btn_sign_in));
            Button logInButton = ((Button) getView().findViewById(R.id.btn_log_in));

            signinLayout.setVisibility(View.VISIBLE);

            signInButton.setOnClickListener((v) -> startActivity(new Intent(getActivity(), Signup.class)));

            logInButton.setOnClickListener((v) -> startActivity(new Intent(getActivity(), Login.class)));

        } else {
            signinLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The background part reads all trips, decorates each flight row for display and sorts trips
     * into current and future using Util. It then stores in mTrips either every current trip
     * ordered by earliest departure, or else only the nearest future trip. onPostExecute turns
     * mTrips into rows and starts the weather query.
     */
    void getNextTrip() {

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                TripsData currentTripsData = new TripsData();
                TripsData futureTripsData = new TripsData();

                // The whole code-to-city map is loaded once before the loop, so each flight's
                // depart and arrive codes resolve without a query per row.
                AirportDbHelper airportHelper = new AirportDbHelper(mCtx);
                airportHelper.open();
                Map<String,String> airportCityMap =
                    airportHelper.fetchAllAirportCities();
                airportHelper.close();

                FlightViewDbHelper helper = new FlightViewDbHelper(mCtx);
                helper.open();

                Cursor c = helper.fetchAllTrips(null);
                if (c != null) {

                    c.moveToFirst();
                    while (c.isAfterLast() == false) {

                        // Group map for one trip: name, date, startdate and the row id as a
                        // string. TripsData.add later adds the groupnum, childnum and earliest
                        // departure keys.
                        HashMap<String, String> dataGroup = new HashMap<>();

                        String name = c.getString(c.getColumnIndexOrThrow("name"));
                        dataGroup.put("name", name);

                        String date = c.getString(c.getColumnIndexOrThrow("date"));
                        dataGroup.put("date", date);
                        String startDate = c.getString(c.getColumnIndexOrThrow("startdate"));
                        dataGroup.put("startdate", startDate);

                        long tripId = c.getLong(c.getColumnIndexOrThrow("_id"));
                        dataGroup.put("_id", Long.toString(tripId));

                        ArrayList<HashMap<String, String>> children = new ArrayList<HashMap<String, String>>();
                        // The flight row maps are changed in place. Flag columns become drawable
                        // ids as strings, or "0" for no icon, and onPostExecute checks for that
                        // "0".
                        List<Map<String, String>> flights = helper.fetchFlightsInTrip(tripId);
                        if (flights != null ) {

                            for (int i = 0 ; i < flights.size(); i++) {
                                Map row = flights.get(i);

                                //notes
                                String notes = (String)row.get("notes");
                                if (notes == null || notes.equals(""))
                                    row.put("notes", "0");
                                else
                                    row.put("notes", Integer.toString(R.drawable.icon_notes));

                                //alert
                                String alert = (String) row.get("alert");
                                if (alert != null && alert.equals("1"))
                                    row.put("alert", Integer.toString(R.drawable.icon_alerts));
                                else
                                    row.put("alert", "0");

                                //calendar
                                String calendar = (String) row.get("calendar");
                                if (calendar != null && calendar.equals("1"))
                                    row.put("calendar", Integer.toString(R.drawable.icon_calendar));
                                else
                                    row.put("calendar", "0");

                                //departcompare
                                String departCompare = (String) row.get("departcompare");
                                try {

                                    // "date" is replaced with Util's month abbreviation plus the
                                    // day of the month, taken from the departure compare time. If
                                    // parsing fails, the row keeps its stored date.
                                    Date departDate = Flight.DATECOMPAREFORMAT.parse(departCompare);
                                    row.put("date", Util.getMonthAbbrev(departDate.getMonth()) + " " + departDate.getDate());

                                } catch (ParseException e1) {

                                    e1.printStackTrace();
                                }

                                //status
                                switch (Util.getColorFromStatus((String) row.get("status"))) {

                                    case 0:

                                        row.put("icon", Integer.toString(R.drawable.icon_green));
                                        break;

                                    case 1:

                                        row.put("icon", Integer.toString(R.drawable.icon_red));
                                        break;

                                    case 2:

                                        row.put("icon",   Integer.toString(R.drawable.icon_gray));
                                        break;

                                }

                                //deletemode
                                row.put("deletemode", "false");

                                //cities
                                String airportCity = (String) row.get("depart");
                                // The route text is "<depart city> to <arrive city>". Each code is
                                // swapped for its city from the map, and null or empty codes are
                                // left as they are.
                                if (airportCity != null && !airportCity.equals("")) {
                                    airportCity = airportCityMap.get(airportCity);
                                }

                                String airportCity2 = (String) row.get("arrive");
                                if (airportCity2 != null && !airportCity2.equals("")) {
                                    airportCity2 = airportCityMap.get(airportCity2);
                                }

                                row.put("route", airportCity + " to " + airportCity2);

                                try {

                                    // "updated" is replaced with Util's formatted text. The same
                                    // string is parsed a second time only for the log line.
                                    String updatedTime = (String)row.get("updated");
                                    Date updatedTimeDate = Flight.DATECOMPAREFORMAT.parse(updatedTime);
                                    row.put("updated",
                                                    Util.formatUpdatedTime(updatedTimeDate, mCtx));

                                    Date updatedDate = Flight.DATECOMPAREFORMAT.parse(updatedTime);

                                    String airline =
                                        (String) row.get("airline");

                                    String flightNumber =
                                        (String) row.get("flightnumber");

                                    Log.d(TAG,
                                          "last update time for: " + airline + ":" +
                                          flightNumber +
                                          " is " + updatedDate);

                                } catch (ParseException e) {

                                    e.printStackTrace();
                                }

                                try {

                                    String utcTime = (String)row.get("departcompareutc");

                                    row.put("departcompareutc", utcTime);

                                } catch(Exception e){

                                    e.printStackTrace();
                                }

                                children.add((HashMap) row);
                            }
                        }

                        // Current takes precedence: a trip that is both current and future goes
                        // only to the current list, and a trip that is neither is dropped.
                        if (Util.isCurrentTrip(children)) {
                            currentTripsData.add(dataGroup, children);
                        } else if (Util.isFutureTrip(children)) {
                            futureTripsData.add(dataGroup, children);
                        }

                        c.moveToNext();
                    }

                    c.close();
                }

                helper.close();

                // When any current trip exists, all of them are shown in departure order and
                // future trips are ignored. Otherwise at most one future trip remains.
                if (currentTripsData.size() > 0) {
                    Log.d(TAG, "getNextTrip() - Current trips: " + currentTripsData.size());

                    // multiple ongoing trips. So sort according to flight date and pick the first flight date.
                    mTrips = sortCurrentTrips(currentTripsData);

                } else {

                    int futureTripCount = futureTripsData.size();
                    Log.d(TAG, "getNextTrip() - Future trips: " + futureTripCount);
                    // Prune future trips, to pick only the closest one
                    mTrips = pruneFutureTrips(futureTripsData);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

                // The weather list is rebuilt from scratch and filled while the flight rows are
                // built below.
                mWeatherLocations = new Vector<String>();

                if (mTrips.size() > 0 && getView() != null) {
                    LinearLayout nextTripView = (LinearLayout) getView().findViewById(R.id.flights);
                    // Old rows are removed first so that repeated refreshes do not stack copies of
                    // the trips.
                    nextTripView.removeAllViews();

                    getResources().getDisplayMetrics();

                    for (int i = 0; i < mTrips.size(); i++) {
                        LayoutInflater li = mCtx.getLayoutInflater();
                        View grow = li.inflate(R.layout.mytrips_header_row, null);
                        // getDimension returns pixels as a float, and the fraction is dropped when
                        // converting to int for the row height.
                        float headerHeightDp = mCtx.getResources().getDimension(R.dimen.trip_header_height);
                        int iHeaderHeight = Float.valueOf(headerHeightDp).intValue();
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iHeaderHeight);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        grow.setLayoutParams(params);
                        // The click reads the trip index from the row's groupnum text and looks it
                        // up in the current mTrips. That number was set by TripsData.add, so it
                        // matches the trip's position in mTrips.
                        grow.setOnClickListener((v) -> {

                                    Intent intent = new Intent(mCtx, SingleTrip.class);
                                    intent.putExtra("offline", mOffline);
                                    TextView textView = (TextView)v.findViewById(R.id.groupnum);
                                    int a = Integer.parseInt(textView.getText().toString());
                                    intent.putExtra("_id", Long.parseLong((String)mTrips.getGroup(a).get("_id")));
                                    startActivity(intent);
                                });

                        ((TextView)grow.findViewById(R.id.groupnum)).setText((CharSequence)mTrips.getGroup(i).get("groupnum"));
                        ((TextView)grow.findViewById(R.id.childnum)).setText((CharSequence)mTrips.getGroup(i).get("childnum"));
                        ((TextView)grow.findViewById(com.facebook.R.id.text)).setText((CharSequence)mTrips.getGroup(i).get("name"));
                        ((TextView)grow.findViewById(R.id.date)).setText(Util.dateStringLocaleNoYear((String) mTrips.getGroup(i).get("date"), mCtx));
                        nextTripView.addView(grow);

                        ArrayList<HashMap<String,String>> childData = mTrips.getChild(i);
                        // A 1-pixel gray divider goes between consecutive flight rows of a trip,
                        // never before the first.
                        for (int j=0; j<childData.size(); j++) {
                            if (j!=0) {
                                LinearLayout border = new LinearLayout(mCtx);
                                LinearLayout.LayoutParams paramsLL =
                                    new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        1
                                    );
                                border.setLayoutParams(paramsLL);
                                border.setBackgroundColor(mCtx.getResources().getColor(R.color.gray));
                                nextTripView.addView(border);
                            }

                            View eRow = mCtx.getLayoutInflater().inflate(R.layout.mytrips_flight_row, null);

                            // Resolves the trip by groupnum and the flight by childnum, then opens
                            // SingleFlight with that flight row's _id.
                            eRow.setOnClickListener((v) -> {

                                Intent i1 = new Intent(mCtx, SingleFlight.class);
                                i1.putExtra("offline", mOffline);
                                i1.putExtra("calling_page", 0);
                                TextView textView = (TextView)v.findViewById(R.id.groupnum);
                                int a = Integer.parseInt(textView.getText().toString());
                                TextView childView = (TextView)v.findViewById(R.id.childnum);
                                ArrayList<HashMap<String,String>> childList = mTrips.getChild(a);
                                int c1 = Integer.parseInt(childView.getText().toString());
                                HashMap<String,String> child = childList.get(c1);
                                i1.putExtra("_id", Long.parseLong(child.get("_id")));
                                FAUtil.logEvent(getActivity(), "home_detail_flight_clicked");
                                startActivity(i1);

                            });

                            ((TextView)eRow.findViewById(R.id.groupnum)).setText(childData.get(j).get("groupnum"));
                            ((TextView)eRow.findViewById(R.id.childnum)).setText(childData.get(j).get("childnum"));

                            //Set notes icon
                            ImageView notesIcon = (ImageView)eRow.findViewById(R.id.notesicon);
                            if (childData.get(j).get("notes") == "0") {
                                notesIcon.setVisibility(View.GONE);
                            } else {
                                notesIcon.setVisibility(View.VISIBLE);
                            }

                            //Set alert icon
                            ImageView alertIcon = (ImageView)eRow.findViewById(R.id.alerticon);
                            if (childData.get(j).get("alert") == "0")
                                alertIcon.setVisibility(View.GONE);
                            else
                                alertIcon.setVisibility(View.VISIBLE);

                            //Set calendar icon
                            ImageView calendarIcon = (ImageView)eRow.findViewById(R.id.calendaricon);
                            if (childData.get(j).get("calendar") == "0")
                                calendarIcon.setVisibility(View.GONE);
                            else
                                calendarIcon.setVisibility(View.VISIBLE);

                            // weather locations
                            FlightViewDbHelper flightDbHelper =
                                new FlightViewDbHelper(mCtx);
                            flightDbHelper.open();
                            // departing airport
                            String airportCode =
                                (String) childData.get(j).
                                get("depart");

                            AirportDbHelper airportDbHelper = new AirportDbHelper(mCtx);
                            airportDbHelper.open();
                            int weatherInt =
                                airportDbHelper.fetchAirportOptions(airportCode);
                            if (!mWeatherLocations.contains(airportCode) &&
                                weatherInt == 1) {

                                mWeatherLocations.add(airportCode);
                            }
                            // arriving airport
                            airportCode =
                                (String) childData.get(j).
                                get("arrive");

                            weatherInt = airportDbHelper.fetchAirportOptions(airportCode);
                            airportDbHelper.close();
                            flightDbHelper.close();

                            if (!mWeatherLocations.contains(airportCode) &&
                                weatherInt == 1) {

                                mWeatherLocations.add(airportCode);
                            }

                            ((TextView)eRow.findViewById(R.id.route)).setText(childData.get(j).get("route"));
                            ((TextView)eRow.findViewById(R.id.airline)).setText(childData.get(j).get("airline"));
                            ((TextView)eRow.findViewById(R.id.flightnumber)).setText(childData.get(j).get("flightnumber"));
                            ((TextView)eRow.findViewById(R.id.date)).setText(Util.dateStringLocaleNoYear((String) childData.get(j).get("date"), mCtx));
                            ((TextView)eRow.findViewById(R.id.status)).setText(childData.get(j).get("status"));
                            ((ImageView)eRow.findViewById(com.facebook.R.id.icon)).setImageResource(Integer.parseInt(childData.get(j).get("icon")));
                            nextTripView.addView(eRow);
                        }
                    }
                }

                // The home airport is fetched together with the trip airports but kept out of
                // mWeatherLocations, so it does not appear in the trip grid. If it is already a
                // trip airport, the list is used as it stands.
                if (mWeatherLocations != null) {
                    mWeatherQuery = null;

                    if (mHomeAirport != null &&
                        !mWeatherLocations.contains(mHomeAirport)) {
                        Vector<String> weatherLocationsCopy =
                            new Vector<String>(mWeatherLocations);

                        // An empty home airport is never appended. With no trip airports and no
                        // home airport the copy stays empty, no query starts, and boxes without
                        // cached weather show "Unavailable".
                        if (mHomeAirport != null &&
                            mHomeAirport.equals("") == false) {
                            weatherLocationsCopy.add(mHomeAirport);
                        }

                        if (weatherLocationsCopy.size() > 0) {
                            mWeatherQuery =
                                new GetCurrentWeather(mCtx, weatherLocationsCopy);
                        }

                    } else {
                        if (mWeatherLocations.size() > 0) {
                            mWeatherQuery =
                                new GetCurrentWeather(mCtx, mWeatherLocations);
                        }
                    }

                    if (mWeatherQuery != null) {
                        mWeatherQuery.execute(mWeatherHandler);
                    }
                }

                // With trips, the add-trip prompt is hidden and the weather grid is drawn at once
                // from the cache. mWeatherHandler draws it again when fresh weather arrives.
                if (getView() != null) {
                    View addTripLayout = getView().findViewById(R.id.addtriplayout);
                    View nextTripLayout = getView().findViewById(R.id.nexttriplayout);
                    View nextTripWeatherLayout = getView().findViewById(R.id.nexttripweatherlayout);
                    if (mTrips != null && mTrips.size() > 0) {
                        addTripLayout.setVisibility(View.GONE);
                        nextTripLayout.setVisibility(View.VISIBLE);
                        nextTripWeatherLayout.setVisibility(View.VISIBLE);

                        displayWeatherLocations();
                    } else {
                        addTripLayout.setVisibility(View.VISIBLE);
                        nextTripLayout.setVisibility(View.GONE);
                        nextTripWeatherLayout.setVisibility(View.GONE);
                    }
                }

                super.onPostExecute(result);
            }

        }.execute(); //  execute the AsyncTask
    }

    // sort & pick the current trip
    private TripsData sortCurrentTrips(TripsData tripsData) {
        TripsData pruned = new TripsData();

        // getChildren is null until something has been added, so an empty input returns an empty
        // result.
        if (tripsData == null || tripsData.getChildren() == null)
            return pruned;

        while (tripsData.size() > 0) {

            ArrayList<ArrayList<HashMap<String,String>>> children =
                tripsData.getChildren();

            Date earliestStartDate = null;
            int earliestStartIndex = -1;

            for(int i=0; i<children.size(); i++) {

                ArrayList<HashMap<String, String>> child = children.get(i);

                for(int j=0; j<child.size(); j++) {

                    HashMap<String, String> data = child.get(j);
                    String departCompareUTC =
                        data.get("departcompareutc");

                    Date departDate = null;

                    try {

                        departDate = Flight.DATECOMPAREFORMAT.parse(departCompareUTC);

                        if (earliestStartDate == null ||
                            departDate.getTime() < earliestStartDate.getTime()) {

                            earliestStartDate = departDate;
                            // Strict < keeps the first trip in stored order when two flights share
                            // the earliest time.
                            earliestStartIndex = i;
                        }

                    } catch (Exception e) {}
                }
            }

            if (earliestStartDate != null && earliestStartIndex != -1) {
                pruned.add(
                    tripsData.getGroup(earliestStartIndex),
                    tripsData.getChild(earliestStartIndex));

                // remove from original list
                tripsData.remove(earliestStartIndex);
            } else {
                // No departure of the trips left parses: they follow in their stored order.
                pruned.add(tripsData.getGroup(0), tripsData.getChild(0));
                tripsData.remove(0);
            }
        }

        return pruned;
    }

    // prunes trips to retain only the one with the earliest date
    private TripsData pruneFutureTrips(TripsData tripsData) {
        HashMap<String, String> flightData;
        Date earliestStartDate = null;
        int earliestStartIndex = -1;

        TripsData pruned = new TripsData();
        if (tripsData == null || tripsData.getChildren() == null) {
            return pruned;
        }

        ArrayList<ArrayList<HashMap<String, String>>> children =
            tripsData.getChildren();

        if (children == null) {
            return pruned;
        }

        for(int i=0; i<children.size(); i++) {
            ArrayList<HashMap<String, String>> child = children.get(i);

            for(int j=0; j<child.size(); j++)
            {
                flightData = child.get(j);
                String departCompareUTC =
                    flightData.get("departcompareutc");

                Date departDate = null;
                boolean futureFlight = false;

                try {
                    departDate =
                        Flight.DATECOMPAREFORMAT.parse(departCompareUTC);

                    futureFlight = isFutureFlight(departDate);

                    if (futureFlight) {
                        if (null == earliestStartDate ||
                            departDate.getTime() < earliestStartDate.getTime()) {

                            String airline =
                                flightData.get("airline");

                            String flightNumber =
                                flightData.get("flightnumber");

                            Log.d(TAG, "pruneFutureTrips(): " +
                                airline + flightNumber +
                                " has earliest time: " +
                                departDate);

                            earliestStartDate = departDate;
                            earliestStartIndex = i;
                        }
                    }

                } catch (Exception e1) {

                }
            }
        }

        if (earliestStartDate == null) {

            return pruned;
        }

        // add only the future trip with the earliest start time
        pruned.add(
            tripsData.getGroup(earliestStartIndex),
            tripsData.getChild(earliestStartIndex));

        return pruned;
    }

    // checks whether the departure is more than 6 hours after the current UTC time
    protected boolean isFutureFlight(Date departDate) {

        Date curDate = new Date();

        Calendar calendar = Calendar.getInstance();

        TimeZone tz = calendar.getTimeZone();

        int msOffsetFromUtc = tz.getRawOffset();

        int msDSTOffset = tz.inDaylightTime(curDate) ? tz.getDSTSavings() : 0;

        Date utcDate = new Date(
            curDate.getTime() - (msOffsetFromUtc + msDSTOffset));

        try {

            if (departDate.getTime() > utcDate.getTime() +
                21600000L) {

                return true;
            }

        } catch (Exception e) {

            Log.e(TAG, "Exception calculating isFutureFlight()", e);
        }

        return false;
    }

    /**
     * Fills one weather box for an airport from the local databases: the city from AirportDbHelper
     * and the cached weather from FlightViewDbHelper. It runs on the main thread. The box is made
     * visible first, because grid layouts may have hidden it earlier.
     */
    void displayWeather(
        String airport,
        View viewWrapper) {

        viewWrapper.setVisibility(View.VISIBLE);
        AirportDbHelper airportHelper = new AirportDbHelper(mCtx);

        airportHelper.open();

        String city = airportHelper.fetchAirportCity(airport);

        airportHelper.close();

        FlightViewDbHelper helper = new FlightViewDbHelper(mCtx);

        helper.open();

        UtilWeather weather = helper.fetchUtilWeather(airport);

        helper.close();

        // The click reads the airport code from the box's own text view, so a reused box opens the
        // airport it currently shows.
        viewWrapper.setOnClickListener((v) -> {

                    Intent intent = new Intent(mCtx, SingleAirport.class);
                    String airportCode =
                    ((TextView)v.findViewById(R.id.airportcode)).getText().
                    toString();

                    intent.putExtra("code", airportCode);
                    intent.putExtra("selectedPageId", 3);
                    intent.putExtra("offline", mOffline);
                    startActivity(intent);

                    Bundle bundle = new Bundle();
                    bundle.putString("airport_code", airportCode);
                    FAUtil.logEvent(
                        getActivity(),
                        "home_button_clicked",
                        bundle);
                });

        TextView airportTextView = (TextView)
            viewWrapper.findViewById(R.id.airportcode);

        airportTextView.setText(airport);

        TextView cityTextView = (TextView)
            viewWrapper.findViewById(R.id.city);

        cityTextView.setText(city);

        ImageView conditionsIcon = (ImageView)
            viewWrapper.findViewById(R.id.conditionsicon);

        TextView tempFTextView = (TextView)
            viewWrapper.findViewById(R.id.tempf);

        TextView tempCTextView = (TextView)
            viewWrapper.findViewById(R.id.tempc);

        TextView conditionsTextView = (TextView)
            viewWrapper.findViewById(R.id.conditions);

        // With no cached weather, the icon is set INVISIBLE so it keeps its space. The text
        // depends on whether the weather query is still running.
        if (weather == null) {

            if (mWeatherQuery != null &&
                mWeatherQuery.isRunning() == true) {

                conditionsIcon.setVisibility(View.INVISIBLE);
                tempFTextView.setText("");
                tempCTextView.setText("");
                conditionsTextView.setText("Loading...");

            } else {

                conditionsIcon.setVisibility(View.INVISIBLE);
                tempFTextView.setText("");
                tempCTextView.setText("");
                conditionsTextView.setText("Unavailable");
            }

        } else {

            try {

                conditionsIcon.setVisibility(View.VISIBLE);

                // The conditions index selects the drawable from CurrentWeather's icon table.
                conditionsIcon.setImageResource(
                    CurrentWeather.weatherIcons.
                    get(weather.mConditionsIndex));

                // Spaces are removed and the text is split at "/". For example, "a / b" becomes
                // ["a", "b"]. With mUnits true the boxes show "a" and "/b"; with mUnits false they
                // show "b" and "/a". Any exception here is caught and logged, leaving the box's
                // earlier text.
                String temps = weather.mCurrentTemp.replace(" ", "");
                String []prettyTemps = temps.split("/");
                Util.FVPreferences fvPreferences = Util.readPreferences(mCtx);

                if (prettyTemps.length >= 1) {

                    if (fvPreferences.mUnits){

                        tempFTextView.setText(prettyTemps[0]);

                    } else {

                        tempFTextView.setText(prettyTemps[1]);
                    }

                } else {

                    if (fvPreferences.mUnits){

                        tempFTextView.
                            setText("--\u00b0F");

                    } else {

                        tempFTextView.
                            setText("--\u00b0C");

                    }

                }

                if (prettyTemps.length >= 1) {

                    if (fvPreferences.mUnits){

                        tempCTextView.setText("/" + prettyTemps[1]);

                    } else {

                        tempCTextView.setText("/" + prettyTemps[0]);
                    }

                } else {

                    if (fvPreferences.mUnits){

                        tempCTextView.
                            setText("/--\u00b0C");

                    } else {

                        tempCTextView.
                            setText("/--\u00b0F");
                    }
                }

                conditionsTextView.setText(weather.mConditions);

            } catch (Exception e){

                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the trip weather grid from mWeatherLocations. Portrait uses two boxes per row and
     * other orientations use four. Each box is filled through displayWeather.
     */
    void displayWeatherLocations() {

        if (getView() == null)
            return;

        LinearLayout weatherList = (LinearLayout)
            getView().findViewById(R.id.nexttripweatherlist);
        if (weatherList == null)
            return;

        weatherList.removeAllViews();

        if (mWeatherLocations != null && mWeatherLocations.size() > 0) {

            int orientation = Util.getOrientation(getActivity());
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                for (int i = 0; i < mWeatherLocations.size(); i = i + 2) {

                    LayoutInflater li = mCtx.getLayoutInflater();
                    View weatherView =
                        li.inflate(R.layout.home_weather_line, null);
                    View left = weatherView.findViewById(R.id.leftweatherlayout);
                    displayWeather(mWeatherLocations.get(i), left);

                    View right = weatherView.findViewById(R.id.rightweatherlayout);
                    // With an odd count the last right box is made invisible. For example, three
                    // locations give rows [0, 1] and [2, blank].
                    if (mWeatherLocations.size() - i == 1) {

                        right.setVisibility(View.INVISIBLE);

                    } else {

                        displayWeather(mWeatherLocations.get(i+1), right);
                    }

                    weatherList.addView(weatherView);
                }

            } else {

                for (int i = 0; i < mWeatherLocations.size(); i = i + 4) {

                    LayoutInflater li = mCtx.getLayoutInflater();
                    View weatherView = li.inflate(R.layout.home_weather_line_4, null);
                    View weatherbox1 = weatherView.findViewById(R.id.weatherlayout1);
                    View weatherbox2 = weatherView.findViewById(R.id.weatherlayout2);
                    View weatherbox3 = weatherView.findViewById(R.id.weatherlayout3);
                    View weatherbox4 = weatherView.findViewById(R.id.weatherlayout4);

                    // A row with at least three remaining locations fills boxes 1–3, and box 4
                    // when a fourth exists. With one or two left, they go in the middle boxes 2
                    // and 3 and the outer ones are hidden. For example, six locations give 0–3,
                    // then 4 and 5 in boxes 2 and 3.
                    if (mWeatherLocations.size() - i >= 3) {

                        displayWeather(mWeatherLocations.get(i), weatherbox1);
                        displayWeather(mWeatherLocations.get(i + 1), weatherbox2);
                        displayWeather(mWeatherLocations.get(i + 2), weatherbox3);

                        if (mWeatherLocations.size() - i >= 4){

                            displayWeather(mWeatherLocations.get(i + 3), weatherbox4);

                        } else {

                            weatherbox4.setVisibility(View.INVISIBLE);
                        }

                    } else {

                        weatherbox1.setVisibility(View.INVISIBLE);
                        weatherbox4.setVisibility(View.INVISIBLE);

                        displayWeather(mWeatherLocations.get(i), weatherbox2);

                        if (mWeatherLocations.size() - i == 1) {

                            weatherbox3.setVisibility(View.INVISIBLE);

                        } else {

                            displayWeather(mWeatherLocations.get(i+1), weatherbox3);}
                    }

                    weatherList.addView(weatherView);
                }
            }
        }
    }

    /**
     * The redraw lets the weather grid pick the layout for the new orientation. refreshView also
     * starts a new trip load.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        refreshView();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps only the first three characters, so "BOS - Boston" becomes "BOS"; shorter strings are
     * kept whole. The preferences are written first, then the whole profile is sent with callback
     * id 3 to mUpdateHandler. mHomeAirport is not touched here; the next refreshView sees the
     * changed preference and resets the delay state.
     */
    public void setFavoriteAirport(String airport) {

        Util.FVPreferences fvPreferences = Util.readPreferences(mCtx);

        if (airport.length() >= 3){

             fvPreferences.mAirport = airport.substring(0,3);

         } else {

             fvPreferences.mAirport = airport;
         }

        Log.d(TAG, "Setting favorite airport " + fvPreferences.mAirport);
        Util.writePreferences(mCtx, fvPreferences);

        Bundle dbb = new Bundle();

        dbb.putString("CreatedUtc", fvPreferences.mCreatedUtc);
        dbb.putString("UpdatedUtc", fvPreferences.mUpdatedUtc);
        dbb.putString("EmailAddress", fvPreferences.mEmail);
        dbb.putString("FirstName", fvPreferences.mFirst);
        dbb.putString("LastName", fvPreferences.mLast);
        dbb.putString("PreferredAirline", fvPreferences.mAirline);
        dbb.putString("HomeAirport", fvPreferences.mAirport);

        new UserDbApi(mCtx, mUpdateHandler, 3, dbb);


    }

    /**
     * Fails at once, with the activity's name in the message, when the activity does not implement
     * HomeAddTripListener.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {

            mAddTripListener = (HomeAddTripListener)activity;

        } catch(ClassCastException e) {

            throw new ClassCastException(activity.toString() + " must implement HomeAddTripListener");
        }
    }

    /**
     * Always sets pageid "HME" once preferences are read. depapt and arrapt both get the home
     * airport when one is set, and al gets the airline when it is not empty. Exceptions are
     * caught, and the map is returned with whatever was added before them.
     */
    public Map<String, String> getDfpTargetingParameters() {

        Map<String, String> parameters = new HashMap<>();

        try {

            Util.FVPreferences fvPreferences = Util.readPreferences(mCtx);

            parameters.put("pageid", "HME");

            if (fvPreferences != null &&
                fvPreferences.mAirport != null &&
                fvPreferences.mAirport != "" &&
                fvPreferences.mAirport.equals("") == false) {

                parameters.put("depapt", fvPreferences.mAirport);
                parameters.put("arrapt", fvPreferences.mAirport);
            }

            if (fvPreferences != null &&
                fvPreferences.mAirline != "" &&
                fvPreferences.mAirline.equals("") == false) {

                parameters.put("al", fvPreferences.mAirline);
            }

            Log.d(TAG, "DFP = " + parameters.toString());

        } catch (Exception e) {

            e.printStackTrace();
        }

        return parameters;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.user_profile, menu);

        super.onCreateOptionsMenu(menu, inflater);

        ActionBarHelper.showActionBarTitle(this, true);
    }

    /**
     * The profile item opens Profile when logged in and Login otherwise. Every other item goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        if (item.getItemId() == R.id.user_profile) {

            if (Util.loggedIn(getActivity()) == true) {
                Intent intent = new Intent(getActivity(), Profile.class);
                startActivity(intent);

            } else {

                Intent intent = new Intent(getActivity(), Login.class);
                startActivity(intent);

            }

            result = true;
        }

        if (result == false) {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a known refresh time is saved, and onCreateView reads it back under the same key.
        if (mLastRefresh != null) {
            Log.d(TAG, "onSaveInstanceState() - saving last refresh time: " + mLastRefresh);

            outState.putString(LAST_REFRESH_TIME, String.valueOf(mLastRefresh.getTime()));
        }
    }

    /**
     * Runs on the profile timer's thread. The reload result arrives on mHandler on the main
     * thread.
     */
    private class ProfileTimerTask extends TimerTask {

        @Override
        public void run() {

            Log.i(TAG, "refreshing via timer");
            loadUserProfile();
        }
    }

    /**
     * Runs on the trip timer's thread, roughly every five minutes.
     */
    private class TripTimerTask extends TimerTask {

        @Override
        public void run() {

            Log.i(TAG, "refreshing trips via timer");
            updateFlights();
        }
    }

    /**
     * Starts a sync that reports to mSyncTimerHandler, which then replaces the sync timer.
     */
    private class SyncTimerTask extends TimerTask {

        @Override
        public void run() {

            Log.d(TAG, "syncing via timer");
            new SyncManager(mCtx, false, mSyncTimerHandler);
        }
    }

    /**
     * Ordered list of trips, each pairing a group map with its list of flight-row maps. The list
     * is created on the first add. add stamps each map with its group and child indexes, and the
     * row click listeners in getNextTrip rely on those indexes.
     */
    private class TripsData {

        ArrayList<TripData> mTripData = null;

        /**
         * groupnum is the trip's position at insertion; for example, the third trip gets "2" and
         * its flights get childnum "0", "1" and so on. The group map gets childnum "-1" and, when
         * any flight parses, departcompareutc set to the earliest flight's time. The maps are
         * changed in place, so adding a trip to another TripsData renumbers it.
         */
        public boolean add(HashMap<String,String> groupData, ArrayList<HashMap<String,String>> childData) {

            if(mTripData == null){
                mTripData = new ArrayList<TripData>();
            }
            int n = mTripData.size();
            groupData.put("groupnum", Integer.toString(n));
            groupData.put("childnum", "-1");

            Date departCompareUTC = null;
            if (childData != null) {

                for(int i=0; i<childData.size(); i++) {
                    HashMap<String,String> data = childData.get(i);
                    if (data != null) {
                        data.put("groupnum", Integer.toString(n));
                        data.put("childnum", Integer.toString(i));

                        String temp =
                            data.get("departcompareutc");
                        if (temp != null) {
                            try {
                                Date d =
                                    Flight.DATECOMPAREFORMAT.parse(temp);
                                if (d != null &&
                                    (departCompareUTC == null ||
                                     d.before(departCompareUTC))
                                    ) {
                                    departCompareUTC = d;
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }

                if (departCompareUTC != null) {
                    groupData.put("departcompareutc",
                        Flight.DATECOMPAREFORMAT.format(departCompareUTC));
                }
            }

            TripData temp = new TripData();
            temp.mGroupData = groupData;
            temp.mChildData = childData;

            return mTripData.add(temp);
        }

        /**
         * An index at or past size is ignored.
         */
        public void remove(int index) {
            if(index<size()) {
                mTripData.remove(index);
            }
        }

        public int size() {
            return mTripData != null ? mTripData.size() : 0;
        }

        /**
         * Returns null for an index at or past size, or for an empty container.
         */
        public HashMap<String,String> getGroup(int i) {
            if (mTripData != null && mTripData.size() > i) {
                TripData temp = mTripData.get(i);
                if (temp != null)
                    return temp.mGroupData;
                else
                    return null;
            }
            else
                return null;
        }

        public ArrayList<HashMap<String,String>> getGroups() {

            ArrayList<HashMap<String,String>> a = null;
            if (mTripData != null) {
                a = new ArrayList<>();
                for(int i=0; i<mTripData.size(); i++) {
                    TripData temp = mTripData.get(i);
                    if (temp != null )
                        a.add(temp.mGroupData);
                }
            }
            return a;
        }

        /**
         * Returns the flight list for a trip position, or null before the first add.
         */
        public ArrayList<HashMap<String,String>> getChild(int i) {
            if (mTripData != null) {
                TripData temp = mTripData.get(i);
                if (temp != null)
                    return temp.mChildData;
                else
                    return null;
            }

            else
                return null;
        }

        /**
         * Null before the first add. Otherwise the flight lists are in trip order, so index i here
         * matches getGroup(i).
         */
        public ArrayList<ArrayList<HashMap<String,String>>> getChildren() {

            ArrayList<ArrayList<HashMap<String,String>>> a = null;
            if (mTripData != null) {
                a = new ArrayList<>();
                for(int i=0; i<mTripData.size(); i++) {
                    TripData temp = mTripData.get(i);
                    if (temp != null)
                        a.add(mTripData.get(i).mChildData);
                }
            }
            return a;
        }

        /**
         * Compares trip names ignoring case. A missing name sorts after a present one whatever
         * reverse is.
         */
        public int compareAlpha(TripData d1, TripData d2, boolean reverse) {

            String s1 = null;
            if (d1 != null && d1.mGroupData != null)
                s1 = d1.mGroupData.get("name");
            String s2 = null;
            if (d2 != null && d2.mGroupData != null)
                s2 = d2.mGroupData.get("name");

            int compare = 0;
            if (s1 == null) {
                if (s2 == null)
                    compare = 0;
                else
                    compare = 1;
            }
            else {
                if (s2 == null)
                    compare = -1;
                else {
                    compare = s1.compareToIgnoreCase(s2);
                    if (reverse) {
                        compare *= -1;
                    }
                }
            }

            return compare;
        }

        /**
         * Compares startdate first, then the group's earliest departcompareutc, then the name. A
         * missing or unparsable date sorts last, and the final name tiebreak is never reversed.
         */
        public int compareChrono(TripData d1, TripData d2, boolean reverse) {

            Date s1 = null;
            if (d1 != null && d1.mGroupData != null) {
                try {
                    String temp = d1.mGroupData.get("startdate");
                    if (temp != null)
                        s1 = Flight.DATECOMPAREFORMAT.parse(temp);
                    else
                        s1 = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    s1 = null;
                }
            }
            Date s2 = null;
            if (d2 != null && d2.mGroupData != null) {
                try {
                    String temp = d2.mGroupData.get("startdate");
                    if (temp != null)
                        s2 = Flight.DATECOMPAREFORMAT.parse(temp);
                    else
                        s2 = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    s2 = null;
                }
            }

            int compare = 0;
            if (s1 == null) {
                if (s2 == null)
                    compare = 0;
                else
                    compare = 1;
            }
            else {
                if (s2 == null)
                    compare = -1;
                else {
                    compare = s1.compareTo(s2);
                    if (reverse) {
                        compare *= -1;
                    }
                }
            }

            if (compare == 0) {
                s1 = null;
                if (d1 != null && d1.mGroupData != null) {
                    try {
                        String temp = d1.mGroupData.get("departcompareutc");
                        if (temp != null)
                            s1 = Flight.DATECOMPAREFORMAT.parse(temp);
                        else
                            s1 = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        s1 = null;
                    }
                }
                s2 = null;
                if (d2 != null && d2.mGroupData != null) {
                    try {
                        String temp = d2.mGroupData.get("departcompareutc");
                        if (temp != null)
                            s2 = Flight.DATECOMPAREFORMAT.parse(temp);
                        else
                            s2 = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        s2 = null;
                    }
                }

                compare = 0;
                if (s1 == null) {
                    if (s2 == null)
                        compare = 0;
                    else
                        compare = 1;
                }
                else {
                    if (s2 == null)
                        compare = -1;
                    else {
                        compare = s1.compareTo(s2);
                        if (reverse) {
                            compare *= -1;
                        }
                    }
                }
            }

            if (compare == 0) {
                String s3 = null;
                if (d1 != null && d1.mGroupData != null)
                    s3 = d1.mGroupData.get("name");
                String s4 = null;
                if (d2 != null && d2.mGroupData != null)
                    s4 = d2.mGroupData.get("name");

                compare = 0;
                if (s3 == null) {
                    if (s4 != null) {
                        compare = 1;
                    }
                }
                else {
                    if (s4 == null)
                        compare = -1;
                    else {
                        compare = s3.compareToIgnoreCase(s4);
                    }
                }
            }

            return compare;
        }

        // low bits select the order (1 = chronological, otherwise alphabetical);
        // the high bit reverses it
        public void sort(int mode) {

            // The sign bit is masked off, and any value other than 1 becomes 0. For example, 1 |
            // 0x80000000 gives reverse chronological, while 0 or 5 give alphabetical.
            int m = (mode&0x7FFFFFFF);
            boolean bReverse = ( (mode&0x80000000) == 0x80000000 );

            m = (m==1 ? 1 : 0);
            if (mTripData != null) {
                Comparator<TripData> comparator = null;
                if (m==0) {
                    comparator = (bReverse == false ? new AlphaComparator() : new ReverseAlphaComparator());
                }
                else if (m==1) {
                    comparator = (bReverse == false ? new ChronoComparator() : new ReverseChronoComparator());
                }
                if (comparator != null) {
                    Collections.sort(mTripData, comparator);
                }
            }
        }

        /**
         * One trip: the group map and its flight-row list, as stored by add.
         */
        private class TripData {
            public HashMap<String,String> mGroupData = null;
            public ArrayList<HashMap<String,String>> mChildData = null;
        }

        /**
         * The four comparators only fix the reverse flag of compareAlpha or compareChrono for
         * Collections.sort.
         */
        private class AlphaComparator implements Comparator<TripData> {

            public int compare(TripData d1, TripData d2) {
                return compareAlpha(d1, d2, false);
            }
        }

        private class ReverseAlphaComparator implements Comparator<TripData> {

            public int compare(TripData d1, TripData d2) {
                return compareAlpha(d1, d2, true);
            }
        }

        private class ChronoComparator implements Comparator<TripData> {

            public int compare(TripData d1, TripData d2) {
                return compareChrono(d1, d2, false);
            }
        }

        private class ReverseChronoComparator implements Comparator<TripData> {

            public int compare(TripData d1, TripData d2) {
                return compareChrono(d1, d2, true);
            }
        }
    }

    @Override
    public String getAnalyticsScreenName() {

        return this.getString(R.string.screen_home_main);
    }

    /**
     * Returns null, so no extra hit info is reported for this screen.
     */
    @Override
    public HitInfo getAnalyticsHitInfo() {

        return null;
    }
}
