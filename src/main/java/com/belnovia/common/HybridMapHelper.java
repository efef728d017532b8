/*
 * Builds the image URL for a flight-path map and decides whether a map can be shown, both from a
 * flight's effective status. getRealStatus gives that status, with the proposed flag overriding
 * the stored one, and canDisplayMap checks it against the static status lists. getMapURL then
 * appends airline and flight number, airports, departure date, image size, percent complete and,
 * on phones, a vertical offset to a base URL taken from resources. The airports follow the
 * diversion or recovery suffix of the status. The percent is fixed at 0 or 100, or computed from
 * UTC-adjusted takeoff and landing times.
 */
package com.belnovia.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds only static members; the status lists are filled once in the static block below.
 */
public class HybridMapHelper {
    private final static String TAG = "HybridMapHelper";

    // statuses
    public static final String PROPOSED = "Proposed";
    public static final String SCHEDULED = "Scheduled";
    public static final String NOTAKEOFFINFO = "No Takeoff Info - Call Airline";
    public static final String DELAYED = "Delayed";
    public static final String DEPARTED = "Departed";
    public static final String EXPECTED = "Expected";
    public static final String LANDED = "Landed";
    public static final String ARRIVED = "Arrived";
    public static final String PAST_FLIGHT = "Past Flight";
    public static final String DIVERTED_LANDED = "Landed - Diverted";
    public static final String DIVERTED_ARRIVED = "Arrived - Diverted";
    public static final String RECOVERED_LANDED = "Landed - Recovered";
    public static final String RECOVERED_ARRIVED = "Arrived - Recovered";
    public static final String INAIR = "In Air";
    public static final String DIVERTED_INAIR = "In Air - Diverted";
    public static final String RECOVERED_INAIR = "In Air - Recovered";
    public static final String UNKNOWN = "No Recent Info - Call Airline";
    public static final String CANCELLED = "Cancelled";

    // Map server related strings
    protected static final String DIVERTED = "- Diverted";
    protected static final String RECOVERED = "- Recovered";
    public static final String ACID = "&acid=";
    public static final String DEPAP = "&depap=";
    public static final String ARRAP = "&arrap=";
    public static final String DEPDATE = "&depdate=";
    public static final String IMGHEIGHT = "&imgheight=";
    public static final String IMGWIDTH = "&imgwidth=";
    public static final String PCTCOMPLETE = "&pctcomplete=";

    // country strings
    protected static final String COUNTRY_US = "US";
    protected static final String COUNTRY_CANADA = "Canada";

    // below status lists used to help figure out how to build a map url
    static List<String> zeroCompletionList, fullCompletionList, calculatedCompletionList, noMapList;
    protected static List<String> countries;
    static {
        // Each list decides the pctcomplete value: zeroCompletionList sends 0, fullCompletionList
        // sends 100, calculatedCompletionList computes it from times, and noMapList blocks the map
        // entirely.
        zeroCompletionList = new ArrayList<String>();
        zeroCompletionList.add(SCHEDULED);
        zeroCompletionList.add(PROPOSED);
        zeroCompletionList.add(NOTAKEOFFINFO);
        zeroCompletionList.add(DELAYED);
        zeroCompletionList.add(DEPARTED);
        zeroCompletionList.add(EXPECTED);

        fullCompletionList = new ArrayList<String>();
        fullCompletionList.add(LANDED);
        fullCompletionList.add(ARRIVED);
        fullCompletionList.add(DIVERTED_LANDED);
        fullCompletionList.add(RECOVERED_LANDED);
        fullCompletionList.add(DIVERTED_ARRIVED);
        fullCompletionList.add(RECOVERED_ARRIVED);

        calculatedCompletionList = new ArrayList<String>();
        calculatedCompletionList.add(INAIR);
        calculatedCompletionList.add(DIVERTED_INAIR);
        calculatedCompletionList.add(RECOVERED_INAIR);

        noMapList = new ArrayList<String>();
        noMapList.add(PAST_FLIGHT);
        noMapList.add(UNKNOWN);
        noMapList.add(CANCELLED);

        countries = new ArrayList<String>();
        countries.add(COUNTRY_US);
        countries.add(COUNTRY_CANADA);
   }

