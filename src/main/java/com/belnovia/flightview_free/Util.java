/*
 * Static helpers shared across the app: month and weekday names, locale date formatting,
 * flight-data request URLs with an appended metadata block, device and screen-class checks,
 * SharedPreferences-backed settings, flight alerts posted as notifications, refresh timers, trip
 * time classification and unit conversion of display strings. Most settings flow through
 * readPreferences, which loads a whole FVPreferences snapshot from the "flightview.prefs" file,
 * and writePreferences, which stores every field back; updateAppDeviceInfo, isTablet and the unit
 * converters read a fresh snapshot on each call. Alerts start in generateAlerts, which compares a
 * stored UtilFlight with a refreshed Flight and calls generateAlert, which keys each notification
 * by hashString of its title line. Several methods block (the Wi-Fi reconnect sleeps, the
 * advertising id lookup, the /proc/cpuinfo read, database access), so they belong off the main
 * thread, while the dialog and view helpers need an Activity on the UI thread.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovia.common.APIHelper;
import com.belnovia.common.AppPreferences;
import com.belnovia.common.LocationServicesStatus;
import com.belnovia.common.ThreadSafeSimpleDateFormat;
import com.belnovia.controlxml.Message;
import com.belnovia.fragments.TrackFlight;
import com.belnovia.fvxml.DateTime;
import com.belnovia.fvxml.Flight;
import com.belnovia.gcm.GCMUtil;
import com.belnovia.tablet.FlightViewTabletActivity;
import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;
import com.belnovia.webclients.FVWebChromeClient;
import com.belnovia.webclients.FVWebViewClient;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Provides utility functions
 */
public class Util {
  private static final String TAG = Util.class.getSimpleName();
  
  /**
   * Name of the one SharedPreferences file that every getter and setter here opens, always with
   * mode 0 (private to the app).
   */
  public static final String PREFS_NAME = "flightview.prefs";
  
  public static final String SELECTED_TRIP_ID = "selectedTripId";
  
  public static final String SELECTED_TRIP_NAME = "selectedTripName";
   
  /**
   * Parser for month-day text such as "Oct 23", used by dateStringLocaleNoYear and
   * dateStringLocale before the date is re-rendered in the device locale.
   */
  public static ThreadSafeSimpleDateFormat DATEFORMATNOYEAR = new ThreadSafeSimpleDateFormat("MMM d");
	/**
	 * Parser for 12-hour clock text such as "3:30 PM", used by timeStringLocale.
	 */
	public static ThreadSafeSimpleDateFormat TIMEFORMAT = new ThreadSafeSimpleDateFormat("h:mm a");

  /**
   * Cache for getAppVersion; it stays null until a package lookup succeeds.
   */
  static String mVersion = null;
  
  /**
   * Threshold compared against millisecond differences in generateAlerts: before any
   * departure-time alert, the new estimate must be more than this far past the scheduled time.
   */
  private static int FLIGHT_DELAY_INITIAL = 54000;
  
  /**
   * Threshold for each later departure-time alert, measured from the time saved when the previous
   * one fired.
   */
  private static int FLIGHT_DELAY_NEXT = 54000;
	
  /**
   * Timer period in milliseconds (300000 ms is 5 minutes) used by the two-argument
   * createRefreshTimer.
   */
  protected static long DEFAULT_REFRESH_INTERVAL = 300000;
  
  /**
   * Statuses isCurrentTrip treats as finished; contains() uses exact string equality, so case and
   * spacing must match the feed, and both spellings of the past-flight status are listed.
   */
  protected static List<String> TERMINATED_STATUS;
  static {
    TERMINATED_STATUS = new ArrayList<String>(7);
    TERMINATED_STATUS.add("Arrived");
    TERMINATED_STATUS.add("Arrived - Diverted");
    TERMINATED_STATUS.add("Arrived - Recovered");
    TERMINATED_STATUS.add("Cancelled");
    TERMINATED_STATUS.add("Landed");
    TERMINATED_STATUS.add("Landed - Diverted");
    TERMINATED_STATUS.add("Landed - Recovered");
    TERMINATED_STATUS.add("Past Flight");
    TERMINATED_STATUS.add("PastFlight");
  }
	
	/**
	 * Values getMarket can return; any other manifest value is folded into MARKET_UNKNOWN.
	 */
	public static final int MARKET_UNKNOWN = 0;
	
	public static final int MARKET_STANDARD = 1;

	public static final int MARKET_AMAZON = 2;
	
	/**
	 * Key of the integer manifest meta-data entry that getMarket reads.
	 */
	public static final String METADATA_MARKET_ID = "com.belnovia.marketid";	
	
	/**
	 * Gets the app version from the package manager
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getAppVersion(Context ctx) {
    // Looks up versionName once and caches it in mVersion; a null context or a failed lookup
    // leaves the cache null, so the next call tries again.
    if (mVersion == null && ctx != null) {
      // The ComponentName only serves to obtain this app's package name for the lookup.
      ComponentName comp = new ComponentName(ctx, Util.class);
      try {
        mVersion = ctx.getPackageManager().getPackageInfo(comp.getPackageName(),0).versionName;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return mVersion;
	}
	
	/**
	 * Gets the 3 char month abrev for the passed in month number
	 * 
	 * @param month
	 * @return
	 */
	public static String getMonthAbbrev(int month) {
		// Index is 0-based like Calendar.MONTH (0 is January, 11 is December); any value outside
		// 0..11 gives "".
		String res = "";
		switch (month) {
			case 0: res = "Jan"; 
				break;
			case 1: res = "Feb";
				break;
			case 2: res = "Mar";
				break;
			case 3: res = "Apr";
				break;
			case 4: res = "May";
				break;
			case 5: res = "Jun";
				break;
			case 6: res = "Jul";
				break;
			case 7: res = "Aug";
				break;
			case 8: res = "Sep";
				break;
			case 9: res = "Oct";
				break;
			case 10: res = "Nov";
				break;
			case 11: res = "Dec";
				break;
			default:
				break;
		}
		return res;
	}
	
	/**
	 * Gets the full month for the passed in month number
	 * 
	 * @param month
	 * @return
	 */
	public static String getMonth(int month) {
		// Same 0-based mapping as getMonthAbbrev but with full names; out-of-range input gives "".
		String res = "";
		switch (month) {
			case 0: res = "January"; 
				break;
			case 1: res = "February";
				break;
			case 2: res = "March";
				break;
			case 3: res = "April";
				break;
			case 4: res = "May";
				break;
			case 5: res = "June";
				break;
			case 6: res = "July";
				break;
			case 7: res = "August";
				break;
			case 8: res = "September";
				break;
			case 9: res = "October";
				break;
			case 10: res = "November";
				break;
			case 11: res = "December";
				break;
			default:
				break;
		}
		return res;
	}
	
  
	 /**
   * Gets the month number from the 3 char abbreviation, -1 if unknown
   * 
   * 
   * @param month
   * @return
   */
  public static int getMontFromAbbrev(String month) {
    // Exact, case-sensitive match on the three-letter English form, so "jan" or "January" give -1;
    // a null argument throws NullPointerException at the first equals call.
    int res = -1;
    
    if (month.equals("Jan")) {
      res = 0;
    } else if(month.equals("Feb")) {
      res = 1;
    } else if(month.equals("Mar")) {
      res = 2;
    } else if(month.equals("Apr")) {
      res = 3;
    } else if(month.equals("May")) {
      res = 4;
    } else if(month.equals("Jun")) {
      res = 5;
    } else if(month.equals("Jul")) {
      res = 6;
    } else if(month.equals("Aug")) {
      res = 7;
    } else if(month.equals("Sep")) {
      res = 8;
    } else if(month.equals("Oct")) {
      res = 9;
    } else if(month.equals("Nov")) {
      res = 10;
    } else if(month.equals("Dec")) {
      res = 11;
    }
    
    return res;
  }
	
	/**
	 * Takes string like "Oct 23 - 31" and replaces month abbreviated with number slash, like "10/23 - 31"
	 * 
	 * @param src
	 * @return
	 */
	public static String replaceMonthAbbrev(String src) {
	
		
		// Each replace hits every occurrence but needs the trailing space, so "Oct 23 - Nov 2"
		// becomes "10/23 - 11/2", while an abbreviation with no space after it is left as it is.
		String res = src;
		
		res = res.replace("Jan ", "1/");
		res = res.replace("Feb ", "2/");
		res = res.replace("Mar ", "3/");
		res = res.replace("Apr ", "4/");
		res = res.replace("May ", "5/");
		res = res.replace("Jun ", "6/");
		res = res.replace("Jul ", "7/");
		res = res.replace("Aug ", "8/");
		res = res.replace("Sep ", "9/");
		res = res.replace("Oct ", "10/");
		res = res.replace("Nov ", "11/");
		res = res.replace("Dec ", "12/");
		
		return res;
	}
	
	/**
	 * Gets the 3 char day of week abrev for the passed in day of week number
	 * 
	 * @param dayofweek
	 * @return
	 */
	public static String getDayOfWeekAbbrev(int dayOfWeek) {
		// Keys are Calendar.SUNDAY (1) through Calendar.SATURDAY (7), the values
		// Calendar.get(DAY_OF_WEEK) returns; anything else gives "".
		String res = "";
		switch (dayOfWeek) {
			case Calendar.SUNDAY: res = "Sun"; 
				break;
			case Calendar.MONDAY: res = "Mon";
				break;
			case Calendar.TUESDAY: res = "Tue";
				break;
			case Calendar.WEDNESDAY: res = "Wed";
				break;
			case Calendar.THURSDAY: res = "Thu";
				break;
			case Calendar.FRIDAY: res = "Fri";
				break;
			case Calendar.SATURDAY: res = "Sat";
				break;
			default:
				break;
		}
		return res;
	}
	
	/**
	 * Gets the day of week for the passed in day of week number
	 * 
	 * @param dayofweek
	 * @return
	 */
	public static String getDayOfWeek(int dayOfWeek) {
		// Same Calendar-based keys as getDayOfWeekAbbrev, with full names; anything else gives "".
		String res = "";
		switch (dayOfWeek) {
			case Calendar.SUNDAY: res = "Sunday"; 
				break;
			case Calendar.MONDAY: res = "Monday";
				break;
			case Calendar.TUESDAY: res = "Tuesday";
				break;
			case Calendar.WEDNESDAY: res = "Wednesday";
				break;
			case Calendar.THURSDAY: res = "Thursday";
				break;
			case Calendar.FRIDAY: res = "Friday";
				break;
			case Calendar.SATURDAY: res = "Saturday";
				break;
			default:
				break;
		}
		return res;
	}
	
