/*
 * Runs the airports screen: a list of the three nearest major airports, found from the device
 * location, plus a search box, favourite airports and an optional airport delay map that is
 * downloaded in the background. Views are looked up again in loadView on every onResume, and GPS
 * updates are registered only after that call, so rows exist before fixes arrive. Each fix goes
 * through updateLocation, which keeps it only if isBetterLocation prefers it, fills mAirports and
 * updates up to three rows. The map is fetched by a worker thread in refreshMap, which stores the
 * image in mMapBmp and posts one message to DelayHandler on the main thread; onPause clears
 * mHandler so a late download posts nothing. The offline flag is read from the launching intent or
 * saved state, and it is passed back to the host activity as its result.
 */
package com.belnovia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovia.analytics.FAUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.dialog.AirportNavigationDialogFragment;
import com.belnovia.favourites.FavouriteAirportAdapter;
import com.belnovia.favourites.FavouriteAirportClickListener;
import com.belnovia.favourites.FavouriteAirportDialogUtils;
import com.belnovia.favourites.RealmController;
import com.belnovia.flightview.AirportDelayList;
import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.search.SearchType;
import com.belnovia.view_utils.AirportHelpPopup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fragment for the airports tab; RecordableScreen supplies the analytics screen name and hit info
 * through the two methods at the end of the class.
 */
public class Airports extends Fragment implements RecordableScreen {
    protected static String TAG = "Airports";

    /**
     * Request code for the fine-location permission prompt; the same value is checked in
     * onRequestPermissionsResult.
     */
    private final int PERMISSIONS_REQUEST_FINE_LOCATION = 2;

    private AppCompatActivity mCtx = null;
    /**
     * Tri-state flag: null means not yet decided, so onCreateView sets it only once per instance;
     * it is then flipped by download results and activity results.
     */
    private Boolean mOffline = null;
    private Location mLocation = null;

    private Handler mHandler = null;
    private Thread mThread = null;
    private Bitmap mMapBmp = null;
    /**
     * Static, so one progress dialog is shared by all instances; it is dismissed and set to null
     * in onPause, in DelayHandler and in the cancel callback.
     */
    private static ProgressDialog mProgress;
    /**
     * Set by the progress dialog's cancel callback so the running download skips posting its
     * result message.
     */
    private boolean mStopThread = false;
    private LocationManager mLocationManager;

    /**
     * 1000 * 60 * 2 = 120000 ms; isBetterLocation uses it to judge a fix significantly newer or
     * older.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Up to three nearest airports, ordered nearest first; the row click listeners index into it
     * at 0, 1 and 2.
     */
    ArrayList<AirportEntry> mAirports = new ArrayList<AirportEntry>();

    private View mAirport1Layout = null;
    private TextView mAirport1Text = null;
    private View mAirport2Layout = null;
    private TextView mAirport2Text = null;
    private View mAirport3Layout = null;
    private TextView mAirport3Text = null;

    private TextView mLocationDisabled = null;

    private TextView mUpdatingText = null;
    private TextView mUpdatedLabelText = null;
    private TextView mUpdatedText = null;
    private TextView mDelayStatusText = null;

    private ImageView mMap = null;
    private RelativeLayout mDelayMap = null;

    /**
     * Request codes handled in onActivityResult; ACTIVITY_LOOKUP has the same value as the
     * permission request code, but the two come back through different callbacks.
     */
    private static final int ACTIVITY_LOOKUP = 2;
    private static final int SEARCH_RESULT = 3;

    /**
     * Inflates the layout and creates the handler. Saved state is read after the intent extras, so
     * a saved "offline" value overrides the intent's value. If neither source supplies one, the
     * flag defaults to false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.airports, container, false);
        mCtx = (AppCompatActivity) getActivity();

        mHandler = new DelayHandler();

        setHasOptionsMenu(true);

        // Runs only while mOffline is still null, so a value already set on this instance, for
        // example by a finished download, is kept when the view is rebuilt.
        if (mCtx.getIntent() != null) {
            Bundle extras = mCtx.getIntent().getExtras();
            if (mOffline == null) {
                if (extras != null) {
                    mOffline = extras.getBoolean("offline");
                }
                if (savedInstanceState != null) {
                    mOffline = savedInstanceState.getBoolean("offline");
                }
            }
        }

        if (mOffline == null) {
            mOffline = false;
        }
        return rootView;
    }

    /**
     * Ad targeting for this screen always holds one pair, pageid = OTH, whatever the state of the
     * fragment.
     */
    public Map<String, String> getDfpTargetingParameters() {
        Map<String, String> targetingMap = new HashMap<String, String>();

        targetingMap.put("pageid", "OTH");

        Log.d(TAG, "DFP = " + targetingMap.toString());

        return targetingMap;

    }

