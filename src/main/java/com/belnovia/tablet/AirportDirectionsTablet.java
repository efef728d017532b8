package com.belnovia.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * View to get directions to the airport using your current location.
 */
public class AirportDirectionsTablet extends MapActivity {
    // debugging
    public static final String TAG = "airport_directions";

    // the map
    private static MapView mMap = null;

    // location data
    private String mLatLong = null;
    private GeoPoint mAirportPoint = null;
    private GeoPoint mCurrentPoint = null;

    // GeoPoint zoom on the map
    private int mZoom = 13;

    // location data
    private Location mLocation = null;
    private LocationManager mLocationManager;

    // icon to show on the marker
    private Drawable mOverlayDrawable = null;

    // the airport code
    private String mAirportCode = null;

    // the context
    private Context mCtx = null;

    // age difference after which a location fix counts as significantly newer or older
    static final private int TWO_MINUTES = 1000 * 60 * 2;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // save our context
        mCtx = this;

        // A recreated activity restores the code, point and zoom saved under these keys.
        // A bundle without "zoom" keeps the default zoom level.
        if (savedInstanceState != null) {
            mAirportCode = savedInstanceState.getString("code");
            int latE6 = savedInstanceState.getInt("latE6");
            int longE6 = savedInstanceState.getInt("longE6");
            mCurrentPoint  = new GeoPoint(latE6, longE6);
            mZoom = savedInstanceState.getInt("zoom", mZoom);
        }

        // if we don't have an airport code from the data restore
        // or the savedInstanceState get it from the hosting intent
        if (mAirportCode == null) {
            // Extras can be null, so the code can stay null and the database lookups below receive
            // null.
            Bundle extras = getIntent().getExtras();
            mAirportCode = (extras != null) ? extras.getString("code"): null;
        }

        setContentView(R.layout.fragment_airport_directions);

        // initialize the view
        loadView();

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Clearing the static reference releases the MapView, which holds this activity as its
        // context.
        super.onDestroy();

