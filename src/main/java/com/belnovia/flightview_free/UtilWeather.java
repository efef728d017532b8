/*
 * Holds one location's current weather, and optionally a multi-day forecast, as strings. It is
 * filled from one of two weather fetchers or from a pair of database cursors. It writes its data
 * back out as ContentValues rows. The current-conditions fields use the same column names in the
 * cursor constructor and in populateContentValues, so a row written by one can be read back by the
 * other. Forecast data sits in parallel lists indexed by day, with mForecastDays as their shared
 * length, and populateContentValuesDay emits one row per day index.
 */
package com.belnovia.flightview_free;

import android.content.ContentValues;
import android.database.Cursor;

import com.belnovia.weather.GetCombined7DaysWeatherForecast;
import com.belnovia.weather.GetCurrentWeather;

import java.util.ArrayList;

public class UtilWeather {

	/**
	 * Written as the "location" column in both the current row and every day row, which is what
	 * ties forecast rows to their current-conditions row.
	 */
	public String mLocation;
	public String mConditions;
	public String mConditionsIndex;
	public String mCurrentTemp;
	public String mRealFeel;
	public String mWind;
	public String mHumidity;
	public String mPrecipitation;
	public String mPressure;
	public String mVisibility;
	public String mUpdated;
	/**
	 * When zero, the forecast lists below may be null, and populateContentValuesDay writes
	 * nothing.
	 */
	public int mForecastDays;	//number of days that forecast data exists
	/**
	 * Element i of each of these lists describes day i, so every list must hold at least
	 * mForecastDays entries for populateContentValuesDay to read them.
	 */
	public ArrayList<String> mDayName;
	public ArrayList<String> mIcon;
	public ArrayList<String> mHigh;
	public ArrayList<String> mLow;
	public ArrayList<String> mRealFeelHigh;
	public ArrayList<String> mRealFeelLow;
	public ArrayList<String> mPhrase;
	public ArrayList<String> mPrecip;
	public ArrayList<String> mNightPhrase;
	public ArrayList<String> mNightIcon;
	public ArrayList<String> mNightPrecip;

	/**
	 * Empty instance: with mForecastDays at 0, populateContentValuesDay leaves any ContentValues
	 * unchanged.
	 */
	public UtilWeather(){
		mLocation = null;
		mConditions = null;
		mConditionsIndex = null;
		mCurrentTemp = null;
		mRealFeel = null;
		mWind = null;
		mHumidity = null;
		mPrecipitation = null;
		mPressure = null;
		mVisibility = null;
		mUpdated = null;
		mForecastDays = 0;
		mDayName = null;
		mIcon = null;
		mHigh = null;
		mLow = null;
		mRealFeelHigh = null;
		mRealFeelLow = null;
		mPhrase = null;
		mPrecip = null;
		mNightPhrase = null;
		mNightIcon = null;
		mNightPrecip = null;
	}
	
	/**
	 * Current conditions only, so no forecast day rows can be produced from this instance. Every
	 * getter except getUpdated is keyed by the location string.
	 */
	public UtilWeather(GetCurrentWeather currentWeather, String location) {
		mLocation = location;
		mConditions = currentWeather.getConditions(location);
		mConditionsIndex = currentWeather.getConditionsIndex(location);
		mCurrentTemp = currentWeather.getCurrentTemp(location);
		mRealFeel = currentWeather.getRealFeel(location);
		mWind = currentWeather.getWind(location);
		mHumidity = currentWeather.getHumidity(location);
		mPrecipitation = currentWeather.getPrecipitation(location);
		mPressure = currentWeather.getPressure(location);
		mVisibility = currentWeather.getVisibility(location);
		mUpdated = currentWeather.getUpdated();
		
		mForecastDays = 0;
		mDayName = null;
		mIcon = null;
		mHigh = null;
		mLow = null;
		mRealFeelHigh = null;
		mRealFeelLow = null;
		mPhrase = null;
		mPrecip = null;
		mNightPhrase = null;
		mNightIcon = null;
		mNightPrecip = null;

		fixData();
	}

	/**
	 * mForecastDays comes from its own getter, not from the list sizes, so the fetcher must report
	 * a count no larger than the lists it returns.
	 */
	public UtilWeather(GetCombined7DaysWeatherForecast forecastWeather, String location) {
		mLocation = location;
		mConditions = forecastWeather.getConditions(location);
		mConditionsIndex = forecastWeather.getConditionsIndex(location);
		mCurrentTemp = forecastWeather.getCurrentTemp(location);
		mRealFeel = forecastWeather.getRealFeel(location);
		mWind = forecastWeather.getWind(location);
		mHumidity = forecastWeather.getHumidity(location);
		mPrecipitation = forecastWeather.getPrecipitation(location);
		mPressure = forecastWeather.getPressure(location);
		mVisibility = forecastWeather.getVisibility(location);
		mUpdated = forecastWeather.getUpdated();

		mForecastDays = forecastWeather.getForecastDays(location);
		mDayName = forecastWeather.getDayName(location);
		mIcon = forecastWeather.getIcon(location);
		mHigh = forecastWeather.getHigh(location);
		mLow = forecastWeather.getLow(location);
		mRealFeelHigh = forecastWeather.getRealFeelHigh(location);
		mRealFeelLow = forecastWeather.getRealFeelLow(location);
		mPhrase = forecastWeather.getPhrase(location);
		mPrecip = forecastWeather.getPrecip(location);
		mNightPhrase = forecastWeather.getNightPhrase(location);
		mNightIcon = forecastWeather.getNightIcon(location);
		mNightPrecip = forecastWeather.getNightPrecip(location);

		fixData();
	}
	
