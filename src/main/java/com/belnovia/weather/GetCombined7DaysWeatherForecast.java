/*
 * Builds a SOAP 1.2 request for a combined seven-day weather forecast covering a list of location
 * codes, then turns the parsed response into per-location lookup tables and hands them to the
 * local database. The constructor only prepares mRequestXml. parseResponse reads the inherited
 * mDom and walks Envelope, Body, the response element, weather, and then each
 * CombinedLocationWeatherData element, splitting that element's children into a CurrentWeather
 * branch and a Forecast branch. Current readings go into single-value maps keyed by the Location
 * text, and each DayForecast appends entries to per-location lists. After parsing, every location
 * that has a conditions phrase is wrapped in a UtilWeather and passed to
 * FlightViewDbHelper.updateWeather, and the getters read the maps back.
 */
package com.belnovia.weather;

import android.content.Context;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.fvxml.Flight;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Subclass of Weather. The fields this class uses but does not declare (mRequestXml, mDom,
 * mResult, mWeatherString, mCtx) and the getChild helper used at every parsing step come through
 * that inheritance.
 */
public class GetCombined7DaysWeatherForecast extends Weather {

	/**
	 * Current-conditions maps, keyed by the Location text of a CurrentWeather block. Each map
	 * stays null until its first value is stored, which is why every getter checks for null before
	 * looking up the key.
	 */
	private HashMap<String, String> mConditions = null;
	/**
	 * Holds the raw Icon text on its own. mWeatherString stores the same icon joined to the
	 * formatted temperature.
	 */
	private HashMap<String, String> mConditionsIndex = null;
	private HashMap<String, String> mCurrentTemp = null;
	private HashMap<String, String> mRealFeel = null;
	private HashMap<String, String> mWind = null;
	private HashMap<String, String> mHumidity = null;
	private HashMap<String, String> mPrecipitation = null;
	private HashMap<String, String> mPressure = null;
	private HashMap<String, String> mVisibility = null;
	
	/**
	 * Local time of the last parseResponse call, formatted with Flight.DATECOMPAREFORMAT. It is
	 * set before the DOM is checked, so it changes even when nothing could be parsed.
	 */
	private String mUpdated = null;
	
	/**
	 * Counts the DayForecast elements seen per location. The count read before each increment also
	 * serves as that entry's day offset from now.
	 */
	private HashMap<String, Integer> mForecastDays = null;
	/**
	 * Per-location forecast lists, appended in DayForecast order. mDayName gets an entry whenever
	 * the formatted date is non-null, but each other list skips a day whose value or units are
	 * missing. Index i therefore lines up across lists only when every earlier day had that field.
	 */
	private HashMap<String, ArrayList<String>> mDayName = null;
	private HashMap<String, ArrayList<String>> mIcon = null;
	private HashMap<String, ArrayList<String>> mHigh = null;
	private HashMap<String, ArrayList<String>> mLow = null;
	private HashMap<String, ArrayList<String>> mRealFeelHigh = null;
	private HashMap<String, ArrayList<String>> mRealFeelLow = null;
	private HashMap<String, ArrayList<String>> mPhrase = null;
	private HashMap<String, ArrayList<String>> mPrecip = null;
	private HashMap<String, ArrayList<String>> mNightPhrase = null;
	private HashMap<String, ArrayList<String>> mNightIcon = null;
	private HashMap<String, ArrayList<String>> mNightPrecip = null;
	
	/**
	 * Opening and closing of the body element. Each requested location code is placed between
	 * these two strings as its own <string> element.
	 */
	private final String BODY_HEADER = "    <GetCombined7DaysWeatherForecast xmlns=\"http://www.weather-service.example/\">\n" +
									"      <locationCodes>\n";
	private final String BODY_FOOTER = "      </locationCodes>\n" +
									"    </GetCombined7DaysWeatherForecast>\n";
	
	/**
	 * Assembles the complete SOAP 1.2 envelope (authentication header plus body) into one string
	 * in mRequestXml. The context is stored for the database step in parseResponse. Nothing is
	 * sent from here.
	 */
	public GetCombined7DaysWeatherForecast(Context ctx, Vector<String> locationCodes) {
		super();
		mCtx = ctx;
		
		// If the vector is null or empty, the constructor returns after storing the context, and
		// mRequestXml keeps whatever value the base class gave it.
		if(locationCodes == null || locationCodes.size() < 1) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"  <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
				"    <soap12:Header>\n" +
				"      <WeatherClientAuthentication xmlns=\"http://www.weather-service.example/\">\n" +
				"        <Client>YOUR_CLIENT_ID</Client>\n" +
				"        <Password>YOUR_PASSWORD</Password>\n" +
				"        <DeviceId></DeviceId>\n" +
				"      </WeatherClientAuthentication>\n" +
				"    </soap12:Header>\n" +
				"    <soap12:Body>\n");
		sb.append(BODY_HEADER);		
		
