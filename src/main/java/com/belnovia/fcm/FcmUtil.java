/*
 * Keeps this device's push-alert registration state in SharedPreferences and reacts when Firebase
 * hands out a token. register(Context) asks Firebase for a token. On success register(Context,
 * String) stores it and, only if some saved flight has an alert, passes the previous token to
 * FnasRegistrar; on failure it records an error and posts the alerts-error notification. Almost
 * all state lives in one file named Util.getAppId plus FCM_PREFERENCES; a second file with the
 * C2DM_PREFERENCES suffix is only read, copied from or cleared here. Every setter commits
 * synchronously, and both notifications share one id, so each replaces the other.
 */
package com.belnovia.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Support;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FcmUtil {
	public static final String TAG = "FcmUtil";
	/**
	 * Used as both the notification id and the PendingIntent request code by the error and
	 * recovery notifications, so posting one replaces the other and the cancel at the start of
	 * each removes whichever is showing.
	 */
	private static final int NOTIFICATION_ID = 1;
	public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
	public static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String C2DM_PREFERENCES = ".c2dm.prefs";
	/**
	 * Appended to Util.getAppId to name the file every getter and setter below uses; renaming it
	 * would leave stored ids and flags behind in the old file.
	 */
	public static final String FCM_PREFERENCES = ".gcm.prefs";
	
    /**
     * Key names inside the preference files; the C2DM file is read with the same
     * PREF_REGISTRATION_ID and PREF_PUSH_DISABLED keys.
     */
    public static final String PREF_REGISTRATION_ID = "registrationId";
    public static final String PREF_REGISTRATION_ID_TIME = "registrationIdTime";
    public static final String PREF_REGISTRATION_ERROR = "registrationError";
    public static final String PREF_REGISTRATION_ERROR_TIME = "registrationErrorTime";
    public static final String PREF_PUSH_DISABLED = "disablePush";
    public static final String PREF_UPGRADE_COMPLETE = "upgradeComplete";
    public static final String PREF_PUSH_TOGGLE = "pushToggle";
    /**
     * Shared by setRegistrationIdTime and setRegistrationErrorTime, giving month, day, year, then
     * a 24-hour clock time.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss"); 
	
	public static void register(final Context context) {
		// The token comes from Firebase; where it gives none, the failure is stored as the
		// registration error that SupportNotification shows.
		Task<String> token;
		try {
			// getToken can throw at once instead of returning a failed task, hence the catch
			// below.
			token = FirebaseMessaging.getInstance().getToken();
		} catch (IllegalStateException e) { // no FirebaseApp in this process
			// Wrapping the exception in an already-failed task sends both failure routes through
			// the same listener.
			token = Tasks.forException(e);
		}
		// With Tasks.forException the task is already complete, and the listener still runs once.
		token.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				register(context, task.getResult());
			} else {
				FcmEventHistory.addEvent(context, "Unable to get FCM token: " + task.getException());
				// A stored error makes needToRegister return false from now on, until
				// clearRegistrationError or clearFCMPreferences empties it.
				setRegistrationError(context, FnasRegistrar.ERROR_REGISTER);
				generateAlertsError(context);
			}
		});
	}
	
	/**
	 * Example: first run, nothing stored, so oldToken is "" and token "abc" differs; "abc" is
	 * saved, and FnasRegistrar.register gets "" only if some flight has an alert. The same "abc"
	 * on a later call skips all of this.
	 */
	public static void register(Context context, String token) {
		String oldToken = getRegistrationId(context);
		// getRegistrationId returns "" rather than null when nothing is stored, so the first real
		// token always counts as new; a null token is ignored.
		if (token != null && !token.equals(oldToken)) {
		    // Check if the user has any flights with alerts, only register
		    //  if so
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
			// The database is held only for this one query and closed before any registration work
			// starts.
			dbHelper.open();
			List<UtilFlight> flights = dbHelper.fetchAllFlightsWithAlert();
			dbHelper.close();
			// The new token is stored first: FnasRegistrar sends the stored id as newdevtok and
			// the old id it is given as devtok, so the server moves the alerts to the new token.
			setRegistrationId(context, token);
			// With no alerted flights the new token is still stored, so a later call with the same
			// token will not register either.
			if (flights != null && flights.size() > 0) {
			    Log.d(TAG, "Calling FnasRegistrar to start registration process");
			    FcmEventHistory.addEvent(context, "Calling FnasRegistrar to start registration process");
			    
			    //Register with fnas
			    FnasRegistrar.register(context, oldToken);
			} else {
		        Log.d(TAG, "Not doing FCM registration because no flights are being tracked");
			}
		} else {
		    Log.d(TAG, "Not doing FCM registration because new and old token are the same");
		}
		// Until CleanupAlertsRunner has run (SupportNotification's reset clears the flag), the
		// saved flights are unregistered and their alerts registered again for this token.
		if (!getPushUpgradeComplete(context)) {
			new Thread(new CleanupAlertsRunner(context)).start();
		}
	}
	
	/**
	 * Tells FnasRegistrar to drop the current id, then blanks it locally.
	 */
	public static void unregister(Context context) {
		Log.d(TAG, "Calling FnasRegistrar to start un-registration process");
		FcmEventHistory.addEvent(context, "Calling FnasRegistrar to start un-registration process");
		// The id is read before clearRegistrationId; the other order would pass "".
		FnasRegistrar.unregister(context, getRegistrationId(context));		
		clearRegistrationId(context);
	}
	
	/**
	 * True only when both the stored id and the stored error are empty. Example: id "" and error
	 * "x" gives false, so a past failure blocks automatic registration until the error is cleared.
	 */
	public static boolean needToRegister(Context context) {
		
		String registrationId = getRegistrationId(context);
		boolean haveFCMRegistration = false;
		if (registrationId != null && !registrationId.equals("")) {
			haveFCMRegistration = true;
		}
		
		registrationId = getRegistrationError(context);
		boolean haveFCMRegistrationError = false;
		if (registrationId != null && !registrationId.equals("")) {
			haveFCMRegistrationError = true;
		}
		
		
		if (haveFCMRegistration || haveFCMRegistrationError) {
			//We don't need to register because it has already been done
			return false;
		}
		return true;
	}
	
    /**
     * True when the FCM file holds a non-empty registration id.
     */
    public static boolean hasFcmId(Context context) {
        String fcmId = getRegistrationId(context);
        boolean hasFcmId = false;
        if (fcmId != null && !fcmId.equals("")) {
            hasFcmId = true;
        }
        return hasFcmId;
    }
    
    /**
     * Same test against the C2DM file, which keeps its id under the same key name.
     */
    public static boolean hasC2DMId(Context context) {
        String c2dmId = getC2DMRegistrationId(context);
        boolean hasC2DMId = false;
        if (c2dmId != null && !c2dmId.equals("")) {
            hasC2DMId = true;
        }
        return hasC2DMId;
    }
	
	public static String getRegistrationId(Context context) {
		// The "" default means callers compare against empty, not null.
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		return prefs.getString(PREF_REGISTRATION_ID, "");
	}
	
	public static void setRegistrationId(Context context, String registrationId) {    
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();    	
		editor.putString(PREF_REGISTRATION_ID, registrationId);
		// commit writes to disk before returning, so the stored id survives even if the process
		// dies right after.
		editor.commit();
		setRegistrationIdTime(context, new Date());
		//New registration Id received, update the device info
		Util.updateAppDeviceInfo(context, true);
	}
	
	public static String getC2DMRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + C2DM_PREFERENCES, Context.MODE_PRIVATE);
		return prefs.getString(PREF_REGISTRATION_ID, "");
	}

	public static void clearRegistrationId(Context context) {    
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();    	
		editor.putString(PREF_REGISTRATION_ID, "");
		editor.commit();
		// Clearing stamps the current time instead of blanking it, unlike clearRegistrationError,
		// which blanks the error time.
		setRegistrationIdTime(context, new Date());
	}
	
	public static void setRegistrationIdTime(Context context, Date time) {    
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// A null time stores "" instead of removing the key, so getRegistrationIdTime then returns
		// "".
		if (time != null) {
			editor.putString(PREF_REGISTRATION_ID_TIME, DATE_FORMAT.format(time));
		} else {
			editor.putString(PREF_REGISTRATION_ID_TIME, "");
		}
		editor.commit();
	}
	
	public static String getRegistrationIdTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		return prefs.getString(PREF_REGISTRATION_ID_TIME, "");
	}
	
	public static String getRegistrationError(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		return prefs.getString(PREF_REGISTRATION_ERROR, "");
	}
	
	public static void setRegistrationError(Context context, String error) {    
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();    	
		editor.putString(PREF_REGISTRATION_ERROR, error);
		editor.commit();
		// Each new error overwrites the previous one and its time.
		setRegistrationErrorTime(context, new Date());
	}
	
	public static void clearRegistrationError(Context context) {    
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();    	
		editor.putString(PREF_REGISTRATION_ERROR, "");
		editor.commit();
		// Passing null leaves the error time as "", matching the empty error.
		setRegistrationErrorTime(context, null);
	}
	
	public static void setRegistrationErrorTime(Context context, Date time) {    
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (time != null) {
			editor.putString(PREF_REGISTRATION_ERROR_TIME, DATE_FORMAT.format(time));
		} else {
			editor.putString(PREF_REGISTRATION_ERROR_TIME, "");
		}
		editor.commit();
	}
	
	public static String getRegistrationErrorTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
		return prefs.getString(PREF_REGISTRATION_ERROR_TIME, "");
	}
	
	public static boolean getPushDisabled(Context context) {		
	    SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
	    // Defaults to false when the key was never written.
	    return prefs.getBoolean(PREF_PUSH_DISABLED, false);
	}
	
	public static void setPushDisabled(Context context, boolean pushDisabled) {
	    SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(PREF_PUSH_DISABLED, pushDisabled);
	    editor.commit();
	}
	
	
    public static boolean getC2DMPushDisabled(Context context) {        
        SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + C2DM_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_PUSH_DISABLED, false);
    }
    
    /**
     * Moves the push-disabled flag from the C2DM file into the FCM file; if the C2DM file lacks
     * it, false is written.
     */
    public static void copyPushDisabledPreference(Context context) {
        boolean disabled = FcmUtil.getC2DMPushDisabled(context);
        FcmUtil.setPushDisabled(context, disabled);
    }
	
	/**
	 * While this reads false, every register(Context, String) call starts a CleanupAlertsRunner
	 * thread.
	 */
	public static boolean getPushUpgradeComplete(Context context) {		
	    SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
	    return prefs.getBoolean(PREF_UPGRADE_COMPLETE, false);
	}
	
	/**
	 * Written with commit like the other flags, so a following getPushUpgradeComplete sees the new
	 * value.
	 */
	public static void setPushUpgradeComplete(Context context, boolean upgradeComplete) {
	    SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(PREF_UPGRADE_COMPLETE, upgradeComplete);
	    editor.commit();
	}
	
	public static boolean getPushToggled(Context context) {
		
	    SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
	    return prefs.getBoolean(PREF_PUSH_TOGGLE, false);
	}
	
	public static void setPushToggled(Context context, boolean pushToggled) {
	    SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + FCM_PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(PREF_PUSH_TOGGLE, pushToggled);
	    editor.commit();
	}
	
	/**
	 * Removes every key in the C2DM file, so hasC2DMId and getC2DMPushDisabled afterwards report
	 * empty and false.
	 */
	public static void clearC2DMPreferences(Context context) {    
		SharedPreferences prefs = context.getSharedPreferences(Util.getAppId(context) + C2DM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();    	
		//remove all preferences
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Resets registration state but leaves the push-disabled and push-toggle flags untouched;
	 * resetting the upgrade flag makes the next register call start CleanupAlertsRunner again.
	 */
	public static void clearFCMPreferences(Context context) {		
		clearRegistrationId(context);
		// clearRegistrationId just stamped the current time; this runs after it so the id time
		// ends up "".
		setRegistrationIdTime(context, null);
		clearRegistrationError(context);
		setRegistrationErrorTime(context, null);
		setPushUpgradeComplete(context, false);
	}
	
	/**
	 * Create a notification that is shown when alerts is not setup
	 */
	@SuppressWarnings("deprecation")
	public static void generateAlertsError(Context context) {
		// Cancelling first removes a recovery or earlier error notification before this one is
		// posted under the same id.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		notificationManager.cancel(NOTIFICATION_ID);
        boolean isTablet = Util.isTabletVersion(context);			
        Intent supportIntent = new Intent(context, Support.class);
        // Only the tablet build gets these flags and extras; on a phone the Support intent carries
        // just the action.
        if (isTablet) {
            supportIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            supportIntent.putExtra("AlertsError", "true");
            supportIntent.putExtra("alert_received", "true");
        }
        supportIntent.setAction("com.belnovia.SHOWFLIGHT");
        // FLAG_IMMUTABLE is required from API 31; FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with the same request code, so the current extras are the ones delivered.
        PendingIntent notificationIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, supportIntent, 
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_CANCEL_CURRENT);
		
		@SuppressWarnings("deprecation")
		Notification notification = new Notification(R.drawable.icon_notification, 
				"flightview Alerts Error", System.currentTimeMillis());  
		notification.defaults |= Notification.DEFAULT_SOUND; 
		notification.vibrate = new long[] { 0, 500, 500, 500, 500, 500 };
		// LED
		notification.ledARGB = 0xffff7f00; // Orange
		notification.ledOnMS = 300; //Set led blink
		notification.ledOffMS = 1000; //Set led blink
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
        int appIconId = R.drawable.icon_notification;
        // From API 21 the small icon switches to the mono drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appIconId = R.drawable.icon_notification_mono;
        }
		// The channel id comes from alertsChannelId; the builder's output is what is posted below.
		NotificationCompat.Builder mBuilder = 
		    	new NotificationCompat.Builder(context, alertsChannelId(context))
		    	.setContentIntent(notificationIntent)
		    	.setAutoCancel(true)
		    	.setContentTitle("flightview Alerts Error")
				.setContentText("Alerts not enabled. Tap for support.")
				.setContentIntent(notificationIntent)				
				.setSmallIcon(appIconId);		

		Notification notificationToShow = mBuilder.build();
		// Posting under NOTIFICATION_ID replaces any notification this class showed earlier.
		notificationManager.notify(NOTIFICATION_ID, notificationToShow);		
	}
	
	/**
	 * Create a notification that is shown when a previous alerts error is resolved
	 */
	@SuppressWarnings("deprecation")
	public static void generateAlertsRecoveryMessage(Context context) {
		// Same id and same request code as the error notification, so this replaces a showing
		// error.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		notificationManager.cancel(NOTIFICATION_ID);
        boolean isTablet = Util.isTabletVersion(context);			
        Intent supportIntent = new Intent(context, Support.class);
        // The intent matches the one in generateAlertsError, extras included, so tapping opens
        // Support the same way.
        if (isTablet) {
            supportIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            supportIntent.putExtra("AlertsError", "true");
            supportIntent.putExtra("alert_received", "true");
        }
        supportIntent.setAction("com.belnovia.SHOWFLIGHT");
        PendingIntent notificationIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, supportIntent, 
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification notification = new Notification(R.drawable.icon_notification, 
				"flightview Alerts Recovery", System.currentTimeMillis());  
		notification.defaults |= Notification.DEFAULT_SOUND; 
		notification.vibrate = new long[] { 0, 500, 500, 500, 500, 500 };
		// LED
		notification.ledARGB = 0xffff7f00; // Orange
		notification.ledOnMS = 300; //Set led blink
		notification.ledOffMS = 1000; //Set led blink
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
        int appIconId = R.drawable.icon_notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appIconId = R.drawable.icon_notification_mono;
        }
		// Only the title and text differ from the error notification built above.
		NotificationCompat.Builder mBuilder = 
		    	new NotificationCompat.Builder(context, alertsChannelId(context))
		    	.setContentIntent(notificationIntent)
		    	.setAutoCancel(true)
		    	.setContentTitle("flightview Alerts Recovery")
				.setContentText("Alerts enabled.  Previous alerts error resolved")
				.setContentIntent(notificationIntent)
				.setSmallIcon(appIconId);

		Notification notificationToShow = mBuilder.build();
		notificationManager.notify(NOTIFICATION_ID, notificationToShow);		
	}
	
    /** The app's one notification channel (Util.getChannel), created on first use; none below API 26. */
    private static String alertsChannelId(Context context) {
        NotificationChannel channel = Util.getChannel(context);
        return channel != null ? channel.getId() : null;
    }
    
    /**
     * Writes the C2DM, FCM and ".app.prefs" files to the debug log in that order, one key=value
     * per line, registration ids included.
     */
    public static void dumpPreferences(Context context) {
        // The 10000 is only the initial capacity; StringBuilder grows past it if needed.
        StringBuilder sb = new StringBuilder(10000);
        SharedPreferences c2dmPrefs = getAllPreferences(context, Util.getAppId(context) + C2DM_PREFERENCES);
        SharedPreferences gcmPrefs = getAllPreferences(context, Util.getAppId(context) + FCM_PREFERENCES);
        SharedPreferences appPrefs = getAllPreferences(context, Util.getAppId(context) + ".app.prefs");
        sb.append("Dumping shared preferences...\n");
        buildPreferencesString(sb, c2dmPrefs);
        buildPreferencesString(sb, gcmPrefs);
        buildPreferencesString(sb, appPrefs);
        sb.append("Dump complete\n");
        
        Log.d(TAG, sb.toString());
    }
    
    protected static void buildPreferencesString( StringBuilder sb, SharedPreferences prefs ) {
        Map<String, ?> entries = prefs.getAll();
        for(Map.Entry<String, ?> entry : entries.entrySet()) {
            // Keys beginning with "event" are left out of the dump.
            if (entry.getKey().startsWith("event")) {
                continue;
            }
            // Values are printed with their own toString, so a string set appears as a bracketed
            // list.
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n" );
        }
    }
    
    /**
     * Only opens the named private file; reading its entries is left to the caller through getAll.
     */
    protected static SharedPreferences getAllPreferences( Context context, String prefName ) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs;
    }
}
