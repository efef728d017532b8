/*
 * Holds one location's current weather and an optional multi-day forecast as strings, and converts
 * between weather fetch results, this form and database rows. Three constructors fill it: from a
 * current-weather result, from a combined forecast result, or from a current-weather cursor plus a
 * forecast cursor. The two populate methods write the current row and one forecast-day row into
 * ContentValues, using the same column names the cursor constructor reads. Forecast data lives in
 * parallel lists indexed by day, and mForecastDays is the count the writers rely on.
 */
package com.belnovia.flightview;

import android.content.ContentValues;
import android.database.Cursor;

import com.belnovia.weather.GetCombined7DaysWeatherForecast;
import com.belnovia.weather.GetCurrentWeather;

import java.util.ArrayList;

public class UtilWeather {
    public String mLocation = null;
    public String mConditions = null;
    public String mConditionsIndex = null;
    public String mCurrentTemp = null;
    public String mRealFeel = null;
    public String mWind = null;
    public String mHumidity = null;
    public String mPrecipitation = null;
    public String mPressure = null;
    public String mVisibility = null;
    public String mUpdated = null;
    /**
     * Number of forecast days; at 0 the lists may be null and populateContentValuesDay writes
     * nothing.
     */
    public int mForecastDays = 0;
    /**
     * Parallel per-day lists: index i in each list describes the same day, and each must hold at
     * least mForecastDays entries for populateContentValuesDay to work.
     */
    public ArrayList<String> mDayName = null;
    public ArrayList<String> mIcon = null;
    public ArrayList<String> mHigh = null;
    public ArrayList<String> mLow = null;
    public ArrayList<String> mRealFeelHigh = null;
    public ArrayList<String> mRealFeelLow = null;
    public ArrayList<String> mPhrase = null;
    public ArrayList<String> mPrecip = null;
    public ArrayList<String> mNightPhrase = null;
    public ArrayList<String> mNightIcon = null;
    public ArrayList<String> mNightPrecip = null;

    public UtilWeather() {
        super();
    }

    /**
     * Current conditions only: the forecast lists stay null and mForecastDays is 0, and the update
     * time is read without the location.
     */
    public UtilWeather(GetCurrentWeather current, String location) {
        super();

        mLocation = location;
        mConditions = current.getConditions(location);
        mConditionsIndex = current.getConditionsIndex(location);
        mCurrentTemp = current.getCurrentTemp(location);
        mRealFeel = current.getRealFeel(location);
        mWind = current.getWind(location);
        mHumidity = current.getHumidity(location);
        mPrecipitation = current.getPrecipitation(location);
        mPressure = current.getPressure(location);
        mVisibility = current.getVisibility(location);
        mUpdated = current.getUpdated();
        mForecastDays = 0;

        fixData();
    }

    /**
     * mForecastDays comes from getForecastDays separately from the lists, so the forecast object
     * must report a count no larger than any list's size.
     */
    public UtilWeather(GetCombined7DaysWeatherForecast forecast, String location) {
        super();

        mLocation = location;
        mConditions = forecast.getConditions(location);
        mConditionsIndex = forecast.getConditionsIndex(location);
        mCurrentTemp = forecast.getCurrentTemp(location);
        mRealFeel = forecast.getRealFeel(location);
        mWind = forecast.getWind(location);
        mHumidity = forecast.getHumidity(location);
        mPrecipitation = forecast.getPrecipitation(location);
        mPressure = forecast.getPressure(location);
        mVisibility = forecast.getVisibility(location);
        mUpdated = forecast.getUpdated();
        mForecastDays = forecast.getForecastDays(location);

        mDayName = forecast.getDayName(location);
        mIcon = forecast.getIcon(location);
        mHigh = forecast.getHigh(location);
        mLow = forecast.getLow(location);
        mRealFeelHigh = forecast.getRealFeelHigh(location);
        mRealFeelLow = forecast.getRealFeelLow(location);
        mPhrase = forecast.getPhrase(location);
        mPrecip = forecast.getPrecip(location);
        mNightPhrase = forecast.getNightPhrase(location);
        mNightIcon = forecast.getNightIcon(location);
        mNightPrecip = forecast.getNightPrecip(location);

        fixData();
    }

