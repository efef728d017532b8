/*
 * Shows a multi-day weather forecast for one airport code, which comes from the hosting activity's
 * intent extras or from saved state. onCreateView opens the FlightViewDbHelper and lets loadView
 * bind the header and status views. It then either shows stored weather through displayWeather or
 * starts refreshWeather, whose background query reports back to mHandler. The handler keeps a new
 * result only when it carries conditions text, then redraws and closes the progress dialog.
 * displayWeather turns the parallel per-day lists of a UtilWeather into maps for a SimpleAdapter
 * and adds a footer with two links built from the airport's coordinates. mOffline and mAirportCode
 * survive recreation through onSaveInstanceState and the retained instance.
 */
package com.belnovia.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.analytics.HitInfo;
import com.belnovia.common.ActionBarAdHelper;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.flightview.WebView;
import com.belnovia.fvxml.Flight;
import com.belnovia.weather.GetCombined7DaysWeatherForecast;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SevenDayForecast extends BaseAppCompatFragment {
   /**
    * Opened in onCreateView, closed before every reopen and again in onDestroy; here it supplies
    * the stored weather for mAirportCode.
    */
   private FlightViewDbHelper mDbHelper = null;
   /**
    * Latest background query; mHandler reads its offline flag and result when a message arrives,
    * so a newer refresh replaces what the handler sees.
    */
   private GetCombined7DaysWeatherForecast mWeatherQuery;
   /**
    * Weather currently on screen; it is replaced only by a result with non-empty conditions text,
    * so a failed refresh leaves the earlier data visible.
    */
   private UtilWeather mWeather;
   // dialogs
   private ProgressDialog mProgress = null;
   // text items
   private TextView mUpdatingText = null;
   private TextView mUpdatedLabelText = null;
   private TextView mUpdatedText = null;
   /**
    * Hosting activity, captured at view creation and used as the context for database helpers,
    * inflating and formatting.
    */
   private AppCompatActivity mCtx = null;
   /**
    * Boxed so that null means not yet set; onCreateView fills it only while null, which keeps the
    * value when a retained instance rebuilds its view.
    */
   private Boolean mOffline = null;
   /**
    * Airport code for every lookup, query, link and analytics value on this screen.
    */
   private String mAirportCode = null;
   private View mWeatherLayout = null;
   private View mNoWeather = null;
   private Menu mMenu = null;
   private SubMenu mSubMenu = null;

   // called with the combined weather results
   private final Handler mHandler = new Handler(Looper.myLooper()) {
      @Override
      public void handleMessage(Message msg) {
         // check offline result
         if (mOffline.booleanValue() != mWeatherQuery.getOffline()) {
            mOffline = mWeatherQuery.getOffline();
         }

         // process results only if it was a success
         if (mWeatherQuery != null && mWeatherQuery.getResult()) {
            // UtilWeather is built from the query for this airport; an empty conditions string
            // counts as no data and the previous mWeather stays.
            UtilWeather weather = new UtilWeather(mWeatherQuery, mAirportCode);
            if (weather.mConditions != null && !weather.mConditions.equals("")) {
               mWeather = weather;
            }
         }

         // display current data
         displayWeather(null);

         // remove dialogs
         if (mProgress != null && mProgress.isShowing()) {
            // Dismissing can throw once the window is gone; the exception is only logged and the
            // reference is cleared either way, so later checks see no dialog.
            try {
               mProgress.dismiss();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            mProgress = null;
         }
      }
   };

   // initialization of activity
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log.d("SevenDayForecast", "onCreateView() called");
      mCtx = (AppCompatActivity)getActivity();
      // Retaining the instance keeps this object, and with it mOffline, mWeather and mAirportCode,
      // across configuration changes while only the view is rebuilt.
      setRetainInstance(true);
      View view = inflater.inflate(R.layout.sevendayforecast, container, false);
      setHasOptionsMenu(true);

      // get info passed in from previous activity
      Bundle pass = null;
      // The values are read from the activity's intent, not from fragment arguments.
      Intent myIntent = mCtx.getIntent();
      if (myIntent != null) {
         pass = myIntent.getExtras();
      }

      // capture the offline indicator
      if (mOffline == null) {
         // if not passed in, then get from bundle
         if (pass != null) {
            // Saved state is read after the intent and so overrides it; getBoolean yields false
            // for a missing key, so the null check below only matters when neither source exists.
            mOffline = pass.getBoolean("offline");
         }
         if (savedInstanceState != null) {
            mOffline = savedInstanceState.getBoolean("offline");
         }
         if (mOffline == null) {
            mOffline = false;
         }
      }

      // capture info that was passed in
      if (savedInstanceState != null) {
         // When both sources exist, the intent's code wins because it is assigned last.
         mAirportCode = savedInstanceState.getString("code");
      }
      if (pass != null) {
         mAirportCode = pass.getString("code");
      }

      // open database
      if (mDbHelper != null) {
         // A retained instance may still hold the helper from its previous view; closing it first
         // keeps a single open helper.
         mDbHelper.close();
      }
      mDbHelper = new FlightViewDbHelper(mCtx);
      // Reopened with each new view; the last one is closed in onDestroy.
      mDbHelper.open();

      // set up view listeners
      loadView(view);

      // see if already have weather for this airport
      mWeather = mDbHelper.fetchUtilWeather(mAirportCode);
      // Stored weather with forecast days avoids a download; an airport with nothing stored, or
      // with current conditions only, triggers refreshWeather. The view is passed in because
      // getView() is still null until onCreateView returns. loadView must already have set the
      // view fields that both branches use.
      if (mWeather == null || mWeather.mForecastDays == 0) {
         // if no weather exists, then pull the data
         refreshWeather();
      } else {
         // else either refresh existing weather now
         displayWeather(view);
      }

      return view;
   }

   // set up screen items
   private void loadView(View view) {
      // get view items
      View v = view == null ? getView() : view;
      // Without a view there is nothing to bind, and the view fields keep their earlier values.
      if (v == null) {
         return;
      }

      // mWeatherLayout is the list itself; displayWeather shows either it or the no-weather panel,
      // never both.
      mWeatherLayout = v.findViewById(R.id.list);
      mNoWeather = v.findViewById(R.id.noweather);

      // look up the airport name for the airport code
      TextView airportName = v.findViewById(R.id.airportname);
      // A local AirportDbHelper, shadowing the field name, is opened and closed only for the name
      // lookup.
      AirportDbHelper mDbHelper = new AirportDbHelper(mCtx);
      mDbHelper.open();
      String airport = mDbHelper.fetchAirportName(mAirportCode);
      mDbHelper.close();
      // Falls back to the raw code when the airports table has no name, so an unknown code is
      // shown as itself.
      if (airport != null && !airport.equals("")) {
         airportName.setText(airport);
      } else {
         airportName.setText(mAirportCode);
      }

      // output text objects
      mUpdatingText = v.findViewById(R.id.updating);
      // The updating text stays hidden until handleRefresh shows it; displayWeather hides it again
      // in both branches.
      mUpdatingText.setVisibility(View.GONE);
      mUpdatedLabelText = v.findViewById(R.id.updatedlabel);
      mUpdatedText = v.findViewById(R.id.updated);

      ActionBarAdHelper adHelper = mAdHelper;
      Map<String, String> dfpTargetingParamaters = getDfpTargetingParameters();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      // dispose of database
      if (mDbHelper != null) {
         // Closes the helper opened by the last onCreateView and clears the field so it is not
         // reused.
         mDbHelper.close();
         mDbHelper = null;
      }

      // dispose of all other variables
      cleanup();
   }

   // utility function to dispose of previously allocated memory
   protected void cleanup() {
      // Runs from onDestroy; when getView returns null, nothing is detached.
      View v = getView();
      if (v == null) {
         return;
      }

      // remove button action listeners
      View btn;
      // Listeners are removed only from buttons the layout actually contains.
      btn = v.findViewById(R.id.menu);
      if (btn != null) {
         btn.setOnClickListener(null);
      }
      btn = v.findViewById(R.id.refresh);
      if (btn != null) {
         btn.setOnClickListener(null);
      }

      // remove weather entry list
      ListView entries = v.findViewById(R.id.list);
      if (entries != null && entries.getFooterViewsCount() < 1) {
         final View newView = mCtx.getLayoutInflater().inflate(R.layout.sevendayforecast_footer, null);
         View tv = newView.findViewById(R.id.moreinfo);
         tv.setOnClickListener(null);
         tv = newView.findViewById(R.id.fifteenday);
         tv.setOnClickListener(null);

         // Clearing the adapter detaches the list from the per-day maps built in displayWeather.
         entries.setAdapter(null);
      }

   }

   // to updated the display with weather items
   @SuppressWarnings("unchecked")
   private void displayWeather(View view) {
      // The view is passed explicitly from onCreateView because getView() is still null there;
      // mHandler passes null and relies on getView().
      View v = view == null ? getView() : view;
      if (v == null) {
         return;
      }

      // validate weather
      if (mWeather != null && mWeather.mConditions != null && !mWeather.mConditions.equals("")) {
         // Weather counts as present only with non-empty conditions text, the same test mHandler
         // applies before accepting a result.
         mWeatherLayout.setVisibility(View.VISIBLE);
         mNoWeather.setVisibility(View.GONE);
         // offline or updating status
         mUpdatingText.setVisibility(View.GONE);
         mUpdatedLabelText.setVisibility(View.VISIBLE);
         mUpdatedText.setVisibility(View.VISIBLE);
         // Offline data gets a red offline label and fresh data a white updated label; both are
         // followed by the stored update time.
         if (mOffline) {
            mUpdatedLabelText.setText(R.string.offline_colon);
            mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
         } else {
            mUpdatedLabelText.setText(R.string.updated_colon);
            mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
         }
         try {
            // mUpdated is parsed with the shared flight date format; if parsing fails, the time
            // field keeps whatever text it had.
            Date date = Flight.DATECOMPAREFORMAT.parse(mWeather.mUpdated);
            mUpdatedText.setText(Util.formatUpdatedBottomTime(date, mCtx));
         } catch (Exception ep) {
            ep.printStackTrace();
         }

         // data structure to show data
         List<Map<String, Object>> entries = new ArrayList<>();

         // parse the data structure to display
         for (int i = 0; i < mWeather.mForecastDays; i++) {
            // One map per forecast day, with mForecastDays bounding every index, so each parallel
            // list must hold at least that many entries. Temperatures pass through
            // Util.weatherSingleStringUnits; the other values go in as stored, and daylabel is
            // later parsed as a date by the binder.
            Map<String, Object> wentry = new HashMap<>();
            wentry.put("daylabel", mWeather.mDayName.get(i));
            wentry.put("phrase", mWeather.mPhrase.get(i));
            wentry.put("icon", mWeather.mIcon.get(i));
            wentry.put("high", Util.weatherSingleStringUnits(mWeather.mHigh.get(i), mCtx));
            wentry.put("realfeelhigh", Util.weatherSingleStringUnits(mWeather.mRealFeelHigh.get(i), mCtx));
            wentry.put("precip", mWeather.mPrecip.get(i));
            wentry.put("nightphrase", mWeather.mNightPhrase.get(i));
            wentry.put("nighticon", mWeather.mNightIcon.get(i));
            wentry.put("low", Util.weatherSingleStringUnits(mWeather.mLow.get(i), mCtx));
            wentry.put("realfeelhighlow", Util.weatherSingleStringUnits(mWeather.mRealFeelLow.get(i), mCtx));
            wentry.put("nightprecip", mWeather.mNightPrecip.get(i));
            entries.add(wentry);
         }
         // Keys and view ids pair by position, the first key filling the first id, so both arrays
         // must keep the same order and length; day values go to the am views and night values to
         // the pm views.
         SimpleAdapter wa = new SimpleAdapter(mCtx, entries, R.layout.sevendayforecast_entry, new String[]{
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
         }, new int[]{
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

         // Returning true tells SimpleAdapter the view has been bound here; returning false lets
         // it apply its own default binding.
         wa.setViewBinder((view1, data, textRepresentation) -> {
            // bind the icon or use default text view
            if (view1 instanceof ImageView) {
               ImageView image = (ImageView)view1;
               // Icon values are used as keys into CurrentWeather.weatherIcons; an unknown key or
               // a null mapping falls through to false.
               if (CurrentWeather.weatherIcons.containsKey(textRepresentation)) {
                  Integer id = CurrentWeather.weatherIcons.get(textRepresentation);
                  if (id != null) {
                     image.setImageResource(id);
                     return true;
                  }
               }
            } else if (view1 instanceof  TextView) {
               TextView text = (TextView)view1;
               // Every text view goes through a date parse; text that does not parse raises
               // ParseException and is shown unchanged, which is how phrases and temperatures pass
               // through.
               try {
                  Date today = new Date();
                  Date forecastDate = Flight.DATECOMPAREFORMAT.parse(textRepresentation);
                  if (forecastDate != null) {
                     // A date equal to today's year, month and day of month shows as Today; any
                     // other date shows an abbreviated weekday, a comma, then an abbreviated month
                     // and day, formatted for the device locale.
                     if ((forecastDate.getYear() == today.getYear()) && (forecastDate.getMonth() == today.getMonth()) && (forecastDate.getDate() == today.getDate())) {
                        textRepresentation = "Today";
                     } else {
                        textRepresentation = DateUtils.formatDateTime(mCtx, forecastDate.getTime(),
                                DateUtils.FORMAT_SHOW_WEEKDAY |
                                DateUtils.FORMAT_ABBREV_WEEKDAY) + ", " +
                                DateUtils.formatDateTime(mCtx, forecastDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_MONTH |
                                        DateUtils.FORMAT_SHOW_DATE);
                     }
                  }
               } catch (ParseException ep) {
               }
               text.setText(textRepresentation);
               return true;
            }

            return false;
         });

         // assign the data to the window
         ListView entriesList = v.findViewById(R.id.list);
         // The footer is added only once per list, so a refresh that builds a new adapter reuses
         // the existing footer and its listeners.
         if (entriesList.getFooterViewsCount() < 1) {
            final View newView = mCtx.getLayoutInflater().inflate(R.layout.sevendayforecast_footer, null);
            entriesList.addFooterView(newView);

            View tv = newView.findViewById(R.id.moreinfo);
            tv.setOnClickListener(clicked -> {
               // Each click opens its own AirportDbHelper for the coordinates and closes it before
               // the page is opened.
               AirportDbHelper mDbHelper = new AirportDbHelper(mCtx);
               mDbHelper.open();
               StringBuilder url = new StringBuilder();
               url.append(getString(R.string.accuweatherprefix));
               try {
                  AirportDbHelper.LatLongString latlng = mDbHelper.fetchAirportLatLongString(mAirportCode);
                  // Latitude and longitude are URL-encoded and appended to the prefix string
                  // resource; if the lookup throws, the URL is only the prefix, possibly with a
                  // partial query.
                  url.append("lat=").append(URLEncoder.encode(latlng.latitude, "UTF-8")).append("&lon=").append(URLEncoder.encode(latlng.longitude, "UTF-8"));
               } catch (Exception e) {
                  e.printStackTrace();
               }
               mDbHelper.close();

               // show the web-page
               if (Util.getMarket(getActivity()) == 2) {
                  startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url.toString())));
               } else {
                  Intent i = new Intent(mCtx, WebView.class);
                  i.putExtra("title", getString(R.string.currentweather));
                  i.putExtra("url", url.toString());
                  startActivity(i);
               }
            });

            // Builds the same URL as the more-info link; only the WebView title differs.
            tv = newView.findViewById(R.id.fifteenday);
            tv.setOnClickListener(clicked -> {
               AirportDbHelper mDbHelper = new AirportDbHelper(mCtx);
               mDbHelper.open();
               StringBuilder url = new StringBuilder();
               url.append(getString(R.string.accuweatherprefix));
               try {
                  AirportDbHelper.LatLongString latlng = mDbHelper.fetchAirportLatLongString(mAirportCode);
                  url.append("lat=").append(URLEncoder.encode(latlng.latitude, "UTF-8")).append("&lon=").append(URLEncoder.encode(latlng.longitude, "UTF-8"));
               } catch (Exception e) {
                  e.printStackTrace();
               }
               mDbHelper.close();

               // show the web-page
               if (Util.getMarket(getActivity()) == 2) {
                  startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url.toString())));
               } else {
                  Intent i = new Intent(mCtx, WebView.class);
                  i.putExtra("title", getString(R.string.fifteenday));
                  i.putExtra("url", url.toString());
                  startActivity(i);
               }
            });
         }
         // The footer is added before setAdapter, an order that older platform versions required
         // for footers to appear.
         entriesList.setAdapter(wa);
      } else {
         // Without usable weather the list is hidden and the empty panel shown; the updated labels
         // change only when offline and otherwise keep their previous state.
         mWeatherLayout.setVisibility(View.GONE);
         mNoWeather.setVisibility(View.VISIBLE);
         // offline or updating status
         mUpdatingText.setVisibility(View.GONE);
         if (mOffline) {
            mUpdatedLabelText.setVisibility(View.VISIBLE);
            mUpdatedText.setVisibility(View.GONE);
            mUpdatedLabelText.setText(R.string.offline);
            mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
         }
      }
   }

   // perform the refresh of weather from the web
   private void refreshWeather() {
      // open the progress dialog
      mProgress = ProgressDialog.show(mCtx, "", "Downloading weather...", true, true, dialog -> {
         // The dialog is cancelable; cancelling it dismisses it and restores the updated labels
         // that handleRefresh hid, but the query started below is not cancelled here.
         if (mProgress != null && mProgress.isShowing()) {
            try {
               mProgress.dismiss();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            mProgress = null;
         }

         if (mWeather == null
                 || mWeather.mCurrentTemp == null
                 || mWeather.mCurrentTemp.equals("")) {
         }

         mUpdatingText.setVisibility(View.GONE);
         mUpdatedLabelText.setVisibility(View.VISIBLE);
         mUpdatedText.setVisibility(View.VISIBLE);
      });

      // The query takes a list of airports; only this fragment's code is sent.
      Vector<String> currentAirports = new Vector<>();
      currentAirports.add(mAirportCode);
      mWeatherQuery = new GetCombined7DaysWeatherForecast(mCtx, currentAirports);
      // Results arrive on mHandler, which reads whichever query is stored in mWeatherQuery at that
      // moment.
      mWeatherQuery.execute(mHandler);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      // Adds the refresh item that onOptionsItemSelected handles.
      inflater.inflate(R.menu.refresh, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      // Only menu_refresh is handled here; any other item is passed to the superclass.
      switch (item.getItemId()) {
         case R.id.menu_refresh:
            handleRefresh();
            handled = true;
            break;
      }
      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   /**
    * Switches the status area to the updating state before starting the download; displayWeather
    * or the dialog's cancel callback switches it back.
    */
   protected void handleRefresh() {
      // show updating status on UI
      mUpdatingText.setVisibility(View.VISIBLE);
      mUpdatedLabelText.setVisibility(View.GONE);
      mUpdatedText.setVisibility(View.GONE);
      refreshWeather();
   }

   @Override
   public void onPause() {
      // Dismissed on pause so the dialog does not outlive its window; the cleared reference makes
      // mHandler skip its own dismissal later.
      if (mProgress != null && mProgress.isShowing()) {
         try {
            mProgress.dismiss();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         mProgress = null;
      }
      super.onPause();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Values are saved only when set; onCreateView reads them back under the same keys.
      if (mOffline != null) {
         outState.putBoolean("offline", mOffline);
      }
      if (mAirportCode != null) {
         outState.putString("code", mAirportCode);
      }
   }

   /**
    * Ad targeting map in which the one airport code fills both the departure and arrival keys.
    */
   public Map<String, String> getDfpTargetingParameters() {
      Map<String, String> map = new HashMap<>();
      map.put("pageid", "WCC");
      map.put("depapt", mAirportCode);
      map.put("arrapt", mAirportCode);
      return map;
   }

   @Override
   public String getAnalyticsScreenName() {
      // Screen name comes from a string resource.
      return getString(R.string.screen_airport_wx_forecast);
   }

   @Override
   public HitInfo getAnalyticsHitInfo() {
      // Reports the single airport as both departure and arrival.
      HitInfo hitInfo = new HitInfo();
      hitInfo.setDepartureAirportCode(mAirportCode);
      hitInfo.setArrivalAirportCode(mAirportCode);
      return hitInfo;
   }
}
