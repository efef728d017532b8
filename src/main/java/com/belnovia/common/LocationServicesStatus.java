package com.belnovia.common;

import android.content.Context;
import android.location.LocationManager;

/**
 * Reports whether the GPS and network location providers are switched on, for the device
 * information the app sends with its queries.
 */
public class LocationServicesStatus {

	private static final String STATUS_ENABLED = "enabled";
	private static final String STATUS_DISABLED = "disabled";
	private static final String STATUS_UNAVAILABLE = "unavailable";

	private static LocationServicesStatus instance = null;

	private final LocationManager mLocationManager;

	private LocationServicesStatus(Context ctx) {
		mLocationManager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationServicesStatus getInstance(Context ctx) {
		if (instance == null) {
			instance = new LocationServicesStatus(ctx);
		}
		return instance;
	}

	public String getGPSStatusString() {
		return getStatusString(LocationManager.GPS_PROVIDER);
	}

	public String getNeworkStatusString() {
		return getStatusString(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * "enabled" or "disabled" for a provider the device has, "unavailable" when it has no such
	 * provider or no location service.
	 */
	private String getStatusString(String provider) {
		if (mLocationManager == null) {
			return STATUS_UNAVAILABLE;
		}
		try {
			if (!mLocationManager.getAllProviders().contains(provider)) {
				return STATUS_UNAVAILABLE;
			}
			return mLocationManager.isProviderEnabled(provider) ? STATUS_ENABLED : STATUS_DISABLED;
		} catch (Exception e) {
			return STATUS_UNAVAILABLE;
		}
	}
}
