/*
 * Turns a flight's status and airport data into a map image request URL, or null when no map
 * applies. getMapURL takes the effective status from getRealStatus, checks airport countries with
 * validateData, then picks a generate* builder. Delayed and landed flights choose between a
 * standard and an approximate map by time, and approximate maps read airport city and coordinates
 * from the local database. Each builder returns a StringBuilder that getMapURL finishes with size,
 * vertical offset and a density-dependent endpoint; the status lists and percent table are static,
 * filled once at class load.
 */
package com.belnovia.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds map image URLs for a flight.
 */
@Deprecated
public class MapHelper {
	private static final String TAG = MapHelper.class.getSimpleName();
	
	/**
	 * Shared base for standard, approximate, delayed and landed maps; getMapURL may later swap the
	 * endpoint name in the finished string for low-density screens.
	 */
	protected static final String BASE_URL = 						"http://tracker.example/fvandroid330/FlightViewCGI.exe?qtype=gif";
	/**
	 * Query parameter prefixes, each starting with '&' because they are appended after a base URL
	 * that already carries a query string.
	 */
	protected static final String ACID = 							"&acid=";
	protected static final String DEPART_AIRPORT = 					"&depap=";
	protected static final String ARRIVE_AIRPORT = 					"&arrap=";
	protected static final String WIDTH = 							"&imgwidth=";
	protected static final String HEIGHT = 							"&imgheight=";
	protected static final String OFFSET = 							"&imgoffsety=";
	protected static final String DEPART_NAME = 					"&depapname=";
	protected static final String ARRIVE_NAME = 					"&arrapname=";
	protected static final String DEPART_LOCATION =                 "&depaploc=";
	protected static final String ARRIVE_LOCATION =                 "&arraploc=";

	private static final String BASE_URL_HYBRID = "http://tracker.example/fvandroidhb/FlightViewCGI.exe?qtype=gif";

	protected static final String QUERY_TYPE = "&qtype=";

	protected static final String PERCENT_COMPLETE = "&pctcomplete=";
	
	protected static final String DEPART_DATE = "&depdate=";

	protected static final String DEPART_TIME = 					"&wheelsup=";
	protected static final String ARRIVE_TIME = 					"&wheelsdown=";


	/**
	 * Status strings are compared by exact equality against the flight's status, so spelling and
	 * case must match what the flight data holds.
	 */
	protected static final String SCHEDULED = 						"Scheduled";
	protected static final String EXPECTED = 						"Expected";
	protected static final String PROPOSED = 						"Proposed";
	protected static final String UNKNOWN = 						"No Recent Info - Call Airline";
	protected static final String NOTAKEOFFINFO =					"No Takeoff Info - Call Airline";
	protected static final String DELAYED = 						"Delayed";
	protected static final String CANCELLED = 						"Cancelled";
	protected static final String DEPARTED = 						"Departed";
	protected static final String INAIR = 							"In Air";
	protected static final String LANDED = 							"Landed";
	protected static final String ARRIVED = 						"Arrived";
	protected static final String PAST_FLIGHT = 					"Past Flight";
	protected static final String RECOVERED_LANDED =				"Landed - Recovered";
	protected static final String RECOVERED_ARRIVED =				"Arrived - Recovered";
	protected static final String RECOVERED_DELAYED =				"Delayed - Recovered";
	protected static final String RECOVERED_INAIR =					"In Air - Recovered";
	
	protected static final String DIVERTED_LANDED =					"Landed - Diverted";
	protected static final String DIVERTED_ARRIVED =				"Arrived - Diverted";
	protected static final String DIVERTED_DELAYED =				"Delayed - Diverted";
	protected static final String DIVERTED_INAR =					"In Air - Diverted";

	protected static final String COUNTRY_US = "US";
	protected static final String COUNTRY_CANADA = "Canada";

