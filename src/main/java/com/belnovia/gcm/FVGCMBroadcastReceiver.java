/*
 * Receives GCM broadcasts and hands them to com.belnovia.gcm.GCMIntentService, named by its fully
 * qualified class name.
 */
package com.belnovia.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class FVGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.belnovia.gcm.GCMIntentService";
    }

}