    public static String getMapURL(Activity v, UtilFlight flight, int width, int height, float offset) {
        // The status read here picks the percent; canDisplayMap reads the status again on its own.
        String imageURL = null, statusStr = getRealStatus(flight);

        Log.d(TAG, "getMapURL() - actual flight status="+statusStr);

        StringBuilder builder = null;
        // If the status rules out a map, builder stays null and null is returned.
        if(canDisplayMap(flight)) {
            try {
                // Only extra-high-density screens of normal size get the large base URL.
                if(useLargeMapURL(v)) {
                    builder = new StringBuilder(v.getString(R.string.map_url_large));
                } else {
                    builder = new StringBuilder(v.getString(R.string.map_url_regular));
                }
                String completionPct = "";
                // Airline code and flight number are joined with no separator after acid=.
                builder.append(ACID).append(flight.mAirline).append(flight.mFlightNumber);
                builder.append(DEPAP).append(getDepartureAirport(flight));
                builder.append(ARRAP).append(getArrivalAirport(flight));

                // mDepartCompare must match Flight.DATECOMPAREFORMAT; a parse error lands in the
                // catch below and yields no URL.
                Date date = Flight.DATECOMPAREFORMAT.parse(flight.mDepartCompare);

                String dateString = Flight.QUERYFORMAT.format(date);
                builder.append(DEPDATE).append(dateString);
                builder.append(IMGHEIGHT).append(height);
                builder.append(IMGWIDTH).append(width);
                // A status in none of the three lists leaves completionPct empty, so the URL ends
                // in pctcomplete= with no value. canDisplayMap still allows such a status when it
                // is unlisted and has no suffix.
                if(calculatedCompletionList.contains(statusStr))
                    completionPct = getPercentComplete(flight);
                else if(zeroCompletionList.contains(statusStr))
                    completionPct = "0";
                else if(fullCompletionList.contains(statusStr))
                    completionPct = "100";
                builder.append(PCTCOMPLETE).append(completionPct);

                // now add in an offset to get the y position right
                if(!Util.isTablet(v)) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    v.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    float scale = metrics.density; // somewhat dp offset for the servers
                    if( Util.getOrientation(v) == Configuration.ORIENTATION_PORTRAIT) {
                        builder.append("&imgoffsety=").append((int)((68*offset)*scale)); // 68dp offset for phone layout portrait
                    } else {
                        builder.append("&imgoffsety=").append((int)((50*offset)*scale)); // 50dp offset for phone layout land
                    }
                }

            } catch (Throwable e){
                // no map url if anything goes wrong
                builder = null;
            }
        }

        Log.d(TAG, "getMapURL() - result="+builder);

        if (builder != null) {
            imageURL = builder.toString();
        }

