package com.belnovia.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Describes where the device is, as key/value pairs: the newest last-known location of any
 * provider, turned into an address by the Geocoder. Keys:
 * "cntry" country code (for example "US"), "admarea" admin area (state or province),
 * "subaa" sub-admin area (county), "lclaa" locality (city).
 */
public class LocationHelper {
	private final static String TAG = "LocationHelper";

	private static LocationHelper instance = null;

	private final Context mCtx;

	private LocationHelper(Context ctx) {
		mCtx = ctx.getApplicationContext();
	}

	public static synchronized LocationHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new LocationHelper(ctx);
		}
		return instance;
	}

	/**
	 * Returns a new map holding the requested keys that could be worked out; keys without a value
	 * are left out, so the map is empty when nothing is known yet. It may block on the Geocoder,
	 * so callers run it off the main thread. Without a location or an address, "cntry" falls back
	 * to the country of the device's locale.
	 */
	public Map<String, String> getMap(Vector<String> keys) {
		Map<String, String> values = new HashMap<String, String>();
		if (keys == null || keys.isEmpty()) {
			return values;
		}

		Address address = null;
		Location location = getLastLocation();
		if (location != null && Geocoder.isPresent()) {
			try {
				Geocoder geocoder = new Geocoder(mCtx, Locale.getDefault());
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					address = addresses.get(0);
				}
			} catch (Exception e) {
				Log.w(TAG, "Geocoder lookup failed", e);
			}
		}

		for (String key : keys) {
			String value = null;
			if (address != null) {
				if (key.equals("cntry")) {
					value = address.getCountryCode();
				} else if (key.equals("admarea")) {
					value = address.getAdminArea();
				} else if (key.equals("subaa")) {
					value = address.getSubAdminArea();
				} else if (key.equals("lclaa")) {
					value = address.getLocality();
				}
			} else if (key.equals("cntry")) {
				value = Locale.getDefault().getCountry();
			}
			if (value != null && !value.equals("")) {
				values.put(key, value);
			}
		}
		return values;
	}

	/**
	 * The newest last-known fix over all providers, or null when there is none or the app may not
	 * read the location.
	 */
	private Location getLastLocation() {
		LocationManager locationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return null;
		}
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// no location permission
			}
		}
		return best;
	}
}
