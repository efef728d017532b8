/*
 * Shows one airport on a Google map and offers turn-by-turn directions to it. The airport code
 * comes from the hosting activity's intent extras, and its name and "lat,long" string come from
 * AirportDbHelper once the map is ready. A location client is connected in onStart and
 * disconnected in onStop; when it connects, and fine-location permission is granted, the device's
 * last and updated positions are stored in mLastLocation. Tapping the marker or its info window
 * calls handleNavigation, which opens the navigation app and, if that fails, falls back to a web
 * directions link that needs mLastLocation as the start point.
 */
package com.belnovia.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class DirectionsFragment extends SupportMapFragment implements RecordableScreen, OnMapReadyCallback, OnMapsSdkInitializedCallback {

    private final static String TAG = "DirectionsFragment";

    /**
     * Set in onCreateView and used as the context for the database helper, toasts and permission
     * checks.
     */
    protected Activity mCtx = null;
    protected String mAirportCode = null;
    /**
     * Filled in onMapReady; the marker listeners that call handleNavigation are registered only
     * after this value has passed the empty and "," checks.
     */
    protected String mLatLongString = null;

    private GoogleApiClient mGoogleApiClient;
    protected static final int INTERVAL = 10 * 1000;

    private Location mLastLocation;
    private LocationRequest mLocationRequest;

    /**
     * A single callback object serves as the client's connection listener and the target of
     * location updates.
     */
    private LocationCallback mLocationCallback = new LocationCallback();
    private final int PERMISSIONS_REQUEST_FINE_LOCATION = 1;


    /**
     * Reads the "code" extra and builds the location client here, so onStart, which connects it,
     * depends on this having run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCtx = getActivity();

        if ((this.getActivity().getIntent() != null)) {
            Bundle extras = this.getActivity().getIntent().getExtras();

            if (extras != null) {
                mAirportCode = extras.getString("code");
            }
        }

        mGoogleApiClient = new GoogleApiClient.Builder(this.getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(mLocationCallback)
                .build();


        // Explicitly request the latest map renderer.
        MapsInitializer.initialize(mCtx.getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting leads to LocationCallback.onConnected, which checks permission and starts
        // location updates.
        mGoogleApiClient.connect();
        Activity ctx = getActivity();
    }

    @Override
    public void onStop() {
        // Paired with the connect in onStart so that location updates stop while the fragment is
        // not visible.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map arrives asynchronously in onMapReady, where the marker and camera are set up.
        this.getMapAsync(this);
    }

    /**
     * Tries the navigation app first, with the query taken straight from mLatLongString, for
     * example "google.navigation:q=40.64,-73.78".
     */
    public void handleNavigation() {
        String navString = "google.navigation:q=" + mLatLongString;
        Uri navigationUri = Uri.parse(navString);

        Intent navIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
        try {
            startActivityForResult(navIntent, 0);
        } catch (Exception e) {
            // Navigation app unavailable: fall back to the maps web directions
            String latlongStringNoComma = mLatLongString.replace(",", "%20");

            // The web fallback needs a start point, so without a known device location the user
            // only sees a toast.
            if (mLastLocation != null) {
                String uriString = "https://maps.google.com/maps?f=d&saddr=" +
                        mLastLocation.getLatitude() + "%20" + mLastLocation.getLongitude() +
                        "&daddr=" +
                        latlongStringNoComma +
                        "&hl=en";

                Uri uri2 = Uri.parse(uriString);
                Intent navIntent2 = new Intent(Intent.ACTION_VIEW, uri2);
                startActivity(navIntent2);
            } else {
                Toast.makeText(mCtx, "Unable to get current location, please try again later", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the airport from the database, parses its coordinates, then centres the map at zoom 13
     * and adds a titled marker. Each failure step logs or returns quietly, leaving the map without
     * a marker.
     */
    @Override
    public void onMapReady(final GoogleMap gmap) {
        String airportName = null;
        LatLng airportLatLong = null;

        AirportDbHelper airportDBHelper = null;

        try {
            airportDBHelper = new AirportDbHelper(mCtx);
            airportDBHelper.open();

            airportName = airportDBHelper.fetchAirportName(mAirportCode);
            mLatLongString = airportDBHelper.fetchAirportLatLong(mAirportCode);
            // A blank or bare "," value means there are no coordinates. The finally block below
            // still closes the helper on this early return.
            if ((mLatLongString == null) || (mLatLongString.equals("")) || (mLatLongString.equals(","))) {
                return;
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception fetching airport name or lat/long", e);
            return;
        } finally {
            if (airportDBHelper != null) {
                airportDBHelper.close();
            }
        }

        try {
            Log.d(TAG, "latlongString=" + mLatLongString);

            // "12.5,-3.25" splits into two parts, latitude 12.5 and longitude -3.25. A value with
            // fewer than two parts returns without a marker, and a part that is not a number is
            // caught below.
            String[] latlong = mLatLongString.split(",");
            if (latlong.length >= 2) {
                double latitude = Double.valueOf(latlong[0]);
                double longitude = Double.valueOf(latlong[1]);
                airportLatLong = new LatLng(latitude, longitude);
            } else {
                return;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception creating airport latlong", ex);
            return;
        }

        if (gmap == null) {
            Log.e(TAG, "Map was null when retrieving from fragment");
            return;
        }

        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker ma) {
                handleNavigation();
                // Returning true consumes the click, so the map's default
                // centre-and-show-info-window behaviour does not run before navigation starts.
                return true;
            }
        });
        gmap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker ma) {
                handleNavigation();
            }
        });

        gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(airportLatLong, 13));
        Marker marker = gmap.addMarker(new MarkerOptions().position(airportLatLong));

        // Falls back to the airport code as the title when the database has no name.
        if ((airportName != null) && (!airportName.equals(""))) {
            marker.setTitle(airportName);
        } else {
            marker.setTitle(mAirportCode);
        }

        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker));

        // Opens the info window straight away so the title is visible without a tap.
        marker.showInfoWindow();
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        return;
    }

    /**
     * Handles the location client's connection events and receives position updates, keeping the
     * newest one in the enclosing fragment's mLastLocation.
     */
    private class LocationCallback
                implements
                GoogleApiClient.ConnectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener,
                LocationListener {

        private static final String TAG = "SingleAirport.LocationCallback";

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "Location Client Connected");

            // Without the permission, a request is made only when no rationale is due; if a
            // rationale is due, nothing is requested here. Once granted,
            // onRequestPermissionsResult calls updateLocation.
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mCtx, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // No explanation needed; request the permission
                    DirectionsFragment.this.requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_FINE_LOCATION);
                }

            } else {
                updateLocation();
            }

        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "Location Client Suspended");
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.d(TAG, "Location Client connection failed");
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                Log.d(TAG, "onLocationChanged: location == null");
                return;
            }

            // An update with exactly the same latitude and longitude as the stored one is skipped.
            if ((mLastLocation != null) &&
                ((mLastLocation.getLatitude() == location.getLatitude()) &&
                    (mLastLocation.getLongitude() == location.getLongitude()))) {
                // Same location
                return;
            }

            mLastLocation = location;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        updateLocation();
                    } catch (SecurityException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Seeds mLastLocation with the fused provider's last known fix, which may be null. It then
     * asks for high-accuracy updates every 10 seconds, delivered to mLocationCallback. A
     * SecurityException from a missing permission is printed and leaves the earlier state.
     */
    void updateLocation() {
        try {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(10 * 1000);
            locationRequest.setFastestInterval(10 * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this.mLocationCallback);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public String getAnalyticsScreenName() {
        return getActivity().getString(R.string.screen_airport_direction);
    }

    /**
     * This screen concerns a single airport, so the same code is reported as both departure and
     * arrival.
     */
    @Override
    public HitInfo getAnalyticsHitInfo() {
        HitInfo hi = new HitInfo();
        hi.setDepartureAirportCode(mAirportCode);
        hi.setArrivalAirportCode(mAirportCode);
        return hi;
    }
}
