// Stand-in for Google Play services location (play-services-location): the fused location API
// answered from Android's LocationManager. The last location is the newest last-known fix of the
// enabled providers (null when there is none). Updates come from the enabled providers (GPS only
// for PRIORITY_HIGH_ACCURACY) on the main thread, and stop when the client disconnects. Without
// location permission, LocationManager throws SecurityException, as the real API does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

final class LocationManagerFusedApi implements FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mRegistrations = new HashMap<>();

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    @Override
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        removeUpdates(manager, listener);

        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                    || (LocationManager.GPS_PROVIDER.equals(provider) && request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                continue;
            }
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, Looper.getMainLooper());
        }
        mRegistrations.put(listener, forwarder);

        client.addDisconnectAction(new Runnable() {
            @Override
            public void run() {
                removeUpdates(manager, listener);
            }
        });
    }

    private void removeUpdates(LocationManager manager, LocationListener listener) {
        android.location.LocationListener forwarder = mRegistrations.remove(listener);
        if (forwarder != null) {
            manager.removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