        return imageURL;
    }

    /**
     * A map is refused for any status in noMapList. It is also refused for a status ending in a
     * diversion or recovery suffix, unless that exact status is in one of the three percent lists.
     * "Landed - Diverted" is in fullCompletionList and passes, while "Delayed - Diverted" is in no
     * list and fails. A status with no suffix and no noMapList entry passes even if no list names
     * it.
     */
    public static boolean canDisplayMap(UtilFlight flight) {
        String statusStr = getRealStatus(flight);
        boolean inList = noMapList.contains(statusStr);
        boolean divRec = statusStr.endsWith(DIVERTED) || statusStr.endsWith(RECOVERED);
        boolean displayable = zeroCompletionList.contains(statusStr) ||
                fullCompletionList.contains(statusStr) ||
                calculatedCompletionList.contains(statusStr);


        return (!divRec || displayable) && !inList;
    }

    /**
     * A recovered status such as "In Air - Recovered" starts the map at mRecoverAirport; every
     * other status uses mDepartAirport.
     */
    protected static String getDepartureAirport(UtilFlight flight) {
        String airport = flight.mDepartAirport;
        String status = getRealStatus(flight);
        if(status.endsWith(RECOVERED)) {
            // use recover airport instead of depart airport
            airport = flight.mRecoverAirport;
        }
        return airport;
    }

    /**
     * A diverted status such as "Landed - Diverted" ends the map at mDivertAirport; every other
     * status uses mArriveAirport.
     */
    protected static String getArrivalAirport(UtilFlight flight) {
        String airport = flight.mArriveAirport;
        String status = getRealStatus(flight);
        if(status.endsWith(DIVERTED)) {
            // use divert airport instead of arrive airport
            airport = flight.mDivertAirport;
        }
        return airport;
    }


    /**
     * Returns the share of elapsed flight time as a whole-number string from 0 to 100, computed as
     * (now - takeoff) / (landing - takeoff) with both stored times passed through convertToUTC.
     */
    protected static String getPercentComplete(UtilFlight flight) {
        Date atakeoffUTC = convertToUTC(flight.mDepartCompareUtc);
        Date landedUTC = convertToUTC(flight.mArriveCompareUtc);
        Date now = new Date();
        String statusStr = getRealStatus(flight);

        // here we do some additional adjustments if the plane is diverted or recovered
        if(statusStr.equals(DIVERTED_INAIR)) {
            Log.d(TAG, "getPercentComplete() - using diversion data for calculation");
            // if the alternate arrival time is not null, use it to calculate instead
            if(flight.mAlternateArriveCompareUtc != null) {
                landedUTC = convertToUTC(flight.mAlternateArriveCompareUtc);
            }
        } else if (statusStr.equals(RECOVERED_INAIR)) {
            Log.d(TAG, "getPercentComplete() - using recovery data for calculation");
            // if the recovery departure time is not null, use it to calculate instead
            if(flight.mAlternateDepartCompareUtc != null) {
                atakeoffUTC = convertToUTC(flight.mAlternateDepartCompareUtc);
            }
        }

        float numerator, denom, pctComplete;
        numerator = (float)(now.getTime() - atakeoffUTC.getTime());
        // Equal takeoff and landing times make denom zero. The float division then gives infinity
        // or NaN, and intValue turns these into Integer.MAX_VALUE, MIN_VALUE or 0, which the clamp
        // below turns into 100, 0 or 0.
        denom = (float)(landedUTC.getTime() - atakeoffUTC.getTime());
        Log.d(TAG, "getPercentComplete() - formula=("+now.getTime()+" - "+atakeoffUTC.getTime()+") / ("+landedUTC.getTime()+" - "+atakeoffUTC.getTime()+")");
        // Example: takeoff 10:00, landing 12:00 and now 11:00 give 3600000 / 7200000 * 100 = 50.
        // At 13:00 the raw 150 is clamped to 100, and before takeoff a negative value becomes 0.
        // intValue truncates toward zero, so 49.9 becomes 49.
        pctComplete = Float.valueOf( (numerator / denom) * 100 ).intValue();
        // ensure the pct isn't heading beyond 100% (i.e. a re-route has occurred)
        if(pctComplete > 100)
            pctComplete = 100f;
            // ensure the pct isn't heading beyond zero (i.e. plane at gate, scheduled for future flight)
        else if (pctComplete < 0)
            pctComplete = 0f;

        return String.valueOf( (int)pctComplete);
    }

    /**
     * Parses a compare-format date string and shifts it to UTC.
     * @param takeoffDateStr date in the compare format
     * @return the UTC adjusted date, or null if it could not be parsed
     */
    protected static Date convertToUTC(String takeoffDateStr) {
        Calendar cal = null;
        try {
            // The first zone ID whose raw offset is zero is used as the UTC zone.
            TimeZone tzUTC = TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]);
            Date takeoffDate = Flight.DATECOMPAREFORMAT.parse(takeoffDateStr);

            cal = Calendar.getInstance();
            cal.setTime(takeoffDate);

            // set the timezone
            TimeZone tz = cal.getTimeZone();
            int calOffset = tz.getOffset(takeoffDate.getTime());
            int utcOffset = tzUTC.getOffset(takeoffDate.getTime());

            // offsetDiff is the default zone's offset minus the zero-offset zone's offset at that
            // instant. On a device five hours behind, it is -18000000 ms, so the add below moves
            // the instant back five hours.
            int offsetDiff =  calOffset - utcOffset;

            // Changing the calendar's zone keeps the same instant; only the add below shifts the
            // time.
            cal.setTimeZone(tzUTC);

            // adjust the time to UTC by applying the right offset diff
            cal.add(Calendar.MILLISECOND, offsetDiff );

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "timezone adjusted utc value="+(cal != null ? cal.getTime() : null));

        return cal != null ? cal.getTime() : null;
    }

    // helper function to parse the utc from the raw text
    protected static String parseUTC(String raw) {
        String result = null;

        // Takes two characters before the first colon through two after it, then drops the colon:
        // "at 14:35 UTC" gives "1435". Text with no colon gives null. With fewer than two
        // characters on either side of the colon, substring throws.
        int headPos = raw.indexOf(":");
        if (headPos != -1) {
            result = raw.substring(headPos-2, headPos+3);
            result = result.replace(":", "");
        }

        return result;
    }

    protected static String getRealStatus(UtilFlight flight) {
        String statusStr = flight.mFlightStatus;
        // Only the value 1 counts as proposed; any other value keeps mFlightStatus.
        if(flight.mProposed == 1)
            statusStr = PROPOSED; // proposed trumps the status
        return statusStr;
    }

    private static boolean useLargeMapURL(Activity ctx) {
        boolean result = false;

        DisplayMetrics metrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The large URL needs both DENSITY_XHIGH and the normal screen-size class; any other
        // density or size, larger screens included, uses the regular URL.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH &&
                (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ) {
            result = true;
        }

        return result;
    }
}
