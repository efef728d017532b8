/*
 * Checks the size of the flight map bitmap that DownloadFlightMapTask fetches from the stub server
 * for the flight tracked as AA1023. A subclass fixes the map area in place of calculateMapSize,
 * and each test calls doInBackground directly, so the fetch runs on the test thread and its result
 * can be checked at once. The server is started once for the whole class and stopped after its
 * last test.
 */
package com.belnovia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;

import com.belnovia.flightview.FlightQueryTest;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The flight map image, fetched as SingleFlight's map tab fetches it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlightMapTaskTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Sized as a phone screen's map area. */
    static class MapTask extends DownloadFlightMapTask {
        MapTask(Activity activity, UtilFlight flight) {
            super(activity, flight);
        }

        /**
         * A fixed area makes the expected bitmap size independent of the screen the tests run on.
         */
        @Override
        protected void calculateMapSize() {
            mWidth = 360;
            mHeight = 480;
        }
    }

    @Test
    public void flightMapIsAnImageOfTheMapArea() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UtilFlight flight = new UtilFlight(activity,
                FlightQueryTest.track("?acid=AA1023&depdate=" + FlightQueryTest.DEPDATE).getFlight(0));
        Bitmap map = new MapTask(activity, flight).doInBackground("");
        // Robolectric's bitmaps read the size from the PNG header; the server draws the size asked for.
        assertNotNull(map);
        assertEquals(360, map.getWidth());
        assertEquals(480, map.getHeight());
    }

    @Test
    public void aLargeTabletAreaGetsAScaledMapOfItsShape() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UtilFlight flight = new UtilFlight(activity,
                FlightQueryTest.track("?acid=AA1023&depdate=" + FlightQueryTest.DEPDATE).getFlight(0));
        Bitmap map = new MapTask(activity, flight) {
            @Override
            protected void calculateMapSize() {
                // An area this large is not fetched as is: the expected result, 851 by 1290, is
                // smaller but keeps nearly the same shape (1848/2800 ≈ 0.66 and 851/1290 ≈ 0.66).
                mWidth = 1848;
                mHeight = 2800;
            }
        }.doInBackground("");
        assertNotNull(map);
        assertEquals(851, map.getWidth());
        assertEquals(1290, map.getHeight());
    }
}
