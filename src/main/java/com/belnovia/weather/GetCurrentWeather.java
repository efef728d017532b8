/*
 * Builds a SOAP 1.2 request for current weather at a list of location codes, then turns the reply
 * into per-location display strings and saves them to the local database. The constructor picks
 * one of three authentication headers by app tier, wraps each code in the request body and stores
 * the text in the inherited mRequestXml. parseResponse walks mDom, when present, down to each
 * LocationCurrentWeatherConditions element. It fills one map per measurement keyed by the reply's
 * Location text, plus the inherited mWeatherString, then writes one UtilWeather per location that
 * has a conditions phrase. The getters only read those maps.
 */
package com.belnovia.weather;

import android.content.Context;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.fvxml.Flight;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Relies on inherited state and helpers: mCtx and mRequestXml are set in the constructor, mDom,
 * mResult and mWeatherString are used in parseResponse, and getChild, getTempFCString and
 * getWindString do the lookups and formatting.
 */
public class GetCurrentWeather extends Weather {
    
    // member data
    private HashMap<String, String> mConditions = null;
    /**
     * Icon value per location, stored whenever both location and icon are present, whether or not
     * a temperature exists.
     */
    private HashMap<String, String> mConditionsIndex = null;
    /**
     * Like every map here, keyed by the reply's Location text and null until a first entry
     * qualifies. None is ever cleared, so a later parse on the same object adds to and overwrites
     * earlier entries.
     */
    private HashMap<String, String> mCurrentTemp = null;
    private HashMap<String, String> mRealFeel = null;
    private HashMap<String, String> mWind = null;
    private HashMap<String, String> mHumidity = null;
    private HashMap<String, String> mPrecipitation = null;
    private HashMap<String, String> mPressure = null;
    private HashMap<String, String> mVisibility = null;
    /**
     * Timestamp of the last parseResponse call, set even when there was no response document.
     */
    private String mUpdated = null;

    /**
     * Opens the GetCurrentWeather element and its locationCodes list; BODY_FOOTER closes both,
     * with one string element per code placed between them.
     */
    private final String BODY_HEADER = "    <GetCurrentWeather xmlns=\"http://www.weather-service.example/\">\n" +
            "      <locationCodes>\n";
    private final String BODY_FOOTER = "      </locationCodes>\n" +
            "    </GetCurrentWeather>\n";