	// Which flight status can result in rendering a map?
	protected static List<String> standardMapList = new ArrayList<String>();
	static {
		// Statuses that get a standard map, provided validateData passes in getMapURL.
		standardMapList.add(PROPOSED);
		standardMapList.add(NOTAKEOFFINFO);
		standardMapList.add(DEPARTED);
		standardMapList.add(INAIR);
		standardMapList.add(DIVERTED_INAR);
		standardMapList.add(RECOVERED_INAIR);
	};
	protected static List<String> approximateMapList = new ArrayList<String>();
	static {
		// Statuses that get an approximate map built from local airport data.
		approximateMapList.add(SCHEDULED);
		approximateMapList.add(ARRIVED);
		approximateMapList.add(DIVERTED_LANDED);
		approximateMapList.add(RECOVERED_LANDED);
		approximateMapList.add(DIVERTED_ARRIVED);
		approximateMapList.add(RECOVERED_ARRIVED);
	};
	protected static List<String> noMapList = new ArrayList<String>();
	static {
		// Statuses for which canDisplayMap is false and getMapURL builds nothing, unless
		// validateData fails first.
		noMapList.add(UNKNOWN);
		noMapList.add(CANCELLED);
		noMapList.add(DIVERTED_DELAYED);
		noMapList.add(RECOVERED_DELAYED);
		noMapList.add(PAST_FLIGHT);
	};
	// Percent complete by flight status
	protected static Map<String, String> statusToPercent = new HashMap<String, String>();
	static {
		// Percent values sent with approximate maps; any status missing here, such as Proposed or
		// In Air, falls back to "0" in generateApproximateMapURL.
		statusToPercent.put("Scheduled", "0");
		statusToPercent.put("Delayed", "0");
		statusToPercent.put("Landed", "100");
		statusToPercent.put(ARRIVED, "100");
		statusToPercent.put(DIVERTED_LANDED, "100");
		statusToPercent.put(RECOVERED_LANDED, "100");
		statusToPercent.put(DIVERTED_ARRIVED, "100");
		statusToPercent.put(RECOVERED_ARRIVED, "100");
	};
	protected static List<String> countries = new ArrayList<String>();
	static {
		// Countries in which a standard map can be drawn; compared by exact string against the
		// country stored for each airport.
		countries.add(COUNTRY_US);
		countries.add(COUNTRY_CANADA);
	}
	
	/**
	 * Can a map be shown for a given flight?
	 * 
	 * @param flight
	 * @return
	 */
	public static boolean canDisplayMap(UtilFlight flight) {
		// Only statuses in noMapList give false; Expected, Delayed and any status in no list give
		// true, even though getMapURL returns null for a status absent from every list and from
		// its explicit checks.
		if (flight == null)
			return false;

		String realStatus = getRealStatus(flight);

		return !noMapList.contains(realStatus);
	}

	/**
	 * Get a map for an arbitrary flight.
	 * 
	 * Takes care of all the logic of deciding what kind of map is appropriate.
	 * 
	 * @param activity
	 * @param flight
	 * @param width
	 *            Width of map to return.
	 * @param height
	 *            Height of map to return.
	 * @return URL for map or null if no map should be shown.
	 */
    public static String getMapURL(Activity activity,
            UtilFlight flight,
			int width,
			int height) {
		// Flight must be non-null and carry a non-null status unless proposed, since the status is
		// used with equals below.
		String result = null;
		StringBuilder mapURL = null;
		String flightStatus = getRealStatus(flight);

		Log.d(TAG, "getMapURL() - actual flight status=" + flightStatus);
		
		// Build the map URL based upon the current flight status.
		if (flightStatus.equals(EXPECTED))
			mapURL = generateHybridExpectedMapURL(flight);
		else if (!validateData(activity, flight)) {
			// validateData is checked before the status lists, so when it fails the approximate
			// map is used whatever list the status is in.
			Log.d(TAG, "getMapURL() - not enough data to generate a standard map");
			mapURL = generateApproximateMapURL(activity, flight);
		} else if (standardMapList.contains(flightStatus))
			mapURL = generateStandardMapURL(flight);
		else if (approximateMapList.contains(flightStatus))
			mapURL = generateApproximateMapURL(activity, flight);
		else if (noMapList.contains(flightStatus)) {
			// No map to show.
		} else if (flightStatus.equals(DELAYED))
			mapURL = generateDelayedMapURL(activity, flight);
		else if (flightStatus.equals(LANDED))
			mapURL = generateLandedMapURL(activity, flight);

		// Set map size, adjusting vertical offset based upon device
		// orientation and display density.
		if (mapURL != null) {
			// Size is appended after the builder's parameters, so every builder leaves its
			// StringBuilder open for these additions.
			int resizedWidth = width;
			int resizedHeight = height;
			mapURL.append(HEIGHT).append(resizedHeight);
			mapURL.append(WIDTH).append(resizedWidth);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;
            // Tablets get no vertical offset; on phones the offset scales with density, e.g.
            // portrait at density 2.0 sends 68 * 2.0 = 136.
            if (!Util.isTablet(activity)) {
                if (Util.getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT)
                    mapURL.append(OFFSET).append((int) (68 * density));
                else
                    mapURL.append(OFFSET).append((int) (50 * density));
            }
			// Below 1.5 density, e.g. 1.0, the endpoint name in the finished string is replaced
			// with the small-map variant.
			result = mapURL.toString();
			// Low-density screens use the small-map endpoint.
			if (density < 1.5)
				result = result.replaceAll("FlightViewCGI.exe", "FlightViewCGI_sm.exe");

		} 
		Log.d(TAG, "getMapURL() - result=" + result);

		return result;
	}

