/*
 * Receiver for the unlock broadcast that hands it to the owning AnalyticsUtil so queued hits get
 * sent.
 */
package com.belnovia.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

class AppVisibleListener extends BroadcastReceiver {

    /**
     * The weak reference keeps the registered receiver from keeping its owner alive; once the
     * owner is gone the broadcast is ignored.
     */
    private WeakReference<AnalyticsUtil> ownerRef;

    AppVisibleListener(AnalyticsUtil owner) {
        ownerRef = new WeakReference<AnalyticsUtil>(owner);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsUtil owner = ownerRef.get();
        if (owner != null) {
            owner.onAppVisible();
        }
    }
}
