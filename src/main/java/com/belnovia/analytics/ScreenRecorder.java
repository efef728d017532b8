/*
 * Sends one screen-view hit for the given screen name, adding custom dimensions for login state,
 * airline and airports only when each value is present.
 */
package com.belnovia.analytics;

import android.util.Log;

import com.belnovia.common.LoginState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

class ScreenRecorder extends AbstractRecorder {
    private String screenName;

    ScreenRecorder(Tracker tracker, LoginState loginState, HitInfo hitInfo, String screenName) {
        super(tracker, loginState, hitInfo);
        this.screenName = screenName;
    }

    @Override
    void performRecord()
    {
        Tracker tracker = getTracker();
        if (tracker == null || screenName == null) {
            return;
        }

        // The screen name is set on the shared tracker itself, so it stays in effect for later
        // hits sent through the same tracker, events included, until another screen is recorded.
        tracker.setScreenName(screenName);
        HitBuilders.ScreenViewBuilder svBuilder = new HitBuilders.ScreenViewBuilder();
        // A null label, as for UNKNOWN login state, sends the hit without a login dimension.
        String loginState = getLoginStateStringValue();
        if (loginState != null) {
            svBuilder.setCustomDimension(CustomDimension.LOGIN_STATE.getIndex(), loginState);
        }

        HitInfo hitInfo = getHitInfo();
        // Empty codes are treated like null, so an airline code of "" adds no airline dimension.
        if (hitInfo != null) {
            String airline = hitInfo.getAirlineCode();
            if (airline != null && airline.length() > 0) {
                svBuilder.setCustomDimension(CustomDimension.AIRLINE.getIndex(), airline);
            }
            String departureAirport = hitInfo.getDepartureAirportCode();
            if (departureAirport != null && departureAirport.length() > 0) {
                svBuilder.setCustomDimension(CustomDimension.DEPARTURE.getIndex(), departureAirport);
            }
            String arrivalAirport = hitInfo.getArrivalAirportCode();
            if (arrivalAirport != null && arrivalAirport.length() > 0) {
                svBuilder.setCustomDimension(CustomDimension.ARRIVAL.getIndex(), arrivalAirport);
            }
        }

        Log.d("FVAnalytics","RECORDING SCREEN: " + screenName + (hitInfo!=null ? (" " + hitInfo.toString()) : ""));
        tracker.send(svBuilder.build());
    }
}