    /**
     * Gets the location service, rebuilds the views, then asks for GPS fixes at most every 1000 ms
     * and only after 100 m of movement, provided the permission is already granted.
     */
    @Override
    public void onResume() {
        super.onResume();

        mLocationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);

        // Must come before the listener is registered, because updateLocation writes into the row
        // views that loadView finds.
        loadView();

        // Any failure while registering is logged and the screen keeps working without live fixes;
        // rows then come only from the updateLocation(null) call in loadView.
        try {
            if (ActivityCompat.checkSelfPermission(mCtx, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, mGPSLocationListener);
            }
        } catch (Exception e) {
            Log.e("Airports", "Error calling requestLocationUpdates(gps)", e);
        }

    }

    /**
     * Called after the prompt started by tapping the "location disabled" text; on a grant it
     * registers the same GPS listener with the same 1000 ms / 100 m limits as onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                try {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, mGPSLocationListener);
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Stops both location listeners, drops the handler so a running download cannot post back,
     * closes any progress dialog and detaches the row views through cleanup.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            mLocationManager.removeUpdates(mNetworkLocationListener);
            mLocationManager.removeUpdates(mGPSLocationListener);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        // With mHandler null, the worker thread's check before sendMessage fails, so DelayHandler
        // never touches views that are being torn down.
        mHandler = null;
        if ((mProgress != null) && (mProgress.isShowing())) {
            mProgress.dismiss();
        }
        mProgress = null;
        // After cleanup the row layout fields are null, which makes later updateLocation calls
        // skip all row updates until loadView runs again.
        cleanup();
    }

    /**
     * Forwards network-provider fixes to updateLocation; onPause unregisters it along with the GPS
     * listener.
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
     * Receives GPS fixes from the registrations in onResume and onRequestPermissionsResult and
     * passes each fix to updateLocation.
     */
    LocationListener mGPSLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            updateLocation(location);

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };


    /**
     * Picks the better of the given fix and the last known GPS fix, keeps it only if it beats
     * mLocation, then puts every major airport from the database into distance bands and takes up
     * to three from the nearest band that is not empty. The rows are redrawn even when no new fix
     * was accepted, so a call with null simply repaints from mAirports.
     */
    private void updateLocation(Location location) {
        Location bestLocation = null;

        // Check lastKnown perms
        if (ActivityCompat.checkSelfPermission(mCtx, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the last known fix cannot be read, so the incoming fix is
            // used as is; it may be null when loadView calls this method.
            bestLocation = location;
        } else {
            try {
                // Compared with the incoming fix: if the incoming one is null, a non-null last
                // known fix wins, because isBetterLocation returns true against a null current
                // best.
                Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (isBetterLocation(lastKnown, location)) {
                    bestLocation = lastKnown;
                } else {
                    bestLocation = location;
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
                bestLocation = location;
            }
        }


        // Opened here and closed at the end of the method; it serves both the distance pass and
        // the name lookups for the rows.
        AirportDbHelper airportDb = new AirportDbHelper(mCtx);
        airportDb.open();

        // isBetterLocation(best, null) is true, so the first non-null fix is always taken; after
        // that a new fix must be newer or more accurate to replace the search centre.
        if (bestLocation != null && isBetterLocation(bestLocation, mLocation)) {
            mLocation = bestLocation;
            if (mLocation != null) {
                double lat;
                double lon;

                // Four bands by distance; the smallest band that is not empty wins. TreeSets keep
                // each band sorted nearest first through AirportEntry.compareTo.
                TreeSet<AirportEntry> majorLessThan50 = new TreeSet<AirportEntry>();
                TreeSet<AirportEntry> majorLessThan100 = new TreeSet<AirportEntry>();
                TreeSet<AirportEntry> majorLessThan200 = new TreeSet<AirportEntry>();
                TreeSet<AirportEntry> majorLessThan400 = new TreeSet<AirportEntry>();

                // Each row's latitude and longitude are stored as text; a row that fails to parse
                // is logged and skipped, and the loop goes on to the next row.
                Cursor c = airportDb.fetchMajorAirports();
                if (c != null) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String lats = null;
                        String lons = null;

                        try {
                            lats = c.getString(c.getColumnIndexOrThrow("latitude"));
                            lons = c.getString(c.getColumnIndexOrThrow("longitude"));
                            lat = Double.parseDouble(lats);
                            lon = Double.parseDouble(lons);
                            double dist = Util.calculateDistance(mLocation
                                    .getLatitude(), mLocation.getLongitude(),
                                    lat, lon);

                            // Airports at 400 or more distance units fall into no band and are
                            // never listed.
                            AirportEntry newEntry = new AirportEntry(dist, c
                                    .getString(c
                                            .getColumnIndexOrThrow("code")));
                            // Because compareTo returns 0 for equal distances, a TreeSet keeps
                            // only the first of two airports at exactly the same distance.
                            if (dist < 50.0) {
                                majorLessThan50.add(newEntry);

                            } else if (dist < 100.0) {
                                majorLessThan100.add(newEntry);
                            } else if (dist < 200.0) {
                                majorLessThan200.add(newEntry);
                            } else if (dist < 400.0) {
                                majorLessThan400.add(newEntry);
                            }
                        } catch (NumberFormatException e) {
                            Log.e("Airports", "Cannot calculate distance from airport", e);
                        }

                        c.moveToNext();
                    }
                    c.close();
                }

                // Example: airports at 30, 45 and 70 give two entries in the under-50 band, so
                // only those two are listed and the one at 70 is ignored, even though fewer than
                // three rows get filled.
                TreeSet<AirportEntry> nearbyAirports = null;
                if (majorLessThan50.size() > 0) {
                    nearbyAirports = majorLessThan50;
                } else if (majorLessThan100.size() > 0) {
                    nearbyAirports = majorLessThan100;
                } else if (majorLessThan200.size() > 0) {
                    nearbyAirports = majorLessThan200;
                } else if (majorLessThan400.size() > 0) {
                    nearbyAirports = majorLessThan400;
                }

                // Replaced before filling, so an accepted fix with no airport under 400 leaves the
                // list empty and hides every row.
                mAirports = new ArrayList<AirportEntry>();
                if (nearbyAirports != null) {
                    AirportEntry nearestAirport;
                    // Takes and removes the nearest entry up to three times; each step stops
                    // adding once the band runs out.
                    if (nearbyAirports.size() > 0) {
                        nearestAirport = nearbyAirports.first();
                        nearbyAirports.remove(nearestAirport);

                        mAirports.add(nearestAirport);
                    }
                    if (nearbyAirports.size() > 0) {
                        nearestAirport = nearbyAirports.first();
                        nearbyAirports.remove(nearestAirport);

                        mAirports.add(nearestAirport);
                    }
                    if (nearbyAirports.size() > 0) {
                        nearestAirport = nearbyAirports.first();
                        nearbyAirports.remove(nearestAirport);

                        mAirports.add(nearestAirport);
                    }
                }
            }
        }

        // Row updates are skipped while the layout fields are null, as they are after cleanup.
        if (mAirports != null) {
            if (mAirport1Layout != null) {
                // With no airport listed the first row is hidden and the "location disabled"
                // prompt is shown in its place, so the user can grant the permission.
                if (mAirports.size() < 1) {
                    mAirport1Layout.setVisibility(View.GONE);
                    if (mLocationDisabled != null) {
                        mLocationDisabled.setVisibility(View.VISIBLE);
                    }
                } else {
                    mAirport1Layout.setVisibility(View.VISIBLE);
                    String airport1Name = airportDb.fetchAirportName(mAirports.get(
                            0).mCode);
                    mAirport1Text.setText(airport1Name);

                    if (mLocationDisabled != null) {
                        mLocationDisabled.setVisibility(View.GONE);
                    }
                }
            }
            if (mAirport2Layout != null) {
                if (mAirports.size() < 2) {
                    mAirport2Layout.setVisibility(View.GONE);
                } else {
                    mAirport2Layout.setVisibility(View.VISIBLE);
                    String airport2Name = airportDb.fetchAirportName(mAirports.get(
                            1).mCode);
                    mAirport2Text.setText(airport2Name);
                }
            }
            if (mAirport3Layout != null) {
                if (mAirports.size() < 3) {
                    mAirport3Layout.setVisibility(View.GONE);
                } else {
                    mAirport3Layout.setVisibility(View.VISIBLE);
                    String airport3Name = airportDb.fetchAirportName(mAirports.get(
                            2).mCode);
                    mAirport3Text.setText(airport3Name);
                }
            }
        }

        // Closed on every path, including when no fix was accepted and only the rows were
        // repainted.
        airportDb.close();
    }

    /**
     * Decides whether newLocation should replace currentBestLocation, by age first, then accuracy,
     * then provider. Example: a fix 30 s newer whose accuracy is 50 against 20 gives an accuracy
     * delta of 30, so it is less accurate; it still wins because it is newer, not more than 200
     * worse and from the same provider, but from another provider it loses.
     */
    protected boolean isBetterLocation(Location newLocation,
                                       Location currentBestLocation) {
        if (newLocation == null) {
            return false;
        } else if (currentBestLocation == null) {
            return true;
        }

        boolean isSignificantlyNewer, isNewer, isLessAccurate, isMoreAccurate, isSignificantlyLessAccurate, isFromSameProvider;
        // Fix times are in milliseconds, so a delta beyond 120000 either way decides the result
        // without looking at accuracy.
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The float difference is cut to an int, so a gap of under one unit, such as 20.4 against
        // 20.0, counts as equal accuracy, and the newer fix then wins.
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        isLessAccurate = accuracyDelta > 0;
        isMoreAccurate = accuracyDelta < 0;
        isSignificantlyLessAccurate = accuracyDelta > 200;

        // Provider names are compared with a null check; two null providers count as the same.
        isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());
        // A smaller accuracy value means a tighter radius, so any more accurate fix within the
        // two-minute window wins, even if it is older.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Equality of provider names where null equals only null.
     */
    private boolean isSameProvider(String provider1,
                                   String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Finds every view again on each resume, wires the click handlers and fills the favourites
     * list, then calls updateLocation(null) to paint the rows from the last known fix or from the
     * current list.
     */
    private void loadView() {
        Util.displayControlMessages(mCtx);

        // Sets the shared search type before any search starts from this screen;
        // onCreateOptionsMenu sets it again together with the view id.
        SearchType.setValue(3);

        mLocationDisabled = (TextView) getView().findViewById(
                R.id.locationdisabled);

        // Tapping the prompt asks for fine location; the answer arrives in
        // onRequestPermissionsResult under the same request code.
        mLocationDisabled.setOnClickListener(v -> {
            ActivityCompat.requestPermissions(mCtx,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_FINE_LOCATION);
        });

        mAirport1Text = (TextView) getView().findViewById(R.id.airport1);
        mAirport1Layout = getView().findViewById(R.id.airport1layout);

        // Each row opens the options for the airport at its index, if the list holds that many
        // entries when the row is clicked.
        mAirport1Layout.setOnClickListener(v -> {
            if (mAirports != null && mAirports.size() > 0
                    && mAirports.get(0) != null) {
                airportOptions(mAirports.get(0).mCode);
            }
        });

        mAirport2Text = (TextView) getView().findViewById(R.id.airport2);
        mAirport2Layout = getView().findViewById(R.id.airport2layout);

        mAirport2Layout.setOnClickListener(v -> {
            if (mAirports != null && mAirports.size() > 1
                    && mAirports.get(1) != null) {
                airportOptions(mAirports.get(1).mCode);
            }
        });

        mAirport3Text = (TextView) getView().findViewById(R.id.airport3);
        mAirport3Layout = getView().findViewById(R.id.airport3layout);

        mAirport3Layout.setOnClickListener(v -> {
            if (mAirports != null && mAirports.size() > 2
                    && mAirports.get(2) != null) {
                airportOptions(mAirports.get(2).mCode);
            }
        });


        // Styles the search box's inner text field by its AppCompat id, because the SearchView
        // exposes no direct setter for these.
        SearchView searchView = (SearchView) getView().findViewById(R.id.search_airport);
        EditText searchText = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchText.setTextColor(Color.BLACK);
        searchText.setHintTextColor(Color.GRAY);
        searchText.setTextSize(16);

        mDelayMap = (RelativeLayout) getView().findViewById(R.id.delaymap);
        mDelayMap.setVisibility(View.GONE);

        View delayLayout = getView().findViewById(R.id.delaylayout);


        // The delay section is hidden when the saved home preference is "United Kingdom";
        // otherwise both delay links are wired up.
        Util.FVPreferences pref = Util.readPreferences(mCtx);

        if ((pref.mHome != null) && (pref.mHome.equals("United Kingdom"))) {
            delayLayout.setVisibility(View.GONE);
        } else {
            delayLayout.setVisibility(View.VISIBLE);

            TextView delayMapLink = 	(TextView) getView().findViewById(
                    R.id.airportdelaymap);
            // Toggles the map panel. Opening it creates a new handler, because onPause set
            // mHandler to null, and then binds the map views before the download starts, since the
            // handler uses them.
            delayMapLink.setOnClickListener(v -> {
                if (mDelayMap.getVisibility() == RelativeLayout.GONE) {
                    mDelayMap.setVisibility(View.VISIBLE);

                    mHandler = new DelayHandler();

                    loadMapView();
                    refreshMap();
                } else {
                    mDelayMap.setVisibility(View.GONE);
                }
            });

            TextView delayListLink = (TextView) getView().findViewById(
                    R.id.airportdelaylist);
            // Opens the delay list screen and passes the current offline flag on to it.
            delayListLink.setOnClickListener(v -> {
                Intent intent = new Intent(mCtx,
                        AirportDelayList.class);
                intent.putExtra("offline", mOffline);
                startActivity(intent);
                FAUtil.logEvent(getActivity(),"airports_airport_delay_list_clicked");
            });
        }

        LinearLayout btnAddFavouriteAirport = getView().findViewById(R.id.btn_add_favourite_airports);
        RecyclerView rvFavouritesAirports = getView().findViewById(R.id.recycler_favourites_airports);

        // Tapping a favourite opens the same airport options as a nearby row, using the
        // favourite's stored code.
        FavouriteAirportClickListener favouriteAirportClickListener = favouriteAirport ->
                airportOptions(favouriteAirport.getAirportCode());



        RealmController realmController = RealmController.getInstance();
        // The adapter is built from the current favourites, and it is rebuilt after the add dialog
        // closes so a newly added airport shows up.
        rvFavouritesAirports.setAdapter(new FavouriteAirportAdapter(realmController.getFavouriteAirports(), favouriteAirportClickListener));

        btnAddFavouriteAirport.setOnClickListener(v -> {
            new FavouriteAirportDialogUtils(getActivity()).showDialog(() -> {
                RealmController realmController1 = RealmController.getInstance();
                rvFavouritesAirports.setAdapter(new FavouriteAirportAdapter(realmController1.getFavouriteAirports(), favouriteAirportClickListener));
            });

        });

        // No fix is passed, so only the last known GPS fix can start a new search; without one the
        // rows are repainted from mAirports.
        updateLocation(null);
    }

    /**
     * Routes a search selection to airportOptions, but only when the given item id is the airport
     * search view's id; other ids are ignored.
     */
    public void setSearchView(int item,
                              String code) {
        if (item == R.id.search_airport) {
            airportOptions(code);
        }
    }

    /**
     * Shows airport options UI, airport is not checked for validity here
     *
     * @param airportCode
     */
    public void airportOptions(final String airportCode) {
        if(airportCode==null || airportCode.equals(""))
        {
            return;
        }

        // Example: "BOS - Boston" has its dash at index 4, and substring(0, 3) yields "BOS", the
        // text before the space that precedes the dash.
        String regex = "-";

        int dashIdx = airportCode.indexOf(regex);

        String airportModAirportCode=airportCode;
        if(dashIdx!=-1)
        {
            airportModAirportCode = airportCode.substring(0,dashIdx-1);
        }

        AirportNavigationDialogFragment fragment = new AirportNavigationDialogFragment();

        fragment.setArguments(airportModAirportCode, 0);
        fragment.show(getFragmentManager(), "airport_options");
    }

    /**
     * Saves the offline flag so onCreateView can restore it when the fragment is created again;
     * nothing is written while it is still null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mOffline != null) {
            outState.putBoolean("offline", mOffline);
        }
    }

    /**
     * First passes any returned offline flag up as this activity's result, then opens airport
     * options for a code picked by a lookup or search screen.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any returned intent that carries "offline" updates the flag and the host's result,
        // whatever the request code was.
        if ((intent != null) && intent.hasExtra("offline")) {
            mOffline = intent.getBooleanExtra("offline", false);

            Intent resultIntent = new Intent();
            resultIntent.putExtra("offline", mOffline);
            mCtx.setResult(Activity.RESULT_OK, resultIntent);
        }

        // A lookup result carries the code under "code"; a search result carries it under
        // "lookup_selection". Either way an empty or missing code is dropped by airportOptions.
        switch (requestCode) {
            case ACTIVITY_LOOKUP:
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null && intent.hasExtra("code")) {
                        Bundle extras = intent.getExtras();
                        String code = extras.getString("code");
                        airportOptions(code);
                    }
                }
                break;

            case SEARCH_RESULT:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String code = intent.getStringExtra("lookup_selection");

                    airportOptions(code);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Detaches the click listeners from the row layouts and nulls the fields, so location
     * callbacks that still arrive skip the row updates; loadView sets them again on resume.
     */
    protected void cleanup() {
        if (mAirport1Layout != null) {
            mAirport1Layout.setOnClickListener(null);
            mAirport1Layout = null;
        }
        if (mAirport2Layout != null) {
            mAirport2Layout.setOnClickListener(null);
            mAirport2Layout = null;
        }
        if (mAirport3Layout != null) {
            mAirport3Layout.setOnClickListener(null);
            mAirport3Layout = null;
        }

        // Also clears the delay map link's listener; it is set again in loadView on the next
        // resume.
        TextView airportDelaysLink = (TextView) getView().findViewById(R.id.airportdelaymap);
        if (airportDelaysLink != null) {
            airportDelaysLink.setOnClickListener(null);
        }
    }

    /**
     * Adds the help menu and binds the airport search view to the activity's searchable
     * configuration, recording its id so the search result can be routed back through
     * setSearchView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {

        inflater.inflate(R.menu.airport_help, menu);

        super.onCreateOptionsMenu(menu, inflater);

        SearchView searchView = (SearchView) getView()
                .findViewById(R.id.search_airport);
        SearchManager searchManager = (SearchManager) mCtx
                .getSystemService(Context.SEARCH_SERVICE);

        // Records search type 1 and the view id in SearchType; loadView set the type to 3 earlier.
        SearchType.setValue(1);
        SearchType.setId(searchView.getId());

        searchView.setSearchableInfo(searchManager.getSearchableInfo(mCtx
                .getComponentName()));
        searchView.setIconifiedByDefault(false);

        ActionBarHelper.showActionBarTitle(this, true);
    }

    /**
     * Handles only the help item, by showing the airport help popup; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled;
        if (item.getItemId() == R.id.airport_help) {
            new AirportHelpPopup(getActivity()).showAirportHelpPopup();
            handled = true;
        } else {
            handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Screen name reported to analytics, taken from a string resource.
     */
    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_airport_main);
    }

    /**
     * Pairs an airport code with its distance from the current fix; ordering by distance makes
     * TreeSet.first() the nearest airport.
     */
    private class AirportEntry implements Comparable<Object> {
        private double mDistance = 0.0;
        private String mCode = null;

        public AirportEntry(double distance,
                            String code) {
            mDistance = distance;
            mCode = code;
        }

        /**
         * Ascending by distance through Double.compare; null or a foreign type compares as 0,
         * which a TreeSet treats as a duplicate.
         */
        @Override
        public int compareTo(Object obj) {
            if (obj == null) {
                return 0;
            }

            if (!(obj instanceof AirportEntry)) {
                return 0;
            }

            AirportEntry arg2 = (AirportEntry) obj;
            return (Double.compare(mDistance, arg2.mDistance));
        }

        /**
         * Text form is the code, a space and the distance.
         */
        @Override
        public String toString() {
            return mCode + " " + mDistance;
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch views. One message
     * is sent after each download attempt, with mMapBmp holding the new or previous map, or null,
     * and any replaced map in obj.
     */
    private class DelayHandler extends Handler {
        /**
         * Shows the map or the "no map" state depending on mMapBmp, recycles the bitmap it
         * replaced, sets the legend and updated texts from the offline flag, and finally closes
         * the progress dialog.
         */
        public void handleMessage(Message msg) {
            TextView noMap = (TextView) getView().findViewById(R.id.nomap);
            mDelayStatusText = (TextView) getView().findViewById(R.id.delaystatus);
            View legend = getView().findViewById(R.id.legend);

            // A null mMapBmp means no download has ever succeeded, so the map and legend are
            // hidden and the label shows offline in red.
            if ((mMap == null) || (mMapBmp == null)) {
                mMap.setVisibility(View.GONE);
                noMap.setVisibility(View.VISIBLE);
                legend.setVisibility(View.GONE);
                mUpdatingText.setVisibility(View.GONE);
                mUpdatedLabelText.setVisibility(View.VISIBLE);
                mUpdatedText.setVisibility(View.GONE);
                mUpdatedLabelText.setText(R.string.offline);
                mUpdatedLabelText.setTextColor(getResources().getColor(
                        R.color.fv_red));
                mDelayStatusText.setVisibility(View.GONE);
            } else {
                mMap.setVisibility(View.VISIBLE);
                noMap.setVisibility(View.GONE);
                legend.setVisibility(View.VISIBLE);

                // The top-left pixel serves as the map's background colour; the legend, the map
                // view and, on tablets, the status text take it so they blend with the image.
                int transparentColor = mMapBmp.getPixel(0, 0);

                legend.setBackgroundColor(transparentColor);
                mMap.setImageBitmap(mMapBmp);
                // msg.obj is the bitmap the download replaced; it is freed only when it is not the
                // one now shown.
                if ((msg.obj instanceof Bitmap) && (msg.obj != mMapBmp)) {
                    ((Bitmap) msg.obj).recycle();
                }

                // Only in debuggable builds, tapping the map shows bitmap and view sizes and their
                // aspect ratios, for example 480 by 320 giving 1.5.
                if ((mMap.getContext().getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
                    mMap.setOnClickListener(v -> {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mMap.getContext());

                        StringBuilder msgBldr = new StringBuilder();
                        if (mMapBmp != null) {
                            msgBldr.append("Bitmap dimensions: (")
                                    .append(mMapBmp.getWidth()).append(", ")
                                    .append(mMapBmp.getHeight()).append("): ")
                                    .append((float) mMapBmp.getWidth() / (float) mMapBmp.getHeight())
                                    .append("\n");
                        }
                        msgBldr.append("View dimensions: (")
                                .append(mMap.getWidth())
                                .append(", ").append(mMap.getHeight())
                                .append("): ")
                                .append((float) mMap.getWidth()
                                        / (float) mMap.getHeight())
                                .append("\n");
                        dialog.setMessage(msgBldr.toString()).show();
                    });
                }
                mMap.setBackgroundColor(transparentColor);
                if (Util.isTablet(mCtx)) {
                    mDelayStatusText.setBackgroundColor(transparentColor);
                }

                // In portrait, free builds on density 1.0 screens show the short legend and all
                // others the tall one; either view may be absent from the layout, hence the null
                // checks.
                if (Util.getOrientation(mCtx) == Configuration.ORIENTATION_PORTRAIT) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    mCtx.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    View shortlegend = getView().findViewById(R.id.legend_portrait_short);
                    View tallLegend = getView().findViewById(R.id.legend_portrait_tall);
                    if (Util.isFree(mCtx)
                            && metrics.density == 1.0) {
                        if (shortlegend != null) {
                            shortlegend.setVisibility(View.VISIBLE);
                        }
                        if (tallLegend != null) {
                            tallLegend.setVisibility(View.GONE);
                        }
                    } else {
                        if (shortlegend != null) {
                            shortlegend.setVisibility(View.GONE);
                        }
                        if (tallLegend != null) {
                            tallLegend.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // A map can be shown while offline when an older bitmap was kept; the label then
                // reads "offline:" and keeps the previous time if one was shown, or plain
                // "offline" if not.
                if (mOffline) {
                    String updatedText = mUpdatedText.getText().toString();

                    mUpdatingText.setVisibility(View.GONE);
                    mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
                    mUpdatedLabelText.setVisibility(View.VISIBLE);
                    if ((updatedText != null) && (!updatedText.equals(""))) {
                        mUpdatedLabelText.setText(R.string.offline_colon);
                        mUpdatedText.setVisibility(View.VISIBLE);
                        mDelayStatusText.setVisibility(View.VISIBLE);
                    } else {
                        mUpdatedLabelText.setText(R.string.offline);
                        mUpdatedText.setVisibility(View.GONE);
                        mDelayStatusText.setVisibility(View.GONE);
                    }
                } else {
                    // Online: the label reads "updated:" in white, followed by the current time as
                    // the time of this update.
                    mUpdatedLabelText.setText(R.string.updated_colon);

                    int futureTextColor = getResources().getColor(android.R.color.white);

                    mUpdatingText.setVisibility(View.GONE);
                    mUpdatedLabelText.setVisibility(View.VISIBLE);
                    mUpdatedLabelText.setTextColor(futureTextColor);

                    Date now = new Date();
                    mUpdatedText.setText(Util.formatUpdatedBottomTime(now, mCtx));
                    mUpdatedText.setVisibility(View.VISIBLE);
                    mDelayStatusText.setVisibility(View.VISIBLE);
                }

            }

            // Done after every message, so the dialog closes whether or not a map was shown.
            if ((mProgress != null) && (mProgress.isShowing())) {
                try {
                    mProgress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mProgress = null;
            }
        }
    }

    /**
     * Binds the update label views and the map view. In portrait it asks the phone activity to
     * load its ad layout; on landscape phones it shrinks the label text to 9 dip at density 1.0
     * and to 11 dip otherwise.
     */
    private void loadMapView() {
        Util.displayControlMessages(mCtx);

        final DisplayMetrics metrics = new DisplayMetrics();
        mCtx.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        mUpdatingText = (TextView) getView().findViewById(R.id.updating);
        mUpdatingText.setVisibility(View.GONE);
        mUpdatedLabelText = (TextView) getView().findViewById(R.id.updatedlabel);
        mUpdatedText = (TextView) getView().findViewById(R.id.updated);
        mDelayStatusText = (TextView) getView().findViewById(R.id.delaystatus);

        // The cast assumes the host in portrait is the phone activity.
        if (Util.getOrientation(mCtx) == Configuration.ORIENTATION_PORTRAIT) {
            FlightViewPhoneActivity phoneAct = (FlightViewPhoneActivity) getActivity();
            phoneAct.loadAdLayout();
        } else {

            if (!Util.isTablet(mCtx)) {
                if (metrics.density == 1.0) {
                    mUpdatedLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                    mUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                } else {
                    mUpdatedLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    mUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                }
            }
        }
        // Bound last; DelayHandler depends on mMap, so this method has to run before refreshMap
        // posts a result.
        mMap = (ImageView) getView().findViewById(R.id.map);
    }

    /**
     * Shows a cancelable progress dialog and starts a worker thread that picks a map URL,
     * downloads and decodes the image, updates the offline flag and posts one message to mHandler.
     */
    private void refreshMap() {
        // The cancel callback closes the dialog, finishes the activity if no map exists yet,
        // restores the update labels and flags a running download so it does not post.
        mProgress = ProgressDialog.show(mCtx, "", "Downloading delay map...", true, true, dialog -> {
            if ((mProgress != null && mProgress.isShowing())) {
                try {
                    mProgress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mProgress = null;
            }

            if (mMapBmp == null) {
                // No map was downloaded, so close the screen
                getActivity().finish();
            }

            // Shows the last "updated" texts again, because the download was abandoned.
            mUpdatingText.setVisibility(View.GONE);
            mUpdatedLabelText.setVisibility(View.VISIBLE);
            mUpdatedText.setVisibility(View.VISIBLE);

            // The flag is set only while the thread is alive; the thread reads it just before
            // posting its result.
            if (mThread != null) {
                if (mThread.isAlive()) {
                    mStopThread = true;
                }
            }
        });

        // Runs off the main thread; views are touched only through the handler message or
        // runOnUiThread.
        mThread = new Thread() {
            public void run() {

                // Reset at the start so a cancel from an earlier download does not block this
                // one's result.
                mStopThread = false;
                DefaultHttpClient client = new DefaultHttpClient();
                Bitmap oldBmp = null;
                try {
                    DisplayMetrics metrics = new DisplayMetrics();
                    mCtx.getWindowManager().getDefaultDisplay().getMetrics(
                            metrics);

                    // The URL depends on device class, resolution and orientation. Tablets:
                    // low-res use 480 in portrait and 480 landscape otherwise; other tablets use
                    // 480 landscape in portrait and 720 landscape otherwise. Phones in portrait
                    // use 480 landscape when high-res, else 320 at density 1.0 or 480; phones in
                    // landscape use 320 landscape at density 1.0 or 480 landscape.
                    HttpGet request;
                    if (Util.isTablet(mCtx)) {
                        if (Util.isLowRes(mCtx)) {
                            if (Util.getOrientation(mCtx) == Configuration.ORIENTATION_PORTRAIT) {
                                request = new HttpGet(
                                        getString(R.string.delay_url_480));
                            } else {
                                request = new HttpGet(
                                        getString(R.string.delay_url_480_landscape));
                            }
                        } else {
                            if (Util.getOrientation(mCtx) == Configuration.ORIENTATION_PORTRAIT) {
                                request = new HttpGet(
                                        getString(R.string.delay_url_480_landscape));
                            } else {
                                request = new HttpGet(
                                        getString(R.string.delay_url_720_landscape));
                            }
                        }
                    } else {
                        if (Util.getOrientation(mCtx) == Configuration.ORIENTATION_PORTRAIT) {
                            if (Util.isHighResPhone(mCtx)) {
                                request = new HttpGet(
                                        getString(R.string.delay_url_480_landscape));
                            } else {

                                if (metrics.density == 1.0) {
                                    request = new HttpGet(
                                            getString(R.string.delay_url_320));
                                } else {
                                    request = new HttpGet(
                                            getString(R.string.delay_url_480));
                                }
                            }
                        } else {

                            if (metrics.density == 1.0) {
                                request = new HttpGet(
                                        getString(R.string.delay_url_320_landscape));
                            } else {
                                request = new HttpGet(
                                        getString(R.string.delay_url_480_landscape));
                            }
                        }
                    }

                    // Any network or stream failure jumps to the catch block, which leaves the
                    // previous bitmap in place.
                    HttpResponse response = client.execute(request);
                    InputStream in = response.getEntity().getContent();

                    // Keeps the current bitmap so a failed decode can restore it, and a successful
                    // one can pass it on for recycling.
                    Bitmap tempBmp = mMapBmp;

                    mMapBmp = BitmapFactory.decodeStream(in);
                    in.close();

                    // decodeStream returns null on undecodable data; the old map is then kept and
                    // oldBmp stays null, so nothing is recycled.
                    if (mMapBmp == null) {
                        mMapBmp = tempBmp;
                    } else {
                        oldBmp = tempBmp;
                    }

                    // A successful download after being offline clears the flag and reports online
                    // to the host activity.
                    if (mOffline) {
                        mOffline = false;
                        Intent intent = new Intent();
                        intent.putExtra("offline", mOffline);
                        mCtx.setResult(Activity.RESULT_OK, intent);
                    }

                } catch (Exception e) {
                    // Only the switch from online to offline sets the result and shows the dialog;
                    // repeated failures while already offline stay silent.
                    Log.d("AirportDelays", "Exception", e);
                    if (!mOffline) {
                        mOffline = true;

                        Intent intent = new Intent();
                        intent.putExtra("offline", mOffline);
                        mCtx.setResult(Activity.RESULT_OK, intent);

                        // The fragment may already be detached, so the dialog is shown only if an
                        // activity is still attached.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> Util.showInfoErrorDialog(mCtx, "No Internet Access", "Airport delay map may be outdated."));
                        }
                    }
                } finally {
                    // Runs after success and after failure, releasing the client's connections.
                    client.getConnectionManager().shutdown();
                }


                // Posts with the replaced bitmap as obj, only while the fragment is resumed
                // (mHandler is not null) and the user has not cancelled.
                if ((mHandler != null) && (!mStopThread)) {
                    mHandler.sendMessage(mHandler.obtainMessage(0, oldBmp));
                }
            }
        };

        mThread.start();
    }

    /**
     * This screen supplies no hit info.
     */
    @Override
    public HitInfo getAnalyticsHitInfo() {
        return null;
    }
}
