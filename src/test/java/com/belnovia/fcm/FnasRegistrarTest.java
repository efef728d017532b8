package com.belnovia.fcm;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belnovia.flightview.FlightQueryTest;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.stubserver.FnasService;
import com.belnovia.stubserver.StubServer;
import com.belnovia.testing.Replies;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Flight alerts switched on and off as SingleFlight does, for the device's push token. */
@RunWith(RobolectricTestRunner.class)
public class FnasRegistrarTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void serverKeepsTheDevicesFlightAlerts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FnasService fnas = StubServer.current().getFnas();
        // The token FvFcmListenerService.onNewToken stores
        FcmUtil.setRegistrationId(ctx, "token-1");
        UtilFlight flight = new UtilFlight(ctx,
                FlightQueryTest.track("?acid=UA1519&depdate=" + FlightQueryTest.DEPDATE).getFlight(0));
        // flights.txt: UA|1519|ORD|DEN|08:10
        String fltid = "UA:1519:" + FlightQueryTest.DEPDATE + ":0810:ORD:DEN";

        FnasRegistrar.enableAlert(ctx, flight);
        Replies.waitFor(() -> fnas.registrations("token-1").size() == 1);
        assertEquals(Collections.singletonList(fltid), fnas.registrations("token-1"));

        FnasRegistrar.disableAlert(ctx, flight);
        Replies.waitFor(() -> fnas.registrations("token-1").isEmpty());
    }
}