        // free the static map
        mMap = null;
    }

    /**
     * Handles initializing the view
     * - sets the title
     * - finds the airport info
     * - navigation button
     * - sets up the map
     * - adds the airport marker
     * - up and logo buttons
     */
    private void loadView() {


        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.directionstoairport);

        TextView subTitleText = (TextView) findViewById(R.id.subtitle);

        // read the airport data from the database
        FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
        dbHelper.open();
        String airportCity = dbHelper.fetchAirportName(mAirportCode);
        mLatLong = dbHelper.fetchAirportLatLong(mAirportCode);
        dbHelper.close();

        // The database returns "lat,long" in degrees, and each part is scaled to microdegrees:
        // "47.45,-122.31" gives 47450000 and -122310000, though float math may shift the last
        // digits. A null or malformed value is caught here and leaves mAirportPoint unset.
        try {
            String[] latLongString = mLatLong.split(","); //47.45,-122.31
            if (latLongString.length >= 2) {
                mAirportPoint = new GeoPoint((int)(Float.parseFloat(latLongString[0])*1E6f),
                        (int)(Float.parseFloat(latLongString[1])*1E6f));
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        // The map always opens centred on the airport, replacing any point restored in onCreate.
        mCurrentPoint = mAirportPoint;

        // if the airport city didn't load set the code label
        if ((airportCity != null) && !airportCity.equals("")) {
            subTitleText.setText(airportCity);
        } else {
            subTitleText.setText(mAirportCode);
        }

        ImageView navView = (ImageView)findViewById(R.id.nav);
        navView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDirections();
            }
        });

        // mMap is static, so one MapView outlives activity instances. onDestroy clears it so the
        // next onCreate builds a fresh one.
        if (mMap == null) {

            Log.d("AirportDirectionsTablet", "creating the map view");

            // A MapView built in code takes the Maps API key as its second argument.
            mMap = new MapView(this, getString(R.string.googlemaps_key));

            // set the id of the map
            mMap.setId(R.id.map);

            // set the maps state
            mMap.setEnabled(true);
            mMap.setClickable(true);
        } else {
            // if the map has been created remove it from its parent view
            // so we can add it back
            ViewGroup parent = (ViewGroup)mMap.getParent();

            // A View can have only one parent, and addView throws if the reused map is still
            // attached to an old layout.
            if (parent != null)
                parent.removeView(mMap);
        }

        ViewGroup rl = (ViewGroup) findViewById(R.id.mapcontainer);
        rl.addView(mMap);

        // zoom and center the map
        MapController mc = mMap.getController();
        if (mCurrentPoint != null)
            mc.setCenter(mCurrentPoint );
        mc.setZoom(mZoom);

        mMap.setBuiltInZoomControls(true);

        // get the resource for drawing the airport marker
        // and add the marker to the map based off the resource
        if (mOverlayDrawable == null) {
            // The drawable is cached, so repeated loadView calls from onCreate and onResume reuse
            // one instance.
            mOverlayDrawable = getResources().getDrawable(R.drawable.marker);
        }

        List<Overlay> overlays = mMap.getOverlays();
        overlays.clear();
        if (mAirportPoint != null) {
            overlays.add(new AirportOverlay(this.mOverlayDrawable, mAirportPoint.getLatitudeE6(),
                    mAirportPoint.getLongitudeE6(), mAirportCode + " airport", airportCity));
        }

        ImageView button = (ImageView)findViewById(R.id.upbutton);
        if (button != null ) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        button = (ImageView)findViewById(R.id.fvlogo);
        if (button != null ) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

    }

    /**
     * Handles the refresh button
     */
    public void handleRefreshAction() {
        Log.d(TAG, "handleRefreshAction()");
    }

    /* (non-Javadoc)
     * @see com.google.android.maps.MapActivity#isRouteDisplayed()
     */
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this override, and no route is drawn here.
        return false;
    }


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Both providers report at most once per second and only after moving 100 m. If the GPS
        // request throws, the network request made first stays registered.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, (float) 100,
                    mNetworkLocationListener);
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, (float) 100,
                    mGPSLocationListener);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // initialize the view
        loadView();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // stop location updates; onResume registers them again
        mLocationManager.removeUpdates(mNetworkLocationListener);
        mLocationManager.removeUpdates(mGPSLocationListener);
    }

    /**
     * The network and GPS listeners both feed updateLocation, so fixes from either provider
     * compete.
     */
    LocationListener mNetworkLocationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
            updateLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener mGPSLocationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
            updateLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Picks the best of the incoming fix and each provider's last known fix, then stores it in
     * mLocation only if it beats the current one. getDirections uses mLocation as the start point.
     */
    private void updateLocation(Location location) {
        Location bestLocation = location;

        Location newLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (isBetterLocation(newLocation, bestLocation)) {
            bestLocation = newLocation;
        }

        newLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (isBetterLocation(newLocation, bestLocation)) {
            bestLocation = newLocation;
        }

        if (null != bestLocation) {
            if (isBetterLocation(bestLocation, mLocation)) {
                mLocation = bestLocation;

                if (mLocation != null) {
                }
            }
        }
    }

    /**
     * A null candidate never wins and a null current best always loses. A fix more than two
     * minutes newer wins, and one more than two minutes older loses. Inside that window a smaller
     * accuracy radius wins. A newer fix also wins if it is no less accurate, or if it comes from
     * the same provider and is at most 200 m less accurate.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null)
            return false;

        if (currentBestLocation == null)
            return true;

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) 
            return true;
        else if (isSignificantlyOlder) 
            return false;

        // The float difference is truncated, so radii within 1 m count as equal. For example, 150
        // m against 100 m gives 50.
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
        if (isMoreAccurate) 
            return true;
        else if (isNewer && !isLessAccurate) 
            return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) 
            return true;

        return false;
    }

    /**
     * Two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Handles hooking up a click to get driving directions on the given airport
     * 
     * Launches the global driving directions intent or the default google maps
     * intent if the global driving directions intent isn't present on the devices
     */
    private void getDirections() {
        // The navigation app is tried first. If nothing handles that URI, startActivity throws and
        // a maps web URL is opened instead.
        String directions = "google.navigation:q=" + mLatLong;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(directions));
        try {
            startActivity(i);
        }
        catch ( Exception e ) {
            e.printStackTrace();
            Uri uri = null;

            // The comma becomes an encoded space, so "47.45,-122.31" becomes "47.45%20-122.31".
            String latLong = mLatLong.replace(",", "%20");
            // launch google directions to the phones last known location
            if (mLocation != null) {
                uri = Uri.parse("http://maps.google.com/maps?f=d&saddr="+ mLocation.getLatitude() 
                        + "%20" + mLocation.getLongitude() + "&daddr=" + latLong + "&hl=en");
            }
            else {
                // no known location, let maps pick the starting point
                uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + latLong + "&hl=en");
            }

            Intent it = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(it);
        }
    }

    /**
     * Holds a single marker. populate() runs after the item is added, so size() and createItem()
     * see it before any draw.
     */
    class AirportOverlay extends ItemizedOverlay<OverlayItem> {
        private Drawable mAirportDrawable;
        private List<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        /**
         * Constructor
         * Calls on the itemized overlay creator
         * Creates geopoint from the lat/long
         * Adds overlay
         * Populates overlay
         * @param airportDrawable
         * @param latE6
         * @param longE6
         * @param title
         * @param description
         */
        public AirportOverlay(Drawable airportDrawable,
                int latE6, int longE6, String title, String description) {
            super(airportDrawable);
            mAirportDrawable = airportDrawable;
            GeoPoint p = new GeoPoint(latE6, longE6);
            mOverlays.add(new OverlayItem(p, title, description));
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        /* (non-Javadoc)
         * Anchors the marker drawable at its center bottom.
         * @see com.google.android.maps.ItemizedOverlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean)
         */
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);
            // Sets the drawable's bounds so its bottom centre sits on the airport point.
            boundCenterBottom(mAirportDrawable);
        }

        @Override
        protected boolean onTap(int index) {
            // Tapping the marker starts directions, and returning true consumes the tap.
            getDirections();
            return true;
        }
    }
}