	/**
	 * cursor must already be positioned on a row, and getColumnIndexOrThrow throws
	 * IllegalArgumentException if a column is absent. A null or empty forecastCursor leaves the
	 * forecast fields at their defaults of 0 and null.
	 */
	public UtilWeather(Cursor cursor, Cursor forecastCursor) {
		mLocation = cursor.getString(cursor.getColumnIndexOrThrow("location"));
		mConditions = cursor.getString(cursor.getColumnIndexOrThrow("conditions"));
		mConditionsIndex = cursor.getString(cursor.getColumnIndexOrThrow("conditionsindex"));
		mCurrentTemp = cursor.getString(cursor.getColumnIndexOrThrow("currenttemp"));
		mRealFeel = cursor.getString(cursor.getColumnIndexOrThrow("realfeel"));
		mWind = cursor.getString(cursor.getColumnIndexOrThrow("wind"));
		mHumidity = cursor.getString(cursor.getColumnIndexOrThrow("humidity"));
		mPrecipitation = cursor.getString(cursor.getColumnIndexOrThrow("precipitation"));
		mPressure = cursor.getString(cursor.getColumnIndexOrThrow("pressure"));
		mVisibility = cursor.getString(cursor.getColumnIndexOrThrow("visibility"));
		mUpdated = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
		
		if(forecastCursor != null){
			if(forecastCursor.getCount() > 0){
				//found forecast data for this location
				mForecastDays = forecastCursor.getCount();
				mDayName = new ArrayList<String>();
				mIcon = new ArrayList<String>();
				mHigh = new ArrayList<String>();
				mLow = new ArrayList<String>();
				mRealFeelHigh = new ArrayList<String>();
				mRealFeelLow = new ArrayList<String>();
				mPhrase = new ArrayList<String>();
				mPrecip = new ArrayList<String>();
				mNightPhrase = new ArrayList<String>();
				mNightIcon = new ArrayList<String>();
				mNightPrecip = new ArrayList<String>();

				// The cursor may be positioned anywhere, so it is rewound first. The do-while is
				// sound because getCount > 0 guarantees a first row, and it stops when moveToNext
				// returns false after the last row.
				forecastCursor.moveToFirst();
				do{
					mDayName.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("daylabel")));
					mIcon.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("icon")));
					mHigh.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("high")));
					mLow.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("low")));
					mRealFeelHigh.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("realfeelhigh")));
					// Reads the "realfeelhighlow" column, the same key populateContentValuesDay
					// writes for the low value, so the round trip matches.
					mRealFeelLow.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("realfeelhighlow")));
					mPhrase.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("phrase")));
					mPrecip.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("precip")));
					mNightPhrase.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("nightphrase")));
					mNightIcon.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("nighticon")));
					mNightPrecip.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("nightprecip")));
				}while(forecastCursor.moveToNext());
			}
		}
	}

	private void fixData() {
		
	}

	/**
	 * Fills the caller's ContentValues and returns that same object, so calls can be chained. The
	 * keys match those read by the cursor constructor.
	 */
	public ContentValues populateContentValues(ContentValues cv) {
		cv.put("location", mLocation);
		cv.put("conditions", mConditions);
		cv.put("conditionsindex", mConditionsIndex);
		cv.put("currenttemp", mCurrentTemp);
		cv.put("realfeel", mRealFeel);
		cv.put("wind", mWind);
		cv.put("humidity", mHumidity);
		cv.put("precipitation", mPrecipitation);
		cv.put("pressure", mPressure);
		cv.put("visibility", mVisibility);
		cv.put("updated", mUpdated);
		return cv;
	}
	
	/**
	 * The parameter named location is a day index, not a place. Indexes at or beyond mForecastDays
	 * return cv untouched: with 7 days, indexes 0 to 6 fill a row and 7 adds nothing.
	 */
	public ContentValues populateContentValuesDay(int location, ContentValues cv) {
		if(location < mForecastDays){
			cv.put("location", mLocation);
			
			cv.put("daylabel", mDayName.get(location));
			// The cursor constructor does not read daynum back; it relies on the cursor's row
			// order instead.
			cv.put("daynum", location);
			cv.put("icon", mIcon.get(location));
			cv.put("high", mHigh.get(location));
			cv.put("low", mLow.get(location));
			cv.put("realfeelhigh", mRealFeelHigh.get(location));
			cv.put("realfeelhighlow", mRealFeelLow.get(location));
			cv.put("phrase", mPhrase.get(location));
			cv.put("precip", mPrecip.get(location));
			cv.put("nightphrase", mNightPhrase.get(location));
			cv.put("nighticon", mNightIcon.get(location));
			cv.put("nightprecip", mNightPrecip.get(location));
		}
		return cv;
	}
}
