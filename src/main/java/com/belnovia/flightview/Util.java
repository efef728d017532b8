/*
 * Collects static helpers used across the flight tracking app: they build request URLs for the
 * flight data service, read and write the app's one SharedPreferences file, classify the device
 * and screen, turn differences between two snapshots of a flight into status notifications, decide
 * whether saved trips are current or upcoming, and convert or reformat units, dates and times for
 * display. Preferences move as a whole: readPreferences copies the stored keys into an
 * FVPreferences object, callers change its fields, and writePreferences stores every field back in
 * one commit. Alerts flow from generateAlerts through buildAlertText into generateAlert, which
 * calls getChannel first so the notification channel exists before posting. A few results are
 * cached in static fields (app version, device string) and reused for the rest of the process.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belnovia.common.APIHelper;
import com.belnovia.common.AppPreferences;
import com.belnovia.common.LocationServicesStatus;
import com.belnovia.common.ThreadSafeSimpleDateFormat;
import com.belnovia.controlxml.Message;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FcmUtil;
import com.belnovia.fvxml.DateTime;
import com.belnovia.fvxml.Flight;
import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;
import com.belnovia.webclients.FVWebChromeClient;
import com.belnovia.webclients.FVWebViewClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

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
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Pattern;

public class Util
{
	private final static String TAG = "Util";
	/**
	 * Name of the SharedPreferences file opened by every getSharedPreferences call in this class,
	 * always with mode 0, which keeps it private to the app.
	 */
	public final static String PREFS_NAME = "flightview.prefs";
	public final static String SELECTED_TRIP_ID = "selectedTripId";
	public final static String SELECTED_TRIP_NAME = "selectedTripName";
	
	/**
	 * Values returned by getMarket, chosen from the build's R.string.market text; any text other
	 * than the two known names maps to MARKET_UNKNOWN.
	 */
	public static final int MARKET_UNKNOWN = 0;
	public static final int MARKET_STANDARD = 1;
	public static final int MARKET_AMAZON = 2;  
	
	public static final String METADATA_MARKET_ID = "com.belnovia.marketid";
	
	/**
	 * Colour categories returned by getColorFromStatus for a flight status string.
	 */
	public static final int COLOR_GREEN = 0;
	public static final int COLOR_RED = 1;
	public static final int COLOR_GRAY = 2;

	/**
	 * First-run delay and repeat period in milliseconds (5 * 60 * 1000 = 300000, five minutes)
	 * used by the two-argument createRefreshTimer; it is not final, so code in the package or a
	 * subclass can change it.
	 */
	protected static long DEFAULT_REFRESH_INTERVAL = 5 * 60 * 1000;
	/**
	 * Statuses after which isCurrentTrip treats a trip as finished; matching goes through
	 * List.contains, so a status must equal an entry exactly, case and spacing included, and each
	 * spelling that can arrive needs its own entry.
	 */
	protected static List<String> TERMINATED_STATUS;
	
	/**
	 * Cached versionName filled by getAppVersion; stays null until a lookup succeeds.
	 */
	static String mVersion;
	
	static 
	{
    	/* 
    	 * list of trip statuses that are considered "done", meaning for existing trips,
    	 * trigger a new trip to become "current" 
    	 */
    	Util.TERMINATED_STATUS = new ArrayList<String>(7);
    	Util.TERMINATED_STATUS.add("Arrived");
    	Util.TERMINATED_STATUS.add("Arrived - Diverted");
    	Util.TERMINATED_STATUS.add("Arrived - Recovered");
    	Util.TERMINATED_STATUS.add("Cancelled");
    	Util.TERMINATED_STATUS.add("Landed");
    	Util.TERMINATED_STATUS.add("Landed - Divered");
    	Util.TERMINATED_STATUS.add("Landed - Diverted");
    	Util.TERMINATED_STATUS.add("Landed - Recovered");
    	Util.TERMINATED_STATUS.add("Past Flight");
    	Util.TERMINATED_STATUS.add("PastFlight");
	}

	/**
	 * Looks up the package's versionName once and caches it in mVersion; a null context with an
	 * empty cache returns null, and a failed lookup leaves the cache null so the next call tries
	 * again.
	 */
	public static String getAppVersion(Context context)
	{
		if(mVersion == null && context != null) {
			ComponentName comp = new ComponentName(context, Util.class);
			
			try {
				mVersion = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0).versionName;
			} catch(Exception e){ e.printStackTrace(); }
		}
		return(mVersion);
	}

	/**
	 * Maps a three-letter English month abbreviation to the zero-based month used by Calendar, so
	 * "Mar" gives 2; the match is exact and case-sensitive, so "mar" or "March" gives -1, and a
	 * null argument throws.
	 */
	public static int getMontFromAbbrev(String monthStr)
	{
		int month = -1;
		
		if (monthStr.equals("Jan"))
			month = 0;
		else if (monthStr.equals("Feb"))
			month = 1;
		else if (monthStr.equals("Mar"))
			month = 2;
		else if (monthStr.equals("Apr"))
			month = 3;
		else if (monthStr.equals("May"))
			month = 4;
		else if (monthStr.equals("Jun"))
			month = 5;
		else if (monthStr.equals("Jul"))
			month = 6;
		else if (monthStr.equals("Aug"))
			month = 7;
		else if (monthStr.equals("Sep"))
			month = 8;
		else if (monthStr.equals("Oct"))
			month = 9;
		else if (monthStr.equals("Nov"))
			month = 10;
		else if (monthStr.equals("Dec"))
			month = 11;
		
		return month;
	}

	/**
	 * Rewrites every month abbreviation that is followed by a space into its 1-based number and a
	 * slash, so "Mar 5" becomes "3/5"; an abbreviation without the trailing space is left as it
	 * is, and a null date throws.
	 */
	public static String replaceMonthAbbrev(String date)
	{
		String newDate = null;
		
		newDate = date.replace("Jan ", "1/");
		newDate = newDate.replace("Feb ", "2/");
		newDate = newDate.replace("Mar ", "3/");
		newDate = newDate.replace("Apr ", "4/");
		newDate = newDate.replace("May ", "5/");
		newDate = newDate.replace("Jun ", "6/");		
		newDate = newDate.replace("Jul ", "7/");
		newDate = newDate.replace("Aug ", "8/");
		newDate = newDate.replace("Sep ", "9/");
		newDate = newDate.replace("Oct ", "10/");
		newDate = newDate.replace("Nov ", "11/");
		newDate = newDate.replace("Dec ", "12/");
		
		return newDate;
	}
	
	/**
	 * Builds "time, date" text for a last-checked stamp in the device locale through DateUtils,
	 * with the year dropped and the month abbreviated; a null date gives an empty string.
	 */
	public static String formatUpdatedTime(Date lastChecked, Context context)	
	{
		String updated = "";

		if(lastChecked == null) return(updated);

		updated = DateUtils.formatDateTime(context, lastChecked.getTime(), DateUtils.FORMAT_SHOW_TIME);
		updated += ", ";
		updated += DateUtils.formatDateTime(context, lastChecked.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_ABBREV_MONTH);

		return(updated);
	}

	/**
	 * Same two parts as formatUpdatedTime in the opposite order, date first and time second; a
	 * null date gives an empty string.
	 */
	public static String formatUpdatedBottomTime(Date lastChecked, Context context)
	{
		String updated = "";

		if(lastChecked == null) return(updated);

		updated = DateUtils.formatDateTime(context, lastChecked.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_ABBREV_MONTH);
		updated += ", ";
		updated += DateUtils.formatDateTime(context, lastChecked.getTime(), DateUtils.FORMAT_SHOW_TIME);

		return(updated);
	}

	/**
	 * Builds only the query part of a lookup URL, starting with '?', for getQuery to complete;
	 * type 0 is a flight lookup, 1 a city pair, 2 a random flight, 3 a flight plus departure
	 * airport, and any other type gives an empty string. monthVal is zero-based like
	 * Calendar.MONTH.
	 */
	public static String getQueryString(int type, String airline, String flightnumber, int year, int monthVal, int day, String homeairport, String destAirport, String departHour, Context context)
	{
		StringBuilder queryString = new StringBuilder();
		
		//	Flight lookup?
		if(type == 0)
		{
			queryString.append("?acid=");
			queryString.append(airline);
			queryString.append(flightnumber);
			queryString.append("&depdate=");
			queryString.append(year);
			
			// Shifts the zero-based month to 1-12 and zero-pads month and day, so monthVal 2 and
			// day 5 append 0305 right after the year, giving a yyyyMMdd value.
			monthVal++;
			if(monthVal < 10) queryString.append("0");
			queryString.append(monthVal);
			
			if(day < 10) queryString.append("0");
			queryString.append(day);
		}
		//	City Pair?
		else if(type == 1)
		{
			queryString.append("?depap=");
			queryString.append(homeairport);
			queryString.append("&arrap=");
			queryString.append(destAirport);
			
			// A null airline here, or a null departHour below, leaves that parameter out of the
			// query entirely.
			if(airline != null)
			{
				queryString.append("&al=");
				queryString.append(airline);
			}
			
			queryString.append("&depdate=");
			queryString.append(year);
			
			monthVal++;
			if(monthVal < 10) queryString.append("0");
			queryString.append(monthVal);
			
			if(day < 10) queryString.append("0");
			queryString.append(day);
			
			if(departHour != null)
			{
				queryString.append("&dephr=");
				queryString.append(departHour);
			}
		}	
		//	Surprise Me
		else if(type == 2)
		{
			// Asks AirlineDbHelper for a random carrier code; when it yields null, the request
			// goes out with no al parameter.
			queryString.append("?acid=random&simplestatus=A&numberofflights=1");
			
			AirlineDbHelper airlinesDb = new AirlineDbHelper(context);
			String airlineCode = airlinesDb.fetchRandomAirlineCode();
			
			if(airlineCode != null) 
			{
				queryString.append("&al=");
				queryString.append(airlineCode);
			}
		}
		//	Flight/Airport lookup
		else if(type == 3)
		{
			queryString.append("?acid=");
			queryString.append(airline);
			queryString.append(flightnumber);
			queryString.append("&depdate=");
			queryString.append(year);
			
			monthVal++;
			if(monthVal < 10) queryString.append("0");
			queryString.append(monthVal);
			
			if(day < 10) queryString.append("0");
			queryString.append(day);

			// Type 3 is the type 0 query with the departure airport appended after the date.
			queryString.append("&depap=");
			queryString.append(homeairport);
		}
		
		return(queryString.toString());
	}
    
	/**
	 * Convenience method to generate querystring for a FlightView URL.
	 * 
	 * @param path The partial path of the desired FlightView URL.
	 * @return Returns the fully qualified FlightView URL.
	 */
	public static String getQuery(Context context, String path)
	{
		return(getQuery(context, path, false));
	}

	/**
	 * Convenience method to generate querystring for a FlightView URL.
	 * 
	 * @param path The partial path of the desired FlightView URL.
	 * @param wmpAgent Boolean that determines whether or not to append a WMP marker to the md parameter.
	 * @return Returns the fully qualified FlightView URL.
	 */
	@SuppressWarnings("deprecation")
	public static String getQuery(Context context, String path, boolean wmpAgent)
	{
		String url;

		// A path containing acid=fv in any letter case goes to the test_url resource instead of
		// fvxml_url.
		if(path.toLowerCase().contains("acid=fv")) {
			url = context.getString(R.string.test_url) + path;
		} else {
			url = (context.getString(R.string.fvxml_url)) + path;
		}

		// The md value is colon-separated: app version, edition string, Android release, push
		// capability as true or false, then the GPS and network status strings from
		// LocationServicesStatus, plus :WMP when requested.
		StringBuilder query = new StringBuilder();
		query.append("?md=");
		query.append(getAppVersion(context));
		query.append(":");
		query.append(getAppMDStr(context));
		query.append(":");
		query.append(android.os.Build.VERSION.RELEASE);
		query.append(":");
		query.append(isFcmCapable(context));
		query.append(":");
		query.append(LocationServicesStatus.getInstance(context).getGPSStatusString());
		query.append(":");
		query.append(LocationServicesStatus.getInstance(context).getNeworkStatusString());

		if(wmpAgent)
			query.append(":" + "WMP");

		// String.replace swaps every '?' for the md block followed by '&', so a path like ?acid=X
		// becomes ?md=...&acid=X; a URL with no '?' gets no md parameter at all.
		url = url.replace("?", query.toString() + "&");

		return(url);
	}
	
	/**
	 * Allows you to pass in a flight status string and determines 
	 * the appropriate color to display the status in.
	 */
	public static int getColorFromStatus(String status)
	{
		// Starts from green, so any status not listed below also comes back as COLOR_GREEN. Exact
		// matches are tested before substring matches, so "Landed" is green while "Landed -
		// Diverted" is red through its Diverted part; a null status throws.
		int colorType = COLOR_GREEN;

		if (status.equals("Scheduled") ||
				status.equals("Departed") ||
				status.equals("In Air") ||
				status.equals("Landed") ||
				status.equals("Arrived") ||
				status.equals("Expected"))
		{
			colorType = COLOR_GREEN;
		}
		else if (status.equals("Delayed") ||
				status.contains("No Takeoff Info") ||
				status.contains("No Recent Info") ||
				status.contains("Recovered") ||
				status.contains("Diverted") ||
				status.equals("Cancelled"))
		{
			colorType = COLOR_RED;
		}
		else if (status.equals("Past Flight") ||
				status.startsWith("Unmatched"))
		{	
			colorType = COLOR_GRAY;
		}

		return colorType;
	}

	public static boolean checkNetwork(Context context)
	{
		Log.d(TAG, "checkNetwork(): entering");

		// The result is false when there is no active network, since getActiveNetworkInfo then
		// returns null, and otherwise follows isConnected.
		boolean connected = false;

		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Log.d(TAG, "checkNetwork(): got ConnectivityManager");

		NetworkInfo ni = conManager.getActiveNetworkInfo();
		Log.d(TAG, "checkNetwork(): got NetworkInfo");

		if(ni == null)
		{
			Log.d(TAG, "ni is null");
		}
		else
		{
			Log.d(TAG, ni.getState().toString());
			connected = ni.isConnected();
		}

		return(connected);
	}

	/**
	 * Checks whether the network is up. If not, attempts to reconnect the wifi connection
	 * (only when wifi is not disabled).
	 * @param context Needed by ConnectivityManager to get network info.
	 * @return true if the network was up, or if the last wifi reconnect call succeeded.
	 */
	public static boolean checkNetworkAndReconnect(Context context) {
		Log.d(TAG, "checkNetworkAndReconnect() - begin");
		boolean networkUp = checkNetwork(context);
		
		// if current network is not enabled, check to see if you can enable it
		if(networkUp == false) {
			// check if connected to wifi
			Log.d(TAG, "checkNetworkAndReconnect() - network inactive, attempting to re-enable");
			// Reconnection is tried only through wifi; when wifi is disabled or disabling, or no
			// WifiManager is available, networkUp stays false.
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			try {	// try to reconnect wifi up to 2 times, waiting 15 sec after each successful reconnect call
				if(wifiManager != null) {
					int wifiState = wifiManager.getWifiState();
					Log.d(TAG, "checkNetworkAndReconnect() - wifi state: " + wifiState);
					if(wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING) {
						Log.d(TAG, "Wifi is disabled, no attempt to reconnect");
					} else {
						int attempts = 1;
						boolean connected = false;
						// Runs at most twice (attempts 1 and 2) and stops early once checkNetwork
						// sees a connection; each accepted reconnect() call sleeps 15 s on the
						// calling thread, so the method can block for about 30 s.
						while(connected == false && attempts < 3) {
							Log.d(TAG, "checkNetworkAndReconnect() - reconnect attempt #" + attempts);
							// networkUp ends up holding the result of the last reconnect() call
							// rather than the post-sleep checkNetwork, so true can mean reconnect
							// was accepted even if no connection followed.
							networkUp = wifiManager.reconnect();
							if(networkUp) {
								// give the network 15 sec to connect then check the network again
								Log.d(TAG, "checkNetworkAndReconnect() - sleeping for 15s to let network connect");
								Thread.sleep(15000);
								connected = checkNetwork(context);
							} else {
								Log.d(TAG, "checkNetworkAndReconnect() - reconnect returned false");
							}
							attempts++;
						}
					}
				} else {
					Log.d(TAG, "checkNetworkAndReconnect() - unable to get WifiManager to re-enable network");
				}
			} catch(Exception e) {
				networkUp = false;
				Log.d(TAG, "Exception attempting to reconnect to wifi network", e);
			}
		}
		
		Log.d(TAG, "checkNetworkAndReconnect() - end:" + networkUp);
		return networkUp;
	}

	/**
	 * Removes all white space from the passed string.
	 * @param urlString The string to be de-white-spaced.
	 * @return The passed string with white-space removed.
	 */
	public static String removeWhiteSpace(String urlString)
	{
		StringBuilder ret = new StringBuilder();

		if(urlString != null)
		{
			// StringTokenizer splits on its default delimiters (space, tab, newline, carriage
			// return, form feed), and joining the tokens drops them; a null input gives an empty
			// string.
			StringTokenizer toker = new StringTokenizer(urlString);
			for(;toker.hasMoreElements();) ret.append(toker.nextToken());
		}

		return(ret.toString());
	}

	/**
	 * Method to convert an alphanumeric string into a integer so it can be stored in the db.  
	 * Note that the absolute value of the int returned is not guaranteed to conform to any type of pattern or order.
	 * 
	 * @param toHash String to be hashed.
	 * @return The hash (int) of the passed string. 
	 */
	public static int hashString(String toHash)
	{
		int hash = 0;

		if (toHash != null)
		{
			for (int i = 0; i < toHash.length(); i++)
			{
				// Reads the string as a base-36 number: digits are 0-9, letters 10-35 in either
				// case, and any other character counts as 0 while still shifting earlier digits.
				// For "AA1": 10, then 10*36+10 = 370, then 370*36+1 = 13321. Longer strings
				// overflow int and wrap, so the result can be negative, and "aa1" and "AA1" give
				// the same value.
				hash *= (10 + 26);
				int c = toHash.charAt(i);

				if (c >= '0' && c <= '9')
				{
					hash += c - '0';
				}
				else if (c >= 'a' && c <= 'z')
				{
					hash += (c - 'a') + 10;
				}
				else if (c >= 'A' && c <= 'Z')
				{
					hash += (c - 'A') + 10;
				}
				else
				{
					hash += 0;
				}
			}
		}

		return hash;
	}

	public static void log(Context context, String tag, String str)
	{
		// The line always goes to logcat; the file copy below is made only in debuggable builds.
		Log.i(tag, str);

		if ( (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE ) 
		{
			String path;
			
			// Uses /emmc when that directory exists, otherwise primary external storage, and names
			// the file after the package, as <storage>/<package>.txt.
			if(new File("/emmc").exists()) 
			{
				path = "/emmc";
			} 
			else 
			{
				path = Environment.getExternalStorageDirectory().getPath();
			}

			path = path + "/" + context.getApplicationInfo().packageName + ".txt";
			
			File file = null;
			BufferedWriter out = null;
			
			try 
			{
				file = new File(path);
				
				if (!file.exists())
				{
					file.createNewFile();
				}
				
				// Opens in append mode, so the file grows across calls; each entry gets its own
				// newline and then newLine(), leaving a blank line between entries.
				out = new BufferedWriter(new FileWriter(path, true), 8192);
				out.write("[" + tag + "] " + new Date().toLocaleString() + ": " + str + "\n");
				out.newLine();
				out.flush();
			}
			catch (Exception e) 
			{
				Log.d(TAG, "exception writing log: " + e.getMessage());
			}
			
			// The writer is closed after the try whether or not the write failed; failures are
			// only logged and never reach the caller.
			if (out != null)
			{
				try 
				{
					out.close();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Replaces <storage>/<package>-logcat.txt with the given text and returns a File for it;
	 * returns null in non-debuggable builds, when the old file can't be deleted, or when writing
	 * throws.
	 */
	public static File writeLogFile(Context context, String log)
	{
		File ret = null;
		
		if ( (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE ) 
		{
			String path;
			
			if(new File("/emmc").exists()) 
			{
				path = "/emmc";
			} 
			else 
			{
				path = Environment.getExternalStorageDirectory().getPath();
			}

			path = path + "/" + context.getApplicationInfo().packageName + "-logcat.txt";
			
			File file = null;
			BufferedWriter out = null;
			
			try 
			{
				file = new File(path);
				
				if (file.exists())
				{
					if (!file.delete())
						return null;
				}
				
				file.createNewFile();
				
				out = new BufferedWriter(new FileWriter(path, true), 8192);
				out.write(log);
				out.newLine();
				out.flush();
				
				ret = new File(path);
			}
			catch (Exception e) 
			{
				Log.d(TAG, "exception writing log: " + e.getMessage());
			}
			
			if (out != null)
			{
				try 
				{
					out.close();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	public static String newAppDeviceInfoId()
	{
		// A random UUID with its four dashes removed, which leaves 32 hexadecimal characters.
		return(UUID.randomUUID().toString().replace("-", ""));
	}
	
	public static void updateAppDeviceInfo(Context context, boolean writePreferences)
	{
		// Refreshes the stored advertising id, app version and OS release; when any of them
		// changed, or the caller passed true, it saves the preferences and sends a device-info
		// bundle through UserDbApi. readPreferences supplies "" rather than null for a missing
		// advertising id, which the equals call below needs.
		FVPreferences prefs = readPreferences(context);

		String oldAdvertisingId = prefs.mAdvertisingId;

		/* prefer the advertising id, fall back to the registration id */
		String newAdvertisingId = null;

		try
		{
			// When the Play Services lookup fails, for example when it is unavailable or called on
			// the main thread, newAdvertisingId stays null and the FCM registration id is used
			// instead.
			newAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			Log.d(TAG, "Setting advertising id from GPS to " + newAdvertisingId);
		}
		catch (Exception e)
		{
			if(e.getMessage() != null) Log.d(TAG, e.getMessage());
		}

		if(newAdvertisingId == null) 
		{
			newAdvertisingId = FcmUtil.getRegistrationId(context);
			Log.d(TAG, "Setting advertising id from reg id to " + newAdvertisingId);
		}

		// A changed id forces a save even when the caller passed false; the version checks below
		// work the same way.
		if(oldAdvertisingId.equals(newAdvertisingId) == false)
		{
			prefs.mAdvertisingId = newAdvertisingId;
			writePreferences = true;
		}

		String newAppVersion = null;

		try
		{
			// getPackageInfo throws NameNotFoundException for an unknown package, in which case
			// the stored app version is kept.
			newAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if(newAppVersion.equals(prefs.mAppVersion) == false)
			{
				prefs.mAppVersion = newAppVersion;
				writePreferences = true;				
			}
		}		
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if(android.os.Build.VERSION.RELEASE.equals(prefs.mOsVersion) == false)
		{
			prefs.mOsVersion = android.os.Build.VERSION.RELEASE;
			writePreferences = true;
		}

		if(writePreferences == true)
		{
			writePreferences(context, prefs);

			Bundle data = new Bundle();

			data.putString("AdvertisingId", prefs.mAdvertisingId);
			data.putString("AppDeviceInfoId", prefs.mAppDeviceInfoId);
			
			// isFree is tested first, then isElite, which as shown returns true, so every non-free
			// build reports Elite.
			if (Util.isFree(context) == true)			
			{
				data.putString("AppEdition", "Free");
			}
			else if (Util.isElite(context) == true)			
			{
				data.putString("AppEdition", "Elite");
			}
			else
			{
				data.putString("AppEdition", "Standard");
			}
			
			data.putString("AppVersion", prefs.mAppVersion);
			data.putString("ClientType", "A");

			// T when isTablet says so, which also honours the stored istablet preference, and P
			// otherwise.
			if (Util.isTablet(context))
			{
				data.putString("DeviceCategory", "T");
			}
			else
			{
				data.putString("DeviceCategory", "P");
			}
			
			data.putString("DeviceType", android.os.Build.MODEL);
			data.putString("NotificationId", FcmUtil.getRegistrationId(context));
			data.putString("OsVersion", prefs.mOsVersion);
			
			// Only the UserDbApi constructor is called, with the code 5 and this bundle; no
			// reference to the object is kept here.
			new UserDbApi(context, null, 5, data);
		}
	}

	/**
	 * Copies the stored keys into a fresh FVPreferences with defaults for missing keys, "" for
	 * most strings, so callers can compare them with equals without null checks. A null context
	 * returns the object with only its field initialisers, so most strings are then null.
	 */
	public static FVPreferences readPreferences(Context context)
	{
		FVPreferences prefs = new FVPreferences();

		if(context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

			prefs.tripSort = settings.getString("trip_sort", "UpcomingTrips");
			// The default trip sort is SORTTRIPS_DESC | SORTTRIPS_CHRONO, i.e. 0x80000001: the
			// sign bit holds the direction and the low bits the sort key.
			prefs.mSortTrips = settings.getInt("sorttrips", FVPreferences.SORTTRIPS_DESC | FVPreferences.SORTTRIPS_CHRONO);
			prefs.mSortFIDS = settings.getInt("sortfids", FVPreferences.SORTFIDS_SCHED);
			prefs.mAppDeviceInfoId = settings.getString("appdeviceinfoid", "");
			prefs.mCookie = settings.getString("userdbcookie", "");
			prefs.mPasswordText = settings.getString("passwordtext", "");
			prefs.mEmail = settings.getString("email", "");
			prefs.mAlternateEmails = settings.getString("alternateemails", "");
			prefs.mFacebookEmails = settings.getString("facebookemails", "");
			prefs.mPassword = settings.getString("password", "");
			prefs.mFirst = settings.getString("firstname", "");
			prefs.mLast = settings.getString("lastname", "");
			prefs.mAirport = settings.getString("airport", "");
			prefs.mAirline = settings.getString("airline", "");
			prefs.mHome = settings.getString("home", "");
			prefs.mAllowOffers = settings.getBoolean("allowoffers", false);

			/* create and store a device info id the first time through */
			if(prefs.mAppDeviceInfoId.equals(""))
			{
				prefs.mAppDeviceInfoId = newAppDeviceInfoId();
				SharedPreferences.Editor ed = settings.edit();
				ed.putString("appdeviceinfoid", prefs.mAppDeviceInfoId);
				ed.commit();
			}

			prefs.mAdvertisingId = settings.getString("advertisingid", "");
			prefs.mAppVersion = settings.getString("appversion", "");
			prefs.mOsVersion = settings.getString("osversion", "");
			prefs.mCreatedUtc = settings.getString("createdutc", "");
			prefs.mUpdatedUtc = settings.getString("updatedutc", "");
			// These limits fall back to 3600, 90, 3 and 180 when unset; the units are those in the
			// field names.
			prefs.mProfileRequestIntervalMinimumSeconds = settings.getInt("FVUA_ProfileRequestIntervalMinimumSeconds", 3600);
			prefs.mProfileAttemptIntervalMinimumSeconds = settings.getInt("FVUA_ProfileAttemptIntervalMinimumSeconds", 90);
			prefs.mProfileAttemptCountMaximum = settings.getInt("FVUA_ProfileAttemptCountMaximum", 3);
			prefs.mItinAutoSyncSeconds = settings.getInt("FVItin_AutoSyncSeconds", 180);
			prefs.mProfileLastRequestTime = settings.getLong("profilelastrequesttime", 0);
			prefs.mProfileRequestAttempts = settings.getInt("profilerequestattempts", 0);
			prefs.mWelcomeShownVersion = settings.getString("welcomeshownversion", "");
			prefs.mForceLoginSync = settings.getString("forceloginsync", "");
			prefs.mLastSynced = settings.getString("lastsynced", "");
			prefs.mBirthday = settings.getString("birthday", "");
			prefs.mGender = settings.getString("gender", "");
			prefs.mPasswordDefined = settings.getBoolean("passworddefined", false);
			prefs.mShowCodeshares = settings.getBoolean("showcodeshares", false);
			prefs.mUnits = settings.getBoolean("units", FVPreferences.UNITS_IMPERIAL);
			prefs.mNotificationsSoundUri = settings.getString("notificationssounduri", "");
			prefs.mNotificationsVibrate = settings.getBoolean("notificationsvibrate", true);
			prefs.mProfileConfirmed = settings.getBoolean("profileconfirmed", false);
			// istablet defaults to the screen-size guess, so until a choice is stored isTablet
			// reduces to isTabletGuess.
			prefs.mIsTablet = settings.getBoolean("istablet", isTabletGuess(context));
			prefs.mTimeZone = settings.getString("timezone", TimeZone.getDefault().getDisplayName());
			prefs.mDefaultTrackScreen = settings.getString("defaulttrackscreen", "");
		}

		return(prefs);
	}

	/**
	 * Writes every FVPreferences field back in one commit, so a caller should start from
	 * readPreferences; an object built by hand would overwrite unrelated keys with its nulls and
	 * defaults. commit() is synchronous and blocks until the file is written.
	 */
	public static void writePreferences(Context context, FVPreferences prefs)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor ed = settings.edit();

		ed.putString("trip_sort", prefs.tripSort);
		ed.putInt("sorttrips", prefs.mSortTrips);
		ed.putInt("sortfids", prefs.mSortFIDS);

		// A missing id is regenerated here, and the new value is also set on the caller's object.
		if(prefs.mAppDeviceInfoId == null || prefs.mAppDeviceInfoId.equals(""))
		{
			prefs.mAppDeviceInfoId = newAppDeviceInfoId();
		}

		ed.putString("appdeviceinfoid", prefs.mAppDeviceInfoId);
		ed.putString("advertisingid", prefs.mAdvertisingId);
		ed.putString("appversion", prefs.mAppVersion);
		ed.putString("osversion", prefs.mOsVersion);
		ed.putString("userdbcookie", prefs.mCookie);
		ed.putString("passwordtext", prefs.mPasswordText);
		ed.putString("email", prefs.mEmail);
		ed.putString("alternateemails", prefs.mAlternateEmails);
		ed.putString("facebookemails", prefs.mFacebookEmails);
		ed.putString("password", prefs.mPassword);
		ed.putString("firstname", prefs.mFirst);
		ed.putString("lastname", prefs.mLast);

		/* airport codes are limited to 3 chars, airline codes to 2 */
		if(prefs.mAirport != null && prefs.mAirport.length() > 3)
		{
			// Truncation also changes the caller's prefs object, so it holds the same value that
			// is stored.
			prefs.mAirport = prefs.mAirport.substring(0, 3);
		}

		ed.putString("airport", prefs.mAirport);

		if(prefs.mAirline != null && prefs.mAirline.length() > 2)
		{
			prefs.mAirline = prefs.mAirline.substring(0, 2);
		}

		ed.putString("airline", prefs.mAirline);
		ed.putString("home", prefs.mHome);
		ed.putBoolean("allowoffers", prefs.mAllowOffers);
		ed.putString("createdutc", prefs.mCreatedUtc);
		ed.putString("updatedutc", prefs.mUpdatedUtc);
		ed.putInt("FVUA_ProfileRequestIntervalMinimumSeconds", prefs.mProfileRequestIntervalMinimumSeconds);
		ed.putInt("FVUA_ProfileAttemptIntervalMinimumSeconds", prefs.mProfileAttemptIntervalMinimumSeconds);
		ed.putInt("FVUA_ProfileAttemptCountMaximum", prefs.mProfileAttemptCountMaximum);
		ed.putInt("FVItin_AutoSyncSeconds", prefs.mItinAutoSyncSeconds);
		ed.putLong("profilelastrequesttime", prefs.mProfileLastRequestTime);
		ed.putInt("profilerequestattempts", prefs.mProfileRequestAttempts);
		ed.putString("welcomeshownversion", prefs.mWelcomeShownVersion);
		ed.putString("forceloginsync", prefs.mForceLoginSync);
		ed.putString("lastsynced", prefs.mLastSynced);
		ed.putString("birthday", prefs.mBirthday);
		ed.putString("gender", prefs.mGender);
		ed.putBoolean("passworddefined", prefs.mPasswordDefined);
		ed.putBoolean("showcodeshares", prefs.mShowCodeshares);
		ed.putBoolean("units", prefs.mUnits);
		ed.putString("notificationssounduri", prefs.mNotificationsSoundUri);
		ed.putBoolean("notificationsvibrate", prefs.mNotificationsVibrate);
		ed.putBoolean("profileconfirmed", prefs.mProfileConfirmed);
		ed.putBoolean("istablet", prefs.mIsTablet);
		ed.putString("timezone", prefs.mTimeZone);
		ed.putString("defaulttrackscreen", prefs.mDefaultTrackScreen);
		ed.commit();
	}

	/**
	 * Plain holder for one snapshot of the preference file; each field matches a key read by
	 * readPreferences and written by writePreferences. Nothing here is synchronised, and changes
	 * stay in memory until writePreferences runs.
	 */
	public static class FVPreferences
	{
		public String tripSort = "UpcomingTrips";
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
		public int mItinAutoSyncSeconds = 180;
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
		public String mNotificationsSoundUri;
		public boolean mNotificationsVibrate;
		public boolean mProfileConfirmed;

		public boolean mIsTablet;

		public String mTimeZone;
		
		public String mDefaultTrackScreen;

		public static final boolean UNITS_IMPERIAL = true;
		public static final boolean UNITS_METRIC = false;
		
		public static final int SORTTRIPS_ASC = 0;
		/**
		 * Sort values combine a direction in the sign bit with a key in the low bits: ASC is 0, so
		 * a value without the sign bit sorts ascending, and DESC | CHRONO is 0x80000001.
		 */
		public static final int SORTTRIPS_DESC = 0x80000000;	//	Integer.MIN_VALUE;
		
		public static final int SORTTRIPS_ALPHA = 0;
		public static final int SORTTRIPS_CHRONO = 1;

		public static final int SORTFIDS_ASC = 0;
		public static final int SORTFIDS_DESC = 0x80000000;		//	Integer.MIN_VALUE;
		
		/**
		 * Sort keys combined with SORTFIDS_ASC or SORTFIDS_DESC the same way as the trip values
		 * above.
		 */
		public static final int SORTFIDS_FLIGHT = 0;
		public static final int SORTFIDS_FROMTO = 1;
		public static final int SORTFIDS_SCHED = 2;
		public static final int SORTFIDS_UPDATED = 3;
		public static final int SORTFIDS_STATUS = 4;
	}

	/**
	 * Treats any non-empty stored userdb cookie as logged in; whether the server still accepts the
	 * cookie is not checked here.
	 */
	public static boolean loggedIn(Context context)
	{
		FVPreferences prefs = readPreferences(context);
		
		if (prefs.mCookie != null && prefs.mCookie.equals("") == false)
			return true;
		else
			return false;
	}

	/* a profile with a home location set counts as confirmed */
	public static boolean isProfileConfirmed(Context context)
	{
		// Once a home location is stored, marks the profile confirmed and writes the whole
		// preference set on every call; otherwise returns whatever profileconfirmed already holds.
		FVPreferences prefs = readPreferences(context);
		
		if(prefs.mHome != null && prefs.mHome.equals("") == false) {
			prefs.mProfileConfirmed = true;
			writePreferences(context, prefs);

		}		
		
		return(prefs.mProfileConfirmed);
	}

	/**
	 * The delay summary, delay date, last start and fidsairports values below are single keys in
	 * the same file, read with defaults of "" or 0 and written with synchronous commits.
	 */
	public static String getAirportDelaySummary(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		return (prefs.getString("airportdelaysummary", ""));
	}
	
	public static void setAirportDelaySummary(Context context, String delays)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor ed = prefs.edit();
				
		ed.putString("airportdelaysummary", delays);
		ed.commit();
	}
	
	public static Date getAirportDelayDate(Context context)
	{
		// With no stored value the Date is set to epoch 0, so a time of 0 means never set.
		Date date = new Date();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		date.setTime(prefs.getLong("airportdelaydate", 0));
		
		return date;
	}
	
	public static void setAirportDelayDate(Context context, Date date)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor ed = prefs.edit();
				
		ed.putLong("airportdelaydate", date.getTime());
		ed.commit();
	}
	
	public static long getLastStart(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		return (prefs.getLong("laststart", 0));
	}
	
	public static void setLastStart(Context context, long time)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor ed = prefs.edit();
				
		ed.putLong("laststart", time);
		ed.commit();
	}
	
	public static String getFidsAirports(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		return (prefs.getString("fidsairports", ""));
	}
	
	public static void setFidsAirports(Context context, String time)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor ed = prefs.edit();
				
		ed.putString("fidsairports", time);
		ed.commit();
	}

	/**
	 * Shows at most one pending control message by starting ModalDialog with its title, text and
	 * button labels as extras; any failure is only printed, and the read handle is closed again in
	 * finally.
	 */
	public static void displayControlMessages(Context context)
	{
		//	The message data is copied into the intent so the database can be closed before the dialog is shown.
		FlightViewDbHelper db = new FlightViewDbHelper(context);
		
		try
		{
			db.openRead();
		
			Message m = db.fetchMessageToShow();
		
			// closeRead also runs in finally, which covers the paths where openRead or
			// fetchMessageToShow throws before this line.
			db.closeRead();		
		
			if(m != null)
			{
				Intent i = new Intent(context, ModalDialog.class);
				i.putExtra("title", m.getTitle());
				i.putExtra("message", m.getContent());
			
				// With both an action label and an action, the first button runs that action and
				// the dismiss label, if any, becomes button2; without an action the dismiss label
				// alone becomes the only button, and with neither no button extra is set.
				if (m.getActLabel() != null && !m.getActLabel().equals("") &&
						m.getAct() != null && !m.getAct().equals(""))
				{
					i.putExtra("button", m.getActLabel());
					i.putExtra("buttonaction", m.getAct());
					
					if (m.getDisLabel() != null && !m.getDisLabel().equals(""))
					{
						i.putExtra("button2", m.getDisLabel());
					}
				}
				else if (m.getDisLabel() != null && !m.getDisLabel().equals(""))
				{
					i.putExtra("button", m.getDisLabel());
				}
			
				context.startActivity(i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.closeRead();
		}
	}
	
	public static boolean isFree(Context context)
	{
		// The edition is taken from the package name: any name containing "free" is the free
		// build.
		return(context.getPackageName().contains("free"));
	}
	
	public static boolean isElite(Context context)
	{
		// Returns true unconditionally, so getAppId, getFcmAppId, getAppMDStr and
		// updateAppDeviceInfo send every build that is not free down their elite branch.
		return(true);
	}
	
	/* approximate distance in miles between two points given in degrees */
	public static double calculateDistance(double lat1, double long1, double lat2, double long2)
	{
		double p1lat = lat1;
		double p1long = long1;
		
		double p2lat = lat2;
		double p2long = long2;
		
		// x is longitude difference
		double x = p1long - p2long;
		
		// Longitude differences over 180 degrees are taken the short way round: 170 and -170
		// differ by 340, which becomes 20.
		if (Math.abs(x) > 180)
			x = 360 - Math.abs(x);
		else
			x = Math.abs(x);
		
		// y is latitude difference
		double y = p1lat - p2lat;
		
		// Scales the longitude difference by the cosine of the mean latitude, since longitude
		// degrees shrink away from the equator; at 60 degrees the factor is 0.5.
		x = x * Math.cos((p1lat + p2lat)/2 * Math.PI/180);
		
		// Treats the corrected degrees as flat coordinates and multiplies by 69.046767 miles per
		// degree, so (0,0) to (0,1) gives exactly 69.046767.
		double distance = Math.sqrt(x*x + y*y) * 69.046767;
		
		return(distance);
	}
	
    /**
     * Cached result of getDeviceString, built once per process.
     */
    private static String mDeviceString;
        
    /**
     * Returns "Android.os" plus the Android release, followed by "_armvN" when /proc/cpuinfo
     * mentions an ARM architecture; a cpuinfo line containing ARMv7 adds "_armv7".
     */
    public static String getDeviceString()
    {    	
    	if (mDeviceString == null)
    	{    		
            StringBuilder b = new StringBuilder();
            b.append("Android.os");
            b.append(android.os.Build.VERSION.RELEASE);

            try
            {
                // determine CPU information
                String[] SCmd = new String[] { "/system/bin/cat", "/proc/cpuinfo" };
                ProcessBuilder SBuilder = new ProcessBuilder(SCmd);
                InputStream InStrm = SBuilder.start().getInputStream();
                String SOut = "";
                byte[] byteBuff = new byte[1024];

                // Reads cpuinfo from a cat subprocess until end of stream, turning each 1024-byte
                // buffer into text.
                while (InStrm.read(byteBuff) != -1)
                {
                    SOut += new String(byteBuff);
                }

                InStrm.close();

                String lowerOut = SOut.toLowerCase();
                // The search runs on the lowercased text, so ARMv7 and armv7 both match; the
                // digits after "armv" are collected up to the first non-digit.
                int cpuIndex = lowerOut.indexOf("armv");
                
                if (cpuIndex != -1)
                {
                	int cpuIndex2 = cpuIndex + 4;
                	
                	while (lowerOut.charAt(cpuIndex2) >= '0' && lowerOut.charAt(cpuIndex2) <= '9')
                	{
                		cpuIndex2++;
                	}
                	
                    b.append("_");
                    b.append(lowerOut.subSequence(cpuIndex, cpuIndex2));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // The string is cached even when reading cpuinfo failed, so the CPU part is not
            // retried in this process.
            mDeviceString = b.toString();
    	}
    	
    	return mDeviceString;
    }
    
    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * leaves the result false.
     */
    public static boolean hasGoogleMaps(Context context)
    {    	
    	boolean ret = false;
    	
    	try
    	{
    		context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
    		ret = true;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return ret;
    }
    
	/**
	 * Method to determine if we are on an Amazon device whose model starts with K (other than
	 * KFAPW, KFSAW and KFTHW) or on the emulator, and need to be special cased.
	 */
	public static boolean isKindleForFormatting()
	{
    	return(((android.os.Build.MANUFACTURER.equals("Amazon") && android.os.Build.MODEL.startsWith("K") && !android.os.Build.MODEL.startsWith("KFAPW") && !android.os.Build.MODEL.startsWith("KFSAW") && !android.os.Build.MODEL.startsWith("KFTHW")) 
    			|| android.os.Build.MODEL.equals("sdk")));
	}

	/**
	 * A device counts as a tablet only when the screen guess says so and the stored istablet
	 * preference agrees; the preference can turn a tablet-sized device into a phone but not the
	 * reverse.
	 */
	public static boolean isTablet(Context context)
	{
		FVPreferences prefs = readPreferences(context);
		
		/* a device that looks like a tablet can be switched to phone mode by the stored preference */
		boolean isTablet = isTabletGuess(context);
		
		if(isTablet == true) isTablet = prefs.mIsTablet;
		
		return(isTablet);
	}
	
	/**
	 * Returns the resource id of the Amazon Market Key for tablets or phones.
	 */
	public static int getAmazonId(Context ctx)
	{
		return isTablet(ctx) ? R.string.amazon_key_tablet : R.string.amazon_key_phone;
	}

	/**
	 * Tablets get dfp_url_tablet2 for instance 1 and dfp_url_tablet for any other instance; phones
	 * get dfp_url_phone whatever the instance.
	 */
	public static int getDFPUrl(Context ctx, int instance)
	{
		if (isTablet(ctx))
			return instance == 1 ? R.string.dfp_url_tablet2 : R.string.dfp_url_tablet;
		return R.string.dfp_url_phone;
	}

    public static boolean isTabletGuess(Context context)
    {
    	boolean isTablet = false;
    	
        // Small and normal size buckets are phones; every other bucket, extra-large and undefined
        // included, is a tablet, apart from the large case below.
        int screenLayoutSize = (context.getResources().getConfiguration().screenLayout 
            & Configuration.SCREENLAYOUT_SIZE_MASK);
        
        if(screenLayoutSize != Configuration.SCREENLAYOUT_SIZE_SMALL && screenLayoutSize != Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
        	// large screens only count as tablets with a smallest width of at least 533
        	if(screenLayoutSize != Configuration.SCREENLAYOUT_SIZE_LARGE || APIHelper.getInstance().getSmallestWidth(context) >= 533)
        		isTablet = true;
        }
        
		return(isTablet);    	
    }

	/**
	 * True for a smallest width in [600, 720); the width comes from APIHelper and is fetched
	 * twice.
	 */
	public static boolean isSevenInchTablet(Context context)
	{
		return(APIHelper.getInstance().getSmallestWidth(context) >= 600.0f &&
				APIHelper.getInstance().getSmallestWidth(context) < 720.0f);
	}

	/**
	 * Compares the current display size in pixels, so a square screen counts as landscape.
	 */
	public static int getOrientation(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if(metrics.widthPixels >= metrics.heightPixels)
			return Configuration.ORIENTATION_LANDSCAPE;

		return Configuration.ORIENTATION_PORTRAIT;
	}
    
	/**
	 * Method to return if we are on a phone (not a tablet) whose screen is at least
	 * 720 pixels in both dimensions.
	 */
	public static boolean isHighResPhone(Activity activity)
	{
		// Only non-tablets can qualify, and both sides must be at least 720 pixels: 720x1280
		// qualifies, 480x800 does not.
		boolean isHighRes = false;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		if (isTablet(activity) == false)
		{		
			Log.d(TAG, "isHighResPhone(): heightPixels=" + metrics.heightPixels + ",widthPixels=" + metrics.widthPixels);
			
			if(metrics.heightPixels >= 720 && metrics.widthPixels >= 720)
				isHighRes = true;
		}
		
		return isHighRes;
	}
	
	/**
	 * Method to return if we are on a streak or not using a simple pixel and
	 * density check, for tablets only.
	 */
	public static boolean isStreak(Activity activity)
	{
		// Only tablets with density exactly 1.0 and an 800x480 display in either orientation
		// qualify.
		if(isTablet(activity) == true)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			if (metrics.density == 1.0)
			{		
				Log.d(TAG, "isLowRes(): heightPixels=" + metrics.heightPixels + ",widthPixels=" + metrics.widthPixels);
				
				if ((metrics.heightPixels == 800 && metrics.widthPixels == 480) || 
					(metrics.heightPixels == 480 && metrics.widthPixels == 800))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Method to return if we are on a low resolution screen: density 1.0 with an
	 * 800x480 or 800x600 display in either orientation.
	 */
	public static boolean isLowRes(Context context)
	{
		// Reads metrics through the window service, so any Context works; without that service the
		// answer is false.
		boolean isLowRes = false;
		
		WindowManager wmgr = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
		
		if(wmgr != null)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			wmgr.getDefaultDisplay().getMetrics(metrics);
			
			if (metrics.density == 1.0)
			{		
				Log.d(TAG, "isLowRes(): heightPixels=" + metrics.heightPixels + ",widthPixels=" + metrics.widthPixels);
				
				if((metrics.heightPixels == 800 && metrics.widthPixels == 480) ||
						(metrics.heightPixels == 800 && metrics.widthPixels == 600) ||
						(metrics.heightPixels == 480 && metrics.widthPixels == 800) ||
						(metrics.heightPixels == 600 && metrics.widthPixels == 800))
					isLowRes = true;
			}
		}		
		
		return isLowRes;
	}
    
    public static boolean isNook()
    {
    	// Build.MODEL is compared exactly and case-sensitively against a fixed list, so NookColor
    	// and NOOKcolor each need their own entry.
    	return((android.os.Build.MODEL.equals("bn_emu_addon") == true || android.os.Build.MODEL.equals("NookColor") == true || android.os.Build.MODEL.equals("NOOKcolor") == true 
    										|| android.os.Build.MODEL.equals("LogicPD Zoom2") == true || android.os.Build.MODEL.equals("BNRV200") == true || 
    										android.os.Build.MODEL.equals("BNTV250A") == true || android.os.Build.MODEL.equals("BNTV250") == true || android.os.Build.MODEL.equals("BNTV400") == true 
    										|| android.os.Build.MODEL.equals("BNTV600") == true));
    }
    
    public static boolean isDroid2Global() 
    {
    	// Case-insensitive match on Build.MODEL.
    	return(android.os.Build.MODEL.equalsIgnoreCase("DROID2 GLOBAL"));
    }
    
    /**
     * Resolves the default activity for ACTION_SEND with type plain/text; resolveActivity returns
     * null when no app handles it.
     */
    public static ResolveInfo getEmailInfo(Context context)
    {
        Intent test = new Intent(Intent.ACTION_SEND);
        test.setType("plain/text");
    	return(context.getPackageManager().resolveActivity(test, PackageManager.MATCH_DEFAULT_ONLY));
    }
    
    /**
     * Joins city, optional state and code, adding the country only when it is set and is neither
     * US nor Canada: (BOS, Boston, MA, US) gives "Boston, MA (BOS)" and (LHR, London, "", United
     * Kingdom) gives "London, United Kingdom (LHR)".
     */
    public static String buildAirportString(String code, String city, String state, String country)
    {
		StringBuilder builder = new StringBuilder(150);
		builder.append(city);
		
		if(state != null && state.equals("") == false) 
		{
			builder.append(", ");
			builder.append(state);				
		}
		
		if(country != null && country.equals("") == false && country.equals("US") == false && country.equals("Canada") == false) 
		{
			builder.append(", ");
			builder.append(country);				
		}
		
		if(code != null) builder.append(" (" + code + ")");
		
		return(builder.toString());
    }
    
	public static int getMarket(Context context)
    {
    	String marketStr = context.getString(R.string.market);
    	
    	if (marketStr.equals("Google"))
    		return MARKET_STANDARD;
    	else if (marketStr.equals("Amazon"))
    		return MARKET_AMAZON;
    	else
    		return MARKET_UNKNOWN;
    }

	/**
	 * Detaches the drawable's callback so it no longer refers back to the view, then clears the
	 * image; a null activity or a missing view does nothing.
	 */
	public static void clearDrawableCallback(Activity activity, int imageViewId)
	{
		if (activity != null)
		{
			ImageView view = (ImageView)activity.findViewById(imageViewId);
					
			if (view != null)
			{
				Drawable drawable = view.getDrawable();
				
				if (drawable != null)
				{
					drawable.setCallback(null);
				}
				
				view.setImageDrawable(null);
			}
		}
	}

	/** id of the single notification channel */
    private static String mChannelId = "flightview";
	/**
	 * Last channel fetched or created by getChannel; it stays null below API 26.
	 */
	private static NotificationChannel mChannel;

	/** check to see if google play services is installed and has up-to-date code */
	public static boolean checkPlayServices(Context context) 
	{
		// Any result other than SUCCESS returns false; user-resolvable errors are only logged, and
		// no resolution dialog is shown.
		boolean ret = true;
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		final int code = api.isGooglePlayServicesAvailable(context);

		if (code != ConnectionResult.SUCCESS)
		{
			if (api.isUserResolvableError(code))
			{
				Log.i(TAG, "Google Play Services result: " + api.getErrorString(code));
			}
			else
			{
				Log.i(TAG, "This device is not supported.");
			}

			ret = false;
		}

		return(ret);
	}

	/**
	 * A manual push opt-out stored through FcmUtil wins; otherwise capability is Play Services
	 * availability. The result is written into every URL built by getQuery.
	 */
	public static boolean isFcmCapable(Context context)
	{
		boolean capable = false;

		if(FcmUtil.getPushDisabled(context) == true)
		{
			Log.d(TAG, "isFcmCapable() - Push is manually disabled");
		}
		/* if push is not manually disabled, just check play services */
		else
		{
			capable = Util.checkPlayServices(context);
		}

		return(capable);
	}

	/**
	 * Asks the package manager whether any service handles the
	 * com.google.android.c2dm.intent.REGISTER action; the first match is only logged.
	 */
	public static boolean findRegistrationIntent(Context context)
	{
		boolean found = false;

		// create an Intent to find if the gcm intent service exists
		Intent registrationIntent = new Intent ( "com.google.android.c2dm.intent.REGISTER" );
		PackageManager pm = context.getPackageManager();

		Log.d(TAG, "findRegistrationIntent() - checking for intent services"); 

		// query those intents against the package manager to find intent services
		List<ResolveInfo> list = pm.queryIntentServices(registrationIntent, 0);

		if(list != null && list.size() > 0)
		{
			ResolveInfo info = (ResolveInfo)list.get(0);
			Log.d(TAG, "findRegistrationIntent() - found: " + info.toString());
			found = true;
		}

		return(found);		
	}

	public static Pattern getPattern(String key)
	{
		// Matches text where key starts the string or follows whitespace, '*', '-', '/' or '(',
		// ignoring case: with key bos, "Boston" and "Logan (BOS)" match but "Ambos" does not. key
		// is spliced in unescaped, so regex characters in it act as regex syntax.
		return(Pattern.compile("^(.*[\\s*\\-/\\(])?" + key + ".*$", Pattern.CASE_INSENSITIVE));
	}

	public static Pattern getStartPattern(String key)
	{
		// key must open the text, in any letter case.
		return(Pattern.compile("^" + key + ".*$", Pattern.CASE_INSENSITIVE));
	}

	public static Pattern getExactStartPattern(String key)
	{
		// key must open the text and be followed by " -", so key ab matches "AB - Name" but not
		// "ABC - Name".
		return(Pattern.compile("^" + key + " -.*$", Pattern.CASE_INSENSITIVE));
	}

	/**
	 * Each of these three picks a resource by edition in the same order: free, then elite, then
	 * standard.
	 */
	public static String getAppId(Context context)
	{
		if(isFree(context) == true)
		{
			return(context.getString(R.string.appid_free));
		}
		else if(isElite(context) == true)
		{
			return(context.getString(R.string.appid_elite));
		}
		else 
		{
			return(context.getString(R.string.appid_standard));
		}
	}

	public static String getFcmAppId(Context context)
	{
		if(isFree(context) == true)
		{
			return(context.getString(R.string.fcm_appid_free));
		}
		else if(isElite(context) == true)
		{
			return(context.getString(R.string.fcm_appid_elite));
		}
		else 
		{
			return(context.getString(R.string.fcm_appid_standard));
		}
	}

	public static String getAppMDStr(Context context)
	{
		if( isFree(context) == true)
		{
			return(context.getString(R.string.appstr_free));
		}
		else if(isElite(context) == true)
		{
			return(context.getString(R.string.appstr_elite));
		}
		else 
		{
			return(context.getString(R.string.appstr_standard));
		}
	}
	
	public static boolean isFliqInstalled(Context context)
	{
		boolean fliqInstalled = false;

		/* check for installed fliq by looking for activities handling its edit intent */
		Intent intent = new Intent("android.intent.action.EDIT");
		intent.setType(FLIQ_INTENT_TYPE);
		PackageManager pm = context.getPackageManager();

		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

		if(list != null && list.size() > 0)
		{
			ResolveInfo info = (ResolveInfo)list.get(0);
			Log.d(TAG, "isFliqInstalled() - found: " + info.toString());
			fliqInstalled = true;
		}

		return(fliqInstalled);
	}

	/**
	 * Millisecond thresholds used by generateAlerts: a departure must move later by more than
	 * 54000 ms from its reference time before a new-time alert fires.
	 */
	private static int FLIGHT_DELAY_INITIAL = 54000;
	private static int FLIGHT_DELAY_NEXT = 54000;

	public final static String FLIQ_INTENT_TYPE = "vnd.markspace.cursor.item/event";

	/**
	 * Builds the title "<acid> <from> to <to>", preferring the departure and arrival airport codes
	 * and falling back to the alternate ones, so XY100 from BOS to ORD gives "XY100 BOS to ORD"; a
	 * code missing from both leaves its slot empty.
	 */
	public static String buildAlertText(Flight newFlight, String acid)
	{
		StringBuilder builder = new StringBuilder(50);
		builder.append(acid);
		builder.append(" ");

		if(newFlight.getDeparture() != null &&  newFlight.getDeparture().getAirportCode() != null && 
				newFlight.getDeparture().getAirportCode().equals("") == false)
		{
			builder.append(newFlight.getDeparture().getAirportCode());
		}
		else if(newFlight.getAlternateDeparture() != null &&  newFlight.getAlternateDeparture().getAirportCode() != null && 
				newFlight.getAlternateDeparture().getAirportCode().equals("") == false)
		{
			builder.append(newFlight.getAlternateDeparture().getAirportCode());
		}

		builder.append(" to ");

		if(newFlight.getArrival() != null &&  newFlight.getArrival().getAirportCode() != null && 
				newFlight.getArrival().getAirportCode().equals("") == false)
		{
			builder.append(newFlight.getArrival().getAirportCode());
		}
		else if(newFlight.getAlternateArrival() != null &&  newFlight.getAlternateArrival().getAirportCode() != null && 
				newFlight.getAlternateArrival().getAirportCode().equals("") == false)
		{
			builder.append(newFlight.getAlternateArrival().getAirportCode());
		}

		return(builder.toString());	
	}

	public static boolean isOSUpgradedToPush(Context context)
	{
		// Stores the running SDK level whenever it differs from the stored one (-1 means none
		// stored yet), and returns true only when the stored level was below 8 and the running one
		// is 8 or later. Since the level is saved at once, stored 7 with running 10 gives true
		// once, and the next call sees 10 and returns false.
		int runningVersion = android.os.Build.VERSION.SDK_INT;
		int storedVersion = AppPreferences.getOSVersion(context);
		boolean upgraded = false;

		/* make sure our stored version is the same as our running version, and if it was -1, set it to the running version */
		if(storedVersion == -1 || runningVersion != storedVersion)
		{
			AppPreferences.setOSVersion(context, runningVersion);
		}

		/* upgraded if the stored version was below 8 and the running version is 8 or later */
		if(runningVersion >= 8)
		{
			if(storedVersion != -1 && storedVersion < 8) upgraded = true;
		}

		return(upgraded);
	}

	//	Check for status, gate and departure time changes and generate notifications for the flight.
	public static void generateAlerts(long id, UtilFlight oldUtilFlight, Flight newFlight, Context context)
	{
		String tempText;
		String tempText2;
		
		// Alerts are produced only when both snapshots exist and the old record has alerts
		// switched on (mAlert "1"); newFlight is wrapped in a UtilFlight so its fields travel as
		// extras on each notification's intent.
		if (oldUtilFlight != null && newFlight != null && oldUtilFlight.mAlert != null && oldUtilFlight.mAlert.equals("1"))
		{
			UtilFlight newUtilFlight = new UtilFlight(context, newFlight);
			Bundle data = newUtilFlight.populateBundle(new Bundle());
			
			String newValue = null;
			String oldValue = null;
			String acid = null;

			acid = newFlight.getAirlineCode() + newFlight.getFlightNumber();
			tempText = oldUtilFlight.mAirline + oldUtilFlight.mFlightNumber;

			log(context, "Util", "newAcid = " + acid + ", oldAcid = " + tempText);

			String newStatus = newFlight.getFlightStatus();
			String oldStatus = oldUtilFlight.mFlightStatus;

			log(context, "Util", "newValue = " + newStatus + ", oldValue = " + oldStatus);

			// A status alert needs a new, non-empty status that differs from the old one and is
			// neither Unknown nor the no-takeoff text; Cancelled is also held back when the old
			// status was Unknown. oldStatus must be non-null here, or equals throws.
			if (newStatus != null && !newStatus.equals("") &&
				!newStatus.equals("Unknown") &&
				!newStatus.equals("No Takeoff Info - Call Airline") &&
				((!oldStatus.equals("Unknown")) || !newStatus.equals("Cancelled")) &&
				!newStatus.equals(oldStatus))
			{
				tempText = "Flight Status is now " + newStatus;

				StringBuilder builder = new StringBuilder();
				builder.append(newFlight.getAirlineCode());
				builder.append(newFlight.getFlightNumber());

				acid = builder.toString();
				
				try
				{
					// The title from buildAlertText is hashed into the notification id, so several
					// alerts from one call for the same flight share that id and the later one
					// replaces the earlier.
					generateAlert(context, id, buildAlertText(newFlight, acid), tempText, data, false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Gate alerts fire on a changed, non-empty departure terminal-gate, but only while the
			// new status is none of the departed, in-air, landed or arrived states listed.
			newValue = newFlight.getDeparture() != null ? newFlight.getDeparture().getTerminalGate() : null;
			oldValue = oldUtilFlight.mDepartTermGate;

			if (newValue != null && !newValue.equals("") && newStatus != null &&
				!newStatus.equals("Departed") && !newStatus.equals("In Air") &&
				!newStatus.equals("Landed") && !newStatus.equals("Arrived") &&
				!newStatus.equals("Landed - Recovered") && !newStatus.equals("Arrived - Recovered") &&
				!newValue.equals(oldValue))
			{
				tempText = "Departure Term-Gate is now " + newValue;

				StringBuilder builder = new StringBuilder();
				builder.append(newFlight.getAirlineCode());
				builder.append(newFlight.getFlightNumber());

				acid = builder.toString();
				
				try
				{
					generateAlert(context, id, buildAlertText(newFlight, acid), tempText, data, false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
						
			// The new departure time comes from getDateTime(2, 0) and is compared with the
			// getDateTime(1, 0) value, or, after a time alert has fired, with the time stored in
			// departalertcompare.
			DateTime tempTime = newFlight.getDeparture() != null ? newFlight.getDeparture().getDateTime(2, 0) : null;

			if (tempTime != null)
			{
				Date newTime = tempTime.getLocalDate();
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(newTime);

				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				String ap = "AM";

				// 12-hour formatting: hour 0 becomes 12 AM, 12 stays 12 PM, 13 becomes 1 PM, and
				// minutes are zero-padded, so 13:05 gives "1:05 PM".
				if (hour == 0)
				{
					hour = 12;
				}
				else if (hour >= 12)
				{
					ap = "PM";
					if (hour != 12) hour -= 12;
				}
				
				tempText = Integer.toString(hour) + ":";
				if (minute < 10) tempText += "0";
				tempText += Integer.toString(minute) + " " + ap;
				
				DateTime tempDepart = newFlight.getDeparture().getDateTime(1, 0);				
				Date tempDate = tempDepart.getLocalDate();
				Date compareDate = null;
				
				if (oldUtilFlight.mDepartAlertCompare != null && !oldUtilFlight.mDepartAlertCompare.equals(""))
				{
					try
					{
						compareDate = Flight.DATECOMPAREFORMAT.parse(oldUtilFlight.mDepartAlertCompare);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
								
				// Fires when the new time is more than FLIGHT_DELAY_INITIAL past the reference
				// time while no compare value is stored, or more than FLIGHT_DELAY_NEXT past the
				// stored one, and the flight has not departed yet. A move to an earlier time gives
				// a negative difference and never passes.
				if (tempText != null && newStatus != null &&
					!tempText.equals("") &&
					((compareDate == null && newTime.getTime() - tempDate.getTime() > FLIGHT_DELAY_INITIAL) || 
						(compareDate != null && newTime.getTime() - compareDate.getTime() > FLIGHT_DELAY_NEXT)) &&
					!newStatus.equals("Departed") && !newStatus.equals("In Air") &&
					!newStatus.equals("Landed") && !newStatus.equals("Arrived") &&
					!newStatus.equals("Landed - Recovered") && !newStatus.equals("Arrived - Recovered") &&
					!tempText.equals(oldValue))
				{
					// Saves the alerted time as the new reference, so the next time alert needs a
					// further move beyond this value rather than beyond the original time.
					ContentValues vals = new ContentValues();
					vals.put("_id", id);
					vals.put("departalertcompare", Flight.DATECOMPAREFORMAT.format(newTime));

					try
					{
						FlightViewDbHelper flightdb = new FlightViewDbHelper(context);
						flightdb.open();
						flightdb.updateFlight(vals, null);
						flightdb.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					tempText2 = "New Departure Time is " + tempText;
					
					StringBuilder builder = new StringBuilder();
					builder.append(newFlight.getAirlineCode());
					builder.append(newFlight.getFlightNumber());

					acid = builder.toString();
					
					try
					{
						generateAlert(context, id, buildAlertText(newFlight, acid), tempText2, data, false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * On API 26 and later returns the app's channel, creating it on first use; below 26 channels
	 * do not exist and mChannel is returned as it is, which there stays null.
	 */
	public static NotificationChannel getChannel(Context context)
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mChannel = manager.getNotificationChannel(mChannelId);

			if (mChannel == null)
			{
				mChannel = new NotificationChannel(mChannelId, "flight status notifications", NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setDescription("flightview flight status notifications");
				mChannel.enableLights(true);
				mChannel.setLightColor(0xFFFF7F00);
				
				FVPreferences prefs = readPreferences(context);
				
				// Vibration is chosen only when the channel is first created; Android keeps a
				// channel's behaviour once created, so a later change to the vibrate preference
				// does not reach an existing channel.
				if (prefs.mNotificationsVibrate)
					mChannel.setVibrationPattern(new long[] { 0, 500, 500, 500, 500, 500 });

				manager.createNotificationChannel(mChannel);
			}
		}

		return(mChannel);
	}

	/**
	 * Posts one notification titled acid with status as its text, opening SingleFlight for the
	 * flight row id; the id is hashString(acid), so the same title replaces its earlier
	 * notification.
	 */
	public static void generateAlert(Context context, long id, String acid, String status, Bundle data, boolean directRequery)
	{
		log(context, "Util", "Generating alert for flight " + acid);
		
		// Called first so the channel exists before a notification names it on API 26 and later.
		getChannel(context);

		//	Create unique id in notification bar otherwise they'd all clobber each other.
		int notificationID = hashString(acid);
		
		NotificationManagerCompat notManager = NotificationManagerCompat.from(context);
		// Cancelling first removes any notification already shown under this id before the new one
		// is posted.
		notManager.cancel(notificationID);

		@SuppressWarnings("rawtypes")
		Class showFlightClass = SingleFlight.class;

		// An alert titled "Diagnostic" in any case opens the main screen, on its Track tab, instead of
		// SingleFlight.
		if (acid.equalsIgnoreCase("Diagnostic") == true) showFlightClass = FlightViewPhoneActivity.class;
		
		Intent showFlight = new Intent(context, showFlightClass);
		showFlight.putExtra("_id", id);
		showFlight.putExtra("alert_received", "true");
		showFlight.putExtra("notification_id", notificationID);

		if(directRequery == true) showFlight.putExtra("requery", true);
		if(data != null) showFlight.putExtras(data);
		showFlight.setAction("com.belnovia.SHOWFLIGHT");
		// FLAG_CANCEL_CURRENT drops an earlier PendingIntent with the same request code so the new
		// extras are used; API 31 and later require a mutability flag, hence FLAG_IMMUTABLE.
		int flags = PendingIntent.FLAG_CANCEL_CURRENT;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pi = PendingIntent.getActivity(context, notificationID, showFlight, flags);
		Log.d("generateAlert", "action=" + showFlight.getAction() + ", notificationId=" + notificationID);

		int iconId = R.drawable.icon_notification;

		// Load latest small icon for Lollipop and later devices
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			iconId = R.drawable.icon_notification_mono;
		
		NotificationCompat.Builder mBuilder = null;

	    // From API 26 the builder is tied to the channel; older versions use the channel-less
	    // constructor, where the lights and vibration set on the builder take effect.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
	        mBuilder = new NotificationCompat.Builder(context, mChannelId)
		        .setSmallIcon(iconId)
		        .setContentTitle(acid)
		        .setContentText(status)
		        .setContentIntent(pi)
		        .setLights(0xffff7f00, 300, 1000)
		        .setChannelId(mChannelId);
	    }
	    else
	    {
	        mBuilder = new NotificationCompat.Builder(context)
	        	.setSmallIcon(iconId)
	        	.setContentTitle(acid)
	        	.setContentText(status)
	        	.setContentIntent(pi)
	        	.setLights(0xffff7f00, 300, 1000);
	    }
		
		FVPreferences prefs = readPreferences(context);
		
		if (prefs.mNotificationsVibrate)
			mBuilder.setVibrate(new long[] { 0, 500, 500, 500, 500, 500 });
		
		// A stored sound URI equal to Settings.RINGTONE_SILENT gives no sound, any other non-empty
		// value is parsed as a URI, and an empty value falls back to the default sound.
		if (prefs.mNotificationsSoundUri != "" && !prefs.mNotificationsSoundUri.equals(""))
		{
			if (prefs.mNotificationsSoundUri.equals(Settings.RINGTONE_SILENT))
			{
				mBuilder.setSound(null);
			}
			else
			{
				mBuilder.setSound(Uri.parse(prefs.mNotificationsSoundUri));
			}
		}
		else
		{
			mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
		}

		notManager.notify(notificationID, mBuilder.build());
	}
	

    /**
     * Clears the webview cache, only when the WebViewDatabase is not available.
     * @param context
     * @param wv
     */
    public static void clearWebViewCache(Context context, android.webkit.WebView wv)
    {
    	if(WebViewDatabase.getInstance(context) == null) wv.clearCache(true);
    }
    
	/**
	 * The tablet layout is chosen only for tablets that isLowRes does not flag.
	 */
	public static boolean isTabletVersion(Context context)
	{
		boolean isTablet = Util.isTablet(context);
		boolean isLowRes = Util.isLowRes(context);
		
		if(isTablet == true && isLowRes == false)
			return(true);
		
		return(false);
	}

	/**
	 * Schedules task one period after the last sync, or after now when none was recorded, and
	 * repeats it; logged-in users get mItinAutoSyncSeconds * 1000, others 180000 ms, so with the
	 * default 180 s both cases give 180000 ms.
	 */
	public static Timer createSyncTimer(Context context, TimerTask task, String tag)
	{
		Date lastSync = SyncManager.getLastSyncCalled();

		if(lastSync == null) 
		{
			lastSync = new Date();
			Log.d(tag, "SYNC: Creating sync timer starting at current time: " + lastSync);
		}
		else 
		{
			Log.d(tag, "SYNC: Creating sync timer starting at last sync time: " + lastSync);
		}

		FVPreferences prefs = readPreferences(context);
		long duration = 180000;

		/* logged in users use the configured auto sync interval */
		if(prefs != null && prefs.mCookie != null && prefs.mCookie.equals("") == false) duration = prefs.mItinAutoSyncSeconds * 1000;

		return(createRefreshTimer(task, lastSync, duration));
	}

	public static Timer createRefreshTimer(TimerTask task, Date lastUpdate)
	{
		return(createRefreshTimer(task, lastUpdate, DEFAULT_REFRESH_INTERVAL));
	}

	/**
	 * Starts a new Timer thread on each call; the first run is lastUpdate plus period, or now plus
	 * period when lastUpdate is null or negative, and runs repeat every period after that.
	 */
	public static Timer createRefreshTimer(TimerTask task, Date lastUpdate, long period)
	{
		Log.i(TAG, "createRefreshTimer() - begin");
		
		Timer timer = new Timer();
		Date timerStart = new Date(System.currentTimeMillis() + period);
		
		if (lastUpdate != null && lastUpdate.getTime() >= 0)
		{
			timerStart = new Date(lastUpdate.getTime() + period);
			Log.d(TAG, "createTimer() - next refresh set based on last update time");
		}
		
		// guard against a negative start time
		if(timerStart.getTime() < 0) {
			timerStart = new Date(System.currentTimeMillis() + period);
			Log.d(TAG, "createTimer() - next refresh set 5 min in future");
		}
		
		// Timer runs a task whose first time has already passed at once, then keeps fixed-delay
		// spacing: a last update 2 minutes ago with a 5-minute period fires in 3 minutes, one 10
		// minutes ago fires immediately.
		timer.schedule(task, timerStart, period);
		Log.d(TAG, "createTimer() - first refresh @: " + timerStart);
		Log.i(TAG, "createRefreshTimer() - end");

		return(timer);
	}

	/**
	 * Builds the operating-carrier line: with both a code share and a regional carrier, "Operated
	 * as <name> <number> by <label>"; with one of them, "Operated by ..."; with neither, or on an
	 * SQLException, the builder stays empty and null is returned. The database helper is closed in
	 * finally.
	 */
	public static String buildRegionalCarrierCodeShareString(Context context, UtilFlight flight)
	{
		boolean hasCodeShare = flight.mCodeShareAirline != null && flight.mCodeShareFlightNumber != null;
		boolean hasRegionalCarrier = flight.mRegionalCarrierAirlineCode != null;
		StringBuilder builder = new StringBuilder();
		
		AirlineDbHelper airlineDbHelper = new AirlineDbHelper(context);

		try
		{
			airlineDbHelper.open();
			
			if (hasCodeShare && hasRegionalCarrier)
			{
				builder.append("Operated as ");
				builder.append(airlineDbHelper.fetchAirlineName(flight.mCodeShareAirline));
				builder.append(" ");
				builder.append(flight.mCodeShareFlightNumber);
				builder.append(" by ");
				builder.append(airlineDbHelper.fetchAirlineLabel(flight.mRegionalCarrierAirlineCode));
			}
			else if (hasCodeShare)
			{
				builder.append("Operated by ");
				builder.append(airlineDbHelper.fetchAirlineName(flight.mCodeShareAirline));
				builder.append(" ");
				builder.append(flight.mCodeShareFlightNumber);
			}
			else if (hasRegionalCarrier)
			{
				builder.append("Operated by ");
				builder.append(airlineDbHelper.fetchAirlineLabel(flight.mRegionalCarrierAirlineCode));
			}
		}
		catch (SQLException e)
		{
			Log.e(TAG, "Exception building codeshare/regionalcarrier string", e);
		}
		finally
		{
			airlineDbHelper.close();
		}
		
		String result = builder.toString();
		
		// An empty result becomes null, so a caller can hide the line with a null check.
		if (result == null || result.equals(""))
			return null;
		
		return result;
	}

	/*
	 *	Generates FlightView web view element with stuff in place to allow Google DFP/Admob to function.
	 */
	public static android.webkit.WebView getDFPWebView(Context context, ViewGroup parent, RelativeLayout.LayoutParams params)
	{
		android.webkit.WebView wv = new android.webkit.WebView(context);
		
			wv.setLayoutParams(params);

			wv.setPadding(0, 0, 0, 0);

			wv.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
			
			WebSettings webSettings = wv.getSettings();
			// JavaScript, automatic window opening and multiple windows are enabled, so new-window
			// requests from the page go to the FVWebChromeClient built with parent.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSupportMultipleWindows(true);

			wv.setWebChromeClient(new FVWebChromeClient(context, parent));
			wv.setWebViewClient(new FVWebViewClient());
		
		return wv;	
	}
	
	/** Show error/info
	 */
	public static void showInfoErrorDialog(Activity activity, String title, String message)
	{
		showInfoErrorDialog(activity, title, message, false);
	}

	/** Show error/info, optionally finishing the activity when dismissed
	 */
	public static void showInfoErrorDialog(final Activity activity, String title, String message, final boolean kill)
	{
		// Inflates dialog_info_error, fills its titlebar and textMessage views when present, and
		// shows it with a single OK button; if inflation yields null nothing is shown.
		LayoutInflater factory = activity.getLayoutInflater();
		View v = factory.inflate(R.layout.dialog_info_error, null);

		if(v != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			TextView tv;
			tv = (TextView)v.findViewById(R.id.titlebar);
			if(tv != null) tv.setText(title);
			tv = (TextView)v.findViewById(R.id.textMessage);
			if(tv != null) tv.setText(message);
	    	builder.setView(v); 

	    	// With kill true, pressing OK dismisses the dialog and then finishes the activity.
	    	builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int id) 
	    		{
	    			dialog.dismiss();
	    			if(kill == true) activity.finish();
	    		}
	    	});

			try
			{
				builder.show();
			}
			catch(WindowManager.BadTokenException e)
			{
				// ignore, the window is no longer valid
			}
		}
	}

	/**
	 * Returns true once the parsed date plus gracePeriod milliseconds is at or before the shifted
	 * now; a null or unparseable date returns false. With a grace of 3600000, a flight time of
	 * 10:00 counts as past from 11:00.
	 */
	public static boolean isFlightPastTime(String date, long gracePeriod)
	{
		/* find a now to compare to: our save format is UTC */
		Date now = new Date();
		// The local offset, with DST savings added while in effect, is subtracted from now because the stored
		// compare strings are in UTC.
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		int offset = tz.getRawOffset();
		if(tz.inDaylightTime(now)) offset += tz.getDSTSavings();
		now = new Date(now.getTime() - offset);

		Date flightDate = null;
		boolean result = false;
		
		try 
		{
			flightDate = Flight.DATECOMPAREFORMAT.parse(date);
			long flightTimePlusGrace = flightDate.getTime() + gracePeriod;

			if(flightTimePlusGrace <= now.getTime()) 
			{
				result = true;
			}
		} 
		catch (Exception e) 
		{
			flightDate = null;
		}	

		return(result);
	}

	/**
	 * Scans trips in order and stops at the first current one: a trip with a terminated status is
	 * current until one hour after its arrival, any other once its departure is within six hours
	 * of now, departures already past included. An empty list, or trips whose times don't parse,
	 * give false.
	 */
	public static boolean isCurrentTrip(ArrayList<HashMap<String,String>> trips)
	{
		boolean current = false;
		Date flightDate = null;

		Iterator<HashMap<String,String>> it = trips.iterator();

		while(it.hasNext() == true)
		{
			HashMap<String,String> trip = it.next();
			String termstatus = trip.get("status");

			StringBuilder builder = new StringBuilder();
			builder.append(trip.get("airline"));
			builder.append(trip.get("flightnumber"));
			String acid = builder.toString();

			/* find a now to compare to: our save format is UTC */
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			int offset = tz.getRawOffset();
			if(tz.inDaylightTime(now)) offset += tz.getDSTSavings();
			now = new Date(now.getTime() - offset);

			// Finished trips are judged by arrivecompareutc, others by departcompareutc; a null
			// status counts as not terminated.
			if(termstatus != null && Util.TERMINATED_STATUS.contains(termstatus) == true)
			{
				String compareString = trip.get("arrivecompareutc");

				if(doesFlightArriveIn60(now, compareString) == true)
				{
					Log.d("Home", "isCurrentTrip()==true, id=" + acid + ", terminated, status=" + termstatus + ",arriveTime=" + compareString);
					current = true;
					break;
				}
				else
				{
					Log.d("Home", "isCurrentTrip()==false, id=" + acid + ", status=" + termstatus + ",arriveTime=" + compareString);
				}
			}
			else
			{
				String compareString = trip.get("departcompareutc");

				try 
				{
					flightDate = Flight.DATECOMPAREFORMAT.parse(compareString);
					// 6 * 60 * 60 * 1000 = 21600000 ms, so a departure 5 hours ahead qualifies and
					// one 7 hours ahead does not.
					long nowPlusSixHours = now.getTime() + (6 * 60 * 60 * 1000);

					if(flightDate.getTime() <= nowPlusSixHours) 
					{
						Log.d("Home", "isCurrentTrip()==true, id=" + acid + ", not terminated, status=" + termstatus + ",departTime=" + flightDate);
						current = true;
						break;
					}
					else
					{
						Log.d("Home", "isCurrentTrip()==false, id=" + acid + ", status=" + termstatus + ",departTime=" + flightDate);
					}
				} 
				catch (Exception e) 
				{
					flightDate = null;
				}	
			}		
		}

		return(current);
	}

	/**
	 * True while now is at most one hour past the parsed arrival; a null or unparseable string
	 * gives false, as does an arrival more than an hour ago.
	 */
	public static boolean doesFlightArriveIn60(Date now, String arriveDateUTCStr)
	{
		boolean arriveWithin60 = false;
		Date arriveDate = null;

		try 
		{
			arriveDate = Flight.DATECOMPAREFORMAT.parse(arriveDateUTCStr);
			long arriveTimePlusOneHour = arriveDate.getTime() + (1 * 60 * 60 * 1000);

			if(now.getTime() <= arriveTimePlusOneHour) 
			{
				arriveWithin60 = true;
			}
		} 
		catch (Exception e) 
		{
			arriveDate = null;
		}	

		return(arriveWithin60);
	}

	/**
	 * True as soon as any trip departs more than six hours after now, the opposite side of the
	 * departure test in isCurrentTrip; a parse failure is logged and that trip skipped.
	 */
	public static boolean isFutureTrip(ArrayList<HashMap<String,String>> trips)
	{
		boolean futureTrip = false;
		Date flightDate = null;

		Iterator<HashMap<String,String>> it = trips.iterator();

		while(it.hasNext() == true)
		{
			HashMap<String,String> trip = it.next();
			/* find a now to compare to: our save format is UTC */
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			int offset = tz.getRawOffset();
			if(tz.inDaylightTime(now)) offset += tz.getDSTSavings();
			now = new Date(now.getTime() - offset);
			
			StringBuilder builder = new StringBuilder();
			builder.append(trip.get("airline"));
			builder.append(trip.get("flightnumber"));
			String acid = builder.toString(); 
			
			String compareString = trip.get("departcompareutc");

			try 
			{
				flightDate = Flight.DATECOMPAREFORMAT.parse(compareString);
				long nowPlusSixHours = now.getTime() + (6 * 60 * 60 * 1000);

				if(flightDate.getTime() > nowPlusSixHours) 
				{
					Log.d("Home", "isFutureTrip()==true, id=" + acid + ",departTime=" + flightDate);
					futureTrip = true;
					break;
				}
				else
				{
					Log.d("Home", "isFutureTrip()==false, id=" + acid + ", departTime=" + flightDate);
				}
			} 
			catch (Exception e) 
			{
				flightDate = null;
				Log.e("Home", "Exception calculating isFutureTrip()", e);
			}	
		}

		return(futureTrip);
	}

	public static boolean isLoginFromHome(Context context)
	{
		// Reads the flag written by loginFromHome; false when it was never set.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

		return(prefs.getBoolean("loginFromHome", false));
	}

	public static void loginFromHome(Context context, boolean loginScreen)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("loginFromHome", loginScreen);
		editor.commit();
	}

	/* builds the home location fields: a 2 char home is a US state */
	public static Bundle createHomeBundle(String home)
	{
		// Three named places map to CA, PR or GB with an empty state; anything that is neither one
		// of them nor two characters long becomes XX with OtherLocation true. home must not be
		// null.
		Bundle data = new Bundle();
		data.putString("_Home", home);

		if(home.length() == 2)
		{
			data.putString("HomeCountry", "US");
			data.putString("HomeState", home);
			data.putString("OtherLocation", "false");
		}
		else if(home.equals("Canada"))
		{
			data.putString("HomeCountry", "CA");
			data.putString("HomeState", "");
			data.putString("OtherLocation", "false");
		}
		else if(home.equals("Puerto Rico"))
		{
			data.putString("HomeCountry", "PR");
			data.putString("HomeState", "");
			data.putString("OtherLocation", "false");
		}
		else if(home.equals("United Kingdom"))
		{
			data.putString("HomeCountry", "GB");
			data.putString("HomeState", "");
			data.putString("OtherLocation", "false");
		}
		else
		{
			data.putString("HomeCountry", "XX");
			data.putString("HomeState", "");
			data.putString("OtherLocation", "true");
		}

		return(data);
	}

	/* puts the temperature in the preferred units first */
	public static String weatherStringUnits(String weather, Context context)
	{
    	String [] weatherArray;
    	// Expects "A / B" with the first part ending in its unit letter, and swaps the halves when
    	// the first is not in the preferred system, so "20C / 68F" becomes "68F / 20C" for
    	// imperial. When a swap is needed the text must contain " / ", or reading index 1 throws.
    	weatherArray = weather.split(" / ");

    	FVPreferences prefs = readPreferences(context);

    	/* which way? */
    	if(prefs.mUnits == true)
    	{
    		/* imperial */
    		if(weatherArray[0].endsWith("C") == true)
    		{
    			weather = weatherArray[1] + " / " + weatherArray[0];
    		}
    	}
    	else
    	{
    		/* metric */
    		if(weatherArray[0].endsWith("F") == true)
    		{
    			weather = weatherArray[1] + " / " + weatherArray[0];
    		}
    	}

		return(weather);
	}

	public static String weatherSingleStringUnits(String weather, Context context)
	{
    	String [] weatherArray;
    	// Splits on the degree sign, so "20°C" gives "20" and "C"; the number must be a plain
    	// integer for parseInt, and text without a degree sign throws when index 1 is read.
    	weatherArray = weather.split("\u00b0");

    	FVPreferences prefs = readPreferences(context);

    	/* which way? */
    	if(prefs.mUnits == true)
    	{
    		/* imperial */
    		if(weatherArray[1].endsWith("C") == true)
    		{
    			// Celsius to Fahrenheit truncates before adding 32: 20 gives 36 + 32 = 68, and 21
    			// gives (int)37.8 = 37, so "69°F".
    			weather = Integer.toString((int)(Integer.parseInt(weatherArray[0]) * 1.8) + 32) + "\u00b0F";
    		}
    	}
    	else
    	{
    		/* metric */
    		if(weatherArray[1].endsWith("F") == true)
    		{
    			// Fahrenheit to Celsius truncates toward zero: 68 gives "20°C", and 70 gives
    			// (int)21.1, so "21°C".
    			weather = Integer.toString((int)((Integer.parseInt(weatherArray[0]) - 32) / 1.8)) + "\u00b0C";
    		}
    	}

		return(weather);
	}

	public static String altitudeStringUnits(String altitude, Context context)
	{
		FVPreferences prefs = readPreferences(context);

    	/* which way? */
    	if(prefs.mUnits == true)
    	{
    		// Converts "<number> meters" to feet for imperial: "1,000 meters" loses its comma,
    		// 1000 * 3.28084 = 3280.84 truncates to 3280, giving "3,280 feet". A non-integer
    		// number throws NumberFormatException, since no try surrounds this branch.
    		if(altitude.contains(" meters") == true)
    		{
    			String [] altitudeArray = altitude.split(" ");
				//	Removes the thousands separator.
				altitudeArray[0] = altitudeArray[0].replace(",", "");

    			int feet = (int)((float)Integer.parseInt(altitudeArray[0]) * 3.28084);
	    		
	    		DecimalFormat formatter = new DecimalFormat("###,###");
	    		altitude = formatter.format(feet) + " feet";
    		}
    	}
    	else
    	{
    		if(altitude.contains(" feet") == true)
    		{
    			// In the metric direction a parse failure is caught and the text returned
    			// unchanged; "10,000 feet" gives 3047.99, truncated to "3,047 meters".
    			try
    			{
	    			String [] altitudeArray = altitude.split(" ");
					//	Removes the thousands separator.
					altitudeArray[0] = altitudeArray[0].replace(",", "");

	    			int meters = (int)((float)Integer.parseInt(altitudeArray[0]) / 3.28084);
	
	    			DecimalFormat formatter = new DecimalFormat("###,###");
	    			altitude = formatter.format(meters) + " meters";
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}

		return(altitude);
	}

	public static String speedStringUnits(String speed, Context context)
	{
		FVPreferences prefs = readPreferences(context);

    	/* which way? */
    	if(prefs.mUnits == true)
    	{
    		// Speeds use 0.621371 miles per km and truncate: "800 kph" gives 497 mph, and in the
    		// metric branch "500 mph" gives 804 kph. The number must be an integer, optionally
    		// with thousands commas, or parseInt throws.
    		if(speed.contains(" kph") == true)
    		{
	    		String [] speedArray = speed.split(" ");
				//	Removes the thousands separator.
				speedArray[0] = speedArray[0].replace(",", "");

	    		int mph = (int)((float)Integer.parseInt(speedArray[0]) * 0.621371);
	
	    		DecimalFormat formatter = new DecimalFormat("###,###");
	    		speed = formatter.format(mph) + " mph";
    		}
    	}
    	else
    	{
    		if(speed.contains(" mph") == true)
    		{
				String [] speedArray = speed.split(" ");   
				//	Removes the thousands separator.
				speedArray[0] = speedArray[0].replace(",", "");

				int kph = (int)((float)Integer.parseInt(speedArray[0]) / 0.621371);

				DecimalFormat formatter = new DecimalFormat("###,###");
    			speed = formatter.format(kph) + " kph";
	    	}
    	}

		return(speed);
	}

	public static String windSpeedStringUnits(String wind, Context context)
	{
		FVPreferences prefs = readPreferences(context);

    	/* which way? */
    	if(prefs.mUnits == true)
    	{
    		if(wind.contains(" kph") == true)
    		{
	    		// Wind text has a leading token before the number, as in "NW 20 kph", so the value
	    		// is index 1 and the first token is kept: that example becomes "NW 12 mph" (20 *
	    		// 0.621371 = 12.4). Text with fewer than two tokens throws.
	    		String [] windArray = wind.split(" ");
				//	Removes the thousands separator.
				windArray[1] = windArray[1].replace(",", "");

	    		int mph = (int)((float)Integer.parseInt(windArray[1]) * 0.621371);
	
	    		DecimalFormat formatter = new DecimalFormat("###,###");
	    		wind = windArray[0] + " " + formatter.format(mph) + " mph";
    		}
    	}
    	else
    	{
    		if(wind.contains(" mph") == true)
    		{
				String [] windArray = wind.split(" ");
				//	Removes the thousands separator.
				windArray[1] = windArray[1].replace(",", "");

				int kph = (int)((float)Integer.parseInt(windArray[1]) / 0.621371);

				DecimalFormat formatter = new DecimalFormat("###,###");
    			wind = windArray[0] + " " + formatter.format(kph) + " kph";
	    	}
    	}

		return(wind);
	}

	public static String distanceStringUnits(String distance, Context context)
	{
		FVPreferences prefs = readPreferences(context);

    	/* which way? */
    	if(prefs.mUnits == true)
    	{
    		// "100 km" becomes "62 mi" (62.1 truncated) for imperial.
    		if(distance.contains(" km") == true)
    		{
	    		String [] distanceArray = distance.split(" ");
				//	Removes the thousands separator.
				distanceArray[0] = distanceArray[0].replace(",", "");

	    		int miles = (int)((float)Integer.parseInt(distanceArray[0]) * 0.621371);
	
	    		DecimalFormat formatter = new DecimalFormat("###,###");
	    		distance = formatter.format(miles) + " mi";
    		}
    	}
    	else
    	{
    		// Any text containing " mi", " miles" included, is treated as miles, and only its
    		// first token is read: "100 mi" becomes "160 km" (160.9 truncated).
    		if(distance.contains(" mi") == true)
    		{
				String [] distanceArray = distance.split(" ");
				//	Removes the thousands separator.
				distanceArray[0] = distanceArray[0].replace(",", "");

				int kilometers = (int)((float)Integer.parseInt(distanceArray[0]) / 0.621371);

				DecimalFormat formatter = new DecimalFormat("###,###");
    			distance = formatter.format(kilometers) + " km";
	    	}
    	}

		return(distance);
	}

	public static String pressureStringUnits(String pressure, Context context)
	{
		FVPreferences prefs = readPreferences(context);

    	/* which way? */
    	if(prefs.mUnits == true)
    	{
    		if(pressure.contains(" mb") == true)
    		{
	    		String [] pressureArray = pressure.split(" ");
				//	Removes the thousands separator.
				pressureArray[0] = pressureArray[0].replace(",", "");

	    		// Pressure keeps up to two decimals through ###,###.##, so "1013 mb" gives 29.914
	    		// and shows "29.91 in/Hg".
	    		float in = (float)(Float.parseFloat(pressureArray[0]) * 0.0295301);
	
	    		DecimalFormat formatter = new DecimalFormat("###,###.##");
	    		pressure = formatter.format(in) + " in/Hg";
    		}
    	}
    	else
    	{
    		if(pressure.contains(" in/Hg") == true)
    		{
				String [] pressureArray = pressure.split(" ");
				//	Removes the thousands separator.
				pressureArray[0] = pressureArray[0].replace(",", "");

				// The metric value is truncated to a whole number before formatting, so "29.92
				// in/Hg" gives 1013.2, shown as "1,013 mb".
				float mb = (int)((float)Float.parseFloat(pressureArray[0]) / 0.0295301);

				DecimalFormat formatter = new DecimalFormat("###,###.##");
    			pressure = formatter.format(mb) + " mb";
	    	}
    	}

		return(pressure);
	}

    /**
     * Shared parse formats: DATEFORMATNOYEAR reads text like "Feb 15", TIMEFORMAT text like "7:21
     * PM".
     */
    public static ThreadSafeSimpleDateFormat DATEFORMATNOYEAR = new ThreadSafeSimpleDateFormat("MMM d");
    public static ThreadSafeSimpleDateFormat TIMEFORMAT = new ThreadSafeSimpleDateFormat("h:mm a");

    /*
     * Format as: Month Day - Month Day, Eg: Feb 15 - Feb 18
     */
	public static String dateStringLocaleNoYear(String date, Context context)
	{
		// A null date gives an empty string; a " - " range is formatted half by half through
		// recursion and only the first two halves are kept, so "Feb 15 - Feb 18" keeps its shape
		// with each side in the device locale.
		if(date == null) return("");

		String [] dateDelimArray = date.split(" - ");

		if(dateDelimArray.length > 1)
		{
			date = Util.dateStringLocaleNoYear(dateDelimArray[0], context) + " - " + Util.dateStringLocaleNoYear(dateDelimArray[1], context);
		}
		else
		{
			// Text DATEFORMATNOYEAR can't parse is returned as it was, since date is replaced only
			// after a successful parse.
			try
			{
				long milliseconds = DATEFORMATNOYEAR.parse(date).getTime();
				date = DateUtils.formatDateTime(context, milliseconds, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_ABBREV_MONTH);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
		}
		
		return(date);
	}


    /*
     * Format as: Time, Month Day, Eg: 7:21 PM, Feb 15
     * Multi-line and " - " separated values are formatted as dates.
     */
	public static String timeDateStringLocaleNoYear(String date, Context context)
	{
		if(date == null) return("");

		// Multi-line input is split on newlines and rebuilt line by line with the same separators.
		String [] dateReturnArray = date.split("\n");

		if(dateReturnArray.length > 1)
		{
			for(int i=0; i < dateReturnArray.length; i++)
			{
				if(i == 0) date = Util.dateStringLocaleNoYear(dateReturnArray[i], context);
				else date += "\n" + Util.dateStringLocaleNoYear(dateReturnArray[i], context);
			}
		}
		else
		{
			String [] dateDelimArray = date.split(" - ");

			if(dateDelimArray.length > 1)
			{
				date = Util.dateStringLocaleNoYear(dateDelimArray[0], context) + " - " + Util.dateStringLocaleNoYear(dateDelimArray[1], context);
			}
			else
			{
				try
				{
					Date utilDate = null;

					/* Feb 29 only parses with a leap year */
					if(date.contains("Feb 29") == true)
					{
						Calendar cal = Calendar.getInstance();
						int year = cal.get(Calendar.YEAR);
						// Moves the current year to a multiple of 4: a remainder of 1 or 2 steps
						// back by that amount and a remainder of 3 steps forward one, so the year
						// appended for SCHEDFORMATYEAR can hold Feb 29.
						int leapTest = (year % 4);

						if(leapTest == 1) year = year-1;
						else if(leapTest == 2) year = year-2;
						else if(leapTest == 3) year = year+1;

						date += " " + Integer.toString(year);
						utilDate = Flight.SCHEDFORMATYEAR.parse(date);
					}
					else
					{
						// Other single values are parsed with Flight.SCHEDFORMAT and shown as
						// locale time, a comma, then abbreviated month and day; on a parse failure
						// the text comes back unchanged.
						utilDate = Flight.SCHEDFORMAT.parse(date);
					}

					date = DateUtils.formatDateTime(context, utilDate.getTime(), DateUtils.FORMAT_SHOW_TIME);
					date += ", ";
					date += DateUtils.formatDateTime(context, utilDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_ABBREV_MONTH);
				}
				catch(ParseException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return(date);
	}

	/*
	 * Format as: Time, Eg: 7:21 PM
	 */
	public static String timeStringLocale(String date, Context context)
	{
		if(date == null) return("");

		try
		{
			// Re-renders TIMEFORMAT text such as "7:21 PM" in the device's time style, which can
			// be 24-hour; unparseable text is returned unchanged.
			long milliseconds = TIMEFORMAT.parse(date).getTime();
			date = DateUtils.formatDateTime(context, milliseconds, DateUtils.FORMAT_SHOW_TIME);
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
		
		return(date);
	}


    /*
     * Format a sched date time string as: Time
     */
	public static String schedTimeStringLocale(String date, Context context)
	{
		if(date == null) return("");

		try
		{
			// Like timeStringLocale, but parses a full Flight.SCHEDFORMAT value and keeps only its
			// time for display.
			long milliseconds = Flight.SCHEDFORMAT.parse(date).getTime();
			date = DateUtils.formatDateTime(context, milliseconds, DateUtils.FORMAT_SHOW_TIME);
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
		
		return(date);
	}

	/*
     * Format as: Month Day - Month Day, Eg: Feb 15 - Feb 18
     */
	public static String dateStringLocale(String date, Context context)
	{
		// Single dates are shown with the year, as FORMAT_NO_YEAR is not set, while a " - " range
		// goes to dateStringLocaleNoYear and shows no year on either side.
		if(date == null) return("");

		String [] dateDelimArray = date.split(" - ");

		if(dateDelimArray.length > 1)
		{
			date = Util.dateStringLocaleNoYear(dateDelimArray[0], context) + " - " + Util.dateStringLocaleNoYear(dateDelimArray[1], context);
		}
		else
		{
			try
			{
				long milliseconds = DATEFORMATNOYEAR.parse(date).getTime();
				date = DateUtils.formatDateTime(context, milliseconds, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
		}
		
		return(date);
	}

	/* converts the time part of a "date HH:mm:ss" compare string to a 12 hour display time */
	public static String DateTimeConvert_DateTimeCompare_to_TimeDisplay(String dtFDUCStr)
	{
		// The second space-separated part is read as HH:mm:ss and seconds are dropped: "X
		// 00:30:00" gives "12:30 AM", "X 09:05:00" gives "9:05 AM", "X 13:45:00" gives "1:45 PM".
		// Fewer than two parts, or fewer than three time fields, give an empty string.
		StringBuilder builder = new StringBuilder("");

		String dateCompare[] = dtFDUCStr.split(" ");
		String timeCompare[] = null;

		if(dateCompare.length >= 2)
		{
			timeCompare = dateCompare[1].split(":");

			if(timeCompare.length >= 3)
			{
				String HH = timeCompare[0];
				
				// Only the first leading zero is dropped, so "09" becomes "9" and "00" becomes
				// "0", which parseInt reads as midnight; the minutes keep their text, zero padding
				// included.
				if(HH.charAt(0) == '0')
				{
					HH = HH.replaceFirst("0", "");
				}

				int iHH = Integer.parseInt(HH);
				if(iHH == 0)
				{
					builder.append("12");
					builder.append(":");
					builder.append(timeCompare[1]);
					builder.append(" AM");
				}
				else if(iHH < 12)
				{
					builder.append(HH);
					builder.append(":");
					builder.append(timeCompare[1]);
					builder.append(" AM");
				}
				else if(iHH == 12)
				{
					builder.append("12");
					builder.append(":");
					builder.append(timeCompare[1]);
					builder.append(" PM");
				}
				else
				{
					builder.append(iHH-12);
					builder.append(":");
					builder.append(timeCompare[1]);
					builder.append(" PM");
				}
			}
		}

		return(builder.toString());
	}

	/**
	 * Maps a Calendar.DAY_OF_WEEK value, where SUNDAY is 1, to the English day name; any other
	 * number gives an empty string.
	 */
	public static String getDayOfWeek(int day)
	{
		String dayOfWeek = "";

		switch(day)
		{
			case Calendar.SUNDAY:
				dayOfWeek = "Sunday";
				break;
			case Calendar.MONDAY:
				dayOfWeek = "Monday";
				break;
			case Calendar.TUESDAY:
				dayOfWeek = "Tuesday";
				break;
			case Calendar.WEDNESDAY:
				dayOfWeek = "Wednesday";
				break;
			case Calendar.THURSDAY:
				dayOfWeek = "Thursday";
				break;
			case Calendar.FRIDAY:
				dayOfWeek = "Friday";
				break;
			case Calendar.SATURDAY:
				dayOfWeek = "Saturday";
				break;
			default:
				dayOfWeek = "";			
		}

		return(dayOfWeek);
	}

	/**
	 * Three-letter form of getDayOfWeek; unknown values give an empty string.
	 */
	public static String getDayOfWeekAbbrev(int day)
	{
		String dayOfWeek = "";

		switch(day)
		{
			case Calendar.SUNDAY:
				dayOfWeek = "Sun";
				break;
			case Calendar.MONDAY:
				dayOfWeek = "Mon";
				break;
			case Calendar.TUESDAY:
				dayOfWeek = "Tue";
				break;
			case Calendar.WEDNESDAY:
				dayOfWeek = "Wed";
				break;
			case Calendar.THURSDAY:
				dayOfWeek = "Thu";
				break;
			case Calendar.FRIDAY:
				dayOfWeek = "Fri";
				break;
			case Calendar.SATURDAY:
				dayOfWeek = "Sat";
				break;
			default:
				dayOfWeek = "";			
		}

		return(dayOfWeek);
	}

	/**
	 * Maps a zero-based Calendar month, where JANUARY is 0, to its English name; out-of-range
	 * values give an empty string.
	 */
	public static String getMonth(int month)
	{
		String monthStr = ""; 
		
		switch(month)
		{
			case Calendar.JANUARY:
				monthStr = "January";
				break;
			case Calendar.FEBRUARY:
				monthStr = "February";
				break;
			case Calendar.MARCH:
				monthStr = "March";
				break;
			case Calendar.APRIL:
				monthStr = "April";
				break;
			case Calendar.MAY:
				monthStr = "May";
				break;
			case Calendar.JUNE:
				monthStr = "June";
				break;
			case Calendar.JULY:
				monthStr = "July";
				break;
			case Calendar.AUGUST:
				monthStr = "August";
				break;
			case Calendar.SEPTEMBER:
				monthStr = "September";
				break;
			case Calendar.OCTOBER:
				monthStr = "October";
				break;
			case Calendar.NOVEMBER:
				monthStr = "November";
				break;
			case Calendar.DECEMBER:
				monthStr = "December";
				break;
			default:
				monthStr = "";			
		}
		
		return(monthStr);
	}
	
	/**
	 * Three-letter form of getMonth, giving the same abbreviations getMontFromAbbrev accepts, so
	 * getMontFromAbbrev(getMonthAbbrev(m)) returns m for 0 through 11.
	 */
	public static String getMonthAbbrev(int month)
	{
		String monthStr = ""; 
		
		switch(month)
		{
			case Calendar.JANUARY:
				monthStr = "Jan";
				break;
			case Calendar.FEBRUARY:
				monthStr = "Feb";
				break;
			case Calendar.MARCH:
				monthStr = "Mar";
				break;
			case Calendar.APRIL:
				monthStr = "Apr";
				break;
			case Calendar.MAY:
				monthStr = "May";
				break;
			case Calendar.JUNE:
				monthStr = "Jun";
				break;
			case Calendar.JULY:
				monthStr = "Jul";
				break;
			case Calendar.AUGUST:
				monthStr = "Aug";
				break;
			case Calendar.SEPTEMBER:
				monthStr = "Sep";
				break;
			case Calendar.OCTOBER:
				monthStr = "Oct";
				break;
			case Calendar.NOVEMBER:
				monthStr = "Nov";
				break;
			case Calendar.DECEMBER:
				monthStr = "Dec";
				break;
			default:
				monthStr = "";			
		}
		
		return(monthStr);
	}
}