		// Codes are appended exactly as given, in vector order. For codes A and B, the body holds
		// <string>A</string> followed by <string>B</string>.
		for(int i=0; i<locationCodes.size(); i++) {
			sb.append("        <string>");
			sb.append(locationCodes.get(i));
			sb.append("</string>\n");
		}
		
		sb.append(BODY_FOOTER);
		sb.append("    </soap12:Body>\n" +
				"  </soap12:Envelope>\n");
		mRequestXml = sb.toString();
	}
	
	/**
	 * Overrides the Weather hook. It reads mDom, fills the maps, and then writes to the database.
	 * The maps are not cleared first. A second call on the same object therefore overwrites
	 * current values, appends further forecast entries, and keeps raising the day counts.
	 */
	@Override
	protected void parseResponse() {
		
		// Serializes the whole DOM back to text solely for the debug log below. If the transform
		// fails, the exception is printed, the log shows whatever reached the writer, and parsing
		// continues anyway.
		DOMSource domSource = new DOMSource(mDom);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			try {
				Transformer transformer = tf.newTransformer();
				transformer.transform(domSource, result);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			String xmlString = writer.toString();
		Log.d("GetCombined7DaysWeatherForecast", xmlString);
		
		// The timestamp is taken before the null check, so getUpdated reports this call's time
		// even when mDom is null.
		Date d = new Date();
		mUpdated = Flight.DATECOMPAREFORMAT.format(d);
		
		// Any exception thrown during the walk is caught at the end of this block and printed.
		// Maps filled before the failure keep their entries, and the database step after this
		// block still runs.
		if(mDom != null) {
			try {
				Node docEl = mDom.getDocumentElement();
				if(docEl != null) {
					
					// Envelope
					if(docEl.getNodeName().equals("soap:Envelope")) {
						// Reached only when the root element is named exactly soap:Envelope. Under
						// any other root name the whole walk is skipped and the maps keep their
						// previous contents.
						Node body = super.getChild(docEl, "soap:Body");
						if(body != null) {
							
							Node wsResponse = super.getChild(body, "GetCombined7DaysWeatherForecastResponse");
							if(wsResponse != null) {
								
								Node wsResult = super.getChild(wsResponse, "GetCombined7DaysWeatherForecastResult");
								
								if(wsResult != null) {
									
									// mResult is only ever set to true here, and only when the
									// result text is exactly "true". Any other text, or a missing
									// node, leaves it at its prior value.
									Node resultText = super.getChild(wsResult, "#text");
									if(resultText != null) {
										
										String resultValue = resultText.getNodeValue();
										if(resultValue != null && resultValue.equals("true")) {
											mResult = true;
										}
									}
								}
								
								// The weather element is looked up under the response node, as a
								// sibling of the Result element rather than inside it.
								Node weather = super.getChild(wsResponse, "weather");
								if(weather != null) {
									Node locationWeatherDataChild = null;
									Node locationWeatherDataChildEnd = null;
									
									// Walks the children from first to last. The loop ends either
									// on reaching the recorded last child or when getNextSibling
									// returns null. Whitespace text nodes between elements are
									// visited too and simply fail the name test.
									locationWeatherDataChild = weather.getFirstChild();
									locationWeatherDataChildEnd = weather.getLastChild();
									
									while (locationWeatherDataChild != null) {
										if (locationWeatherDataChild.getNodeName().equals(
												"CombinedLocationWeatherData")) {
											
											Node weatherDataChild = null;
											Node weatherDataChildEnd = null;
											weatherDataChild = locationWeatherDataChild.getFirstChild();
											weatherDataChildEnd = locationWeatherDataChild.getLastChild();
											
											// Inner walk over one location's data. Its children
											// are expected to be CurrentWeather and Forecast
											// elements, and any other node is passed over.
											while (weatherDataChild != null) {
												
												// Each reading in a CurrentWeather block is stored
												// only when the location and every part that reading
												// needs are present. A missing field drops just that
												// one value, not the whole block.
												if (weatherDataChild.getNodeName().equals("CurrentWeather")) {
													String airport = null;
													String temp = null;
													String tempUnits = null;
													String icon = null;
													
													String conditions = null;
													String realFeel = null;
													String realFeelUnits = null;
													String windDirection = null;
													String windSpeed = null;
													String windSpeedUnits = null;
													
													String humidity = null;
													String humidityUnits = null;
													String precipitation = null;
													String pressure = null;
													String pressureUnits = null;
													String visibility = null;
													String visibilityUnits = null;
													
													// The Location text is the key for every map below.
													// A block without it stores nothing.
													Node warp = super.getChild(weatherDataChild, "Location");
													if(warp != null) {
														Node airportText = super.getChild(warp, "#text");
														if(airportText != null) {
															airport = airportText.getNodeValue();
														}
													}
													
													warp = super.getChild(weatherDataChild, "Temperature");
													if(warp != null) {
														Node tempText = super.getChild(warp, "#text");
														if(tempText != null) {
															temp = tempText.getNodeValue();
														}
													}
													warp = super.getChild(weatherDataChild, "TemperatureUnits");
													if(warp != null) {
														Node tempUnitsText = super.getChild(warp, "#text");
														if(tempUnitsText != null) {
															tempUnits = tempUnitsText.getNodeValue();
														}
													}
													warp = super.getChild(weatherDataChild, "Icon");
													if(warp != null) {
														Node iconText = super.getChild(warp, "#text");
														if(iconText != null) {
															icon = iconText.getNodeValue();
														}
													}
													
													// mWeatherString needs all four values. It stores
													// the getTempFCString result and the icon joined by
													// a pipe: a formatted temperature T with icon 7
													// gives "T|7".
													if(airport != null && temp != null && tempUnits != null && icon != null) {
														StringBuilder warpString = new StringBuilder();
														warpString.append(getTempFCString(temp, tempUnits));
														warpString.append("|");
														warpString.append(icon);
														
														if(mWeatherString == null) {
															mWeatherString = new HashMap<String, String>();
														}
														mWeatherString.put(airport, warpString.toString());
													}
													
													warp = super.getChild(weatherDataChild, "Phrase");
													if(warp != null) {
														Node conditionsText = super.getChild(warp, "#text");
														if(conditionsText != null) {
															conditions = conditionsText.getNodeValue();
														}
													}
													
													// Only locations that reach this map are written to
													// the database later, so a block without a Phrase is
													// parsed but not stored.
													if(airport != null && conditions != null) {
														if(mConditions == null) {
															mConditions = new HashMap<String, String>();
														}
														mConditions.put(airport, conditions);
													}
													
													// Reuses the icon read above for mWeatherString
													// instead of reading the Icon element a second time.
													if(airport != null && icon != null) {
														if(mConditionsIndex == null) {
															mConditionsIndex = new HashMap<String, String>();
														}
														mConditionsIndex.put(airport, icon);
													}
												
													// Same getTempFCString formatting as the temperature
													// part of mWeatherString, stored here without the
													// icon.
													if(airport != null && temp != null && tempUnits != null) {
														if(mCurrentTemp == null) {
															mCurrentTemp = new HashMap<String, String>();
														}
														mCurrentTemp.put(airport, getTempFCString(temp, tempUnits));
													}
													
													warp = super.getChild(weatherDataChild, "FeelsLikeTemperature");
													if(warp != null) {
														Node realFeelText = super.getChild(warp, "#text");
														if(realFeelText != null) {
															realFeel = realFeelText.getNodeValue();
														}
													}
													warp = super.getChild(weatherDataChild, "FeelsLikeTemperatureUnits");
													if(warp != null) {
														Node realFeelUnitsText = super.getChild(warp, "#text");
														if(realFeelUnitsText != null) {
															realFeelUnits = realFeelUnitsText.getNodeValue();
														}
													}
												
													// The feels-like value uses the same getTempFCString
													// formatting as the current temperature, but it
													// needs its own units element.
													if(airport != null && realFeel != null && realFeelUnits != null) {
														if(mRealFeel == null) {
															mRealFeel = new HashMap<String, String>();
														}
														mRealFeel.put(airport, getTempFCString(realFeel, realFeelUnits));
													}
													
													warp = super.getChild(weatherDataChild, "WindDirection");
													if(warp != null) {
														Node windDirectionText = super.getChild(warp, "#text");
														if(windDirectionText != null) {
															windDirection = windDirectionText.getNodeValue();
														}
													}
													warp = super.getChild(weatherDataChild, "WindSpeed");
													if(warp != null) {
														Node windSpeedText = super.getChild(warp, "#text");
														if(windSpeedText != null) {
															windSpeed = windSpeedText.getNodeValue();
														}
													}
													warp = super.getChild(weatherDataChild, "WindSpeedUnits");
													if(warp != null) {
														Node windSpeedUnitsText = super.getChild(warp, "#text");
														if(windSpeedUnitsText != null) {
															windSpeedUnits = windSpeedUnitsText.getNodeValue();
														}
													}
												
													// All three wind parts must be present. Direction,
													// speed and units are passed to getWindString in
													// that order.
													if(airport != null && windDirection != null && windSpeed != null && windSpeedUnits != null) {
														if(mWind == null) {
															mWind = new HashMap<String, String>();
														}
														mWind.put(airport, getWindString(windDirection, windSpeed, windSpeedUnits));
													}
													
													warp = super.getChild(weatherDataChild, "RelativeHumidity");
													if(warp != null) {
														Node humidityText = super.getChild(warp, "#text");
														if(humidityText != null) {
															humidity = humidityText.getNodeValue();
														}
													}
													warp = super.getChild(weatherDataChild, "RelativeHumidityUnits");
													if(warp != null) {
														Node humidityUnitsText = super.getChild(warp, "#text");
														if(humidityUnitsText != null) {
															humidityUnits = humidityUnitsText.getNodeValue();
														}
													}
												
													// Humidity needs both a value and a units element.
													if(airport != null && humidity != null && humidityUnits != null) {
														if(mHumidity == null) {
															mHumidity = new HashMap<String, String>();
														}
														// A unit of exactly "%" attaches with no space, so
														// 65 and % give "65%". Any other unit follows a
														// space, so 65 and pct give "65 pct".
														if(humidityUnits.equals("%")) {
															mHumidity.put(airport, humidity + "%");
														}
														else {
															mHumidity.put(airport, humidity + " " + humidityUnits);
														}
													}
													
													warp = super.getChild(weatherDataChild, "Precipitation");
													if(warp != null) {
														Node precipitationText = super.getChild(warp, "#text");
														if(precipitationText != null) {
															precipitation = precipitationText.getNodeValue(); 
														}
													}
													
													// Precipitation has no units element, and a percent
													// sign is always appended: 30 becomes "30%".
													if(airport != null && precipitation != null) {
														if(mPrecipitation == null) {
															mPrecipitation = new HashMap<String, String>();
														}
														mPrecipitation.put(airport, precipitation + "%");
													}
													
													warp = super.getChild(weatherDataChild, "Pressure");
													if(warp != null) {
														Node pressureText = super.getChild(warp, "#text");
														// Pressure is set to null when the element exists
														// but has no text child, which is the same outcome
														// the nested ifs above give.
														pressure = pressureText!= null ? pressureText.getNodeValue() : null;
													}
													warp = super.getChild(weatherDataChild, "PressureUnits");
													if(warp != null) {
														Node pressureUnitsText = super.getChild(warp, "#text");
														pressureUnits = pressureUnitsText != null ? pressureUnitsText.getNodeValue() : null;
													}
													
													// Pressure and visibility join value and unit with
													// one space, so 29.92 and inHg give "29.92 inHg".
													if(airport != null && pressure != null && pressureUnits != null) {
														if(mPressure == null) {
															mPressure = new HashMap<String, String>();
														}
														mPressure.put(airport, pressure + " " + pressureUnits);
													}
													
													warp = super.getChild(weatherDataChild, "Visibility");
													if(warp != null) {
														Node visibilityText = super.getChild(warp, "#text");
														visibility = visibilityText!= null ? visibilityText.getNodeValue() : null;
													}
													warp = super.getChild(weatherDataChild, "VisibilityUnits");
													if(warp != null) {
														Node visibilityUnitsText = super.getChild(warp, "#text");
														visibilityUnits = visibilityUnitsText != null ? visibilityUnitsText.getNodeValue() : null;
													}
													
													if(airport != null && visibility != null && visibilityUnits != null) {
														if(mVisibility == null) {
															mVisibility = new HashMap<String, String>();
														}
														mVisibility.put(airport, visibility + " " + visibilityUnits);
													}												
												}
												else if(weatherDataChild.getNodeName().equals("Forecast")) {
													
													// Forecast blocks carry their own Location element,
													// read independently of any CurrentWeather block for
													// the same place.
													String airport = null;
													Node warp = super.getChild(weatherDataChild, "Location");
													if(warp != null) {
														Node airportText = super.getChild(warp, "#text");
														if(airportText != null) {
															airport = airportText.getNodeValue();
														}
													}
													
													// forecasts without a location are skipped
													Node location = null;
													if(airport != null && !airport.equals("")) {
														location = super.getChild(weatherDataChild, "DailyForecast");
													}
													// Only the first DailyForecast child is used. Each
													// DayForecast inside it describes one day.
													if(location != null) {
														
														Node forecastChild = null;
														Node forecastChildEnd = null;
														forecastChild = location.getFirstChild();
														forecastChildEnd = location.getLastChild();
														
														// DayForecast
														while(forecastChild != null) {
															if(forecastChild.getNodeName().equals("DayForecast")) {
																
																// The count is read before it is incremented, so a
																// location's first DayForecast gets offset 0
																// (today), its second gets 1, and so on. Counting
																// continues across several Forecast blocks for the
																// same location.
																if(mForecastDays == null) {
																	mForecastDays = new HashMap<String, Integer>();
																}
																if(mForecastDays.get(airport) == null) {
																	mForecastDays.put(airport, 0);
																}
																int currentDay = mForecastDays.get(airport);
																mForecastDays.put(airport, currentDay+1); 
																Date dayOfThisForecast = new Date();
																// offset by one day (in milliseconds) per forecast entry
																long theDay = currentDay * 86400000;
																// Example: currentDay 2 gives 2 * 86400000 =
																// 172800000 ms, which is the current time plus two
																// days.
																dayOfThisForecast.setTime(dayOfThisForecast.getTime() + theDay);
																
																// The label is the target date formatted with
																// Flight.DATECOMPAREFORMAT, the same format used for
																// mUpdated.
																String dayOfWeek = Flight.DATECOMPAREFORMAT.format(dayOfThisForecast);
																if(dayOfWeek != null) {
																	if(mDayName == null) {
																		mDayName = new HashMap<String, ArrayList<String>>();
																	}
																	if(mDayName.get(airport) == null) {
																		ArrayList<String> array = new ArrayList<String>();
																		mDayName.put(airport, array);
																	}
																	
																	// This append happens on every DayForecast, even
																	// when the day's other fields are absent.
																	mDayName.get(airport).add(dayOfWeek);
																}
																
																// These locals are declared fresh for each
																// DayForecast, so a field missing from one day is
																// never filled from the previous day.
																String highString = null;
																String highStringUnits = null;
																String icon = null;
																String lowString = null;
																String lowStringUnits = null;
																String realFeelHigh = null;
																String realFeelHighUnits = null;
																String realFeelLow = null;
																String realFeelLowUnits = null;
																String phrase = null;
																String precip = null;
																String precipUnits = null;
																String nightPhrase = null;
																String nightIcon = null;
																String nightPrecip = null;
																String nightPrecipUnits = null;
																
																// HighTemperatureValue
																Node dayForecastChild = super.getChild(forecastChild, "HighTemperatureValue");
																if(dayForecastChild != null) {
																	
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		highString = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																dayForecastChild = super.getChild(forecastChild, "HighTemperatureUnits");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		highStringUnits = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																// A high is recorded only when both its value and
																// its units element are present.
																if(highString != null && highStringUnits != null) {
																	// Forecast highs and lows go through getTempString,
																	// not the getTempFCString used for current readings.
																	String temp = getTempString(highString, highStringUnits);
																	if(mHigh == null) {
																		mHigh = new HashMap<String, ArrayList<String>>();
																	}
																	if(mHigh.get(airport) == null) {
																		ArrayList<String> highTemps = new ArrayList<String>();
																		mHigh.put(airport, highTemps);
																	}
																	mHigh.get(airport).add(temp);
																}
																
																// Icon
																dayForecastChild = super.getChild(forecastChild, "Icon");
																if(dayForecastChild != null) {
																	
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		icon = dayForecastChildValue.getNodeValue();	
																	}
																}
															
																// The day icon, phrase, night phrase and night icon
																// each need only their own text; none of them has a
																// units element.
																if(icon != null) {
																	if(mIcon == null) {
																		mIcon = new HashMap<String, ArrayList<String>>();
																	}
																	if(mIcon.get(airport) == null) {
																		ArrayList<String> icons = new ArrayList<String>();
																		mIcon.put(airport, icons);
																	}
																	mIcon.get(airport).add(icon);
																}
																
																// LowTemperatureValue
																dayForecastChild = super.getChild(forecastChild, "LowTemperatureValue");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		lowString = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																dayForecastChild = super.getChild(forecastChild, "LowTemperatureUnits");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		lowStringUnits = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																// Lows follow the same rule as highs: a value and a
																// units element must both be present, or the day is
																// skipped in mLow.
																if(lowString != null && lowStringUnits != null) {
																	String temp = getTempString(lowString, lowStringUnits);
																	if(mLow == null) {
																		mLow = new HashMap<String, ArrayList<String>>();
																	}
																	if(mLow.get(airport) == null) {
																		ArrayList<String> lowTemps = new ArrayList<String>();
																		mLow.put(airport, lowTemps);
																	}
																	mLow.get(airport).add(temp);
																}
																
																// FeelsLikeHighTemperature
																dayForecastChild = super.getChild(forecastChild, "FeelsLikeHighTemperature");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		realFeelHigh = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																dayForecastChild = super.getChild(forecastChild, "FeelsLikeHighTemperatureUnits");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		realFeelHighUnits = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																// The feels-like high and low are formatted with
																// getTempString, like the plain forecast highs and
																// lows.
																if(realFeelHigh != null && realFeelHighUnits != null) {
																	if(mRealFeelHigh == null) {
																		mRealFeelHigh = new HashMap<String, ArrayList<String>>();
																	}
																	if(mRealFeelHigh.get(airport) == null) {
																		ArrayList<String> rfHigh = new ArrayList<String>();
																		mRealFeelHigh.put(airport, rfHigh);
																	}
																	mRealFeelHigh.get(airport).add(getTempString(realFeelHigh, realFeelHighUnits));
																}
																
																// FeelsLikeLowTemperature
																dayForecastChild = super.getChild(forecastChild, "FeelsLikeLowTemperature");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		realFeelLow = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																dayForecastChild = super.getChild(forecastChild, "FeelsLikeLowTemperatureUnits");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		realFeelLowUnits = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																if(realFeelLow != null && realFeelLowUnits != null) {
																	if(mRealFeelLow == null) {
																		mRealFeelLow = new HashMap<String, ArrayList<String>>();
																	}
																	if(mRealFeelLow.get(airport) == null) {
																		ArrayList<String> rfLow = new ArrayList<String>();
																		mRealFeelLow.put(airport, rfLow);
																	}
																	mRealFeelLow.get(airport).add(getTempString(realFeelLow, realFeelLowUnits));
																}
																
																// Phrase
																dayForecastChild = super.getChild(forecastChild, "Phrase");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		phrase = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																// Phrases are stored verbatim, one per day that has
																// one.
																if(phrase != null) {
																	if(mPhrase == null) {
																		mPhrase = new HashMap<String, ArrayList<String>>();
																	}
																	if(mPhrase.get(airport) == null) {
																		ArrayList<String> phrasesA = new ArrayList<String>();
																		mPhrase.put(airport, phrasesA);
																	}
																	
																	mPhrase.get(airport).add(phrase);
																}
																
																// Precip
																dayForecastChild = super.getChild(forecastChild, "ProbabilityOfPrecip");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		precip = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																dayForecastChild = super.getChild(forecastChild, "ProbabilityOfPrecipUnits");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		precipUnits = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																// Precipitation probability needs both a value and a
																// units element.
																if(precip != null && precipUnits != null) {
																	if(mPrecip == null) {
																		mPrecip = new HashMap<String, ArrayList<String>>();
																	}
																	if(mPrecip.get(airport) == null) {
																		ArrayList<String> precipA = new ArrayList<String>();
																		mPrecip.put(airport, precipA);
																	}
																	// The unit text "percent" is shortened to "%" and
																	// appended with no space, so 40 and percent give
																	// "40%". Any other unit is appended as it is, so 40
																	// and pct give "40pct".
																	if(precipUnits.equals("percent")) {
																		precipUnits = "%";
																	}
																	mPrecip.get(airport).add(precip + precipUnits);
																}
																
																
																// night phrase
																
																dayForecastChild = super.getChild(forecastChild, "NightPhrase");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		nightPhrase = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																// Night phrase and night icon are stored the same
																// way as the day phrase and icon.
																if(nightPhrase != null) {
																	if(mNightPhrase == null) {
																		mNightPhrase = new HashMap<String, ArrayList<String>>();
																	}
																	if(mNightPhrase.get(airport) == null) {
																		ArrayList<String> nightPhrasesA = new ArrayList<String>();
																		mNightPhrase.put(airport, nightPhrasesA);
																	}
																	
																	mNightPhrase.get(airport).add(nightPhrase);
																}
																
																// night icon
																dayForecastChild = super.getChild(forecastChild, "NightIcon");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		nightIcon = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																if(nightIcon != null) {
																	if(mNightIcon == null) {
																		mNightIcon = new HashMap<String, ArrayList<String>>();
																	}
																	if(mNightIcon.get(airport) == null) {
																		ArrayList<String> nightPhrasesA = new ArrayList<String>();
																		mNightIcon.put(airport, nightPhrasesA);
																	}
																	
																	mNightIcon.get(airport).add(nightIcon);
																}
																
																// night precip
																dayForecastChild = super.getChild(forecastChild, "NightProbabilityOfPrecip");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		nightPrecip = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																dayForecastChild = super.getChild(forecastChild, "NightProbabilityOfPrecipUnits");
																if(dayForecastChild != null) {
																	Node dayForecastChildValue = super.getChild(dayForecastChild, "#text");
																	if(dayForecastChildValue != null) {
																		nightPrecipUnits = dayForecastChildValue.getNodeValue();											
																	}
																}
																
																// Night precipitation needs both a value and a units
																// element.
																if(nightPrecip != null && nightPrecipUnits != null) {
																	if(mNightPrecip == null) {
																		mNightPrecip = new HashMap<String, ArrayList<String>>();
																	}
																	if(mNightPrecip.get(airport) == null) {
																		ArrayList<String> nightPrecipA = new ArrayList<String>();
																		mNightPrecip.put(airport, nightPrecipA);
																	}
																	// Same unit rule as daytime precipitation: "percent"
																	// becomes "%", and the unit is appended without a
																	// space.
																	if(nightPrecipUnits.equals("percent")) {
																		nightPrecipUnits = "%";
																	}
																	mNightPrecip.get(airport).add(nightPrecip + nightPrecipUnits);
																}
															}
															
															// Same first-to-last sibling walk as the outer
															// loops. Nodes other than DayForecast are passed
															// over.
															if(forecastChild == forecastChildEnd) {
																forecastChild = null;
															}
															else {
																forecastChild = forecastChild.getNextSibling();
															}
														}
													}
												}
												
												// Advances after either branch has run, or when the
												// node was neither CurrentWeather nor Forecast.
												if(weatherDataChild == weatherDataChildEnd) {
													weatherDataChild = null;
												}
												else {
													weatherDataChild = weatherDataChild.getNextSibling();
												}
											} // end while

										}
										
										// Moves to the next CombinedLocationWeatherData sibling,
										// stopping at the recorded last child.
										if(locationWeatherDataChild == locationWeatherDataChildEnd) {
											locationWeatherDataChild = null;
										}
										else {
											locationWeatherDataChild = locationWeatherDataChild.getNextSibling();
										}
									} // end while
								}
								
							}
						
						}
					} // end if -- envelope
				}
				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
		}
			
			// put to db
			FlightViewDbHelper db = null;
			
			// Runs outside the parse try-block, so it happens even when mDom was null or parsing
			// threw. The helper is opened once for all locations and closed after the loop.
			db = new FlightViewDbHelper(mCtx);
			db.open();
			
			// Only keys of mConditions are written, meaning locations whose CurrentWeather block
			// had both a Location and a Phrase. Locations that appear only in forecasts are not
			// passed to the database.
			if(mConditions != null) {
				for(String airport : mConditions.keySet()) {
					// UtilWeather receives this whole object plus the location key. All maps must
					// therefore be filled before this loop runs, which is why it comes after
					// parsing.
					UtilWeather wthr = new UtilWeather(this, airport);
					// A failure for one location is printed, and the loop moves on to the next
					// location.
					try {
						db.updateWeather(wthr);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			db.close();
	}

	/**
	 * Returns the current Phrase text for the location. It returns null when no value was stored
	 * for that key or when the map was never created.
	 */
	public String getConditions(String location) {
		if(mConditions != null) {
			return mConditions.get(location);
		}
		return null;
	}
	
	/**
	 * Returns the raw current Icon text, or null under the same conditions as getConditions.
	 */
	public String getConditionsIndex(String location) {
		if(mConditionsIndex != null) {
			return mConditionsIndex.get(location);
		}
		return null;
	}
	
	/**
	 * Returns the getTempFCString result for the current temperature, or null if the temperature,
	 * its units or the location were missing.
	 */
	public String getCurrentTemp(String location) {
		if(mCurrentTemp != null) {
			return mCurrentTemp.get(location);
		}
		return null;
	}
	
	/**
	 * Returns the formatted feels-like temperature, or null when its value or units were absent.
	 */
	public String getRealFeel(String location) {
		if(mRealFeel != null) {
			return mRealFeel.get(location);
		}
		return null;
	}
	
	/**
	 * Returns the getWindString result, or null unless direction, speed and units were all
	 * present.
	 */
	public String getWind(String location) {
		if(mWind != null) {
			return mWind.get(location);
		}
		return null;
	}
	
	/**
	 * Returns a value such as "65%" or "65 pct", as built in parseResponse, or null.
	 */
	public String getHumidity(String location) {
		if(mHumidity != null) {
			return mHumidity.get(location);
		}
		return null;
	}
	
	/**
	 * Returns the value with a percent sign already appended, or null.
	 */
	public String getPrecipitation(String location) {
		if(mPrecipitation != null) {
			return mPrecipitation.get(location);
		}
		return null;
	}
	
	/**
	 * Returns the value and unit separated by a space, or null.
	 */
	public String getPressure(String location) {
		if(mPressure != null) {
			return mPressure.get(location);
		}
		return null;
	}
	
	/**
	 * Returns the value and unit separated by a space, or null.
	 */
	public String getVisibility(String location) {
		if(mVisibility != null) {
			return mVisibility.get(location);
		}
		return null;
	}
	
	/**
	 * Null until parseResponse has run; after that, the time of its most recent call.
	 */
	public String getUpdated() {
		return mUpdated;
	}
	
	
	/**
	 * Returns how many DayForecast entries were seen for the location, or 0 when there were none.
	 * This count can exceed the size of a list such as getHigh when some days lacked that field.
	 */
	public int getForecastDays(String location) {
		if(mForecastDays != null) {
			if(mForecastDays.containsKey(location)) {
				return mForecastDays.get(location);
			}
		}
		return 0;
	}
	
	/**
	 * Returns the same list the parser appends to, not a copy, or null for a location with no
	 * forecast. There is one entry per DayForecast whenever the formatted date was non-null.
	 */
	public ArrayList<String> getDayName(String location) {
		if(mDayName != null) {
			if(mDayName.containsKey(location)) {
				return mDayName.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns the day icons in forecast order, or null. Days without an Icon are left out, so the
	 * indices can fall behind getDayName.
	 */
	public ArrayList<String> getIcon(String location) {
		if(mIcon != null) {
			if(mIcon.containsKey(location)) {
				return mIcon.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns highs formatted by getTempString, in forecast order, or null. Days lacking a value
	 * or units are left out.
	 */
	public ArrayList<String> getHigh(String location) {
		if(mHigh != null) {
			if(mHigh.containsKey(location)) {
				return mHigh.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns lows formatted by getTempString, in forecast order, or null. Days lacking a value or
	 * units are left out.
	 */
	public ArrayList<String> getLow(String location) {
		if(mLow != null) {
			if(mLow.containsKey(location)) {
				return mLow.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns the feels-like highs in forecast order, or null.
	 */
	public ArrayList<String> getRealFeelHigh(String location) {
		if(mRealFeelHigh != null) {
			if(mRealFeelHigh.containsKey(location)) {
				return mRealFeelHigh.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns the feels-like lows in forecast order, or null.
	 */
	public ArrayList<String> getRealFeelLow(String location) {
		if(mRealFeelLow != null) {
			if(mRealFeelLow.containsKey(location)) {
				return mRealFeelLow.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns the day phrases in forecast order, or null.
	 */
	public ArrayList<String> getPhrase(String location) {
		if(mPhrase != null) {
			if(mPhrase.containsKey(location)) {
				return mPhrase.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns entries such as "40%", or null.
	 */
	public ArrayList<String> getPrecip(String location) {
		if(mPrecip != null) {
			if(mPrecip.containsKey(location)) {
				return mPrecip.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns the night phrases in forecast order, or null.
	 */
	public ArrayList<String> getNightPhrase(String location) {
		if(mNightPhrase != null) {
			if(mNightPhrase.containsKey(location)) {
				return mNightPhrase.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns the night icons in forecast order, or null.
	 */
	public ArrayList<String> getNightIcon(String location) {
		if(mNightIcon != null) {
			if(mNightIcon.containsKey(location)) {
				return mNightIcon.get(location);
			}
		}
		return null;
	}
	
	/**
	 * Returns entries built like getPrecip, with "percent" shortened to "%", or null.
	 */
	public ArrayList<String> getNightPrecip(String location) {
		if(mNightPrecip != null) {
			if(mNightPrecip.containsKey(location)) {
				return mNightPrecip.get(location);
			}
		}
		return null;
	}
}