    /**
     * Reads the current-weather row at the cursor's present position without moving it, so the
     * caller must position it first; a missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    public UtilWeather(Cursor cursor, Cursor forecastCursor) {
        super();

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

        // A null or empty forecast cursor leaves mForecastDays at 0 and the lists null; otherwise
        // the count equals the row count, so a 7-row cursor yields 7 entries in every list.
        if ((forecastCursor != null) && (forecastCursor.getCount() > 0)) {
            mForecastDays = forecastCursor.getCount();

            mDayName = new ArrayList<>();
            mIcon = new ArrayList<>();
            mHigh = new ArrayList<>();
            mLow = new ArrayList<>();
            mRealFeelHigh = new ArrayList<>();
            mRealFeelLow = new ArrayList<>();
            mPhrase = new ArrayList<>();
            mPrecip = new ArrayList<>();
            mNightPhrase = new ArrayList<>();
            mNightIcon = new ArrayList<>();
            mNightPrecip = new ArrayList<>();
            // moveToFirst succeeds because the count is positive, so the do-while reads the first
            // row before testing moveToNext and stops after the last row.
            forecastCursor.moveToFirst();

            do {
                mDayName.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("daylabel")));
                mIcon.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("icon")));
                mHigh.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("high")));
                mLow.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("low")));
                mRealFeelHigh.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("realfeelhigh")));
                // The low value comes from the realfeelhighlow column, the same key
                // populateContentValuesDay writes, so stored rows read back into the same fields.
                mRealFeelLow.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("realfeelhighlow")));
                mPhrase.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("phrase")));
                mPrecip.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("precip")));
                mNightPhrase.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("nightphrase")));
                mNightIcon.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("nighticon")));
                mNightPrecip.add(forecastCursor.getString(forecastCursor.getColumnIndexOrThrow("nightprecip")));
            }
            while (forecastCursor.moveToNext());
        }
    }

    /**
     * Writes the current-weather columns into the given object and returns that same object; keys
     * already present are kept unless overwritten.
     */
    public ContentValues populateContentValues(ContentValues values) {
        values.put("location", mLocation);
        values.put("conditions", mConditions);
        values.put("conditionsindex", mConditionsIndex);
        values.put("currenttemp", mCurrentTemp);
        values.put("realfeel", mRealFeel);
        values.put("wind", mWind);
        values.put("humidity", mHumidity);
        values.put("precipitation", mPrecipitation);
        values.put("pressure", mPressure);
        values.put("visibility", mVisibility);
        values.put("updated", mUpdated);

        return values;
    }

    /**
     * Writes forecast day dayIndex, with daynum set to that index, and returns the same object.
     * With 7 days, indexes 0 to 6 write a row and 7 leaves values untouched. dayIndex must be
     * non-negative: a negative index passes the check and makes list get throw
     * IndexOutOfBoundsException.
     */
    public ContentValues populateContentValuesDay(int dayIndex, ContentValues values) {
        if (dayIndex < mForecastDays) {
            values.put("location", mLocation);
            values.put("daylabel", mDayName.get(dayIndex));
            values.put("daynum", dayIndex);
            values.put("icon", mIcon.get(dayIndex));
            values.put("high", mHigh.get(dayIndex));
            values.put("low", mLow.get(dayIndex));
            values.put("realfeelhigh", mRealFeelHigh.get(dayIndex));
            values.put("realfeelhighlow", mRealFeelLow.get(dayIndex));
            values.put("phrase", mPhrase.get(dayIndex));
            values.put("precip", mPrecip.get(dayIndex));
            values.put("nightphrase", mNightPhrase.get(dayIndex));
            values.put("nighticon", mNightIcon.get(dayIndex));
            values.put("nightprecip", mNightPrecip.get(dayIndex));
        }

        return values;
    }

    private void fixData() {
    }
}