	/**
	 * Identifies the flight by airline code joined directly to flight number, plus both airport
	 * codes; no lookup or date, so it cannot fail.
	 */
	protected static StringBuilder generateStandardMapURL(UtilFlight flight) {
		StringBuilder result = new StringBuilder(BASE_URL);
		result.append(ACID).append(flight.mAirline).append(flight.mFlightNumber);
		result.append(DEPART_AIRPORT).append(flight.mDepartAirport);
		result.append(ARRIVE_AIRPORT).append(flight.mArriveAirport);
		Log.d(TAG, "generateStandardMapURL() - result=" + result);

		return result;
	}

	/**
	 * Generate an approximate map, using the airport codes to look up the
	 * airport cities and locations in the local DB, along with the percent of
	 * the flight complete.
	 *
	 * @param activity
	 * @param flight
	 * @return URL for map or null if the airport data is missing.
	 */
	protected static StringBuilder generateApproximateMapURL(
            Activity activity,
            UtilFlight flight) {
		StringBuilder result = null;
		String depAirportName = null;
		String arrAirportName = null;
		String depAirportLocation = null;
		String arrAirportLocation = null;

		// Opens a local database connection that the finally block closes on every path, including
		// exceptions.
		FlightViewDbHelper dbAdapter = new FlightViewDbHelper(activity);
		dbAdapter.open();
		Cursor cursor = null;
		try {
			// Recovered flights look up their recovery airport here instead of the scheduled
			// departure.
			String departAirport = getDepartureAirport(flight);
			cursor = dbAdapter.fetchAirport(departAirport);
			if (cursor != null && cursor.getCount() > 0) {
				depAirportName = dbAdapter.fetchAirportCity(cursor);
				depAirportLocation = dbAdapter.fetchAirportLatLong(cursor);
			}
			// Closed and nulled so the finally block does not close this cursor again if the
			// arrival lookup throws.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			Log.d(TAG, "generateApproximateMapURL() - departName=" + depAirportName + ", departCoord=" + depAirportLocation);

			String arrivalAirport = getArrivalAirport(flight);
			cursor = dbAdapter.fetchAirport(arrivalAirport);
			if (cursor != null && cursor.getCount() > 0) {
				arrAirportName = dbAdapter.fetchAirportCity(cursor);
				arrAirportLocation = dbAdapter.fetchAirportLatLong(cursor);
				cursor.close();
			}
			Log.d(TAG, "generateApproximateMapURL() - arriveName=" + arrAirportName + ", arriveCoord=" + arrAirportLocation);
			// All four values must be found; if either airport is missing from the database the
			// method returns null and getMapURL returns null too.
			if (depAirportName != null && arrAirportName != null
					&& depAirportLocation != null
					&& arrAirportLocation != null) {
				result = new StringBuilder(BASE_URL);

				// The replacements are needed since the city names can have spaces.
				result.append(DEPART_NAME)
						.append(depAirportName.replace(" ", "%20"));
				result.append(ARRIVE_NAME)
						.append(arrAirportName.replace(" ", "%20"));
				result.append(DEPART_LOCATION).append(depAirportLocation);
				result.append(ARRIVE_LOCATION).append(arrAirportLocation);
			
				// Default percent complete to 0
				String percentComplete = statusToPercent.get(getRealStatus(flight));
				if (percentComplete == null) {
					percentComplete = "0";
				}
				result.append(PERCENT_COMPLETE).append(percentComplete);
			} 
		} catch (Throwable t) {
			Log.e(TAG, "generateApproximateMapURL() - exception", t);
		} finally {
			if (cursor != null)
				cursor.close();
			if (dbAdapter != null)
				dbAdapter.close();
		}
		Log.d(TAG, "generateApproximateMapURL() - result=" + result);

		return result;
	}

