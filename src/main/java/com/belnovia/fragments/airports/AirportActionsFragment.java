/*
 * Shows an airport search box with autocomplete, up to three nearby major airports, and a choice
 * between a delay map and a delay list. The host activity must implement AirportEventListener,
 * because airport selections and view changes are reported to it. onCreateView inflates the layout
 * and calls loadView, which wires the widgets and calls updateLocation(null). It then registers
 * network and GPS listeners, which feed later fixes into updateLocation; these are removed in
 * onDestroyView. mAirports is shared between updateLocation, which fills it, and the row click
 * handlers, which read codes from it and pass them to airportOptions for a database check before
 * the listener is told.
 */
package com.belnovia.fragments.airports;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.FIDSAirportQuery;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.SlashDashAutoCompleteTextView;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.AirportEventListener;
import com.belnovia.search.SearchType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AirportActionsFragment extends SherlockFragment {

  public static final String LOG_TAG = AirportActionsFragment.class.getSimpleName();

  public static final String TAG = "airport_actions";

  /**
   * Assigned in onAttach. It receives validated airport codes from airportOptions and view-change
   * requests from the two delay options.
   */
  protected AirportEventListener mListener = null;

  /**
   * These values go to onAirportChangeView and are compared with mCurrentView to decide which
   * delay option is highlighted.
   */
  public static final int AIRPORT_VIEW_DELAYMAP = 100;
  public static final int AIRPORT_VIEW_DELAYLIST = 101;

  private Context mCtx;
  private View mView;
  private View mSearch = null;
  private FIDSAirportQuery mQuery = null;

  /**
   * The best fix accepted so far. updateLocation recomputes the nearby list only when a fix beats
   * this one under isBetterLocation.
   */
  private Location mLocation = null;
  private LocationManager mLocationManager;
  /**
   * Milliseconds (120000), compared with differences of Location.getTime() values.
   */
  private static final int TWO_MINUTES = 1000 * 60 * 2;
  private SlashDashAutoCompleteTextView mFromText = null;
  private List<Map<String, String>> mAirportsList = null;
  /**
   * Holds up to three nearest entries in ascending distance; index 0, 1 and 2 feed the airport1,
   * airport2 and airport3 rows. It is replaced as a whole each time a fix is accepted.
   */
  private ArrayList<AirportEntry> mAirports = new ArrayList<AirportEntry>();
  private TextView mAirport1Text = null;
  private View mAirport1Separator = null;
  private TextView mAirport2Text = null;
  private View mAirport2Separator = null;
  private TextView mAirport3Text = null;
  private View mAirportEndSeparator = null;

  private TextView mDelayMapOption = null;
  private TextView mDelayListOption = null;

  int mCurrentView = AIRPORT_VIEW_DELAYMAP; // default

  public AirportActionsFragment() {}

  /**
   * Sets which delay option starts highlighted; the no-argument constructor keeps
   * AIRPORT_VIEW_DELAYMAP.
   */
  public AirportActionsFragment(int view) {
    mCurrentView = view;
  }

  public void onAttach(Activity activity) {
    try {
      // A host that does not implement the interface fails here at attach time, with the activity
      // named in the message, rather than later on the first click.
      mListener = (AirportEventListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement AirportEventListener");
    }

    super.onAttach(activity);
  }

  @Override
  public void onResume() {
    super.onResume();

    // hide the delay options when the home country is the United Kingdom
    View delayLayout = mView.findViewById(R.id.delaylayout);
    Util.FVPreferences prefs = Util.readPreferences(getActivity());
    // Preferences are re-read on every resume, so a changed home country takes effect on return; a
    // null or any other value shows the delay options.
    if (prefs.mHome != null && prefs.mHome.equals("United Kingdom")) {
      delayLayout.setVisibility(View.GONE);
    } else {
      delayLayout.setVisibility(View.VISIBLE);
    }

    // The DEVICE placeholder is replaced and the app version appended. A fresh query is created on
    // every resume, and mHandler later reads its success flag.
    String url = getString(R.string.fidsxml_url);
    url = url.replace("DEVICE", Util.getDeviceString());
    url += Util.getAppVersion(mCtx);
    mQuery = new FIDSAirportQuery(mCtx, url, mHandler);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // mCtx is later used by updateLocation and setLookupSelection, so those paths assume this
    // method has already run.
    mCtx = getActivity();

    mView = inflater.inflate(R.layout.fragment_airport_actions_elite, container, false);

    mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

    // loadView runs before location updates are requested, so the airport TextViews exist before
    // any listener callback reaches updateLocation.
    loadView();

    try {
      // Updates are requested at most every 1000 ms and 100 m. Each provider is wrapped
      // separately, so a failure from one is logged and does not stop registration with the other.
      mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 100.0f, mNetworkLocationListener);
    } catch (Exception ex) {
      Log.e("Airports", "Error calling requestLocationUpdates(network)", ex);
    }

    try {
      mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 100.0f, mGPSLocationListener);
    } catch (Exception ex) {
      Log.e("Airports", "Error calling requestLocationUpdates(gps)", ex);
    }

    // enable the menu
    this.setHasOptionsMenu(true);

    return mView;
  }

  @Override
  public void onDestroyView() {
    // Both listeners are removed so that no callback reaches updateLocation and mView after the
    // view is gone; the null check covers a view that was never created.
    if (mLocationManager != null) {
      mLocationManager.removeUpdates(mNetworkLocationListener);
      mLocationManager.removeUpdates(mGPSLocationListener);
    }
    super.onDestroyView();
  }

  /**
   * A null bundle or a missing "View" key keeps the current mode. Either way the whole view is
   * rebuilt, which resets the highlight, reloads the autocomplete list and refreshes the nearby
   * airports.
   */
  public void updateArguments(Bundle arguments) {
    if (arguments != null) {
      if (arguments.containsKey("View")) {
        mCurrentView = arguments.getInt("View");
      }
    }

    // do the view
    loadView();
  }

  /**
   * location may be null, as when called from loadView. The method chooses the best of the given
   * fix and the last known network and GPS fixes, recomputes mAirports only if that choice beats
   * mLocation, and then redraws the rows from mAirports whether or not anything changed.
   */
  private void updateLocation(Location location) {
    Location lastfix = null;

    // set base location for calculations to last network lock
    lastfix = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    // A last-known fix replaces the candidate only when it is better; with a null candidate, any
    // non-null last fix wins.
    if (isBetterLocation(lastfix, location)) {
      location = lastfix;
    }

    // see if we might have a better one from gps
    lastfix = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (isBetterLocation(lastfix, location)) {
      location = lastfix;
    }

    // The helper stays open until the end of the method because the display step below also calls
    // fetchAirportName.
    FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
    dbHelper.open();

    // arrange the major airports into buckets by nearness
    // we'll then pick the nearest non-empty bucket
    if (location != null && isBetterLocation(location, mLocation)) {
      mLocation = location;

      if (mLocation != null) {
        // Each bucket is a TreeSet ordered by AirportEntry.compareTo. Two airports at exactly the
        // same distance compare as equal, so only the first one added is kept.
        TreeSet<AirportEntry> airports50 = new TreeSet<AirportEntry>();
        TreeSet<AirportEntry> airports100 = new TreeSet<AirportEntry>();
        TreeSet<AirportEntry> airports200 = new TreeSet<AirportEntry>();
        TreeSet<AirportEntry> airports400 = new TreeSet<AirportEntry>();
        TreeSet<AirportEntry> bestairports = null;

        // load the data
        Cursor airportsCursor = dbHelper.fetchMajorAirports();
        if (airportsCursor != null) {
          airportsCursor.moveToFirst();

          double alat = 0.0;
          double alng = 0.0;
          double calculateDistance = 0;
          while (airportsCursor.isAfterLast() == false) {
            // Coordinates are stored as strings. A value that cannot be parsed throws
            // NumberFormatException, which is not caught here.
            alat = Double.parseDouble(airportsCursor.getString(airportsCursor.getColumnIndexOrThrow("latitude")));
            alng = Double.parseDouble(airportsCursor.getString(airportsCursor.getColumnIndexOrThrow("longitude")));

            calculateDistance = Util.calculateDistance(mLocation.getLatitude(), mLocation.getLongitude(), alat, alng);
            AirportEntry entry = new AirportEntry(calculateDistance, airportsCursor.getString(airportsCursor.getColumnIndexOrThrow("code")));

            // Distances use Util.calculateDistance's units. For example, 73 goes to airports100,
            // and 450 fits no bucket, so that airport is dropped.
            if (calculateDistance < 50) {
              airports50.add(entry);
            } else if (calculateDistance < 100) {
              airports100.add(entry);
            } else if (calculateDistance < 200) {
              airports200.add(entry);
            } else if (calculateDistance < 400) {
              airports400.add(entry);
            }

            airportsCursor.moveToNext();
          }

          airportsCursor.close();
        }

        // now pick the nearest bucket that has entries
        if (airports50.size() > 0) {
          bestairports = airports50;
        } else if (airports100.size() > 0) {
          bestairports = airports100;
        } else if (airports200.size() > 0) {
          bestairports = airports200;
        } else if (airports400.size() > 0) {
          bestairports = airports400;
        }

        // The list is replaced even when no bucket matched, so an empty result shows the
        // location-disabled message rather than stale rows.
        mAirports = new ArrayList<AirportEntry>();

        if (bestairports != null) {
          // pick the first three airports
          if (bestairports.size() > 0) {
            AirportEntry entry = bestairports.first();
            bestairports.remove(entry);
            mAirports.add(entry);
          }
          if (bestairports.size() > 0) {
            AirportEntry entry = bestairports.first();
            bestairports.remove(entry);
            mAirports.add(entry);
          }
          if (bestairports.size() > 0) {
            AirportEntry entry = bestairports.first();
            bestairports.remove(entry);
            mAirports.add(entry);
          }
        }
      }
    }

    // The empty case hides the first row and shows the location-disabled text and the end
    // separator; any non-empty list does the reverse.
    TextView locationDisabled = (TextView) mView.findViewById(R.id.locationdisabled);
    if (mAirports != null) {
      if (mAirports.size() < 1) {
        if (mAirport1Text != null) {
          mAirport1Text.setVisibility(View.GONE);
        }
        if (mAirport1Separator != null) {
          mAirport1Separator.setVisibility(View.GONE);
        }
        if (locationDisabled != null) {
          locationDisabled.setVisibility(View.VISIBLE);
        }
        if (mAirportEndSeparator != null) {
          mAirportEndSeparator.setVisibility(View.VISIBLE);
        }
      } else {
        if (mAirport1Text != null) {
          // Names are looked up per code through the helper opened above.
          mAirport1Text.setText(dbHelper.fetchAirportName(mAirports.get(0).mCode));
          mAirport1Text.setVisibility(View.VISIBLE);
        }
        if (mAirport1Separator != null) {
          mAirport1Separator.setVisibility(View.VISIBLE);
        }
        if (locationDisabled != null) {
          locationDisabled.setVisibility(View.GONE);
        }
        if (mAirportEndSeparator != null) {
          mAirportEndSeparator.setVisibility(View.GONE);
        }
      }

      // The second row and its separator appear only when at least two airports were found.
      if (mAirports.size() < 2) {
        if (mAirport2Separator != null) {
          mAirport2Separator.setVisibility(View.GONE);
        }// the top of this is a separator for airport1 only
        if (mAirport2Text != null) {
          mAirport2Text.setVisibility(View.GONE);
        }
      } else {
        if (mAirport2Separator != null) {
          mAirport2Separator.setVisibility(View.VISIBLE);
        }// the top of this is a separator for airport1 only
        if (mAirport2Text != null) {
          mAirport2Text.setText(dbHelper.fetchAirportName(mAirports.get(1).mCode));
          mAirport2Text.setVisibility(View.VISIBLE);
        }
      }

      // The third row needs a third entry; it has no separator of its own.
      if (mAirports.size() < 3) {
        if (mAirport3Text != null) {
          mAirport3Text.setVisibility(View.GONE);
        }
      } else if (mAirport3Text != null) {
        mAirport3Text.setText(dbHelper.fetchAirportName(mAirports.get(2).mCode));
        mAirport3Text.setVisibility(View.VISIBLE);
      }
    }

    dbHelper.close();
  }

  /** Determines whether one Location reading is better than the current Location fix
   * @param location The new Location that you want to evaluate
   * @param currentBestLocation The current Location fix, to which you want to compare the new one
   */
  protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    // A null new location is never better, and any non-null one beats a null current fix.
    boolean result = false;

    if (location != null) {
      if (currentBestLocation == null) {
        // A new location is always better than no location
        result = true;
      } else {
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // For example, a fix 3 minutes newer is accepted whatever its accuracy, and one 3 minutes
        // older is always rejected.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
          result = true;
        } else if (isSignificantlyOlder) {
          // If the new location is more than two minutes older, it must be worse
          result = false;
        } else {
          // Check whether the new location fix is more or less accurate
          int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
          boolean isLessAccurate = accuracyDelta > 0;
          boolean isMoreAccurate = accuracyDelta < 0;
          boolean isSignificantlyLessAccurate = accuracyDelta > 200;

          // Check if the old and new location are from the same provider
          boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

          // Determine location quality using a combination of timeliness and accuracy
          if (isMoreAccurate) {
            result = true;
          } else if (isNewer && !isLessAccurate) {
            result = true;
          } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            result = true;
          }
        }
      }
    }

    return result;
  }

  /** Checks whether two providers are the same */
  private boolean isSameProvider(String provider1, String provider2) {
    // A null-safe comparison in which two null providers count as the same.
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }

  /**
   * A non-static inner class holding a distance and an airport code. Its ordering by distance
   * drives both the TreeSet buckets and the pick of the nearest three.
   */
  public class AirportEntry implements Comparable<Object> {

    private double mDistance = 0;
    private String mCode = null;

    // construct with distance and airport code
    public AirportEntry(double distance, String code) {
      this.mDistance = distance;
      this.mCode = code;
    }

    @Override
    public int compareTo(Object another) {
      int result = 0;
      // Comparing with null or a non-AirportEntry gives 0, the same result as an equal distance.
      if (another != null && another instanceof AirportEntry) {
        AirportEntry ae = (AirportEntry) another;
        result = Double.compare(mDistance, ae.mDistance);
      }

      // sorts ascending by distance
      return result;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      // The code and the distance are separated by a space.
      sb.append(mCode).append(" ").append(mDistance);

      return sb.toString();
    }
  }

  /**
   * This does nothing while the fragment has no activity, and it needs mView to be inflated. Each
   * call replaces the adapter and every click listener, then refreshes the nearby airports.
   */
  private void loadView() {
    Activity activity = getActivity();
    if (activity != null) {
      // display app messages
      Util.displayControlMessages(activity);

      // load new data
      FlightViewDbHelper dbHelper = new FlightViewDbHelper(activity);
      dbHelper.openRead();
      // Each map's "searchname" value becomes the single text line of a drop-down row.
      mAirportsList = dbHelper.fetchAllAirportSearchnamesList();
      dbHelper.closeRead();

      // fill in the airport autocomplete
      String[] from = { "searchname" };
      int[] to = { android.R.id.text1 };
      SimpleAdapter airportsAdapter = new SimpleAdapter(activity,
          mAirportsList, android.R.layout.simple_list_item_1, from, to);

      mFromText = (SlashDashAutoCompleteTextView) mView.findViewById(R.id.from);
      mFromText.setAdapter(airportsAdapter);
      mFromText.setImeActionLabel("Enter", EditorInfo.IME_ACTION_DONE);
      mFromText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          // Handles the keyboard's Done action, or Enter reported as IME_NULL on key up. It moves
          // the drop-down selection to its first row, hides the keyboard and consumes the event.
          if (actionId == EditorInfo.IME_ACTION_DONE
              || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP)) {

            AutoCompleteTextView auto = (AutoCompleteTextView) v;
            auto.setListSelection(0); // i.e. first entry

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

            handled = true;
          }
          return handled;
        }
      });

      mFromText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Picking a suggestion closes the drop-down and hides the keyboard.
          mFromText.setListSelection(position);
          mFromText.dismissDropDown();

          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        }
      });

      // create look up for "from" field
      ImageView fromLookup = (ImageView) mView.findViewById(R.id.fromLookup);
      if (fromLookup != null) {
        fromLookup.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // The shared search type is set before the activity's search is launched.
            SearchType.setValue(3);
            getActivity().onSearchRequested();
          }
        });
      }

      mSearch = mView.findViewById(R.id.search);
      mSearch.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          String text = mFromText.getText().toString();

          // the airport code is the first three characters of the entry
          String code = text;
          // Only the first three characters are treated as the code, so "XYZ rest" yields "XYZ";
          // text of three characters or fewer, including empty text, passes through unchanged.
          if (code != null && code.length() > 3) code = code.substring(0, 3);

          airportOptions(code);
        }
      });

      mAirport1Text = (TextView) mView.findViewById(R.id.airport1);
      mAirport1Text.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          final int entry = 0;
          // A tap on a row whose index is past the end of mAirports does nothing.
          if (mAirports != null && mAirports.size() > entry && mAirports.get(entry) != null) {
            airportOptions(mAirports.get(entry).mCode);
          }
        }
      });

      mAirport2Separator = mView.findViewById(R.id.separator2);
      mAirport2Text = (TextView) mView.findViewById(R.id.airport2);
      mAirport2Text.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          final int entry = 1;
          if (mAirports != null && mAirports.size() > entry && mAirports.get(entry) != null) {
            airportOptions(mAirports.get(1).mCode);
          }
        }
      });

      mAirport3Text = (TextView) mView.findViewById(R.id.airport3);
      mAirport3Text.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          final int entry = 2;
          if (mAirports != null && mAirports.size() > entry && mAirports.get(entry) != null) {
            airportOptions(mAirports.get(2).mCode);
          }
        }
      });

      mDelayMapOption = (TextView) mView.findViewById(R.id.delaymapoption);
      if (mDelayMapOption != null) {
        mDelayMapOption.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Tapping the option that is already selected does nothing. The highlight itself
            // changes only when loadView runs again with a new mCurrentView, for example through
            // updateArguments.
            if (mCurrentView != AIRPORT_VIEW_DELAYMAP) {
              mListener.onAirportChangeView(AIRPORT_VIEW_DELAYMAP, null);
            }
          }
        });

        if (mCurrentView == AIRPORT_VIEW_DELAYMAP) {
          mDelayMapOption.setBackgroundResource(R.drawable.listitem_selected);
        } else {
          mDelayMapOption.setBackgroundResource(R.drawable.listitem_bg);
        }
      }

      mDelayListOption = (TextView) mView.findViewById(R.id.delaylistoption);
      if (mDelayListOption != null) {
        mDelayListOption.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (mCurrentView != AIRPORT_VIEW_DELAYLIST) {
              mListener.onAirportChangeView(AIRPORT_VIEW_DELAYLIST, null);
            }
          }
        });

        if (mCurrentView == AIRPORT_VIEW_DELAYLIST) {
          mDelayListOption.setBackgroundResource(R.drawable.listitem_selected);
        } else {
          mDelayListOption.setBackgroundResource(R.drawable.listitem_bg);
        }
      }

      // With null, the nearby list comes from the last known fixes, so the rows can fill before
      // any listener callback.
      updateLocation(null);
    }
  }

  /**
   * An empty code shows an error dialog. Otherwise the code is checked against the database, where
   * an empty name or a name equal to the code itself counts as not found, and only a match reaches
   * onAirportSelected.
   */
  void airportOptions(String code) {
    // check the airport and determine what to do
    // if no airport found, inform
    // otherwise hand the airport to the listener

    if (code.equals("")) {
      // display an error and make the user fix it
      String title = "";
      String message = "No airport specified";
      Util.showInfoErrorDialog(getActivity(), title, message);
    } else {
      // name lookup by code
      FlightViewDbHelper dbHelper = new FlightViewDbHelper(getActivity());
      dbHelper.open();
      String tempname = dbHelper.fetchAirportName(code);
      dbHelper.close();

      if (tempname.equals("") || tempname.equals(code)) {
        // display an error and make the user fix it
        String title = "";
        String message = "No airports found matching " + code;
        Util.showInfoErrorDialog(getActivity(), title, message);
      } else {
        // take caller to airportview with this airport
        mListener.onAirportSelected(code);
      }
    }
  }

  /** Logs failed FIDS queries */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message message) {
      if (!mQuery.getSuccess()) {
        Log.e(LOG_TAG, "failed to retrieve FIDS data");
      }
    }
  };

  /**
   * Network fixes go straight into updateLocation, which decides whether they improve on
   * mLocation; status and enable callbacks are ignored.
   */
  LocationListener mNetworkLocationListener = new LocationListener() {
    public void onLocationChanged(Location location) {
      updateLocation(location);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
  };

  /**
   * GPS fixes go through the same updateLocation path as network fixes.
   */
  LocationListener mGPSLocationListener = new LocationListener() {
    public void onLocationChanged(Location location) {
      updateLocation(location);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
  };

  /**
   * The adapter is detached while the name is written, so setting the text does not start
   * autocomplete filtering. Only a SimpleAdapter or an ArrayAdapter is put back; any other adapter
   * type stays detached.
   */
  public void setLookupSelection(String lookup) {
    ListAdapter adapter = mFromText.getAdapter();
    mFromText.setAdapter((SimpleAdapter) null);

    String airportName = null;
    FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
    try {
      dbHelper.open();

      // reset the text in the view, after removing the
      // adapter temporarily - sort of a hacky generics trick
      airportName = dbHelper.fetchAirportName(lookup);
    } catch (SQLException sqle) {
      // An SQLException is logged and leaves airportName null, so the text is left unchanged
      // below.
      Log.e(LOG_TAG, "error looking up airport code: " + lookup, sqle);
    } finally {
      // The helper is closed in finally, so it is released even if the lookup throws.
      dbHelper.close();
    }

    if (airportName != null) {
      mFromText.setText(airportName);
      mFromText.requestFocus();
    } else {
      Log.e(LOG_TAG, "airport code not found in db: " + lookup);
    }

    // restore the adapter now
    if (adapter instanceof SimpleAdapter) {
      mFromText.setAdapter((SimpleAdapter) adapter);
    } else if (adapter instanceof ArrayAdapter<?>) {
      mFromText.setAdapter((ArrayAdapter<String>) adapter);
    }
  }
}
