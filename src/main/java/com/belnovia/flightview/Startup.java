/*
 * Launch activity that prepares app data and then hands off to the first real screen. onCreate
 * initializes billing, opens each database helper once, and may reset sync preferences for one app
 * version. It also starts the device-info update and, when their cached copies are stale or empty,
 * the delay-summary and FIDS-airport fetches, then shows either its own layout or the system
 * splash. A one-shot timer fires after one second and posts to mTimerHandler on the main thread.
 * That handler starts the bundled-database revision check, schedules the daily control-file alarm,
 * picks the Welcome or main screen, starts it and finishes this activity.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.belnovia.billing.BillingUtil;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.receivers.ControlFileBroadcastReceiver;
import com.belnovia.receivers.ControlFileIntentService;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Startup extends Activity {
	private static final String TAG = "Startup";

	private boolean mOffline = false;
	private Context mCtx = null;

	private class UpdateAppDeviceInfoTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
        	Util.updateAppDeviceInfo(mCtx, false);
        	return null;
        }
    }

	/**
	 * Compares each stored revision with its bundled VERSION using String.compareTo, so the order
	 * is lexicographic and revision strings must sort in age order. A null or older airline or
	 * airport revision replaces that database wholesale and records the new version. A null or
	 * older aircraft revision reloads the aircraft table.
	 */
	private class DefaultDbCheckTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
        	AirportDbHelper ap = new AirportDbHelper(Startup.this);
        	ap.open();
        	String airportRevision = ap.fetchAirportRevision();
        	ap.close();
        	AirlineDbHelper al = new AirlineDbHelper(Startup.this);
        	al.open();
        	String airlineRevision = al.fetchAirlineRevision();
        	al.close();
        	FlightViewDbHelper fv = new FlightViewDbHelper(Startup.this);
        	fv.open();
        	String acRevision = fv.fetchAircraftRevision();
        	fv.close();
        	Log.d(TAG, "db airlines revision = " + airlineRevision);
        	if (airlineRevision == null ||
        			DefaultAirlines.VERSION.compareTo(airlineRevision) > 0) {
            	Log.d(TAG, "Updating db airlines to default version " + DefaultAirlines.VERSION);
        		// copyDatabase runs with the helper closed; it is reopened only to write the
        		// control row.
        		al.copyDatabase();
        		al.open();
        		al.updateControl("airlinedate", DefaultAirlines.VERSION);
        		al.close();
        	} else {
            	Log.d(TAG, "NOT updating db airlines to default version " + DefaultAirlines.VERSION);
        	}
        	Log.d(TAG, "db airports revision = " + airportRevision);
        	if (airportRevision == null ||
        			DefaultAirports.VERSION.compareTo(airportRevision) > 0) {
            	Log.d(TAG, "Updating db airports to default version " + DefaultAirports.VERSION);
        		ap.copyDatabase();
        		ap.open();
        		ap.updateControl("airportdate", DefaultAirports.VERSION);
        		ap.close();
        	} else {
            	Log.d(TAG, "NOT updating db airports to default version " + DefaultAirports.VERSION);
        	}
        	Log.d(TAG, "db aircraft revision = " + acRevision);
        	if (acRevision == null ||
        			DefaultAircraft.VERSION.compareTo(acRevision) > 0) {
            	Log.d(TAG, "Updating db aircraft to default version " + DefaultAircraft.VERSION);
            	fv.open();
            	fv.updateAircraft(DefaultAircraft.VERSION,
            			DefaultAircraft.getAircraft(Startup.this));
            	fv.close();
        	} else {
            	Log.d(TAG, "NOT updating db aircraft to default version " + DefaultAircraft.VERSION);
        	}
        	return null;
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		new BillingUtil(this, null).initialize();

        mCtx = this;
		// Each helper is opened and closed once here on the main thread, before the background
		// tasks and queries below touch the databases.
		FlightViewDbHelper fv = new FlightViewDbHelper(this);
		fv.open();
		fv.close();
		AirlineDbHelper al = new AirlineDbHelper(this);
		al.open();
		al.close();
		AirportDbHelper ap = new AirportDbHelper(this);
		ap.open();
		ap.close();
		Util.FVPreferences fdp = Util.readPreferences(mCtx);
		// Runs only while mForceLoginSync is unset. If the installed version name is "3.0.4", it
		// records that version and clears mLastSynced, so this happens at most once.
		if ((fdp.mForceLoginSync == null || fdp.mForceLoginSync.equals(""))) {
			try {
			 	String packageName = mCtx.getPackageName();
				PackageInfo packInfo = mCtx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
				String version = packInfo.versionName;
				if (version.equals("3.0.4")) {
					fdp.mForceLoginSync = version;
					fdp.mLastSynced = "";
					Util.writePreferences(mCtx, fdp);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}			
		}
		// Runs Util.updateAppDeviceInfo off the main thread.
		new UpdateAppDeviceInfoTask().execute(null, null);
		final Timer timer = new Timer();
		// The TimerTask runs on the timer's own thread, so it only posts to the main-looper
		// handler, then cancels the timer so that thread ends.
		timer.schedule(new TimerTask() {
		    public void run() {
		        mTimerHandler.sendEmptyMessage(0);
		        timer.cancel();
		    } 
		}, 1000);
		String delayAirports = Util.getAirportDelaySummary(mCtx);
		Date delayDate = Util.getAirportDelayDate(mCtx);
		// Refetches the delay summary when it is missing, empty or more than 86400000 ms (24
		// hours) old; the date is only consulted once the summary is non-empty.
		if (delayAirports == null ||
				delayAirports.equals("") ||
				(new Date().getTime() - delayDate.getTime()) > 86400000) {
			Handler mHandler = new Handler(Looper.getMainLooper()) {	
				@Override
				public void handleMessage(Message msg) {
					// Only a String result is stored, and it is saved together with the current
					// time as the new freshness date; any other message leaves the cache
					// untouched.
					if (msg.obj instanceof String) {
						String delayAirports = (String)msg.obj;
						Util.setAirportDelaySummary(mCtx, delayAirports);
						Util.setAirportDelayDate(mCtx, new Date());
					}
		        }
		    };
			new DelayQuery(mCtx, 1, mHandler);
		}
		String fidsAirports = Util.getFidsAirports(this);
		if (fidsAirports.equals("")){
			Handler mHandler = new Handler(Looper.getMainLooper()) {	
				@Override
				public void handleMessage(Message msg) {
					Log.d(TAG, "Returned from FIDSAirportQuery");
		        }
		    };
		    String URL = getString(R.string.fidsxml_url);
		    // The FIDS URL resource contains a DEVICE placeholder, replaced with the device
		    // string, and the app version is appended to the end.
		    URL = URL.replace("DEVICE", Util.getDeviceString());
		    URL = URL + Util.getAppVersion(mCtx);
			new FIDSAirportQuery(mCtx, URL, mHandler);
		}

		// Below Android 12 (API 31) this screen shows its own layout with a black spinner. From
		// Android 12 on it uses the system splash; on both, the timer below picks the next screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			setTheme(R.style.AppTheme);
			setContentView(R.layout.startup);
			ProgressBar progress = findViewById(R.id.progressBar);
			progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.black),
					PorterDuff.Mode.SRC_IN);
		} else {
			SplashScreen.installSplashScreen(this);
		}
    }

	/**
	 * Runs once, one second after onCreate.
	 */
	final private Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
		
		@Override
		public void handleMessage(Message msg) {
			Intent i;

			new DefaultDbCheckTask().execute(null, null);

			long last = ControlFileIntentService.getLastCheckTime(mCtx);
			// The broadcast is scheduled for 24 hours after the last control-file check. On API
			// 31+ a PendingIntent must declare mutability, hence FLAG_IMMUTABLE there.
			Intent ret = new Intent(mCtx, ControlFileBroadcastReceiver.class);
		    ret.setAction("com.belnovia.controlfile.UPDATE");
			PendingIntent pi = PendingIntent.getBroadcast(mCtx, 0, ret,
					Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0);

			AlarmManager am = (AlarmManager)mCtx.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP,
					(last + 86400000L), pi);
			Log.d(TAG, "next control file update scheduled for: " +
					new Date(last + 86400000L));
			Class startPage = Welcome.class;
			Util.FVPreferences fvp = Util.readPreferences(mCtx);
			// When no welcome version has been recorded, the Welcome screen is shown unless the
			// user is logged in with at least one saved trip. Once a welcome version is recorded,
			// the main activity is always used.
			if (fvp.mWelcomeShownVersion == null ||
					fvp.mWelcomeShownVersion.equals("")) {
				if (Util.loggedIn(mCtx)) {
					FlightViewDbHelper fv = new FlightViewDbHelper(mCtx);
					fv.open();
					long numTrips = fv.fetchNumTrips();
					fv.close();
					if (numTrips > 0)
						startPage = FlightViewPhoneActivity.class;
				}
			} else {
				startPage = FlightViewPhoneActivity.class;
			}
			i = new Intent(mCtx, startPage);
			i.putExtra("offline", mOffline);
			finish();
			startActivity(i);
		}
	};
}