	/**
	 * Generate a delayed map. If > 4 hrs to depart time, then approximate, else a standard flight map.
	 * @param activity
	 * @param flight
	 * @return
	 */
	protected static StringBuilder generateDelayedMapURL(Activity activity,
            UtilFlight flight) {
		StringBuilder result = null;
		
		try {
	        // The first time zone ID whose raw offset is zero, used as GMT.
	        TimeZone GMT =
	                TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]);
			// The compare time is parsed as wall-clock time in the device zone; the steps below
			// shift it so the same wall-clock reading is taken as GMT. E.g. "12:00" parsed at
			// UTC-5 is 17:00 UTC; the offset difference is -5 h, and adding it gives 12:00 UTC.
			Date departCompareUTC = Flight.DATECOMPAREFORMAT.parse(flight.mDepartCompareUtc);
	         // Shift the parsed time from the device time zone to GMT.
            Calendar departTimezone = Calendar.getInstance();
            departTimezone.setTime(departCompareUTC);
            int gmtOffset = departTimezone.getTimeZone().getOffset(departCompareUTC.getTime()) - 
                    GMT.getOffset(departCompareUTC.getTime());
            departTimezone.setTimeZone(GMT);
            departTimezone.add(Calendar.MILLISECOND, gmtOffset);
            departCompareUTC = departTimezone.getTime();
			Log.d(TAG, "generateDelayedMapURL() - timezone adjusted departeCompareUtc=" + departCompareUTC);
			Date now = new Date();
			long timeToDepart = departCompareUTC.getTime() - now.getTime();
			Log.d(TAG, "generateDelayedMapURL() - time to departure=" + timeToDepart);
			// 4 hours is 14,400,000 ms; more than that ahead gives an approximate map, while
			// anything closer, including a departure already past (negative value), gives a
			// standard map.
			if (timeToDepart > (4 * 60 * 60 * 1000)) {
				Log.d(TAG, "generateDelayedMapURL() - > 4 hours to depart - generating approximate map");
				result = generateApproximateMapURL(activity, flight);
			} else {
				Log.d(TAG, "generateDelayedMapURL() - < 4 hours to depart - generating standard map");
				result = generateStandardMapURL(flight);
			}
		} catch (Throwable t) {
			Log.e(TAG, "generateDelayedMapURL() - exception", t);
		}
		Log.d(TAG, "generateDelayedMapURL() - result=" + result);

		return result;
	}

	/**
	 * Generate a map URL for a flight that's just landed.
	 * 
	 * @param activity
	 * @param flight
	 * @return
	 */
	protected static StringBuilder generateLandedMapURL(
			Activity activity,
            UtilFlight flight) {
		StringBuilder result = null;
		
		try {
	        TimeZone GMT =
	                TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]);
			// Same wall-clock-to-GMT shift as in generateDelayedMapURL, applied to the arrival
			// compare time.
			Date arriveCompareUTC = Flight.DATECOMPAREFORMAT.parse(flight.mArriveCompareUtc);
            // Shift the parsed time from the device time zone to GMT.
            Calendar arriveTimezone = Calendar.getInstance();
            arriveTimezone.setTime(arriveCompareUTC);
            int gmtOffset = arriveTimezone.getTimeZone().getOffset(arriveCompareUTC.getTime()) - 
                    GMT.getOffset(arriveCompareUTC.getTime());
            arriveTimezone.setTimeZone(GMT);
            arriveTimezone.add(Calendar.MILLISECOND, gmtOffset);
            arriveCompareUTC = arriveTimezone.getTime();
            Log.d(TAG, "generateLandedMapURL() - timezone adjusted arriveCompareUtc=" + arriveCompareUTC);
			Date now = new Date();
			// Elapsed time since arrival; negative when the arrival time is still ahead.
			long timeToArrive = now.getTime() - arriveCompareUTC.getTime();
			
			Log.d(TAG, "generateLandedMapURL() - time to arrival=" + timeToArrive);
			// 30 minutes is 1,800,000 ms; under that, or an arrival still ahead, gives a standard
			// map, otherwise an approximate one.
			if (timeToArrive < (30 * 60 * 1000)) {
				Log.d(TAG, "generateLandedMapURL() - < 30 min since landing - generating standard map");
				result = generateStandardMapURL(flight);
			} else {
				Log.d(TAG, "generateLandedMapURL() - > 30 min since landing - generating approximate map");
				result = generateApproximateMapURL(activity, flight);
			}
		} catch (Throwable t) {
			Log.e(TAG, "generateLandedMapURL() - exception", t);
		}
		Log.d(TAG, "generateLandedMapURL() - result=" + result);

		return result;
	}
	
	protected static String getDepartureAirport(UtilFlight flight)
	{
		String result = flight.mDepartAirport;
		String realStatus = getRealStatus(flight);
		// Only Landed - Recovered and Arrived - Recovered use the recovery airport; In Air -
		// Recovered keeps the scheduled departure airport.
		if (realStatus.equals(RECOVERED_LANDED) || realStatus.equals(RECOVERED_ARRIVED))
			result = flight.mRecoverAirport;
		
		return result;
	}

	protected static String getArrivalAirport(UtilFlight flight)
	{
		String result = flight.mArriveAirport;
		String realStatus = getRealStatus(flight);
		// Only Landed - Diverted and Arrived - Diverted use the divert airport; In Air - Diverted
		// keeps the scheduled arrival.
		if (realStatus.equals(DIVERTED_LANDED) || realStatus.equals(DIVERTED_ARRIVED)) 
			result = flight.mDivertAirport;
		
		return result;
	}

	/**
	 * Can a standard route map be generated? False only when both airports
	 * are known to be outside the US and Canada.
	 * 
	 * @param flight
	 * @return
	 */
	protected static boolean validateData(Activity activity, UtilFlight flight) {
		// Defaults to true, so an unknown country, a missing airport or any exception lets the
		// standard map be tried.
		boolean result = true;
		
		String departAirport = getDepartureAirport(flight);
		
        FlightViewDbHelper dbAdapter = new FlightViewDbHelper(activity);
        dbAdapter.open();
        String country = null;
        try {
        	country = dbAdapter.fetchAirportCountry(departAirport);
        	if (country != null) {
        		// The arrival airport is only checked when the departure country is known and
        		// outside the list; a US or Canada departure passes at once.
        		if (!countries.contains(country)) {
        			String arrivalAirport = getArrivalAirport(flight);
        			
        	        country = dbAdapter.fetchAirportCountry(arrivalAirport);
        	        if (country != null) {
        	        	if (!countries.contains(country))
        	        		result = false;
        	        }
        		}
        	}
        } catch (Throwable t) {
        	Log.e(TAG, "validateData() - exception", t);
        } finally {
        	if (dbAdapter != null)
        	   dbAdapter.close();
        }
		
		return result;
	}

	/**
	 * Takes the two characters before the first colon and two after and drops the colon, e.g.
	 * "+05:30" gives "0530" (sign dropped); returns null with no colon, and needs two characters
	 * on each side of it.
	 */
	protected static String parseUTC(String utcOffset) {
		String result = null;
		
		int index = utcOffset.indexOf(":");
		if (index != -1) {
			result = utcOffset.substring(index - 2, index + 3).replace(":", "");
		}
		return result;
	}

	protected static String getRealStatus(UtilFlight flight) {
        // A proposed flag of 1 overrides whatever status the flight reports.
        return flight.mProposed == 1 ? PROPOSED : flight.mFlightStatus;
    }

	/**
	 * Generate a map for an expected flight using the hybrid route map
	 * service.
	 * @param flight
	 * @return
	 */
	protected static StringBuilder generateHybridExpectedMapURL(
	        UtilFlight flight) {
		StringBuilder result = null;

		// All five fields are required; if any is null no hybrid map is built and getMapURL
		// returns null.
		if (flight.mAirline != null && flight.mFlightNumber != null
				&& flight.mDepartAirport != null
				&& flight.mArriveAirport != null
				&& flight.mDepartCompare != null) {

			try {
				Date departCompare =
                        Flight.DATECOMPAREFORMAT.parse(flight.mDepartCompare);
				// The compare date is reformatted into the query's date format for the depdate
				// parameter.
				String departDate = Flight.QUERYFORMAT.format(departCompare);
			
				result = new StringBuilder(BASE_URL_HYBRID);
				result.append(ACID).append(flight.mAirline).append(flight.mFlightNumber);
				result.append(DEPART_AIRPORT).append(flight.mDepartAirport);
				result.append(ARRIVE_AIRPORT).append(flight.mArriveAirport);
				result.append(DEPART_DATE).append(departDate);
				// Percent complete is fixed at 0 for expected flights; size and offset are added
				// later by getMapURL.
				result.append(PERCENT_COMPLETE).append("0");
			} catch (ParseException pe) {
				Log.e(TAG, "getHybridExpectedMapURL() - date parsing error", pe);
			}
		}

		Log.d(TAG, "getHybridExpectedMapURL() - result=" + result);

		return result;
	}

}
