package com.belnovia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Support;
import com.belnovia.flightview_free.Util;
import com.belnovia.tablet.FlightViewTabletActivity;
import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Static helpers that keep push registration state in private SharedPreferences files, migrate
 * values from the older C2DM file, and post the alert status notifications.
 */
public class GCMUtil
{
   /** Tag used for debugging. */
   public static final String TAG = GCMUtil.class.getSimpleName();
   
   /** File used for storing GCM state. */
   public static final String GCM_PREFERENCES = ".gcm.prefs";

   // Sender ID associated with the FlightView push server.
   public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

   public static final String PREF_REGISTRATION_ID = "registrationId";
   public static final String PREF_REGISTRATION_ID_TIME = "registrationIdTime";
   public static final String PREF_REGISTRATION_ERROR = "registrationError";
   public static final String PREF_REGISTRATION_ERROR_TIME = "registrationErrorTime";
   public static final String PREF_PUSH_DISABLED = "disablePush";
   /**
    * The same key names are used in both the GCM and the C2DM files.
    */
   public static final String PREF_UPGRADE_COMPLETE = "upgradeComplete";  // Indicates whether the C2DM to GCM switch has been complete
   public static final String PREF_PUSH_TOGGLE = "pushToggle";

   
   /** Format used for the stored registration and error timestamps. */
   private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "MM-dd-yyyy HH:mm:ss" );
   
   /** File used for storing C2DM state. */
   public static final String C2DM_PREFERENCES = ".c2dm.prefs";
   
   // Intent used to initiate the registration process.
   public static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";

   /** Starts the GCM registration process. */
   public static void register( Context context )
   {
      Log.d( TAG, "Calling GCMRegistrar to start registration process" );
      // The event is recorded before the call, so it stays in the history even if registration
      // throws.
      GCMEventHistory.addEvent( context, "Calling GCMRegistrar to start registration process" );
      // Returns without an id; nothing in this method stores one.
      GCMRegistrar.register( context, SENDER_ID );
   }
   
   /** Starts the GCM un-registration process. */
   public static void unregister( Context context )
   {
      Log.d( TAG, "Calling GCMRegistrar to start un-registration process" );
      GCMEventHistory.addEvent( context, "Calling GCMRegistrar to start un-registration process" );
      GCMRegistrar.unregister( context );
   }
   
   /**
    * Returns true if there is neither a GCM registration id nor a registration error stored.
    */
   public static boolean needToRegister( Context context )
   {
      String gcmRegId = GCMUtil.getRegistrationId( context );
      boolean hasGcmRegId = gcmRegId != null && !gcmRegId.equals( "" );
      String gcmRegError = GCMUtil.getRegistrationError( context );
      boolean hasGcmRegError = gcmRegError != null && !gcmRegError.equals( "" );
      // A stored error counts like an id, so no new registration is requested until
      // clearRegistrationError runs; an empty error string counts as no error.
      return !( hasGcmRegId || hasGcmRegError );
   }
   
   /** Returns true if there is a GCM registration id assigned. */
   public static boolean hasGCMId( Context context )
   {
      String gcmRegId = GCMUtil.getRegistrationId( context );
      return gcmRegId != null && !gcmRegId.equals( "" );
   }
   
   /** Returns true if there is a C2DM registration id assigned. */
   public static boolean hasC2DMId( Context context )
   {
      // Reads the C2DM file; the variable name refers to GCM but this is the old id.
      String gcmRegId = getC2DMRegistrationId( context );
      return gcmRegId != null && !gcmRegId.equals( "" );
   }
   
   /**
    * Returns the current registration id assigned to this device for the purposes of 
    * push notifications.  Will be the empty string if none has been assigned.  
    */
   public static String getRegistrationId( Context context )
   {
      // The file name is the app id plus a suffix, so each app id keeps its own push state; every
      // accessor must build the name the same way.
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      // A missing key reads as the empty string, which callers treat as "no id".
      String registrationId = prefs.getString( PREF_REGISTRATION_ID, "" );
      return registrationId;
   }
   
   /**
    * Sets the registration id assigned to this device for the purposes of push notifications.
    * 
    * @param registrationId The new registration id.
    */
   public static void setRegistrationId( Context context, String registrationId )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString( PREF_REGISTRATION_ID, registrationId );
      editor.commit();
      // The id is committed before its time, and both before the server update, so they stay
      // stored if that update fails.
      setRegistrationIdTime( context, new Date() );

      // Update the device record in the server
      Util.updateAppDeviceInfo( context, true );
   }
   
   /**
    * Returns the current registration id assigned to this device for the purposes of 
    * push notifications in the former C2DM system.  Will be the empty string if none has been assigned.  
    */
   public static String getC2DMRegistrationId( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + C2DM_PREFERENCES, Context.MODE_PRIVATE );
      // The old C2DM file uses the same key name as the GCM file.
      String registrationId = prefs.getString( PREF_REGISTRATION_ID, "" );
      return registrationId;
   }
   
   /** Clears the assigned registration id. */
   public static void clearRegistrationId( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString( PREF_REGISTRATION_ID, "" );
      editor.commit();
      // Clearing still stamps the current time, because the time records when the id last changed;
      // clearRegistrationError blanks its time instead.
      setRegistrationIdTime( context, new Date() );
   }
   
   /**
    * Sets the time the registration id was changed.  A null date clears it.
    */
   public static void setRegistrationIdTime( Context context, Date date )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      if( date != null )
      {
         // Stored as formatted text in the default time zone with a 24-hour clock; the getters
         // return this string without parsing it.
         editor.putString( PREF_REGISTRATION_ID_TIME, DATE_FORMAT.format( date ) );
      }
      else
      {
         editor.putString( PREF_REGISTRATION_ID_TIME, "" );
      }
      editor.commit();
   }
   
   /**
    * Gets the time the registration id was changed.
    */
   public static String getRegistrationIdTime( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      String time = prefs.getString( PREF_REGISTRATION_ID_TIME, "" );
      return time;
   }

   /**
    * Returns current push registration error code.  Will be empty if no error occurred.
    */
   public static String getRegistrationError( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      String registrationId = prefs.getString( PREF_REGISTRATION_ERROR, "" );
      return registrationId;
   }
   
   /**
    * Sets the push registration error code.
    */
   public static void setRegistrationError( Context context, String registrationError )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString( PREF_REGISTRATION_ERROR, registrationError );
      editor.commit();
      // Every error write stamps the current time, even when the same code is written again.
      setRegistrationErrorTime( context, new Date() );
   }
   
   /** Clears the registration error code. */
   public static void clearRegistrationError( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString( PREF_REGISTRATION_ERROR, "" );
      editor.commit();
      setRegistrationErrorTime( context, null );
   }
   
   /**
    * Sets timestamp for last registration error time.  A null date clears it.
    */
   public static void setRegistrationErrorTime( Context context, Date date )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      if( date != null )
      {
         editor.putString( PREF_REGISTRATION_ERROR_TIME, DATE_FORMAT.format( date ) );
      }
      else
      {
         editor.putString( PREF_REGISTRATION_ERROR_TIME, "" );
      }
      editor.commit();
   }
   
   /**
    * Gets the time the registration error was assigned.
    */
   public static String getRegistrationErrorTime( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      String time = prefs.getString( PREF_REGISTRATION_ERROR_TIME, "" );
      return time;
   }

   /** 
    * Returns true if push messaging is disabled in this client. 
    */
   public static boolean getPushDisabled( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      // Push counts as enabled until this flag is written.
      return prefs.getBoolean( PREF_PUSH_DISABLED, false );
   }

   /** Disables client push messaging. */
   public static void setPushDisabled( Context context, boolean disable )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean( PREF_PUSH_DISABLED, disable );
      editor.commit();
   }
   
   /** 
    * Returns true if push messaging had been been disabled in this client 
    * in the prior C2DM service architecture. 
    */
   public static boolean getC2DMPushDisabled( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + C2DM_PREFERENCES, Context.MODE_PRIVATE );
      return prefs.getBoolean( PREF_PUSH_DISABLED, false );
   }

   /** Copy push disabled preference from C2DM to GCM repository. */
   public static void copyPushDisabledPreference( Context context )
   {
      // Must run before clearC2DMPreferences; once that file is cleared the read falls back to
      // false and push would appear enabled.
      boolean disable = getC2DMPushDisabled( context );
      // Overwrites any GCM value already stored, even when the C2DM file had no entry and false
      // was used.
      setPushDisabled( context, disable );
   }

   /** 
    * Returns true if the client has confirmed to the server that it is using the
    * new GCM architecture.
    */
   public static boolean getPushUpgradeComplete( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      boolean complete = prefs.getBoolean( PREF_UPGRADE_COMPLETE, false );
      return complete;
   }

   /** 
    * Sets the flag indicating whether the client has confirmed to the server that it is using the
    * new GCM architecture.
    */
   public static void setPushUpgradeComplete( Context context, boolean pushUpgradeComplete )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean( PREF_UPGRADE_COMPLETE, pushUpgradeComplete );
      editor.commit();
   }

   /**
    * Returns true if the server side push toggle switch has been flipped.  Used
    * to ensure it is only flipped once per client.
    */
   public static boolean getPushToggled( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      // Defaults to false, so the server toggle is treated as not yet flipped on a fresh install.
      boolean complete = prefs.getBoolean( PREF_PUSH_TOGGLE, false );
      return complete;
   }
   
   /**
    * Sets the flag indicating whether the client has notified the server
    * so that it can flip the "toggle" switch.  Used to ensure the switch
    * is flipped only once for a given client.
    */
   public static void setPushToggled( Context context, boolean toggled )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + GCM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean( PREF_PUSH_TOGGLE, toggled );
      editor.commit();
   }

   /** Clears all C2DM preferences.  Used to clean up prior push service. */
   public static void clearC2DMPreferences( Context context )
   {
      SharedPreferences prefs = context.getSharedPreferences( Util.getAppId( context ) + C2DM_PREFERENCES, Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = prefs.edit();
      // Removes every key in the C2DM file, including its registration id and push disabled flag.
      editor.clear();
      editor.commit();
   }

   /** Clears all GCM preferences. */
   public static void clearGCMPreferences( Context context )
   {
      clearRegistrationId( context );
      // Has to follow clearRegistrationId, which just stamped the current time; this blanks it.
      setRegistrationIdTime( context, null );
      clearRegistrationError( context );
      setRegistrationErrorTime( context, null );
      // The push disabled and push toggle flags are left as they are; only clearC2DMPreferences
      // removes keys wholesale.
      setPushUpgradeComplete( context, false );
      
   }
   
   // Message "id" for all notifications.  Only one will ever appear at a time.
   private static final int NOTIFICATION_ID = 1;

   /**
    * Generates a notification for alert errors.
    */
   public static void generateAlertsError( Context context )
   {
      // Get the notification manager service
      NotificationManager notificationManager = (NotificationManager) context
            .getSystemService( Context.NOTIFICATION_SERVICE );

      // We first cancel any previous notifications - there should only be one
      // outstanding at any time.
      notificationManager.cancel( NOTIFICATION_ID );

      // Create the notification
      Class<?> clz = Support.class;
      boolean tablet = Util.isTabletVersion( context );
      if( tablet )
      {
         // Go to tablet activity
         clz = FlightViewTabletActivity.class;
      }
      Intent intent = new Intent( context, clz );
      if( tablet )
      {
         // Bring the existing activity to top
          intent.setFlags( 603979776 );
          intent.putExtra( "AlertsError", "true" );
          intent.putExtra( "alert_received", "true" );
      }
      intent.setAction( "com.belnovia.SHOWFLIGHT" );
      // Both notification methods use request code NOTIFICATION_ID with the same action and target
      // class, so FLAG_CANCEL_CURRENT cancels the earlier PendingIntent and only the newest extras
      // are delivered.
      PendingIntent contentIntent = PendingIntent.getActivity( context,
            NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT );
      Notification notification = new Notification( R.drawable.icon_notification,
            "FlightView Alerts Error", System.currentTimeMillis() );
      notification.defaults |= Notification.DEFAULT_SOUND;
      // Pattern alternates off and on times: start at once, then three 500 ms buzzes separated by
      // 500 ms pauses, 2500 ms in total.
      notification.vibrate = new long[] { 0, 500, 500, 500, 500, 500 };
      notification.ledARGB = 0xFFFF7F00;
      // With 300 ms on and 1000 ms off, the light blinks once every 1.3 s.
      notification.ledOnMS = 300;
      notification.ledOffMS = 1000;
      // Without this flag the LED color and timings above are ignored.
      notification.flags |= Notification.FLAG_SHOW_LIGHTS;
      // Tapping the notification dismisses it.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notification.setLatestEventInfo( context, "FlightView Alerts Error",
            "Alerts not enabled. Tap for support.", contentIntent );

      // Register the notification
      notificationManager.notify( NOTIFICATION_ID, notification );
   }

   /**
    * Generates a notification for the alert error recovery message.
    */
   public static void generateAlertsRecoveryMessage( Context context )
   {
      // Get the notification manager service
      NotificationManager notificationManager = (NotificationManager) context
            .getSystemService( Context.NOTIFICATION_SERVICE );

      // We first cancel any previous notifications - there should only be one
      // outstanding at any time.
      notificationManager.cancel( NOTIFICATION_ID );

      // Create the notification
      Class<?> clz = Support.class;
      boolean tablet = Util.isTabletVersion( context );
      if( tablet )
      {
         // Go to tablet activity
         clz = FlightViewTabletActivity.class;
      }
      Intent intent = new Intent( context, clz );
      if( tablet )
      {
         // Bring the existing activity to top
          intent.setFlags( 603979776 );
          intent.putExtra( "AlertsError", "true" );
          intent.putExtra( "alert_received", "true" );
      }
      intent.setAction( "com.belnovia.SHOWFLIGHT" );
      // Same request code as the error notification, so a recovery message replaces the pending
      // error intent rather than adding a second one.
      PendingIntent contentIntent = PendingIntent.getActivity( context,
            NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT );
      Notification notification = new Notification( R.drawable.icon_notification,
            "FlightView Alerts Recovery", System.currentTimeMillis() );
      notification.defaults |= Notification.DEFAULT_SOUND;
      notification.vibrate = new long[] { 0, 500, 500, 500, 500, 500 };
      notification.ledARGB = 0xFFFF7F00;
      notification.ledOnMS = 300;
      notification.ledOffMS = 1000;
      notification.flags |= Notification.FLAG_SHOW_LIGHTS;
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notification.setLatestEventInfo( context, "FlightView Alerts Recovery",
            "Alerts enabled.  Previous alerts error resolved", contentIntent );

      // Register the notification
      notificationManager.notify( NOTIFICATION_ID, notification );
   }

   /** Dumps all shared preference item to the log file for better diagnostics. */
   public static void dumpPreferences( Context context )
   {
      // The capacity is only an initial size; the builder grows if the dump is longer.
      StringBuilder sbuf = new StringBuilder( 10000 );
      SharedPreferences c2dmPrefs = GCMUtil
            .getAllPreferences( context, Util.getAppId( context ) + C2DM_PREFERENCES );
      SharedPreferences gcmPrefs = GCMUtil
            .getAllPreferences( context, Util.getAppId( context ) + GCM_PREFERENCES );
      SharedPreferences allPrefs = GCMUtil
            .getAllPreferences( context, Util.getAppId( context ) + ".app.prefs" );
      sbuf.append( "Dumping shared preferences...\n" );
      buildPreferencesString( sbuf, c2dmPrefs );
      buildPreferencesString( sbuf, gcmPrefs );
      buildPreferencesString( sbuf, allPrefs );
      sbuf.append( "Dump complete\n" );
      Log.d( TAG, sbuf.toString() );
   }
   
   protected static void buildPreferencesString( StringBuilder sbuf, SharedPreferences prefs )
   {
      Map<String, ?> map = prefs.getAll();
      for( Map.Entry<String, ?> entry : map.entrySet() ) 
      {
         // Any key starting with "event" is skipped, including longer names such as "events"; the
         // match is case-sensitive.
         if( !entry.getKey().startsWith( "event" ) )
         {
            // Values of any type go in as their string form; a null value prints as "null".
            sbuf.append( entry.getKey() + "=" + entry.getValue() + "\n" );
         }
      }
   }
   
   protected static SharedPreferences getAllPreferences( Context context, String preferencesId )
   {
      return context.getSharedPreferences( preferencesId, Context.MODE_PRIVATE ); 
   }
   
}
