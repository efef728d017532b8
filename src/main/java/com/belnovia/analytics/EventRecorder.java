/*
 * Builds and sends one event hit from the category, action, optional label and value it was given,
 * adding custom dimensions for login state, airline and airports only when each is present.
 */
package com.belnovia.analytics;

import android.util.Log;

import com.belnovia.common.LoginState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

class EventRecorder extends AbstractRecorder {
    private String category;
    private String action;
    private String label;
    private Number value;

    EventRecorder(Tracker tracker, LoginState loginState, HitInfo hitInfo, String category, String action, String label, Number value) {
        super(tracker, loginState, hitInfo);
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    @Override
    void performRecord() {
        Tracker tracker = getTracker();
        if (tracker == null) {
            return;
        }

        // Category and action are set without checks because recordEvent only creates this
        // recorder when both are non-null.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        if (label != null) {
            eventBuilder.setLabel(label);
        }
        if (value != null) {
            // Any Number is truncated to a long, so a value of 2.9 is sent as 2.
            eventBuilder.setValue(value.longValue());
        }
        String loginState = getLoginStateStringValue();
        if (loginState != null) {
            // Skipped for UNKNOWN login state, whose label is null.
            eventBuilder.setCustomDimension(CustomDimension.LOGIN_STATE.getIndex(), loginState);
        }

        HitInfo hitInfo = getHitInfo();
        // Null or empty codes are left out, so a hit with no airline but a departure airport
        // carries only the departure dimension.
        if (hitInfo != null) {
            String airline = hitInfo.getAirlineCode();
            if (airline != null && airline.length() > 0) {
                eventBuilder.setCustomDimension(CustomDimension.AIRLINE.getIndex(), airline);
            }
            String departureAirport = hitInfo.getDepartureAirportCode();
            if (departureAirport != null && departureAirport.length() > 0) {
                eventBuilder.setCustomDimension(CustomDimension.DEPARTURE.getIndex(), departureAirport);
            }
            String arrivalAirport = hitInfo.getArrivalAirportCode();
            if (arrivalAirport != null && arrivalAirport.length() > 0) {
                eventBuilder.setCustomDimension(CustomDimension.ARRIVAL.getIndex(), arrivalAirport);
            }
        }

        Log.d("FVAnalytics","RECORDING EVENT: " + category + ";" + action + ";" + label + (hitInfo!=null ? (" " + hitInfo.toString()) : ""));
        tracker.send(eventBuilder.build());
    }

}
