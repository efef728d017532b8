package com.belnovia.receivers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.UpdateClientControl;
import com.belnovia.flightview.Util;
import com.belnovia.fvxml.Flight;

import java.util.Date;

/**
 * Background service for the control-file alarm that Startup sets: fetches the control file and
 * the airline and airport lists it points to (UpdateClientControl), then releases the wifi lock
 * taken when the work was handed over.
 */
public class ControlFileIntentService extends IntentService {

	protected static final String TAG = ControlFileIntentService.class.getSimpleName();
	protected static final String WIFILOCK_KEY = "CONTROLFILE_WIFILOCK";

	protected static WifiManager.WifiLock mWifiLock;

	public ControlFileIntentService() {
		super(TAG);
	}

	/**
	 * Time of the last control-file check, the "lastcheck" value of the control table, in
	 * milliseconds. 0 when the table has none or it cannot be read, so the next check is due at
	 * once.
	 */
	public static long getLastCheckTime(Context context) {
		long last = 0;
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
		dbHelper.open();
		try {
			String lastCheck = dbHelper.fetchControl("lastcheck");
			if (lastCheck != null) {
				Date lastDate = Flight.DATECOMPAREFORMAT.parse(lastCheck);
				if (lastDate != null) {
					last = lastDate.getTime();
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getLastCheckTime()", e);
		} finally {
			dbHelper.close();
		}
		return last;
	}

	/**
	 * Takes a wifi lock so the connection stays up while the files download. A lock still held
	 * from an earlier start is released first.
	 */
	protected static void acquireLocks(Context appContext) {
		releaseLocks();
		WifiManager wifi = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifi.createWifiLock(WIFILOCK_KEY);
		mWifiLock.setReferenceCounted(false);
		mWifiLock.acquire();
		Log.d(TAG, "acquireLocks() - WifiLock acquired");
	}

	protected static void releaseLocks() {
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
			Log.d(TAG, "releaseLocks() - Wifi lock released");
		}
	}

	/**
	 * Runs the whole update on the calling thread; UpdateClientControl records the new check time
	 * or the error count in the control table itself.
	 */
	static void updateControlFile(Context context) {
		Util.checkNetworkAndReconnect(context);
		UpdateClientControl update = new UpdateClientControl(context, null);
		Log.d(TAG, "control file update result: " + update.getResult());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent() - begin");
		try {
			updateControlFile(getApplicationContext());
		} catch (Throwable e) {
			Log.d(TAG, "onHandleIntent()", e);
		} finally {
			releaseLocks();
		}
		Log.d(TAG, "onHandleIntent() - end");
	}
}