	/**
	 * Formats the time followed by the date without year, like "3:30 PM, Aug 26"
	 * 
	 * @param date
	 * @return
	 */
	public static String formatUpdatedTime(Date date, Context ctx) {
	  // A null date gives ""; otherwise DateUtils renders the time and then the abbreviated month
	  // and day without year in the device locale, joined by ", ".
	  String res = "";
	  if (date == null) return res;
	  
	  res = DateUtils.formatDateTime(ctx, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
	  res += ", ";
	  res += DateUtils.formatDateTime(ctx, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	  
	  
		return res;
	}

	/**
	 * Same two DateUtils pieces as formatUpdatedTime in the opposite order, date first, such as
	 * "Aug 26, 3:30 PM"; a null date gives "".
	 */
	public static String formatUpdatedBottomTime(Date date, Context ctx) {
	  String res = "";
	  if (date == null) return res;
	  
	  res = DateUtils.formatDateTime(ctx, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	  res += ", ";
	  res += DateUtils.formatDateTime(ctx, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
		return res;
	}
	
	/**
	 * Returns the query string based on the query and query type
	 * 
	 * @param queryType
	 * @param airlineCode
	 * @param flightNumber
	 * @param depYear
	 * @param depMonth
	 * @param depDay
	 * @param departureAirport
	 * @param arrivalAirport
	 * @param timeOfDay
	 * @param ctx
	 * @return
	 */
	public static String getQueryString(int queryType,String airlineCode, String flightNumber, int depYear,
			int depMonth, int depDay, String departureAirport, String arrivalAirport,
			String timeOfDay, Context ctx) {

	  // Builds only the query part, beginning with "?", which getQuery later appends to a base URL
	  // and tags with metadata. queryType 0 is a flight id and date, 1 an airport pair with
	  // optional airline and hour, 2 a fixed acid=random request, 3 a flight id, date and
	  // departure airport; any other type returns "".
	  StringBuilder uriBuilder = new StringBuilder();
	  if(queryType == 0){
	    uriBuilder.append("?acid=").append(airlineCode).append(flightNumber);
	    // depdate is written as year, month and day with no separators; depMonth is 0-based, so it
	    // is incremented and zero-padded, e.g. depMonth 2 and depDay 5 append "0305" after the
	    // year.
	    uriBuilder.append("&depdate=").append(depYear);
	    if((depMonth+1)<10) uriBuilder.append("0");
	    uriBuilder.append(depMonth+1);
	    if(depDay>=10){
	      uriBuilder.append(depDay);
	    }else{
	      uriBuilder.append("0").append(depDay);
	    }
	  }else if (queryType == 1) {
	    uriBuilder.append("?depap=").append(departureAirport);
	    uriBuilder.append("&arrap=").append(arrivalAirport);
	    // A null airline code or hour simply leaves out the al= or dephr= parameter.
	    if(airlineCode != null)
	      uriBuilder.append("&al=").append(airlineCode);
	    uriBuilder.append("&depdate=").append(depYear);
	    if((depMonth+1)<10) uriBuilder.append("0");
	    uriBuilder.append(depMonth+1);
	    if(depDay>=10){
	      uriBuilder.append(depDay);
	    }else{
	      uriBuilder.append("0").append(depDay);
	    }
	    if(timeOfDay != null)
	      uriBuilder.append("&dephr=").append(timeOfDay);
	  } else if(queryType == 2) {
	    uriBuilder.append("?acid=random&simplestatus=A&numberofflights=1");
	    // Only this branch uses ctx and the database: it asks FlightViewDbHelper for an airline
	    // code and adds al= only when one comes back.
	    FlightViewDbHelper dbHelper = new FlightViewDbHelper(ctx);
	    String airlineCodeElite = dbHelper.fetchRandomAirlineCode();
	    if(airlineCodeElite != null)
	      uriBuilder.append("&al=").append(airlineCodeElite);
	  } else if (queryType == 3) {
	    uriBuilder.append("?acid=").append(airlineCode).append(flightNumber);
	    uriBuilder.append("&depdate=").append(depYear);
	    if((depMonth+1)<10) uriBuilder.append("0");
	    uriBuilder.append(depMonth+1);
	    if(depDay>=10){
	      uriBuilder.append(depDay);
	    }else{
	      uriBuilder.append("0").append(depDay);
	    }
	    // Type 3 is type 0 plus the departure airport, appended after the date.
	    uriBuilder.append("&depap=").append(departureAirport);
	  }
	  return uriBuilder.toString();
	}
  
	/**
	 * Gets the full query string for the predicate
	 * 
	 * @param ctx
	 * @param predicate
	 * @return
	 */
  public static String getQuery(Context ctx, String predicate) {
    // Same as the three-argument form with the WMP marker left off.
    return getQuery(ctx, predicate, false);
  }
	
  /**
   * Gets the full query string for the predicate
   * 
   * @param ctx
   * @param predicate
   * @param addWMP Whether to add :WMP on the end of the metadata
   * @return
   */
  public static String getQuery(Context ctx, String predicate, boolean addWMP) {
    
    String res = "";
    
    // Any predicate containing "acid=fv", in any letter case, is sent to the test_url resource
    // instead of fvxml_url.
    if (predicate.toLowerCase().contains("acid=fv")) {
      res = ctx.getString(R.string.test_url);
    } else {
      res = ctx.getString(R.string.fvxml_url);
    }
    
    res += predicate;
    
    // Add on the metadata
    StringBuilder meta = new StringBuilder();
    // The metadata is colon-separated: app version, edition string, OS release, GCM capability as
    // true/false, GPS status and network-location status, with ":WMP" added when requested.
    meta.append("?md=").append(getAppVersion(ctx));
    meta.append(":").append(getAppMDStr(ctx));
    meta.append(":").append(Build.VERSION.RELEASE);
    meta.append(":").append(isGCMCapable(ctx));
    meta.append(":").append(LocationServicesStatus.getInstance(ctx).getGPSStatusString());
    meta.append(":").append(LocationServicesStatus.getInstance(ctx).getNeworkStatusString());
    if (addWMP) {
      meta.append(":WMP");
    }
    meta.append("&");
    // String.replace swaps every "?" in the joined URL for "?md=...&", so
    // "base?acid=XY123&depdate=..." becomes "base?md=...&acid=XY123&depdate=..."; one metadata
    // block results only when the base URL and predicate together hold exactly one "?".
    res = res.replace("?", meta.toString());
    
    return res;
  }
  
	/**
	 * @param event_status
	 * @return green = 0, red = 1, gray = 2
	 */
	public static final int COLOR_GREEN = 0;
	public static final int COLOR_RED = 1;
	public static final int COLOR_GRAY = 2;
	/**
	 * The status must not be null. Exact matches are tried first, so "Landed" is green, while
	 * "Landed - Diverted" fails every equals and reaches contains("Diverted"), giving red. A
	 * status matching none of the lists, such as "Unknown", keeps the green default.
	 */
	public static int getColorFromStatus(String event_status) {
		int res = COLOR_GREEN;
		if(event_status.equals("Scheduled") || 
		   event_status.equals("Departed") ||
		   event_status.equals("In Air") ||
		   event_status.equals("Landed") ||
		   event_status.equals("Arrived") ||
		   event_status.equals("Expected")
		) {
			res = COLOR_GREEN;
		} else if(event_status.equals("Delayed") || 
				      event_status.contains("No Takeoff Info") ||
				      event_status.contains("No Recent Info") ||
              event_status.contains("Recovered") ||
              event_status.contains("Diverted") ||
              event_status.equals("Cancelled")
		) {
			res = COLOR_RED;
		} else if(event_status.equals("Past Flight") || 
		    event_status.startsWith("Unmatched")) {
			res = COLOR_GRAY;
		}
		return res;
	}
	
	/**
	 * network related functions
	 */
	public static boolean checkNetwork(Context ctx) {
    // Reports whether the currently active network is connected; no active network (a null
    // NetworkInfo) counts as offline.
    Log.d("Util", "checkNetwork(): entering");
    
    ConnectivityManager cm;
    cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    Log.d("Util", "checkNetwork(): got ConnectivityManager");
    NetworkInfo ni;
    ni = cm.getActiveNetworkInfo();
    Log.d("Util", "checkNetwork(): got NetworkInfo");
    if(ni == null) {
      Log.d("Util", "ni is null");
      return false;
    } else {
      Log.d("Util", ni.getState().toString());
    }
    return ni.isConnected();
  }
  
  /**
   * Can block for about 30 seconds: when offline and Wi-Fi is neither disabled nor disabling, it
   * asks WifiManager to reconnect up to twice, sleeping 15 s after each accepted request before
   * rechecking, so it must run off the main thread.
   */
  public static boolean checkNetworkAndReconnect(Context ctx) {
    Log.d("Util", "checkNetworkAndReconnect() - begin");
    boolean res = checkNetwork(ctx);
    if (!res) {
      Log.d("Util", "checkNetworkAndReconnect() - network inactive, attempting to re-enable");

      WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

      try {
        if (wm != null) {
          int state = wm.getWifiState();
          Log.d("Util", "checkNetworkAndReconnect() - wifi state: " + state);
          if (state != WifiManager.WIFI_STATE_DISABLED && state != WifiManager.WIFI_STATE_DISABLING) {
            boolean success = false;
            // retry takes only the values 1 and 2, and the loop stops early once a recheck after
            // the sleep finds the network connected.
            for (int retry = 1; retry < 3 && !success; retry++) {
              Log.d("Util", "checkNetworkAndReconnect() - reconnect attempt #" + retry);
              // From here res holds reconnect()'s own answer rather than checkNetwork's, so the
              // value returned is whether the last reconnect request was accepted.
              res = wm.reconnect();
              if (res) {
                Log.d("Util", "checkNetworkAndReconnect() - sleeping for 15s to let network connect");
                Thread.sleep(15000);
                success = checkNetwork(ctx);
              } else {
                Log.d("Util", "checkNetworkAndReconnect() - reconnect returned false");
              }
            }
          } else {
            Log.d("Util", "Wifi is disabled, no attempt to reconnect");
          }
        } else {
          Log.d("Util", "checkNetworkAndReconnect() - unable to get WifiManager to re-enable network");
        }
      } catch (Exception e) {
        // Any exception, including an interrupted sleep, is reported as false.
        res = false;
        Log.d("Util", "Exception attempting to reconnect to wifi network", e);
      }
    }
    Log.d("Util", "checkNetworkAndReconnect() - end:" + res);
	  return res;
	}
	
	public static String removeWhiteSpace(String s) {
    // Joins the tokens split on StringTokenizer's default delimiters (space, tab, newline,
    // carriage return, form feed), so "XY 12\t3" becomes "XY123"; null gives "".
    String res = "";
    if (s != null) {
      StringTokenizer st = new StringTokenizer(s);
      while (st.hasMoreElements()) {
        res += st.nextElement();
      }
    }
    return res;
	}
	
	/**
	 * Gets integer hash code for string.  This is to keep the same hash code for a string encase
	 * we have different notifications that use the same string for the notification id
	 * @param s
	 * @return
	 */
	public static int hashString(String s) {
    // Reads the string as a base-36 number: digits count 0-9, letters of either case 10-35, any
    // other character 0 while still shifting the total, e.g. "AB1" gives (10*36+11)*36+1 = 13357.
    // The int wraps silently on long input, but equal strings always yield equal ids, which keeps
    // repeat notifications under one id.
    int res = 0;
    if (s != null) {
      for (int i = 0; i < s.length(); i++) {
        res *= 36;
        char c = s.charAt(i);
        int val = 0;
        if( c >= '0' && c <= '9' ){
          val = c - '0';
        } else if(c >= 'a' && c <= 'z'){
          val = c - 'a' + 10;
        } else if(c >= 'A' && c <= 'Z'){
          val = c - 'A' + 10;
        }
      res += val;
      }
    }
    return res;
	}
	
	/**
	 * Logs the message and, for debuggable builds, also appends it to a log file
	 * @param tag Tag / Classname
	 * @param msg Message
	 */
	public static void log(Context context, String tag, String msg){
			
    // Every message goes to logcat at INFO level; the file copy below is written only in
    // debuggable builds.
    Log.i(tag, msg);
    
    if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {

      // /emmc is used when that path exists, otherwise the primary external storage root, so the
      // file is written to shared storage under the package name.
      String mountStr = "/emmc";
      File file2 = new File(mountStr);
      if (!file2.exists()) {
        mountStr = Environment.getExternalStorageDirectory().getPath();
      }
      
      String fileName = mountStr + "/" + context.getApplicationInfo().packageName + ".txt";
      
      BufferedWriter bw = null;
      try {
        File quotes = new File(fileName);
        if (!quotes.exists()) {
          quotes.createNewFile();
        }

        // Opened in append mode, so the file keeps growing across calls; each entry ends with "\n"
        // plus newLine(), leaving a blank line between entries.
        bw = new BufferedWriter(new FileWriter(fileName, true), 8192);
        
        Date date = new Date();
        bw.write("[" + tag + "] " + date.toLocaleString() + ": " + msg + "\n");
        bw.newLine();
        bw.flush();

      } catch (Exception e) {
        // Write errors are only reported to logcat; the close below still runs.
        Log.d("Util", "exception writing log: " + e.getMessage());
      }
      
      try {
        if (bw != null) {
          bw.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

	}
	
	/**
	 * Creates a file in the root of the SD Card from the msg passed in.
	 * 
	 * @param msg
	 */
	public static File writeLogFile(Context context, String msg) {
    
    // Returns null for non-debuggable builds, when an existing file can't be deleted, or when
    // writing fails; otherwise the file just written, holding only msg.
    File res = null;
    
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
		
	    String mountStr = "/emmc";
	    File file2 = new File(mountStr);
	    if (!file2.exists()) {
	      mountStr = Environment.getExternalStorageDirectory().getPath();
	    }
	    
	    // Uses a separate "-logcat.txt" name, so this overwrite never touches the file that log()
	    // appends to.
	    String fileName = mountStr + "/" + context.getApplicationInfo().packageName + "-logcat.txt";
	
	    BufferedWriter bw = null;
  		try {
  			File quotes = new File(fileName);
  			// Deleting first makes the file hold only this message instead of appending to older
  			// content.
  			if (quotes.exists()) {
  			  boolean deleteResult = quotes.delete();
  			  if (!deleteResult) {
  			    return null;
  			  }
  			}
  			quotes.createNewFile();
  			bw = new BufferedWriter(new FileWriter(fileName, true), 8192);
  			bw.write(msg);
  			bw.newLine();
  			bw.flush(); 		
  			res = new File(fileName);
  		} catch (Exception e) {
  		  Log.d("Util", "exception writing log: " + e.getMessage());
  		}
  		
  		try {
  		  if (bw != null) {
          bw.close();
  		  }
      } catch (Exception e) {
        e.printStackTrace();
      }
		}
		
		return res;
	}
	
	/**
	 * Gives 32 hex characters: a random UUID with its four dashes removed.
	 */
	public static String newAppDeviceInfoId() {
	  UUID uuid = UUID.randomUUID();
	  return uuid.toString().replace("-", "");
	}
	
	/**
	 * Updates the App/Device information from the PackageInfo and other OS related places.  This is done through an
	 * HTTP Service Call
	 * 
	 * @param ctx
	 * @param force
	 */
  public static void updateAppDeviceInfo(Context ctx, boolean force) {
    
    // Calls the user database service only when force is set or when the advertising id, app
    // version or OS release differs from the stored value; changed values are written to
    // preferences before the call.
    boolean needToSync = force;
    
    FVPreferences prefs = Util.readPreferences(ctx);
    
    // Advertising Id
    String id = null;
    try {
      // The advertising id lookup can block and throws when called on the main thread or when the
      // service is unavailable; any exception leaves id null and the GCM registration id is used
      // instead.
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
      id = adInfo.getId();
      Log.d("Util", "Setting advertising id from GPS to " + id);
    } catch (Exception e) {
      if (e.getMessage() != null) {
        Log.d("Util", e.getMessage());
      }
    }
    if(id == null) {
      id = GCMUtil.getRegistrationId(ctx);
      Log.d("Util", "Setting advertising id from reg id to " + id);
    }
    // mAdvertisingId is never null here because readPreferences defaults it to ""; a null id makes
    // equals false, which counts as a change.
    if (!prefs.mAdvertisingId.equals(id)) {
      needToSync = true;
      prefs.mAdvertisingId = id;
    }
    
    // App Version
    try {
      // A NameNotFoundException only prints a trace and leaves the stored version untouched, so it
      // cannot trigger a sync.
      String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
      if (!version.equals(prefs.mAppVersion)) {
        needToSync = true;
        prefs.mAppVersion = version;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    
    // OS Version
    if (!Build.VERSION.RELEASE.equals(prefs.mOsVersion)) {
      needToSync = true;
      prefs.mOsVersion = Build.VERSION.RELEASE;
    }
    
    if (needToSync) {
      
      // Write back to preferences
      Util.writePreferences(ctx, prefs);
      
      // Make service call
      Bundle info = new Bundle();

      info.putString("AdvertisingId", prefs.mAdvertisingId);
      info.putString("AppDeviceInfoId", prefs.mAppDeviceInfoId);
      
      // isFree is tested first and returns true in debuggable builds, so debug builds always
      // report the Free edition.
      if (isFree(ctx)) {
        info.putString("AppEdition", "Free");
      } else if (isElite(ctx)) {
        info.putString("AppEdition", "Elite");
      } else {
        info.putString("AppEdition", "Standard");
      }
      
      info.putString("AppVersion", prefs.mAppVersion);
      info.putString("ClientType", "A");
      // Uses isTablet, which needs both the screen-size guess and the stored istablet flag to be
      // true.
      if (isTablet(ctx)) {
        info.putString("DeviceCategory", "T");
      } else {
        info.putString("DeviceCategory", "P");
      }
      info.putString("DeviceType", android.os.Build.MODEL);
      // The GCM registration id is sent as NotificationId, separately from the advertising id that
      // may have fallen back to the same value.
      info.putString("NotificationId", GCMUtil.getRegistrationId(ctx));
      info.putString("OsVersion", prefs.mOsVersion);  
      
      // The service call is made by constructing UserDbApi with the context, a null second
      // argument, 5 and the bundle; nothing is kept from it.
      new UserDbApi(ctx, null, 5, info);
    }
  }
  
  /* --------------------------------- USER DATA SETTINGS (Preferences) ------------------------------- */
  
  static public class FVPreferences {
    /**
     * In-memory snapshot of all settings; changes reach disk only through writePreferences, and
     * two snapshots read at different times do not see each other's edits.
     */
    public static final int SORTTRIPS_ASC = 0;
    /**
     * The DESC constants set only the top bit while the ASC and sort-field constants are small
     * values, so a direction and a field never overlap in one int.
     */
    public static final int SORTTRIPS_DESC = 0x80000000;
    public static final int SORTTRIPS_ALPHA = 0;
    public static final int SORTTRIPS_CHRONO = 1;
    public static final int SORTFIDS_ASC = 0;
    public static final int SORTFIDS_DESC = 0x80000000;
    public static final int SORTFIDS_FLIGHT = 0;
    public static final int SORTFIDS_FROMTO = 1;
    public static final int SORTFIDS_SCHED = 2;
    public static final int SORTFIDS_UPDATED = 3;
    public static final int SORTFIDS_STATUS = 4;
    /**
     * Units are a boolean: false means metric and true imperial, and readPreferences defaults to
     * imperial.
     */
    public static final boolean UNITS_METRIC = false;
    public static final boolean UNITS_IMPERIAL = true;
    
    public int mSortTrips;
    public int mSortFIDS;
    public String mAppDeviceInfoId;
    public String mAdvertisingId;
    public String mAppVersion;
    public String mOsVersion;
    public String mCookie;
    public String mPasswordText;
    public String mEmail;
    public String mAlternateEmails;
    public String mFacebookEmails;
    public String mPassword;
    public String mFirst;
    public String mLast;
    public String mAirport;
    public String mAirline;
    public String mHome;
    public boolean mAllowOffers;
    public String mCreatedUtc;
    public String mUpdatedUtc;
    public int mProfileRequestIntervalMinimumSeconds;
    public int mProfileAttemptIntervalMinimumSeconds;
    public int mProfileAttemptCountMaximum;
    public int mItinAutoSyncSeconds;
    public long mProfileLastRequestTime;
    public int mProfileRequestAttempts;
    public String mWelcomeShownVersion;
    public String mForceLoginSync;
    public String mLastSynced;
    public String mBirthday;
    public String mGender;
    public boolean mPasswordDefined;
    public boolean mShowCodeshares;
    public boolean mUnits;
    public boolean mProfileConfirmed;
    public boolean mIsTablet;
  }
  
  /**
   * Each call builds a new snapshot from disk, filling unset keys with defaults. It also writes:
   * when appdeviceinfoid is missing, a new id is generated and committed at once, so the device id
   * stays stable from the first read onward.
   */
  public static FVPreferences readPreferences(Context ctx) {
    FVPreferences res = new FVPreferences();
        
    // Get settings from Shared Preferences
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    res.mSortTrips = settings.getInt("sorttrips", FVPreferences.SORTTRIPS_CHRONO);
    res.mSortFIDS = settings.getInt("sortfids", FVPreferences.SORTFIDS_SCHED);
    res.mAppDeviceInfoId = settings.getString("appdeviceinfoid", "");
    res.mCookie = settings.getString("userdbcookie", "");
    res.mPasswordText = settings.getString("passwordtext", "");
    res.mEmail = settings.getString("email", "");
    res.mAlternateEmails = settings.getString("alternateemails", "");
    res.mFacebookEmails = settings.getString("facebookemails", "");
    res.mPassword = settings.getString("password", "");
    res.mFirst = settings.getString("firstname", "");
    res.mLast = settings.getString("lastname", "");
    res.mAirport = settings.getString("airport", "");
    res.mAirline = settings.getString("airline", "");
    res.mHome = settings.getString("home", "");
    res.mAllowOffers = settings.getBoolean("allowoffers", false);
    
    // Assign a device id if needed
    if (res.mAppDeviceInfoId.equals("")) {
      // Committed here rather than waiting for writePreferences, so callers that only read still
      // persist the new id.
      res.mAppDeviceInfoId = newAppDeviceInfoId();
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("appdeviceinfoid", res.mAppDeviceInfoId);
      editor.commit();
    }
    res.mAdvertisingId = settings.getString("advertisingid", "");
    res.mAppVersion = settings.getString("appversion", "");
    res.mOsVersion = settings.getString("osversion", "");
    res.mCreatedUtc = settings.getString("createdutc", "");
    res.mUpdatedUtc = settings.getString("updatedutc", "");
    
    // Default to 60 min
    res.mProfileRequestIntervalMinimumSeconds = settings.getInt("FVUA_ProfileRequestIntervalMinimumSeconds", 3600);
    // Default to 90 seconds
    res.mProfileAttemptIntervalMinimumSeconds = settings.getInt("FVUA_ProfileAttemptIntervalMinimumSeconds", 90);
    // Default to 3 
    res.mProfileAttemptCountMaximum = settings.getInt("FVUA_ProfileAttemptCountMaximum", 3);
    
    // Default to 3 min (180 seconds)
    res.mItinAutoSyncSeconds = settings.getInt("FVItin_AutoSyncSeconds", 180);
    
    // Runtime prefs
    res.mProfileLastRequestTime = settings.getLong("profilelastrequesttime", 0);
    res.mProfileRequestAttempts = settings.getInt("profilerequestattempts", 0);
    res.mWelcomeShownVersion = settings.getString("welcomeshownversion", "");
    
    
    // Settings Fragment List
    res.mForceLoginSync = settings.getString("forceloginsync", "");
    res.mLastSynced = settings.getString("lastsynced", "");
    res.mBirthday = settings.getString("birthday", "");
    res.mGender = settings.getString("gender", "");
    res.mPasswordDefined = settings.getBoolean("passworddefined", false);
    // Settings Fragment checkboxes
    res.mShowCodeshares = settings.getBoolean("showcodeshares", true);
    // When "units" was never saved, imperial (true) is the default.
    res.mUnits = settings.getBoolean("units", FVPreferences.UNITS_IMPERIAL);
    
    // Need to double check values in Home / Profile screen, so recalculating in 
    // isProfileConfirmed
    res.mProfileConfirmed = settings.getBoolean("profileconfirmed", false);
    
    // When istablet was never saved, the screen-size guess becomes the stored default.
    res.mIsTablet = settings.getBoolean("istablet", isTabletGuess(ctx));
    
    return res;
  }
  
  /**
   * Writes every field and commits synchronously on the calling thread. It also mutates the passed
   * object: an empty device id is replaced by a new one, airport is cut to 3 characters and
   * airline to 2, e.g. "ABCD" is stored and kept as "ABC".
   */
  public static void writePreferences(Context ctx, FVPreferences prefs) {
    
    // Save updated preferences in shared preferences
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt("sorttrips", prefs.mSortTrips);
    editor.putInt("sortfids", prefs.mSortFIDS);
    
    // Guards against a snapshot not built by readPreferences, so appdeviceinfoid is never saved
    // empty.
    if (prefs.mAppDeviceInfoId == null || prefs.mAppDeviceInfoId.equals("")) {
      prefs.mAppDeviceInfoId = newAppDeviceInfoId();
    }
    editor.putString("appdeviceinfoid", prefs.mAppDeviceInfoId);
    editor.putString("advertisingid", prefs.mAdvertisingId);
    editor.putString("appversion", prefs.mAppVersion);
    editor.putString("osversion", prefs.mOsVersion);
    
    editor.putString("userdbcookie", prefs.mCookie);
    editor.putString("passwordtext", prefs.mPasswordText);
    editor.putString("email", prefs.mEmail);
    editor.putString("alternateemails", prefs.mAlternateEmails);
    editor.putString("facebookemails", prefs.mFacebookEmails);
    editor.putString("password", prefs.mPassword);
    editor.putString("firstname", prefs.mFirst);
    editor.putString("lastname", prefs.mLast);
    if (prefs.mAirport != null && prefs.mAirport.length() > 3) {
      prefs.mAirport = prefs.mAirport.substring(0, 3);
    }
    editor.putString("airport", prefs.mAirport);
    if (prefs.mAirline != null && prefs.mAirline.length() > 2) {
      prefs.mAirline = prefs.mAirline.substring(0, 2);
    }
    editor.putString("airline", prefs.mAirline);
    editor.putString("home", prefs.mHome);
    editor.putBoolean("allowoffers", prefs.mAllowOffers);
    
    editor.putString("createdutc", prefs.mCreatedUtc);
    editor.putString("updatedutc", prefs.mUpdatedUtc);
    
    editor.putInt("FVUA_ProfileRequestIntervalMinimumSeconds", prefs.mProfileRequestIntervalMinimumSeconds);
    editor.putInt("FVUA_ProfileAttemptIntervalMinimumSeconds", prefs.mProfileAttemptIntervalMinimumSeconds);
    editor.putInt("FVUA_ProfileAttemptCountMaximum", prefs.mProfileAttemptCountMaximum);
    
    editor.putInt("FVItin_AutoSyncSeconds", prefs.mItinAutoSyncSeconds);
    
    // Runtime prefs
    editor.putLong("profilelastrequesttime", prefs.mProfileLastRequestTime);
    editor.putInt("profilerequestattempts", prefs.mProfileRequestAttempts);
    editor.putString("welcomeshownversion", prefs.mWelcomeShownVersion);
    
    // Settings Fragment List
    editor.putString("forceloginsync", prefs.mForceLoginSync);
    editor.putString("lastsynced", prefs.mLastSynced);
    editor.putString("birthday", prefs.mBirthday);
    editor.putString("gender", prefs.mGender);
    editor.putBoolean("passworddefined", prefs.mPasswordDefined);
    // Settings Fragment checkboxes
    editor.putBoolean("showcodeshares", prefs.mShowCodeshares);
    editor.putBoolean("units", prefs.mUnits);
        
    editor.putBoolean("profileconfirmed", prefs.mProfileConfirmed);
    
    editor.putBoolean("istablet", prefs.mIsTablet);
    
    editor.commit();
  }
  
  /**
   * Being logged in means only that a non-empty user database cookie is stored.
   */
  public static boolean loggedIn(Context ctx) {
    FVPreferences prefs = readPreferences(ctx);
    return prefs.mCookie != null && !prefs.mCookie.equals("");
  }
  
  /**
   * Once home is non-empty, the confirmed flag is set and persisted; with an empty home the stored
   * flag is returned unchanged, and this method never clears it.
   */
  public static boolean isProfileConfirmed(Context ctx) {
    FVPreferences prefs = readPreferences(ctx);
    
    // Check for values if needed
    if (prefs.mHome != null && !prefs.mHome.equals("")) {
      prefs.mProfileConfirmed = true;
      writePreferences(ctx, prefs);
    }
    
    return prefs.mProfileConfirmed;
  }
  
  public static String getAirportDelaySummary(Context ctx) {
        
    // Returns "" when no summary has been stored.
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    String res = settings.getString("airportdelaysummary", "");
    return res;
  }
  
  public static void setAirportDelaySummary(Context ctx, String airportDelaySummary) {
    
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("airportdelaysummary", airportDelaySummary);
    editor.commit();
  }
  
  /**
   * Never returns null: with nothing stored the date is the epoch (time 0), which callers can
   * treat as never fetched.
   */
  public static Date getAirportDelayDate(Context ctx) {
        
    Date res = new Date();
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    res.setTime(settings.getLong("airportdelaydate", 0));
    return res;
  }
  
  /**
   * The date must not be null, because its millisecond value is stored.
   */
  public static void setAirportDelayDate(Context ctx, Date airportDelayDate) {
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong("airportdelaydate", airportDelayDate.getTime());
    editor.commit();
  }

  /**
   * Returns 0 when no start time has been stored.
   */
  public static long getLastStart(Context ctx) {
    long res;
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    res = settings.getLong("laststart", 0);
    return res;
  }

  public static void setLastStart(Context ctx, long lastStart) {
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong("laststart", lastStart);
    editor.commit();
    
  }
  
  /**
   * Returns "" when no airports have been stored; the string is stored as given, with no format
   * checks.
   */
  public static String getFidsAirports(Context ctx) {
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    String res = settings.getString("fidsairports", "");
    return res;
  }
  
  public static void setFidsAirports(Context ctx, String fidsAirports) {
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("fidsairports", fidsAirports);
    editor.commit();
  }
  
  /**
   * Shows at most one stored control message through ModalDialog. With both an action label and an
   * action, those become "button" and "buttonaction" and a dismiss label becomes "button2";
   * otherwise only a dismiss label, if present, becomes "button".
   */
  public static void displayControlMessages(Context ctx) {
    // Check for control messages to add
    FlightViewDbHelper dbHelper = new FlightViewDbHelper(ctx);
    
    try {   
      dbHelper.openRead();
      Message message = dbHelper.fetchMessageToShow();
      dbHelper.closeRead();
      
      if (message != null) {
        Intent i = new Intent(ctx, ModalDialog.class);
        i.putExtra("title", message.getTitle());
        i.putExtra("message", message.getContent());
        
        if (message.getActLabel() != null && !message.getActLabel().equals("") &&
            message.getAct() != null && !message.getAct().equals("")) {
          
          i.putExtra("button", message.getActLabel());
          i.putExtra("buttonaction", message.getAct());
          if (message.getDisLabel() != null && !message.getDisLabel().equals("")) {
            i.putExtra("button2", message.getDisLabel());
          }
        } else {
          if (message.getDisLabel() != null && !message.getDisLabel().equals("")) {
            i.putExtra("button", message.getDisLabel());
          }
        }
        
        ctx.startActivity(i);
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      dbHelper.closeRead();
    }
  }
  
  
  /**
   * Returns if this is the free edition
   *
   * @param ctx
   * @return
   */
  public static boolean isFree(Context ctx) {
    // Debug
    if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
    	// Debuggable builds count as free, and isElite does the same, so both are true together in
    	// those builds and callers checking isFree first pick the free branch.
    	return true;
    }
    
    // In release builds the edition is decided only by whether the package name contains "free".
    return (ctx.getPackageName().contains("free"));
  }

  /**
   * Returns if this is the elite edition
   *
   * @param ctx
   * @return
   */
  public static boolean isElite(Context ctx) {
    // Debug
    if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
        return true;
    }
    
    // In release builds, elite means only that the package name contains "elite".
    return (ctx.getPackageName().contains("elite"));
  }
  
  /**
   * Approximates the distance between two points in latitude and longitude,
   * scaling the longitude difference by the cosine of the average latitude.
   * 
   * @param lat1
   * @param long1
   * @param lat2
   * @param long2
   * 
   * @return distance in Miles
   */
  public static double calculateDistance(double lat1, double long1, double lat2,
      double long2) {

    // Flat approximation: the longitude gap is shrunk by the cosine of the mean latitude and
    // combined with the latitude gap by Pythagoras, then scaled by miles per degree; two equator
    // points one degree of longitude apart give cos(0) = 1 and 69.046767 miles.
    double deltaLat = lat1 - lat2;
    double averageLat = (lat1 + lat2) / 2;
    double deltaLong = 0;
    // Handles the 180th meridian: longitudes 179 and -179 differ by 358, so 360 - 358 = 2 degrees
    // is used instead.
    if (Math.abs(long1 - long2) > 180) {
      deltaLong = 360 - Math.abs(long1 - long2);
    } else {
      deltaLong = Math.abs(long1 - long2);
    }

    double factorLongitude = Math.cos(averageLat * Math.PI / 180);
    double epsilonLatitude = deltaLat;
    double epsilonLongitude = deltaLong * factorLongitude;

    double distanceDegreesLatitude = Math.sqrt(epsilonLatitude
        * epsilonLatitude + epsilonLongitude * epsilonLongitude);

    double milesPerDegreeLatitude = 69.046767;
    double distance = distanceDegreesLatitude * milesPerDegreeLatitude;

    return distance;
  }
	
  /**
	 * Gets the device and OS string for display, built from the OS release and
	 * the ARM version found in /proc/cpuinfo.
	 * 
   * @return looks like "Android.os2.2_armv7"
	 */
	private static String mDeviceString = null;
  /**
   * Built once and cached: "Android.os" plus the OS release, then, when /proc/cpuinfo contains
   * "armv" after lowercasing, "_" plus that word and the digits following it, such as "_armv7". If
   * the read fails, the OS part alone is cached for the life of the process.
   */
  public static String getDeviceString() {
    if (mDeviceString == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("Android.os").append(Build.VERSION.RELEASE);
      
      try {
        String aLineBuffer = "";

        // Get CPU Info
        String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
        // Create a process for the command above.
        ProcessBuilder cmd = new ProcessBuilder(args);
        // Runs cat as a separate process and reads its standard output into aLineBuffer.
        Process proc = cmd.start();
        
        InputStream istr = proc.getInputStream();
        byte[] re = new byte[1024];
        while (istr.read(re) != -1) {
          aLineBuffer += new String(re);
        }
        istr.close();

        aLineBuffer = aLineBuffer.toLowerCase();
        
        String armHeader = "armv";
        int armIndex = aLineBuffer.indexOf(armHeader);
        
        if (armIndex != -1) {
          int armIndexEnd = armIndex + armHeader.length();
          // Extends the match over every digit after "armv", so "armv7" and a hypothetical
          // two-digit version are both captured whole.
          while (aLineBuffer.charAt(armIndexEnd) >= '0' && aLineBuffer.charAt(armIndexEnd) <= '9') {
            ++armIndexEnd;
          }
          
          // We want _armv7
          sb.append("_").append(aLineBuffer.subSequence(armIndex, armIndexEnd));
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
     
      mDeviceString = sb.toString();
    }
    
    return mDeviceString;
  }
  
  /**
   * Returns true if Google Maps is available on a device
   * 
   * @return true if the MapView class is available in the ClassLoader
   */
  public static boolean hasGoogleMaps() {
    // True only when the MapView class of the maps add-on can be loaded; a missing class throws
    // ClassNotFoundException, which is caught and reported as false.
    boolean res = false;
    try {
      Class<?> cls = Class.forName("com.google.android.maps.MapView");
      if (cls != null) {
        res = true;
      }
    } catch (Exception e) {
      // Do nothing
    }
    return res;
  }
  
  /**
   * Checks on device for determining if we are displaying content at the Kindle formatting.
   * True for Amazon "K" models other than the excluded ones, and for the "sdk" emulator.
   * 
   * @return true if the device is Kindle
   */
  public static boolean isKindleForFormatting() {

    // First, check if it explicitly the simulator, for testing
    if (android.os.Build.MODEL.equals("sdk")) 
      return true;
    
    // Outside the emulator, only a manufacturer string equal to the checked one with a model
    // starting with "K" qualifies, minus the three excluded model prefixes.
    if (android.os.Build.MANUFACTURER.equals("Amazon")) {
      if (android.os.Build.MODEL.startsWith("K")) {
        // Exclude these Amazon models
        if (android.os.Build.MODEL.startsWith("KFAPW")) {
          return false;
        }
        if (android.os.Build.MODEL.startsWith("KFSAW")) {
          return false;
        }
        if (android.os.Build.MODEL.startsWith("KFTHW")) {
          return false;
        }
        return true;
      }
    }

    return false;
  }
  
  /**
   * Returns whether this is a tablet (pass through function)
   * @param ctx
   * @return
   */
  public static boolean isTablet(Context ctx) {

    // Both must agree: the screen-size guess and the stored istablet flag, which itself defaults
    // to the guess. A stored false can put a tablet-sized screen in phone mode, but a stored true
    // cannot make a phone-sized screen a tablet.
    FVPreferences prefs = readPreferences(ctx);
    
    boolean guess = isTabletGuess(ctx);
    
    if (guess) {
      guess = prefs.mIsTablet;
    }
    
    return guess;
  }
  
  
  /**
   * Guesses whether this is a tablet from the screen size configuration.
   * Large screens only count as tablets with a smallest width of at least 533dp.
   * 
   * @param ctx
   * @return
   */
  public static boolean isTabletGuess(Context ctx) {
    // Starts true, so an undefined or unlisted screen size counts as a tablet.
    boolean res = true;
    
    Configuration config = ctx.getResources().getConfiguration();
    
   switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
        // If Small, not a Tablet
        res = false;
        break;
      
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        res = false;
        break;
      
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
        // Large screens count only with a smallest width of at least 533 from APIHelper, e.g. 480
        // gives false and 600 gives true.
        if (APIHelper.getInstance().getSmallestWidth(ctx) < 533) {
          res = false;
        } else {
          res = true;
        }
        break;
      
      case Configuration.SCREENLAYOUT_SIZE_XLARGE:
        // If XLarge (10"+ screen), for sure a Tablet
        res = true;
        break;
    
    }
    
    return res;
  }

  /**
   * Ideally, we would check the smallest width. It is 600dp for a 7" tablet 7.29 x 4.09 screen
   * It should be less than 720 (9.28 x 5.22 screen), less than 10" tablet
   * 
   * @param ctx
   * @return
   */
  public static boolean isSevenInchTablet(Context ctx) {
    // Smallest width from 600 inclusive up to 720 exclusive; 600 is true, 720 is false.
    return (APIHelper.getInstance().getSmallestWidth(ctx) >= 600 && APIHelper.getInstance().getSmallestWidth(ctx) < 720);
  }
  
  public static int getOrientation(Activity act) {
    // Decided from the current pixel size rather than the configuration; a square display counts
    // as landscape.
    int res = Configuration.ORIENTATION_PORTRAIT;
  
    DisplayMetrics metrics = new DisplayMetrics();
    act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
  
    if (metrics.widthPixels >= metrics.heightPixels) {
      res = Configuration.ORIENTATION_LANDSCAPE;
    }
    
    return res;
  }
  
  /**
   * Returns whether this device is a low resolution device. This
   * will control whether we just want to display a list instead
   * of the calendar for example.
   * 
   * @param ctx
   * @return
   */
  public static boolean isLowRes(Context ctx) {
    
    boolean res = false;
    
    WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
    if (wm != null) {
      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);
      
      // Only a density of exactly 1.0 is considered, and then only 480x800 and 600x800 in either
      // orientation; every other display is not low-res.
      if (metrics.density == 1.0) {
        Log.d("Util", "isLowRes(): heightPixels=" + metrics.heightPixels + ",widthPixels=" + metrics.widthPixels);
        
        if (metrics.heightPixels == 800 && metrics.widthPixels == 480) {
          res = true;
        } else if (metrics.heightPixels == 800 && metrics.widthPixels == 600) {
          res = true;
        } else if (metrics.heightPixels == 480 && metrics.widthPixels == 800) {
          res = true;
        } else if (metrics.heightPixels == 600 && metrics.widthPixels == 800) {
          res = true;
        }
      }
    }
    
    return res;
  }
  
  public static boolean isHighResPhone(Activity act) {
    
    boolean res = false;
    
    // Only phones
    DisplayMetrics metrics = new DisplayMetrics();
    act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      // Only non-tablets qualify, and then only when both sides are at least 720 pixels, e.g.
      // 720x1280 is true and 480x800 false.
      if (!isTablet(act)) {
        Log.d("Util", "isHighResPhone(): heightPixels=" + metrics.heightPixels + ",widthPixels=" + metrics.widthPixels);
        
        if (metrics.heightPixels >= 720 && metrics.widthPixels >= 720) {
          res = true;
        }
      }
    return res;
  }
  
  public static boolean isStreak(Activity act) {
    
    boolean res = false;
    
    // True only for a tablet with density exactly 1.0 and a 480x800 display in either orientation.
    if (Util.isTablet(act)) {
      DisplayMetrics metrics = new DisplayMetrics();
      act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      
      if (metrics.density == 1.0) {
        Log.d("Util", "isLowRes(): heightPixels=" + metrics.heightPixels + ",widthPixels=" + metrics.widthPixels);
        
        if (metrics.heightPixels == 800 && metrics.widthPixels == 480) {
          res = true;
        } else if (metrics.heightPixels == 480 && metrics.widthPixels == 800) {
          res = true;
        }
      }
    }
    
    return res;
  }
  
  public static boolean isNook() {
    // Exact, case-sensitive model matches against nine strings, so each capitalization of a model
    // name has to be listed separately.
    return (android.os.Build.MODEL.equals("bn_emu_addon") ||
        android.os.Build.MODEL.equals("NookColor") ||
        android.os.Build.MODEL.equals("NOOKcolor") ||
        android.os.Build.MODEL.equals("LogicPD Zoom2") ||
        android.os.Build.MODEL.equals("BNRV200") ||
        android.os.Build.MODEL.equals("BNTV250A") ||
        android.os.Build.MODEL.equals("BNTV250") ||
        android.os.Build.MODEL.equals("BNTV400") ||
        android.os.Build.MODEL.equals("BNTV600") );
  }
  
  /**
   * Returns true if the device model is the DROID2 GLOBAL
   * @return
   */
  public static boolean isDroid2Global() {
    // Model match ignores letter case.
    return android.os.Build.MODEL.equalsIgnoreCase("DROID2 GLOBAL");
  }
  
  public static ResolveInfo getEmailInfo(Context ctx) {
    
    ResolveInfo res = null;
    
    // Resolves the default handler for ACTION_SEND with type "plain/text"; null when nothing
    // matches.
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
    emailIntent.setType("plain/text");
    res = ctx.getPackageManager().resolveActivity(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
    
    return res;
  }
  
  /**
   * Returns the resource id of the Amazon Market Key for tablets or phones.
   * 
   * @param ctx
   * @return 
   */
  public static int getAmazonId(Context ctx) {
    // Chooses the tablet or the phone key resource by isTablet alone.
    int res = 0;
    
    if (Util.isTablet(ctx)) {
      res = R.string.amazon_key_tablet;
    } else {
      res = R.string.amazon_key_phone;
    }
    
    return res;
  }
  
  public static int getDFPUrl(Context ctx, int instance) {
    int res;
    
    // Tablets with instance 1 get the second tablet resource and any other instance the first;
    // phones always get the phone resource, whatever the instance.
    if (Util.isTablet(ctx)) {
      if (instance == 1) {
        res = R.string.dfp_url_tablet2;
      } else {
        res = R.string.dfp_url_tablet;
      }
    } else {
      res = R.string.dfp_url_phone;
    }
    return res;
  }
  
  /**
   * Returns the JumpTap ad spot ID
   * 
   * @return
   */
  public static int getJumpTapAdSpotId(Context ctx, int instance) {
    int res;
    
    // Same instance rule as getDFPUrl: only a tablet with instance 1 gets the second resource.
    if (Util.isTablet(ctx)) {
      if (instance == 1) {
        res = R.string.jumptap_adspotid_tablet2;
      } else {
        res = R.string.jumptap_adspotid_tablet;
      }
    } else {
      res = R.string.jumptap_adspotid_phone;
    }
    return res;
  }
  
  public static int getJumpTapAdSpotId(Context ctx) {
    // Shorthand for instance 0, the first tablet resource or the phone resource.
    return getJumpTapAdSpotId(ctx, 0);
  }
  
  public static int getJumpTapSiteId(Context ctx, int instance) {
    int res;
    
    // Same instance rule as getDFPUrl, applied to the site id resources.
    if (Util.isTablet(ctx)) {
      if (instance == 1) {
        res = R.string.jumptap_siteid_tablet2;
      } else {
        res = R.string.jumptap_siteid_tablet;
      }
    } else {
      res = R.string.jumptap_siteid_phone;
    }
    return res;
  }
  
  public static int getJumpTapSiteId(Context ctx) {
    // Shorthand for instance 0.
    return getJumpTapSiteId(ctx, 0);
  }
  
  /**
   * Returns mediation public id
   * @param ctx
   * @param instance
   * @return
   */
  
  public static int getAdMobMediationId(Context ctx, int instance) {
    int res;
    
    // Same instance rule as getDFPUrl, applied to the mediation key resources.
    if (Util.isTablet(ctx)) {
      if (instance == 1) {
        res = R.string.admob_mediation_key2_tablet;
      } else {
        res = R.string.admob_mediation_key_tablet;
      }
    } else {
      res = R.string.admob_mediation_key_phone;
    }
    
    return res;
  }
  
  public static int getAdMobMediationId(Context ctx) {
    // Shorthand for instance 0.
    return getAdMobMediationId(ctx, 0);
  }

  public static String buildAirportString(String code, String city, String state, String country) {
    // City first, then a non-empty state, then the country unless it is "US" or "Canada", then the
    // code in parentheses; e.g. ("ABC", "Springfield", "", "France") gives "Springfield, France
    // (ABC)".
    StringBuilder sb = new StringBuilder(150);
    sb.append(city);
    if (state != null && !state.equals("")) {
      sb.append(", ").append(state);
    }
    if (country != null && !country.equals("") && !country.equals("US") && !country.equals("Canada")) {
      sb.append(", ").append(country);
    }
    
    if (code != null) {
      sb.append(" (" + code + ")");
    }
    return sb.toString();
  }
  
  /**
   * For Stats:
   *   Market - int
   *     0 = Unknown
   *     1 = Standard (Google Play)
   *     2 = Amazon
   *   
   * Retrieves market id in meta-data tag in manifest.
   * 
   * @param ctx
   * @return
   */
  public static int getMarket(Context ctx) {
    int res = MARKET_UNKNOWN;
    
    try {
      ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
      Bundle aBundle = ai.metaData;
      // Bundle.getInt returns 0 for a missing key, and a null metaData throws into the empty
      // catch; both end as MARKET_UNKNOWN.
      res = aBundle.getInt(METADATA_MARKET_ID);
    } catch (Exception e) {
    }
    
    // Any value other than 1 or 2 read from the manifest is reported as unknown.
    switch (res) {
      case MARKET_STANDARD:
      case MARKET_AMAZON:
        break;
      default:
        res = MARKET_UNKNOWN;
        break;
    }
    
    return res;
  }
  
  /**
   * We'd like to remove a drawable callback to help with unbind memory leaks. unbindDrawables()
   * seems to only work with programmatic added drawables.
   * @param activity
   * @param viewId
   */
  public static void clearDrawableCallback(Activity activity, int viewId) {
    // Detaches the drawable's callback before clearing the image, so the drawable no longer refers
    // back to the view; a null activity, missing view or empty image is skipped.
    if (activity != null) {
      ImageView bgImage = (ImageView) activity.findViewById(viewId);
      if (bgImage != null) {
        Drawable bg = bgImage.getDrawable();
        if (bg != null) {
          bg.setCallback(null);
        }
        bgImage.setImageDrawable(null);
      }
    }
  }
  
  /**
   * Checks whether the device is capable of GCM: push must not be manually
   * disabled and the GCM device check must pass.
   * 
   * @param ctx
   * @return
   */
  public static boolean isGCMCapable(Context ctx) {
    boolean res = false;
    
    // The manual push-disabled setting wins over the device check, so a disabled user always gets
    // false.
    if (GCMUtil.getPushDisabled(ctx)) {
      Log.d(TAG, "isGCMCapable() - Push is manually disabled");
    } else {
      try {
        // checkDevice throws UnsupportedOperationException on devices that can't use GCM, which
        // leaves res false.
        GCMRegistrar.checkDevice(ctx);
        Log.d(TAG, "isGCMCapable() - GCM ready - device check passed");
        res = true;
      } catch (UnsupportedOperationException e) {
        // Your device is not ready for GCM
        Log.d(TAG, "isGCMCapable() - NOT ready for GCM - device check failed");
      } 
    }
    
    return res;
  }
  
  public static boolean findRegistrationIntent(Context ctx) {
    boolean res = false;
    
    // True when at least one installed service handles the GCM REGISTER action; the first match is
    // only logged.
    Intent intent =  new Intent("com.google.android.c2dm.intent.REGISTER");
    PackageManager pm = ctx.getPackageManager();
    Log.d("Util", "findRegistrationIntent() - checking for intent services");
    List<ResolveInfo> list = pm.queryIntentServices(intent, 0);
    if (list != null && list.size() > 0) {
      Log.d("Util", "findRegistrationIntent() - found: " + list.get(0).toString());
      res = true;
    }
    return res;
  }
  
  /**
   * Builds a case insensitive regular expression matching the query at the start
   * of the text or after a whitespace, '*', '-', '/' or '('.
   * 
   * @param query
   * @return
   */
  public static Pattern getPattern(String query) {
    StringBuilder patternString = new StringBuilder();
    // query is inserted without escaping, so any regex characters in it act as regex. The optional
    // group lets a match start at the beginning or right after whitespace, *, -, / or (, e.g.
    // "ord" matches "Chicago (ORD)" and "Order" but not "Lord".
    patternString.append("^(.*[\\s*\\-/\\(])?").append(query).append(".*$");
    Pattern pattern = Pattern.compile(patternString.toString(), Pattern.CASE_INSENSITIVE);
    return pattern;
  }

  public static String getAppId(Context ctx) {
    // Edition order is free, elite, standard; debuggable builds always take the free resource
    // because isFree is true there.
    String appId = "";
    if (isFree(ctx)) {
      appId = ctx.getString(R.string.appid_free);
    } else if (isElite(ctx)) {
      appId = ctx.getString(R.string.appid_elite);
    } else {
      appId = ctx.getString(R.string.appid_standard);
    }
    return appId;
  }
  
  /**
   * Returns the app id for GCM registration
   * @param ctx
   * @return
   */
  public static String getGCMAppId(Context ctx) {
    // Same edition order as getAppId, so debuggable builds register with the free GCM app id.
    String gcmAppId = "";
    if (isFree(ctx)) {
      gcmAppId = ctx.getString(R.string.gcm_appid_free);
    } else if (isElite(ctx)) {
      gcmAppId = ctx.getString(R.string.gcm_appid_elite);
    } else {
      gcmAppId = ctx.getString(R.string.gcm_appid_standard);
    }
    return gcmAppId;
  }

  public static String getAppMDStr(Context ctx) {
    // Same edition order; this string is the second field of getQuery's metadata block.
    String appMD = "";
    if (isFree(ctx)) {
      appMD = ctx.getString(R.string.appstr_free);
    } else if (isElite(ctx)) {
      appMD = ctx.getString(R.string.appstr_elite);
    } else {
      appMD = ctx.getString(R.string.appstr_standard);
    }
    return appMD;
  }

  /**
   * MIME type isFliqInstalled uses to look for an edit handler.
   */
  public static final String FLIQ_INTENT_TYPE =
    "vnd.markspace.cursor.item/event";
  
  public static boolean isFliqInstalled(Context ctx) {
    boolean res = false;
    
    // True when any activity accepts ACTION_EDIT for FLIQ_INTENT_TYPE; the first match is only
    // logged.
    Intent intent =  new Intent(Intent.ACTION_EDIT);
    intent.setType(FLIQ_INTENT_TYPE);
    PackageManager pm = ctx.getPackageManager();
    final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
    if (list != null && list.size() > 0) {
      Log.d("Util", "isFliqInstalled() - found: " + list.get(0).toString());
      res = true;
    }
    
    return res;
  }
  
  /**
   * Gives "<acid> <from> to <to>", e.g. "XY123 ABC to DEF", taking each airport code from the main
   * endpoint and falling back to the alternate one; with neither, that side is left empty.
   * generateAlert hashes this text into the notification id.
   */
  public static String buildAlertText(Flight flight, String acid) {
    // Alert text only includes acid, From, To
    StringBuilder sb = new StringBuilder(50);
    
    // Start with acid
    sb.append(acid).append(" ");
    
    // From
    if (flight.getDeparture() != null && flight.getDeparture().getAirportCode() != null && !flight.getDeparture().getAirportCode().equals("")) {
      sb.append(flight.getDeparture().getAirportCode());
    } else if (flight.getAlternateDeparture() != null && flight.getAlternateDeparture().getAirportCode() != null && !flight.getAlternateDeparture().getAirportCode().equals("")) {
      sb.append(flight.getAlternateDeparture().getAirportCode());
    }
    sb.append(" to ");
    
    // To
    if (flight.getArrival() != null && flight.getArrival().getAirportCode() != null && !flight.getArrival().getAirportCode().equals("")) {
      sb.append(flight.getArrival().getAirportCode());
    } else if (flight.getAlternateArrival() != null && flight.getAlternateArrival().getAirportCode() != null && !flight.getAlternateArrival().getAirportCode().equals("")) {
      sb.append(flight.getAlternateArrival().getAirportCode());
    }
    
    return sb.toString();
  }
  
  /**
   * Returns true if the OS has been upgraded from below API level 8 to API level 8 or higher.
   * Stores the current OS level in the app preferences.
   * @return
   */
  public static boolean isOSUpgradedToPush(Context ctx) {
    
    // AppPreferences gives -1 when nothing is stored, so the first call only records the level and
    // returns false. Afterwards it is true exactly when the stored level was below 8 and the
    // current one is 8 or more; the new level is stored first, so e.g. stored 7 and running 10
    // gives true once, then false.
    boolean res = false;
    
    int osLevel = android.os.Build.VERSION.SDK_INT;
    int prefsVersion = AppPreferences.getOSVersion(ctx);
    
    // The level is rewritten only when it differs from the stored one or none is stored.
    if (prefsVersion == -1 || osLevel != prefsVersion) {
      AppPreferences.setOSVersion(ctx, osLevel);
    }
      
    if (osLevel >= 8 && prefsVersion != -1 && prefsVersion < 8) {
      res = true;
    }
    
    return res;
  }
  
  /* --------------------------------------------------------------------------- */
  /* ----------------------------- ALERT METHODS ------------------------------- */
  /* --------------------------------------------------------------------------- */
  
  /**
   * For tracking a single flight.  Generates the alerts in the background when the data is refreshed
   * 
   * @param rowId Used to update the local database with new compare times when they happen
   * @param oldUtilFlight Old flight information to compare to
   * @param newFlight New flight information from the refresh
   * @param context Used in generating alert
   */
  public static void generateAlerts(long rowId, UtilFlight oldUtilFlight, Flight newFlight, Context context) {
    // Up to three notifications per refresh, all gated on the stored alert flag being "1": a
    // status change, a departure terminal-gate change before departure, and a departure time that
    // has slipped past a threshold.
    if (oldUtilFlight != null && newFlight != null) {
      // Only generate alerts when alerts are enabled for this flight
      String alert = oldUtilFlight.mAlert;
      if (alert != null && alert.equals("1")) {
        // The bundle carries the refreshed flight's fields into the screen the notification opens.
        UtilFlight newUtilFlight = new UtilFlight(context, newFlight);
        
        // Context to be used for any activity opens
        Bundle bundle = newUtilFlight.populateBundle(new Bundle());
        
        /* --- ACID --- */
        String newAcid = newFlight.getAirlineCode() + newFlight.getFlightNumber();
        String oldAcid = oldUtilFlight.mAirline + oldUtilFlight.mFlightNumber;
        log(context, "Util", "newAcid = "+newAcid+", oldAcid = "+oldAcid);
        
        /* --- FLIGHT STATUS --- */
        String newFlightStatus = newFlight.getFlightStatus();
        String newValue = newFlightStatus;
        String oldValue = oldUtilFlight.mFlightStatus;
        log(context, "Util", "newValue = "+newValue+", oldValue = "+oldValue);
        // Status alerts skip empty, "Unknown" and the no-takeoff-info status, skip a move from
        // "Unknown" to "Cancelled", and fire only on an actual change; the stored status must be
        // non-null because equals is called on it.
        if (newValue != null && !newValue.equals("") && !newValue.equals("Unknown") && !newValue.equals("No Takeoff Info - Call Airline") && 
            !(oldValue.equals("Unknown") && newValue.equals("Cancelled")) && !newValue.equals(oldValue)) {

          StringBuilder sb = new StringBuilder();
          String acid = newFlight.getAirlineCode() + newFlight.getFlightNumber();
          
          sb.append("Flight Status is now ").append(newValue);
          
          try {
            generateAlert(context, rowId, buildAlertText(newFlight, acid), sb.toString(), bundle, false);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        
        /* --- Departure Terminal-Gate --- */
        newValue = newFlight.getDeparture() != null ? newFlight.getDeparture().getTerminalGate() : null;
        oldValue = oldUtilFlight.mDepartTermGate;
        // Gate changes count only before departure: statuses meaning the flight has left or
        // arrived suppress this alert, and an empty new gate never alerts.
        if (newValue != null && !newValue.equals("") && newFlightStatus != null &&
            !newFlightStatus.equals("Departed") && !newFlightStatus.equals("In Air") &&
            !newFlightStatus.equals("Landed") && !newFlightStatus.equals("Arrived") &&
            !newFlightStatus.equals("Landed - Recovered") && !newFlightStatus.equals("Arrived - Recovered")) {
           if (!newValue.equals(oldValue)) {
             StringBuilder sb = new StringBuilder();
             String acid = newFlight.getAirlineCode() + newFlight.getFlightNumber();
             sb.append("Departure Term-Gate is now ").append(newValue);
            
             try {
               generateAlert(context, rowId, buildAlertText(newFlight, acid), sb.toString(), bundle, false);
             } catch (Exception e) {
              e.printStackTrace();
             }
          }
        }
        
        /* --- Departure Time --- */
        DateTime newDateTime = newFlight.getDeparture() != null ? newFlight.getDeparture().getDateTime(2, 0) : null;
        // The new time comes from getDateTime(2, 0) on the departure; without one, no time alert
        // is considered.
        if (newDateTime != null) {
          Date newDate = newDateTime.getLocalDate();
          int newHour = newDate.getHours();
          int newMinute = newDate.getMinutes();
          
          String ampm = "AM";
          
          // Hand-built 12-hour clock: hour 0 becomes 12 AM, 12 stays 12 PM, 13-23 lose 12 and
          // become PM, and minutes are zero-padded, e.g. 14:05 gives "2:05 PM".
          if (newHour == 0) {
            newHour = 12;
          } else if (newHour >= 12) {
            if (newHour != 12) {
              newHour -= 12;
            }
            ampm = "PM";
          }
          newValue = Integer.toString(newHour) + ":";
          if (newMinute < 10) {
            newValue += "0";
          }
          newValue += Integer.toString(newMinute) + " " + ampm;
          
          // The getDateTime(1, 0) value is the baseline for the first time alert, before any alert
          // time has been saved.
          Date schedDate = newFlight.getDeparture().getDateTime(1, 0).getLocalDate();
          
          // departalertcompare holds the time saved by the last departure-time alert in
          // DATECOMPAREFORMAT; empty or unparsable text is treated as no previous alert.
          String oldEstimatedString = oldUtilFlight.mDepartAlertCompare;
          Date oldEstimatedDate = null;
          if (oldEstimatedString != null && !oldEstimatedString.equals("")) {
            try {
              oldEstimatedDate = Flight.DATECOMPAREFORMAT.parse(oldEstimatedString);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          
          // Before any alert the new time must exceed schedDate by more than FLIGHT_DELAY_INITIAL;
          // after one it must exceed the saved alert time by more than FLIGHT_DELAY_NEXT, so an
          // estimate that moves earlier or only slightly later stays silent. Departed and arrived
          // statuses again suppress the alert.
          if (newValue != null && !newValue.equals("") && 
              (( oldEstimatedDate == null && newDate.getTime() - schedDate.getTime() > FLIGHT_DELAY_INITIAL ) ||
              (  oldEstimatedDate != null && newDate.getTime() - oldEstimatedDate.getTime() > FLIGHT_DELAY_NEXT )) &&
              newFlightStatus != null && !newFlightStatus.equals("Departed") && !newFlightStatus.equals("In Air") &&
              !newFlightStatus.equals("Landed") && !newFlightStatus.equals("Arrived") &&
              !newFlightStatus.equals("Landed - Recovered") && !newFlightStatus.equals("Arrived - Recovered") &&
              !newValue.equals(oldValue)) {
            

            // --- Update local DB with new alert times, so we don't keep alerting ---
            ContentValues content = new ContentValues();
            content.put("_id", rowId);
            // Saving the new time before notifying makes it the baseline for the next refresh; if
            // the update fails, the next refresh compares against the old baseline and can repeat
            // the alert.
            content.put("departalertcompare", Flight.DATECOMPAREFORMAT.format(newDate));
            
            try {
              FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
              dbHelper.open();
              dbHelper.updateFlight(content, null);
              dbHelper.close();
            } catch (Exception e) {
              e.printStackTrace();
            }
            
            // --- Generate Alert ---
            StringBuilder sb = new StringBuilder();
            String acid = newFlight.getAirlineCode() + newFlight.getFlightNumber();
            sb.append("New Departure Time is ").append(newValue);
            
            try {
              generateAlert(context, rowId, buildAlertText(newFlight, acid), sb.toString(), bundle, false);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      } // if alerts are enabled for this flight
    } // if both flights are available
  }
  
  /**
   * Generates an alert.  Build user friendly title within the first call into this method.  
   * This method just sets up the content text as provided since it will be used for multiple
   * alerts things.
   * 
   * @param context
   * @param rowId
   * @param firstLine
   * @param secondLine
   * @param bundle
   * @param requery
   */
  public static void generateAlert(Context context, long rowId, String firstLine, String secondLine, Bundle bundle, boolean requery) {


    // Goes through log(), so in debuggable builds every alert is also appended to the log file.
    log(context, "Util", "Generating alert for flight " + firstLine);
    
    // The id depends only on the title text, so alerts for the same "acid from to" text share one
    // id and the newest replaces the previous one.
    int notificationId = hashString(firstLine);
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

    // clear out any other existing alerts
    notificationManager.cancel(notificationId);

    Class<?> alertClass = null;
    // A "Diagnostic" title, in any case, opens TrackFlight and every other alert SingleFlight, but
    // tablet versions override both with FlightViewTabletActivity.
    if (firstLine.equalsIgnoreCase("Diagnostic")) {
      alertClass = TrackFlight.class;
    } else {
      alertClass = SingleFlight.class;
    }
    
    boolean isTabletVersion = isTabletVersion(context);
    if (isTabletVersion) {
      alertClass = FlightViewTabletActivity.class;
    }
    
    Intent notificationIntent = new Intent(context, alertClass);
    notificationIntent.putExtra("_id", rowId);
    notificationIntent.putExtra("alert_received", "true");
    notificationIntent.putExtra("notification_id", notificationId);
    if (requery) {
      notificationIntent.putExtra("requery", true);
    }
    
    // Include all the parameters
    if(bundle != null){
      notificationIntent.putExtras(bundle);
    }
    
    // On tablets an existing activity instance is reused and the activities above it are cleared.
    if (isTabletVersion) {
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    
    notificationIntent.setAction("com.belnovia.SHOWFLIGHT");
    // The request code is the notification id and FLAG_CANCEL_CURRENT replaces any earlier
    // PendingIntent with that code, so a tap always delivers the latest extras.
    PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    Log.d("generateAlert", "action=" + notificationIntent.getAction() + ", notificationId=" + notificationId);
    
 //  ---------------- Notification Vibrate Pattern -----------------
    long[] vibrate = {0,500,500,500,500,500};
// ---------------------------------------------------------
    
    NotificationCompat.Builder builder =  new NotificationCompat.Builder(context)
    .setSmallIcon(R.drawable.icon_notification)
    .setContentTitle("FlightView " + firstLine)
    .setContentText(secondLine)
    .setContentIntent(contentIntent).setDefaults(NotificationCompat.DEFAULT_SOUND)
    .setVibrate(vibrate)
    .setLights(-33024, 300, 1000);

    // Sound comes from the defaults while vibration and lights are set explicitly; the vibrate
    // array alternates off and on durations in milliseconds.
    notificationManager.notify(notificationId, builder.build());
    
  }
  
  /**
   * Clears the web view cache when no WebViewDatabase is available
   * @param ctx
   */
  public static void clearWebViewCache (Context ctx, android.webkit.WebView view) {
    
    // The cache is cleared only when no WebViewDatabase instance is returned; otherwise the view
    // is left alone.
    WebViewDatabase webViewDB = WebViewDatabase.getInstance(ctx);
    if (webViewDB == null) {
      view.clearCache(true);
    }
  }
  

  /**
   *  returns true if it is a tablet and not a low res tablet
   *  
   * @param ctx
   * @return
   */
  public static boolean isTabletVersion(Context ctx) {
    // True only for a tablet (per isTablet) that isLowRes does not flag.
    boolean res = false;
    
    if (Util.isTablet(ctx)) {
    if (!Util.isLowRes(ctx)) {
      res = true;
    }
  }
     
    return res;
  }

  /**
   * New Timer for Itin Sync
   * 
   * @param ctx
   * @param task
   * @param caller
   * @return
   */
  public static Timer createSyncTimer(Context ctx, TimerTask task, String caller) {
    // The first run is measured from the last sync time SyncManager reports, or from now when
    // there is none.
    Date d = SyncManager.getLastSyncCalled();
    if (d == null) {
      d = new Date();
      Log.d(caller, "SYNC: Creating sync timer starting at current time: " + d);
    } else {
      Log.d(caller, "SYNC: Creating sync timer starting at last sync time: " + d);
    }
    
    // Default interval 180000 ms (3 minutes) for users without a cookie; a non-empty cookie
    // switches to the stored setting, which also defaults to 180 seconds.
    long millis = 180000;
    FVPreferences prefs = Util.readPreferences(ctx);
    // Logged-in users use their configured sync interval
    if (prefs.mCookie != null && !prefs.mCookie.equals("")) {
      // Seconds are converted with int arithmetic before widening to long.
      millis = prefs.mItinAutoSyncSeconds * 1000;
    }
    
    return createRefreshTimer(task, d, millis);
  }
  
  /**
   * Creates refresh timer that will start every 5 minutes and repeats
   * with the passed in update time
   * 
   * @param task
   * @param lastUpdate
   * @return
   */
  public static Timer createRefreshTimer(TimerTask task, Date lastUpdate) {
    // Uses DEFAULT_REFRESH_INTERVAL, 300000 ms, as both the offset of the first run and the
    // period.
    return createRefreshTimer(task, lastUpdate, DEFAULT_REFRESH_INTERVAL);
  }
  
  /**
   * Creates a timer for a refresh that will starts the next
   * cycle of refresh based on the last update.  If
   * there was no last update, we'll start the next cycle a refresh
   * cycle from *now*
   * 
   * @param task to be called at starting time and on interval
   * @param lastUpdate If you have a last updated value, set it here
   * @param millis Set the milliseconds you wish to refresh
   * @return
   */
  public static Timer createRefreshTimer(TimerTask task, Date lastUpdate, long millis) {
    Log.i("Util", "createRefreshTimer() - begin");
    Timer res = new Timer(); 
    // The first run is one interval after lastUpdate when one is given, otherwise one interval
    // from now; e.g. lastUpdate two minutes ago with 300000 ms fires first three minutes from now.
    Date d = new Date(System.currentTimeMillis() + millis);
    
    if (lastUpdate != null && lastUpdate.getTime() >= 0) {
      d = new Date(lastUpdate.getTime() + millis);
      Log.d("Util", "createTimer() - next refresh set based on last update time");
    }
 
    // A negative first time is replaced by one interval from now.
    if (d.getTime() < 0) {
      d = new Date(System.currentTimeMillis() + millis);
      Log.d("Util", "createTimer() - next refresh set 5 min in future");
    }
    
    // A first time already in the past makes the Timer run the task at once, then every millis;
    // each call starts a new Timer thread that runs until the caller cancels it.
    res.schedule(task, d, millis);
    Log.d("Util", "createTimer() - first refresh @: " + d);
    
    Log.i("Util", "createRefreshTimer() - end");
    return res;
  } 
  
  /**
   * Builds a String based on  existence of codeshare or regional carrier
   * @param  context
   * @param  flight
   * @return 	regCarCodeShareString
   */
  public static String buildRegionalCarrierCodeShareString(Context context, UtilFlight flight){
    // A codeshare needs both its airline and flight number; a regional carrier needs only its
    // airline code.
    boolean hasCodeShare = flight.mCodeShareAirline != null && flight.mCodeShareFlightNumber != null;
    boolean hasRegionalCarrier = flight.mRegionalCarrierAirlineCode != null;
    StringBuilder sb = new StringBuilder();
    FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);  
    try {
      dbHelper.open();
      // Three forms: "Operated as <name> <number> by <label>" with both, "Operated by <name>
      // <number>" with only a codeshare, "Operated by <label>" with only a regional carrier.
      if(hasCodeShare && hasRegionalCarrier){
        sb.append("Operated as ").append(dbHelper.fetchAirlineName(flight.mCodeShareAirline)).append(" ").
        append(flight.mCodeShareFlightNumber).append(" by ").append(dbHelper.fetchAirlineLabel(flight.mRegionalCarrierAirlineCode));
      }else if(hasCodeShare){
        sb.append("Operated by ").append(dbHelper.fetchAirlineName(flight.mCodeShareAirline)).append(" ").
        append(flight.mCodeShareFlightNumber);
      }else if(hasRegionalCarrier){
        sb.append("Operated by ").append(dbHelper.fetchAirlineLabel(flight.mRegionalCarrierAirlineCode));
      }
    } catch (SQLException e) {
      Log.e("Util", "Exception building codeshare/regionalcarrier string", e);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
    
    String res = sb.toString();
    
    // Returns null rather than "" when nothing was built, including after a database error.
    if (res == null || res.equals("")) {
      res = null;
    }
    
    return res;
  }

  
  /**
   * Creates a WebView for DFP ads, with a chrome client that is given the
   * layout so it can react to size changes.
   * 
   * @param context
   * @param layout
   * @param params
   * @return
   */
  public static android.webkit.WebView getDFPWebView(Context context, 
      ViewGroup layout, 
      RelativeLayout.LayoutParams params) {
    
    // Creates a WebView that fills the given layout parameters with no padding and scrollbars
    // drawn over its content.
    android.webkit.WebView res = new android.webkit.WebView(context);
    
    res.setLayoutParams(params);
    res.setPadding(0, 0, 0, 0);
    res.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    
    // JavaScript may run and open windows automatically, and multiple windows are supported, so
    // pop-ups reach the chrome client.
    res.getSettings().setJavaScriptEnabled(true);
    res.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    res.getSettings().setSupportMultipleWindows(true);
    
    // Chrome client gets the layout so it can react to size changes
    FVWebChromeClient chromeClient  = 
        new FVWebChromeClient(context, layout);
    // The chrome client receives the containing layout so it can react to size changes.
    res.setWebChromeClient(chromeClient);
      
    
    FVWebViewClient fvViewClient = new FVWebViewClient();
    res.setWebViewClient(fvViewClient);
    
    return res;
  }
  
  /**
   * Display's a simple users focused information or error dialog
   * 
   * @param activity
   * @param title
   * @param message
   */
  public static void showInfoErrorDialog(final Activity activity, String title, String message) {
    // Same dialog with the activity left running after OK.
    showInfoErrorDialog(activity, title, message, false);
  }
  
  /**
   * Display's a simple users focused information or error dialog
   * 
   * @param activity
   * @param title
   * @param message
   * @param finishActivity whether to finish the activity when OK is pressed
   */
  public static void showInfoErrorDialog(final Activity activity, String title, String message, final boolean finishActivity) {

      // Needs the dialog_info_error layout with titlebar and textMessage views; a missing view
      // just leaves that text unset, and a null inflated layout shows nothing at all.
      View dialoglayout = activity.getLayoutInflater().inflate(R.layout.dialog_info_error, null);
      if (dialoglayout != null) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView titleView = (TextView) dialoglayout.findViewById(R.id.titlebar);
        TextView messageView = (TextView) dialoglayout.findViewById(R.id.textMessage);
        if (titleView != null) {
          titleView.setText(title);
        }
        if (messageView != null) {
          messageView.setText(message);
        }
        builder.setView(dialoglayout);

        builder.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              // finishActivity is final so the click listener can read it after this method
              // returns.
              if (finishActivity) {
                activity.finish();
              }
            }
          });

          builder.show();
        }

  }
  
  /**
   * This is used to check if a flight has past.
   * 
   * @param flightCompareUtc
   * @param validTime
   * @return
   */
  public static boolean isFlightPastTime(String flightCompareUtc,
      long validTime) {
    // True when the parsed compare time plus validTime, in milliseconds, is at or before the
    // shifted current time; null or unparsable text gives false, and validTime 0 counts any
    // compare time up to that moment as past.
    boolean res = false;   
    Date now = new Date();
          
    // Calculate UTC for timezone and other offsets
    Calendar c = Calendar.getInstance();
        
    TimeZone z = c.getTimeZone();
    int offset = z.getRawOffset();
        
    // The current time is shifted by the zone's raw offset plus its DST amount while DST is in
    // effect, and the compare strings are measured against this shifted value. For a zone with a
    // -5 h raw offset and 1 h of DST in effect, the shift is now + 4 h.
    Date utcFromDate = new Date(now.getTime() - (offset + (z.inDaylightTime(now) ? z.getDSTSavings() : 0)));
    try {
      // Parsing uses Flight.DATECOMPAREFORMAT, the same format generateAlerts writes into
      // departalertcompare.
      Date compareDate = Flight.DATECOMPAREFORMAT.parse(flightCompareUtc);
      
      if (compareDate.getTime() + validTime <= utcFromDate.getTime()) {
        res = true;
      }
    } catch (Exception e) {
      // Just set at false if we can't process the times
    }
    
    return res;
  }
  
  /**
   * Checks if at least one flight is current in a trip
   * 
   * @param childList
   * @return
   */
  public static boolean isCurrentTrip(ArrayList<HashMap<String, String>> childList) {
    // True as soon as any flight is current: a finished flight counts until one hour after its
    // arrival compare time, any other flight once its departure compare time is within six hours
    // ahead or already passed. An empty list gives false.
    boolean res = false;
    
    String LOG_TAG = "Home";
    
    for (HashMap<String, String> hm : childList) {
      
      String status = hm.get("status");
      String acid = hm.get("airline") + hm.get("flightnumber");
      Date now = new Date();
      
      // Calculate UTC for timezone and other offsets
      Calendar c = Calendar.getInstance();
        
      TimeZone z = c.getTimeZone();
      int offset = z.getRawOffset();

      // Same shifted "now" as in isFlightPastTime, recomputed for each flight.
      Date utcFromDate = new Date(now.getTime() - (offset + (z.inDaylightTime(now) ? z.getDSTSavings() : 0)));
      
      // A null status skips this branch and is judged by departure time.
      if (status != null && TERMINATED_STATUS.contains(status)) {
        // Only want to include if arrive + 60 min hasn't happened yet.
        String arriveCompareUtcString = hm.get("arrivecompareutc");
        
        if (doesFlightArriveIn60(utcFromDate, arriveCompareUtcString)) {
          res = true;
          Log.d(LOG_TAG, "isCurrentTrip()=="+res+", id=" + acid + ", terminated, status="+status+",arriveTime="+arriveCompareUtcString);
          break;
        } else {
          Log.d(LOG_TAG, "isCurrentTrip()==false, id=" + acid + ", status="+status+",arriveTime="+arriveCompareUtcString);
          continue;
        }
        
      } else {
        // Only want to include if depart - 6 hours hasn't happened yet.
        String departCompareUtcString = hm.get("departcompareutc");
        
        try {
          Date departCompareUtc = Flight.DATECOMPAREFORMAT.parse(departCompareUtcString);
          
          // Six hours is 21600000 ms, so a departure 5 hours ahead makes the trip current and one
          // 7 hours ahead does not; an unparsable departure just moves on to the next flight.
          if (departCompareUtc.getTime() <= utcFromDate.getTime() + (1000L * 60 * 60 * 6)) {
            res = true;
            Log.d(LOG_TAG, "isCurrentTrip()=="+res+", id=" + acid + ", not terminated, status="+status+",departTime="+departCompareUtc);
            break;
          } else {
            Log.d(LOG_TAG, "isCurrentTrip()==false, id=" + acid + ", status="+status+",departTime="+departCompareUtc);
            continue;
          }
        } catch (Exception e) {
          // Just set at false if we can't process the times
        }
      }
    }
    
    return res;
  }
  
  /**
   * True while the shifted now is no later than arrival plus one hour (3600000 ms), e.g. an
   * arrival 30 minutes ago is true and 90 minutes ago false; null or unparsable text gives false.
   */
  public static boolean doesFlightArriveIn60(Date utcFromDate, String arriveCompareUtcString) {
    // Parse the times, if they fail, the flight is not counted as arriving
    try {
      Date arriveCompareUtc = Flight.DATECOMPAREFORMAT.parse(arriveCompareUtcString);
      if (utcFromDate.getTime() <= arriveCompareUtc.getTime() + (1000L * 60 * 60)) {
        return true;
      } else {
        return false;
      } 
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Checks if at least one flight is future in a trip
   * 
   * @param childList
   * @return
   */
  public static boolean isFutureTrip(ArrayList<HashMap<String, String>> childList) {
    // True when any departure lies more than six hours past the shifted now; flights with missing
    // or unparsable times are logged and skipped. One trip can be both current and future, such as
    // one leg 2 hours out and another 10 hours out.
    boolean res = false;
    
    String LOG_TAG = "Home";
    
    for (HashMap<String, String> hm : childList) {
      
      try {
      
        Date now = new Date();
        
        // Calculate UTC for timezone and other offsets
        Calendar c = Calendar.getInstance();
          
        TimeZone z = c.getTimeZone();
        int offset = z.getRawOffset();
  
        Date utcFromDate = new Date(now.getTime() - (offset + (z.inDaylightTime(now) ? z.getDSTSavings() : 0)));
        String acid = hm.get("airline") + hm.get("flightnumber");
        
          // Only want to include if depart - 6 is past NOW
          String departCompareUtcString = hm.get("departcompareutc");
          
  
          Date departCompareUtc = Flight.DATECOMPAREFORMAT.parse(departCompareUtcString);
            
          // Strictly more than six hours, so a departure exactly six hours ahead counts for
          // isCurrentTrip and not here.
          if (departCompareUtc.getTime() > utcFromDate.getTime() + (1000L * 60 * 60 * 6)) {
            res = true;
            Log.d(LOG_TAG, "isFutureTrip()=="+res+", id=" + acid + ",departTime="+departCompareUtc);
            break;
          } else {
            Log.d(LOG_TAG, "isFutureTrip()==false, id=" + acid + ", departTime="+departCompareUtc);
            continue;
          }
      
      } catch (Exception e) {
        // Log and skip flights whose times can't be processed
        Log.e(LOG_TAG, "Exception calculating isFutureTrip()", e);
      }
    }
    
    return res;
  }
  
  /* ----------------------- Login from Home Screen ---------------------- */

  public static boolean isLoginFromHome(Context ctx) {

    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);

    // Defaults to false when the flag has never been stored.
    return settings.getBoolean("loginFromHome", false);

  }

  /**
   * Used to specify whether the login was attempted from the home screen so the
   * login can be returned to home when successfully logged in.
   * 
   * @param ctx
   * @param fromHome
   */
  public static void loginFromHome(Context ctx, boolean fromHome) {

    // The flag persists until set again, so every later login reads the same value.
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("loginFromHome", fromHome);
    editor.commit();

  }
  
  public static Bundle createHomeBundle(String home) {

    // Any two-character value is taken as a US state, e.g. "MA" gives HomeCountry US and HomeState
    // MA; the three named places map to CA, PR and GB, everything else to XX with OtherLocation
    // true. A null home throws.
    Bundle params = new Bundle();
    params.putString("_Home", home);

    // Translate home into country, state and other location values
    if (home.length() == 2) {
      // US State
      params.putString("HomeCountry", "US");
      params.putString("HomeState", home);
      params.putString("OtherLocation", "false");
    } else if (home.equals("Canada")) {
      params.putString("HomeCountry", "CA");
      params.putString("HomeState", "");
      params.putString("OtherLocation", "false");
    } else if (home.equals("Puerto Rico")) {
      params.putString("HomeCountry", "PR");
      params.putString("HomeState", "");
      params.putString("OtherLocation", "false");
    } else if (home.equals("United Kingdom")) {
      params.putString("HomeCountry", "GB");
      params.putString("HomeState", "");
      params.putString("OtherLocation", "true");
    } else {
      // Other
      params.putString("HomeCountry", "XX");
      params.putString("HomeState", "");
      params.putString("OtherLocation", "true");
    }
    
    return params;
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------- Unit Conversions --------------------------- */
  /* ---------------------------------------------------------------------- */

  
  public static String weatherStringUnits(String tempString, Context context) {
    // Expects "a / b" such as "20°C / 68°F" and swaps the halves so the preferred unit comes
    // first; imperial turns that into "68°F / 20°C", and text already in order is returned
    // unchanged. Input that needs a swap must contain " / ", since the second element is read.
    String[] temps = tempString.split(" / ");
    
    FVPreferences prefs = Util.readPreferences(context);
    
    if (prefs.mUnits == FVPreferences.UNITS_IMPERIAL) {
      if (temps[0].endsWith("C")) {
        tempString = temps[1] + " / " + temps[0];
      }
    } else {
      if (temps[0].endsWith("F")) {
        tempString = temps[1] + " / " + temps[0];
      }
    }
    
    return tempString;
  }
  
  public static String weatherSingleStringUnits(String tempString, Context context) {
    // Splits at the degree sign, so "20°C" gives "20" and "C". Imperial: 20 * 1.8 = 36, + 32 = 68,
    // "68°F". Metric: (68 - 32) / 1.8 = 20, "20°C". The number must be an integer, and the int
    // casts truncate toward zero, e.g. "-5°F" gives -37 / 1.8 = -20.55, shown as "-20°C".
    String[] temps = tempString.split("°");
    
    FVPreferences prefs = Util.readPreferences(context);
    
    if (prefs.mUnits == FVPreferences.UNITS_IMPERIAL) {
      if (temps[1].endsWith("C")) {
        int tint = Integer.parseInt(temps[0]);
        // The multiply is truncated before 32 is added, so fractional results lose up to one
        // degree.
        tint = (int)((float)tint * 1.8);
        tint += 32;
        tempString = Integer.toString(tint) + "°F";
      }
    } else {
      if (temps[1].endsWith("F")) {
        int tint = Integer.parseInt(temps[0]);
        tint -= 32;
        tint = (int)((float)tint / 1.8);
        tempString = Integer.toString(tint) + "°C";
      }
    }
    
    return tempString;
  }

  /**
   * Takes "<number> meters" or "<number> feet", commas allowed in the number. Imperial: "10,000
   * meters" * 3.28084 = 32808.4, truncated and regrouped as "32,808 feet"; metric: "1,000 feet" /
   * 3.28084 = 304.8, shown as "304 meters". Anything else passes through.
   */
  public static String altitudeStringUnits(String altitudeString, Context context) {
    FVPreferences prefs = Util.readPreferences(context);
    
    if (prefs.mUnits == FVPreferences.UNITS_IMPERIAL) {
      if (altitudeString.contains(" meters")) {
        String[] unitsStrings = altitudeString.split(" ");
        unitsStrings[0] = unitsStrings[0].replace(",", "");
        int tint = Integer.parseInt(unitsStrings[0]);
        tint = (int)((float)tint * 3.28084);
        DecimalFormat form = new DecimalFormat("###,###");
        
        altitudeString = form.format(tint) + " feet";
      }
    } else {
      if (altitudeString.contains(" feet")) {
        String[] unitsStrings = altitudeString.split(" ");
        unitsStrings[0] = unitsStrings[0].replace(",", "");
        int tint = Integer.parseInt(unitsStrings[0]);
        tint = (int)((float)tint / 3.28084);
        DecimalFormat form = new DecimalFormat("###,###");
        
        altitudeString = form.format(tint) + " meters";
      }
    }
    
    return altitudeString;
  }
  
  /**
   * Number first, then the unit; e.g. "500 kph" * 0.621371 = 310.69, shown as "310 mph", and "100
   * mph" / 0.621371 = 160.93, shown as "160 kph". Results are truncated and comma-grouped.
   */
  public static String speedStringUnits(String speedString, Context context) {
    FVPreferences prefs = Util.readPreferences(context);
    
    if (prefs.mUnits == FVPreferences.UNITS_IMPERIAL) {
      if (speedString.contains(" kph")) {
        String[] unitsStrings = speedString.split(" ");
        unitsStrings[0] = unitsStrings[0].replace(",", "");
        int tint = Integer.parseInt(unitsStrings[0]);
        tint = (int)((float)tint * 0.621371);
        DecimalFormat form = new DecimalFormat("###,###");
        
        speedString = form.format(tint) + " mph";
      }
    } else {
      if (speedString.contains(" mph")) {
        String[] unitsStrings = speedString.split(" ");
        unitsStrings[0] = unitsStrings[0].replace(",", "");
        int tint = Integer.parseInt(unitsStrings[0]);
        tint = (int)((float)tint / 0.621371);
        DecimalFormat form = new DecimalFormat("###,###");
        
        speedString = form.format(tint) + " kph";
      }
    }
    
    return speedString;
  }
  
  /**
   * Like speedStringUnits, but the number is the second token and the first is kept, so "NW 20
   * kph" becomes "NW 12 mph" (20 * 0.621371 = 12.43).
   */
  public static String windSpeedStringUnits(String speedString, Context context) {
    FVPreferences prefs = Util.readPreferences(context);
    
    if (prefs.mUnits == FVPreferences.UNITS_IMPERIAL) {
      if (speedString.contains(" kph")) {
        String[] unitsStrings = speedString.split(" ");
        unitsStrings[1] = unitsStrings[1].replace(",", "");
        int tint = Integer.parseInt(unitsStrings[1]);
        tint = (int)((float)tint * 0.621371);
        DecimalFormat form = new DecimalFormat("###,###");
        
        speedString = unitsStrings[0] + " " + form.format(tint) + " mph";
      }
    } else {
      if (speedString.contains(" mph")) {
        String[] unitsStrings = speedString.split(" ");
        unitsStrings[1] = unitsStrings[1].replace(",", "");
        int tint = Integer.parseInt(unitsStrings[1]);
        tint = (int)((float)tint / 0.621371);
        DecimalFormat form = new DecimalFormat("###,###");
        
        speedString = unitsStrings[0] + " " + form.format(tint) + " kph";
      }
    }
    
    return speedString;
  }
  
  /**
   * Same factor as speeds: "100 km" becomes "62 mi" and "100 mi" becomes "160 km"; the metric
   * check looks for " mi" with its leading space.
   */
  public static String distanceStringUnits(String distanceString, Context context) {
    FVPreferences prefs = Util.readPreferences(context);
    
    if (prefs.mUnits == FVPreferences.UNITS_IMPERIAL) {
      if (distanceString.contains(" km")) {
        String[] unitsStrings = distanceString.split(" ");
        unitsStrings[0] = unitsStrings[0].replace(",", "");
        int tint = Integer.parseInt(unitsStrings[0]);
        tint = (int)((float)tint * 0.621371);
        DecimalFormat form = new DecimalFormat("###,###");
        
        distanceString = form.format(tint) + " mi";
      }
    } else {
      if (distanceString.contains(" mi")) {
        String[] unitsStrings = distanceString.split(" ");
        unitsStrings[0] = unitsStrings[0].replace(",", "");
        int tint = Integer.parseInt(unitsStrings[0]);
        tint = (int)((float)tint / 0.621371);
        DecimalFormat form = new DecimalFormat("###,###");
        
        distanceString = form.format(tint) + " km";
      }
    }
    
    return distanceString;
  }

  /**
   * Keeps up to two decimals: "1013 mb" * 0.0295301 = 29.914, shown as "29.91 in/Hg"; "29.92
   * in/Hg" / 0.0295301 is about 1013.2, shown as "1,013.2 mb".
   */
  public static String pressureStringUnits(String pressureString, Context context) {
    FVPreferences prefs = Util.readPreferences(context);
    
    if (prefs.mUnits == FVPreferences.UNITS_IMPERIAL) {
      if (pressureString.contains(" mb")) {
        String[] unitsStrings = pressureString.split(" ");
        unitsStrings[0] = unitsStrings[0].replace(",", "");
        float tfloat = Float.parseFloat(unitsStrings[0]);
        tfloat = (float)(tfloat * 0.0295301);
        DecimalFormat form = new DecimalFormat("###,###.##");
        
        pressureString = form.format(tfloat) + " in/Hg";
      }
    } else {
      if (pressureString.contains(" in/Hg")) {
        String[] unitsStrings = pressureString.split(" ");
        unitsStrings[0] = unitsStrings[0].replace(",", "");
        float tfloat = Float.parseFloat(unitsStrings[0]);
        tfloat = (float)(tfloat / 0.0295301);
        DecimalFormat form = new DecimalFormat("###,###.##");
        pressureString = form.format(tfloat) + " mb";
      }
    }
    
    return pressureString;
  }

  /**
   * Splits at " - " and converts each side recursively; a side that fails to parse as "MMM d"
   * comes back unchanged, so "Oct 23 - 31" keeps "31" as is. Only the first two pieces of text
   * with several " - " separators are kept.
   */
  public static String dateStringLocaleNoYear(String dateString, Context context) {
    
    String[] dateStrings = dateString.split(" - ");
    
    if (dateStrings.length > 1) {
      dateString = dateStringLocaleNoYear(dateStrings[0], context) + " - " + dateStringLocaleNoYear(dateStrings[1], context);
    } else {
      try {
        Date date = DATEFORMATNOYEAR.parse(dateString);
        dateString = DateUtils.formatDateTime(context, date.getTime(), 
            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    
    return dateString;
  }
  
  public static String timeDateStringLocaleNoYear(String dateString, Context context) {
    
    // Multi-line input converts each line with dateStringLocaleNoYear (dates only) and rejoins
    // them with newlines; a single line with " - " is a date range; otherwise the text is parsed
    // with Flight.SCHEDFORMAT and rebuilt as locale time, ", ", then month and day.
    String[] lineStrings = dateString.split("\n");
    
    if (lineStrings.length > 1) {
      for (int i=0; i<lineStrings.length; i++) {
        if (i == 0) {
          dateString = dateStringLocaleNoYear(lineStrings[i], context);
        } else {
          dateString = dateString + "\n" + dateStringLocaleNoYear(lineStrings[i], context);
        }
      }
    } else {
      
      String[] dateStrings = dateString.split(" - ");
      
      if (dateStrings.length > 1) {
        dateString = dateStringLocaleNoYear(dateStrings[0], context) + " - " + dateStringLocaleNoYear(dateStrings[1], context);
      } else {
        try {
          Date date = Flight.SCHEDFORMAT.parse(dateString);
          dateString = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
          dateString += ", ";
          dateString += DateUtils.formatDateTime(context, date.getTime(), 
              DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
          
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    }
    
    return dateString;
  }
  
  public static String timeStringLocale(String timeString, Context context) {

    try {
      // Text that doesn't parse as "h:mm a" is returned unchanged after printing the trace.
      Date date = TIMEFORMAT.parse(timeString);
      timeString = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return timeString;
  }
  
  public static String dateStringLocale(String dateString, Context context) {

    // A single date is shown with DateUtils' default year handling since FORMAT_NO_YEAR is not
    // set, while both ends of a range use the no-year form.
    String[] dateStrings = dateString.split(" - ");

    if (dateStrings.length > 1) {
      dateString = dateStringLocaleNoYear(dateStrings[0], context) + " - " + dateStringLocaleNoYear(dateStrings[1], context);
    } else {
      try {
        Date date = DATEFORMATNOYEAR.parse(dateString);
        dateString = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);

      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    return dateString;
  }
}