    /**
     * Assembles the whole request text in one pass: envelope and header, body, then footer. A null
     * or empty codes vector skips all of it, so only mCtx is assigned.
     */
    public GetCurrentWeather(Context ctx, Vector<String> codes) {
        mCtx = ctx;

        if ((codes != null) && (codes.size() >= 1)) {
            // Get the header
            StringBuilder request = new StringBuilder();

            // check for free/paid to get the authentication correct
            if (Util.isFree(mCtx)) {
                // Tier checks run free first, then elite, so a context that reports both gets the
                // free header, and any other context gets the standard header. Only the Client and
                // Password values differ among the three envelopes.
                request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "  <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                        "    <soap12:Header>\n" +
                        "      <WeatherClientAuthentication xmlns=\"http://www.weather-service.example/\">\n" +
                        "        <Client>AndroidPhoneFree</Client>\n" +
                        "        <Password>FREE_PASSWORD_PLACEHOLDER</Password>\n" +
                        "        <DeviceId></DeviceId>\n" +
                        "      </WeatherClientAuthentication>\n" +
                        "    </soap12:Header>\n" +
                        "    <soap12:Body>\n");
            } else if (Util.isElite(mCtx)) {
                request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "  <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                        "    <soap12:Header>\n" +
                        "      <WeatherClientAuthentication xmlns=\"http://www.weather-service.example/\">\n" +
                        "        <Client>AndroidPhoneElite</Client>\n" +
                        "        <Password>ELITE_PASSWORD_PLACEHOLDER</Password>\n" +
                        "        <DeviceId></DeviceId>\n" +
                        "      </WeatherClientAuthentication>\n" +
                        "    </soap12:Header>\n" +
                        "    <soap12:Body>\n");
            } else {
                request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "  <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                        "    <soap12:Header>\n" +
                        "      <WeatherClientAuthentication xmlns=\"http://www.weather-service.example/\">\n" +
                        "        <Client>AndroidPhoneStandard</Client>\n" +
                        "        <Password>STANDARD_PASSWORD_PLACEHOLDER</Password>\n" +
                        "        <DeviceId></DeviceId>\n" +
                        "      </WeatherClientAuthentication>\n" +
                        "    </soap12:Header>\n" +
                        "    <soap12:Body>\n");
            }

            // do the body
            request.append(BODY_HEADER);
            // Codes are written in vector order, one string element each; two codes give two
            // string lines inside locationCodes.
            for (int i = 0; i < codes.size(); i++) {
                request.append("        <string>");
                request.append(codes.get(i));
                request.append("</string>\n");
            }
            request.append(BODY_FOOTER);

            // do the footer
            request.append("    </soap12:Body>\n" +
                    "  </soap12:Envelope>\n");

            // Assigned only after the header, body and footer are all appended.
            mRequestXml = request.toString();
        }


    }

    /**
     * Walks the SOAP reply into the per-location maps, then writes them to the database. A missing
     * element along soap:Envelope, soap:Body and GetCurrentWeatherResponse ends the walk quietly.
     * Names are matched as literal prefixed strings, so a reply using another namespace prefix
     * yields no data. The database step runs in every case, including when mDom is null.
     */
    @Override
    protected void parseResponse() {
        // first, record the time of the response. Do this regardless of
        // whether or not there is data
        Date now = new Date();
        // Stamped before the null check, so getUpdated reflects the attempt even when nothing was
        // parsed.
        mUpdated = Flight.DATECOMPAREFORMAT.format(now);

        if (mDom != null) {
            try {
                Node node = mDom.getDocumentElement();
                // the root must be the SOAP envelope
                if ((node != null) && (node.getNodeName().equals("soap:Envelope"))) {
                // get the body
                Node body = getChild(node, "soap:Body");
                if (body != null) {
                    // get the response
                    Node weather = getChild(body, "GetCurrentWeatherResponse");
                    if (weather != null) {
                        // get the result
                        Node result = getChild(weather, "GetCurrentWeatherResult");
                        if (result != null) {
                            // get the content
                            Node content = getChild(result, "#text");
                            if (content != null) {
                                String value = content.getNodeValue();
                                // mResult is only ever set to true here, when the result text is
                                // exactly true; any other value leaves it as it was.
                                if ((value != null) && (value.equals("true"))) {
                                    mResult = true;
                                }
                            }
                        }

                        // get the weather
                        weather = getChild(weather, "weather");
                        if (weather != null) {
                            // Visits every child from first to last; nodes with other names, such
                            // as whitespace text between elements, are passed over.
                            Node lcwc = weather.getFirstChild();
                            Node last = weather.getLastChild();
                            while (lcwc != null) {
                                if (lcwc.getNodeName().equals("LocationCurrentWeatherConditions")) {
                                    // Reset for each element, so values never carry over from a
                                    // previous location.
                                    String location = null;
                                    String temperature = null;
                                    String tempUnits = null;
                                    String tempIcon = null;
                                    String conditions = null;
                                    String feelsLikeTemperature = null;
                                    String feelsLikeTemperatureUnits = null;
                                    String windDirection = null;
                                    String windSpeed = null;
                                    String windSpeedUnits = null;
                                    String relativeHumidity = null;
                                    String relativeHumidityUnits = null;
                                    String precipitation = null;
                                    String pressure = null;
                                    String pressureUnits = null;
                                    String visibility = null;
                                    String visibilityUnits = null;

                                    // get the location
                                    node = getChild(lcwc, "Location");
                                    // Every field is read the same way: the element's #text child
                                    // as returned by getChild, left null when either the element
                                    // or its text is missing. node is reused here, which is
                                    // harmless because the root is no longer needed.
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            location = node.getNodeValue();
                                    }
                                    // get the temperature
                                    node = getChild(lcwc, "Temperature");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            temperature = node.getNodeValue();
                                    }
                                    // get the temperature units
                                    node = getChild(lcwc, "TemperatureUnits");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            tempUnits = node.getNodeValue();
                                    }
                                    // get the icon
                                    node = getChild(lcwc, "Icon");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            tempIcon = node.getNodeValue();
                                    }
                                    // see if the info is valid
                                    if ((location != null) && (temperature != null) && (tempUnits != null) && (tempIcon != null)) {
                                        StringBuilder temp = new StringBuilder();
                                        temp.append(getTempFCString(temperature, tempUnits));
                                        temp.append("|");
                                        temp.append(tempIcon);
                                        if (mWeatherString == null)
                                            mWeatherString = new HashMap<>();
                                        mWeatherString.put(location, temp.toString());
                                    }

                                    // get the conditions
                                    node = getChild(lcwc, "Phrase");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            conditions = node.getNodeValue();
                                    }
                                    // add the condition to the hashtable
                                    if ((location != null) && (conditions != null)) {
                                        if (mConditions == null) {
                                            mConditions = new HashMap<>();
                                        }
                                        mConditions.put(location, conditions);
                                    }
                                    // add the condition index to the hashtable
                                    if ((location != null) && (tempIcon != null)) {
                                        if (mConditionsIndex == null) {
                                            mConditionsIndex = new HashMap<>();
                                        }
                                        mConditionsIndex.put(location, tempIcon);
                                    }
                                    // add the current temperature to the hashtable
                                    if ((location != null) && (temperature != null) && (tempUnits != null)) {
                                        if (mCurrentTemp == null) {
                                            mCurrentTemp = new HashMap<>();
                                        }
                                        // Stores the same formatted temperature as mWeatherString,
                                        // without the icon.
                                        mCurrentTemp.put(location, getTempFCString(temperature, tempUnits));
                                    }
                                    // get the feels like temperature
                                    node = getChild(lcwc, "FeelsLikeTemperature");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            feelsLikeTemperature = node.getNodeValue();
                                    }
                                    // get the feels like temperature units
                                    node = getChild(lcwc, "FeelsLikeTemperatureUnits");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            feelsLikeTemperatureUnits = node.getNodeValue();
                                    }
                                    // add the feels like temperature to the hashtable
                                    if ((location != null) && (feelsLikeTemperature != null) && (feelsLikeTemperatureUnits != null)) {
                                        if (mRealFeel == null) {
                                            mRealFeel = new HashMap<>();
                                        }
                                        // Needs both the feels-like value and its units; they are
                                        // formatted exactly like the current temperature.
                                        mRealFeel.put(location, getTempFCString(feelsLikeTemperature, feelsLikeTemperatureUnits));
                                    }
                                    // get the wind direction
                                    node = getChild(lcwc, "WindDirection");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            windDirection = node.getNodeValue();
                                    }
                                    // get the wind speed
                                    node = getChild(lcwc, "WindSpeed");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            windSpeed = node.getNodeValue();
                                    }
                                    // get the wind speed units
                                    node = getChild(lcwc, "WindSpeedUnits");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            windSpeedUnits = node.getNodeValue();
                                    }
                                    // add the wind to the hashtable
                                    if ((location != null) && (windDirection != null) && (windSpeed != null) && (windSpeedUnits != null)) {
                                        if (mWind == null) {
                                            mWind = new HashMap<>();
                                        }
                                        // Wind needs direction, speed and units together, and
                                        // getWindString builds the combined string.
                                        mWind.put(location, getWindString(windDirection, windSpeed, windSpeedUnits));
                                    }

                                    // get the humidity
                                    node = getChild(lcwc, "RelativeHumidity");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            relativeHumidity = node.getNodeValue();
                                    }
                                    // get the humidity units
                                    node = getChild(lcwc, "RelativeHumidityUnits");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            relativeHumidityUnits = node.getNodeValue();
                                    }
                                    // add the humidity string to the hashtable
                                    if ((location != null) && (relativeHumidity != null) && (relativeHumidityUnits != null)) {
                                        if (mHumidity == null) {
                                            mHumidity = new HashMap<>();
                                        }
                                        // A % unit is joined without a space and any other unit
                                        // after a space: 55 with % gives 55%, while 10 with g
                                        // gives 10 g.
                                        if(relativeHumidityUnits.equals("%")) {
                                            mHumidity.put(location, relativeHumidity + "%");
                                        } else {
                                            mHumidity.put(location, relativeHumidity + " " + relativeHumidityUnits);
                                        }
                                    }

                                    // get the precipitation
                                    node = getChild(lcwc, "Precipitation");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            precipitation = node.getNodeValue();
                                    }
                                    // add the precipitation to the hash map
                                    if ((location != null) && (precipitation != null)) {
                                        if (mPrecipitation == null)
                                            mPrecipitation = new HashMap<>();
                                        // The % sign is appended unconditionally, since no
                                        // precipitation units element is read.
                                        mPrecipitation.put(location, precipitation + "%");
                                    }

                                    // get the pressure
                                    node = getChild(lcwc, "Pressure");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            pressure = node.getNodeValue();
                                    }
                                    // get the pressureUnits
                                    node = getChild(lcwc, "PressureUnits");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            pressureUnits = node.getNodeValue();
                                    }
                                    // add the pressure to the hash map
                                    if ((location != null) && (pressure != null) && (pressureUnits != null)) {
                                        if (mPressure == null)
                                            mPressure = new HashMap<>();
                                        // Pressure and visibility both join value and units with
                                        // one space, so 30 and in give 30 in.
                                        mPressure.put(location, pressure + " " + pressureUnits);
                                    }

                                    // get the visibility
                                    node = getChild(lcwc, "Visibility");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            visibility = node.getNodeValue();
                                    }
                                    // get the visibilityUnits
                                    node = getChild(lcwc, "VisibilityUnits");
                                    if (node != null) {
                                        node = getChild(node, "#text");
                                        if (node != null)
                                            visibilityUnits = node.getNodeValue();
                                    }
                                    // add the visibility to the hash map
                                    if ((location != null) && (visibility != null) && (visibilityUnits != null)) {
                                        if (mVisibility == null)
                                            mVisibility = new HashMap<>();
                                        mVisibility.put(location, visibility + " " + visibilityUnits);
                                    }
                                }

                                // Stops once the last child has been handled; otherwise moves on
                                // to the next sibling.
                                if (lcwc == last) {
                                    lcwc = null;
                                } else {
                                    lcwc = lcwc.getNextSibling();
                                }
                            }
                        }
                    }
                }
            }
            } catch (Exception e) {
                // Any exception while walking the DOM ends parsing. The maps keep what was filled
                // before it, and the database update below still runs.
                e.printStackTrace();
            }
        }

        // update the db
        FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
        // The open and close calls bracket all of the updates.
        db.open();
        if (mConditions != null) {
            // Only locations with a conditions phrase reach the database, so one with a
            // temperature but no Phrase is not written.
            for (String key : mConditions.keySet()) {
                // Built from this parsed object and the location key.
                UtilWeather weather = new UtilWeather(this, key);

                // Each update has its own try, so one failing location does not stop the rest.
                try {
                    db.updateWeather(weather);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        db.close();

    }

    /**
     * Lookups use the reply's Location text, so a code only matches if the reply repeats it there.
     * Returns null before any parse, when no location had a phrase, or when the code is absent;
     * the other getters follow the same rule for their own maps.
     */
    public String getConditions(String locationCode) {
        String result = null;

        if (mConditions != null)
            result = mConditions.get(locationCode);

        return result;
    }

    /**
     * Raw icon value, the same one that follows the bar in mWeatherString.
     */
    public String getConditionsIndex(String locationCode) {
        String result = null;

        if (mConditionsIndex != null)
            result = mConditionsIndex.get(locationCode);

        return result;
    }

    /**
     * Temperature formatted by getTempFCString, without the icon.
     */
    public String getCurrentTemp(String locationCode) {
        String result = null;

        if (mCurrentTemp != null)
            result = mCurrentTemp.get(locationCode);

        return result;

    }

    /**
     * Feels-like temperature, formatted by getTempFCString from its own units.
     */
    public String getRealFeel(String locationCode) {
        String result = null;

        if (mRealFeel != null)
            result = mRealFeel.get(locationCode);

        return result;
    }

    /**
     * getWindString result, present only when direction, speed and units were all in the reply.
     */
    public String getWind(String locationCode) {
        String result = null;

        if (mWind != null)
            result = mWind.get(locationCode);

        return result;
    }

    /**
     * Humidity value with its unit, joined as parseResponse does for %.
     */
    public String getHumidity(String locationCode) {
        String result = null;

        if (mHumidity != null)
            result = mHumidity.get(locationCode);

        return result;
    }

    /**
     * Precipitation value with a % sign appended.
     */
    public String getPrecipitation(String locationCode) {
        String result = null;

        if (mPrecipitation != null)
            result = mPrecipitation.get(locationCode);

        return result;
    }

    /**
     * Pressure value and units, separated by a space.
     */
    public String getPressure(String locationCode) {
        String result = null;

        if (mPressure != null)
            result = mPressure.get(locationCode);

        return result;
    }

    /**
     * Visibility value and units, separated by a space.
     */
    public String getVisibility(String locationCode) {
        String result = null;

        if (mVisibility != null)
            result = mVisibility.get(locationCode);

        return result;
    }

    /**
     * Formatted time of the last parseResponse call; null until it has run.
     */
    public String getUpdated() {
        return mUpdated;
    }

}
