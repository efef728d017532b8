/*
 * Runs the launch screen. It shows the startup layout, keeps tablets in landscape, and starts
 * background work: a Tapjoy connect, a device info update, an airport delay summary refresh at
 * most once a day, and a FIDS airport list fetch when none is stored. It can also blank the
 * last-sync preference once. A one-shot Timer fires after one second and posts to mTimerHandler.
 * On the main thread, that handler registers for GCM or sets a status alarm, schedules the next
 * control file check, picks the first screen, and finishes this activity.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.belnovia.gcm.GCMUtil;
import com.belnovia.phone.FlightViewPhoneActivity;
import com.belnovia.receivers.ControlFileIntentService;
import com.belnovia.receivers.FlightStatusIntentService;
import com.belnovia.tablet.FlightViewTabletActivity;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class Startup extends Activity {
    private static final String TAG = "Startup";
    private boolean mOffline = false;
    private Context mCtx = null;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * main looper even though the Timer thread sends the message.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Start Google Cloud Messaging registration for devices 
            //  capable of using GCM
            if(Util.isGCMCapable(mCtx)){
                Log.d(TAG, "Device is GCM capable");
                // Check if device is already registered for GCM and that
                //  registration attempt did not return an error last
                //  time this was called
                if(GCMUtil.needToRegister(mCtx)) {
                    Log.d(TAG, "No current GCM id saved in preferences " +
                            "and no registration errors - " +
                            "calling GCM to register device");
                    // Register device with GCM server
                    GCMUtil.register(mCtx);
                }
                else {
                    Log.d(TAG, "handleMessage() - Registration id or error exists, " +
                            "no need to register with GCM server");
                }
            }
            else {
                // non-GCM capable device. Set alarm for the next status update
                Log.d(TAG, "Device is NOT GCM capable, " +
                        "setting alarm for flight status update");
                FlightStatusIntentService.setAlarmForNextUpdate(mCtx);
            }
            
            // The alarm fires 86,400,000 ms (24 h) after the last recorded check; AlarmManager
            // delivers a time already past at once. Each launch builds an equal broadcast
            // PendingIntent, so set replaces the earlier alarm instead of adding another.
            long nextUpdateTime = ControlFileIntentService.getLastCheckTime(mCtx);
            Intent intent = new Intent("com.belnovia.controlfile.UPDATE");
            PendingIntent pintent = PendingIntent.getBroadcast(mCtx, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
            // Check for control file updates every 24 hours
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTime + 86400000L, pintent);
            Log.d(TAG,"next control file update scheduled for: " +
            		new Date(nextUpdateTime + 86400000L));

            // Welcome is the default. A recorded welcome version, or a logged-in user with at
            // least one saved trip, leads to the phone main screen instead, or to the tablet
            // screen on a tablet build.
            Class firstActivity = Welcome.class;

            Util.FVPreferences prefs = Util.readPreferences(mCtx);
            if( prefs.mWelcomeShownVersion != null && !prefs.mWelcomeShownVersion.equals("")) {
                // Welcome page has been shown before
                firstActivity = FlightViewPhoneActivity.class;

                if(Util.isTabletVersion(mCtx)) {
                    firstActivity = FlightViewTabletActivity.class;                     
                }
            }
            else {
                if( Util.loggedIn(mCtx) ) {
                    FlightViewDbHelper dbh = new FlightViewDbHelper(mCtx);
                    dbh.open();
                    long numTrips = dbh.fetchNumTrips();
                    dbh.close();
                    // a logged-in user with saved trips skips the welcome page
                    if(numTrips > 0){
                        firstActivity = FlightViewPhoneActivity.class;

                        if(Util.isTabletVersion(mCtx)) {
                            firstActivity = FlightViewTabletActivity.class;
                        }
                    }
                }
            }
            
            Intent i = new Intent(mCtx, firstActivity);
            i.putExtra("offline", mOffline);
            // The offline flag travels as an extra, and finish removes this launch screen from the
            // back stack.
            finish();
            startActivity(i);
        }
    };
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCtx = this;

        if( Util.isTabletVersion(mCtx) ) {
            if( android.os.Build.MODEL.equalsIgnoreCase( "Kindle Fire" ) ) {
                // Kindle Fire runs full screen
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);                  
            }

            // tablet experience is landscape only
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.GINGERBREAD) {
              // SENSOR_LANDSCAPE, which allows either landscape side, needs Gingerbread; older
              // releases get fixed landscape.
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        setContentView(R.layout.startup);
        // Tapjoy is connected only above Froyo, with logging enabled; both callbacks only log.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ) {
            Hashtable<String, String> connectFlags = new Hashtable<String, String>();
            connectFlags.put("enable_logging","true");
            String tapjoyAppID = "YOUR_TAPJOY_APP_ID";
            String tapjoySecretKey = "YOUR_TAPJOY_SECRET_KEY";
            TapjoyConnect.requestTapjoyConnect(getApplicationContext(), tapjoyAppID, tapjoySecretKey, connectFlags, new TapjoyConnectNotifier() {
                @Override
                public void connectSuccess() {
                    Log.d(TAG,"TapjoyConnect.connectSuccess()");
                }

                @Override
                public void connectFail() {
                    Log.d(TAG,"TapjoyConnect.connectFail()");
                }
            });
        }
        
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        // Runs only while mForceLoginSync is unset. If the version name matches the hard-coded
        // one, that name is stored, so this runs once, and mLastSynced is blanked. For any other
        // version nothing is written and the check repeats on the next launch.
        if( prefs.mForceLoginSync == null || prefs.mForceLoginSync.equals("")) {
            // force a login sync once for this version
            try {
                PackageInfo packageInfo =
                        mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);
                String currentVersion = packageInfo.versionName;
                if( currentVersion.equals("3.0.4") ) {
                    prefs.mForceLoginSync = currentVersion;
                    prefs.mLastSynced = "";
                    Util.writePreferences(mCtx, prefs);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } 
        }
                
        new UpdateAppDeviceInfoTask().execute(null, null);

        // Continue startup after a 1 second delay
        final Timer mTimer = new Timer();
        // One-shot: sends message 0 to mTimerHandler after 1000 ms, then cancels the Timer so its
        // thread ends.
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mTimerHandler.sendEmptyMessage(0);
                mTimer.cancel();

            }
        }, 1000);

        // The test below short-circuits, so airportDelayDate is only dereferenced when a non-empty
        // summary is stored.
        String airportDelaySummary = Util.getAirportDelaySummary(mCtx);
        Date airportDelayDate = Util.getAirportDelayDate(mCtx);
        // only get airport delay info once a day at most
        if( airportDelaySummary == null || airportDelaySummary.equals("") ||
            (new Date()).getTime() - airportDelayDate.getTime() > 86400000L ) {
                // Only a String reply is stored, stamped with the current time, which restarts the
                // 24 h window.
                Handler h = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if( msg.obj instanceof String) {
                            String asd = (String)msg.obj;
                            Util.setAirportDelaySummary(mCtx, asd);
                            Util.setAirportDelayDate( mCtx, new Date() );
                        }
                    }
                };
                // update airport delay summary in background
                new DelayQuery(mCtx, 1, h);         
        }

        String fids_airports = Util.getFidsAirports(this);
        // The URL comes from a string resource, with its DEVICE text replaced by the device string
        // and the app version appended. The handler only logs the reply.
        if( fids_airports.equals("")) {
                Handler h = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.d(TAG, "Returned from FIDSAirportQuery");                        
                    }
                };
                String url = getString(R.string.fidsxml_url);
                url = url.replace("DEVICE", Util.getDeviceString());
                url = url + Util.getAppVersion(mCtx);
                // update FIDS airports
                new FIDSAirportQuery(mCtx, url, h);                     
        }
        
    }

    /**
     * Untyped AsyncTask with no result; its only job is to run Util.updateAppDeviceInfo on a
     * worker thread instead of the main thread.
     */
    private class UpdateAppDeviceInfoTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object... arg0) {
            Util.updateAppDeviceInfo(mCtx, false);

            return null;
        }
    }
}
