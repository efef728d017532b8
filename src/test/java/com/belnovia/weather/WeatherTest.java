/*
 * Runs the SOAP weather queries against the stub server, started once for the class, and checks
 * both the parsed results and the rows stored in the database. The run helper executes a query
 * with a Replies handler, waits for the message with what 0 and asserts the query succeeded.
 * Current conditions are requested for a known airport and an unknown code; the forecast test
 * checks seven days of highs and lows. One test only covers the millibar to inches-of-mercury
 * conversion under imperial units.
 */
package com.belnovia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.Replies;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Vector;

/** The SOAP weather clients, run as CurrentWeather and SevenDayForecast run them. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /**
     * Returns the same query with its own type, so callers can pass it on to UtilWeather.
     */
    static <W extends Weather> W run(W query) throws Exception {
        Replies handler = new Replies();
        query.execute(handler);
        handler.await(0);
        assertTrue(query.getResult());
        return query;
    }

    /** The Fahrenheit figure of "72° F / 22° C". */
    static int fahrenheit(String temperature) {
        // Takes the digits before the first degree sign: "72° F / 22° C" gives 72, and a leading
        // minus sign is kept, so "-5° F" gives -5.
        return Integer.parseInt(temperature.substring(0, temperature.indexOf('\u00B0')));
    }

    /**
     * Closes the cursor after counting, so callers can pass a fetch straight in.
     */
    static int rows(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void currentWeatherOfTheAirportsAsked() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // "XXX" has no airport record, so the query must answer for BOS and give nothing for it.
        GetCurrentWeather query = run(new GetCurrentWeather(ctx, new Vector<>(Arrays.asList("BOS", "XXX"))));
        UtilWeather bos = new UtilWeather(query, "BOS");
        // airports.txt: BOS climate 52/19, so the temperature stays within 52 +- (19 + day variation)
        int t = fahrenheit(bos.mCurrentTemp);
        // With climate 52/19 and 14 allowed for the day's swing, the range is 52-19-14 = 19 to
        // 52+19+14 = 85.
        assertTrue(bos.mCurrentTemp, t >= 52 - 19 - 14 && t <= 52 + 19 + 14);
        // Celsius is computed with integer division, which truncates toward zero: 72 gives 5*40/9
        // = 22, and 20 gives 5*(-12)/9 = -6, not -7.
        assertEquals(bos.mCurrentTemp, t + "\u00B0 F / " + (5 * (t - 32) / 9) + "\u00B0 C");
        assertTrue(bos.mConditions.length() > 0);
        assertNull("no weather for an unknown airport", query.getConditions("XXX"));
        FlightViewDbHelper db = new FlightViewDbHelper(ctx);
        db.open();
        // Exactly one current-weather row is stored for BOS.
        assertEquals(1, rows(db.fetchWeather("BOS")));
        db.close();
    }

    @Test
    public void pressureInImperialUnitsKeepsItsDecimals() {
        Context ctx = RuntimeEnvironment.getApplication();
        Util.FVPreferences prefs = Util.readPreferences(ctx);
        prefs.mUnits = true;
        Util.writePreferences(ctx, prefs);
        // The input carries a thousands separator; 1013.2 mb at about 0.02953 in/Hg per mb gives
        // 29.92, with both decimals kept.
        assertEquals("29.92 in/Hg", Util.pressureStringUnits("1,013.2 mb", ctx));
    }

    @Test
    public void sevenDayForecastOfAnAirport() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GetCombined7DaysWeatherForecast query = run(new GetCombined7DaysWeatherForecast(ctx, new Vector<>(Arrays.asList("SFO"))));
        UtilWeather sfo = new UtilWeather(query, "SFO");
        // All seven forecast days must be parsed, each with a high no lower than its low.
        assertEquals(7, sfo.mForecastDays);
        for (int day = 0; day < 7; day++) {
            assertTrue(sfo.mHigh.get(day) + " / " + sfo.mLow.get(day),
                    fahrenheit(sfo.mHigh.get(day)) >= fahrenheit(sfo.mLow.get(day)));
        }
        FlightViewDbHelper db = new FlightViewDbHelper(ctx);
        db.open();
        // Seven forecast rows are stored for SFO, one per day.
        assertEquals(7, rows(db.fetchWeatherForecast("SFO")));
        db.close();
    }
}
