/*
 * Hands each received broadcast to the listener service while the library's wakeful receiver keeps
 * the device awake until that service reports completion.
 */
package com.belnovia.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class FvFcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // start the listener service while holding a wake lock
        Intent i = new Intent(context, FvFcmListenerService.class);
        Log.i("SimpleWakefulReceiver", "Starting service @ " + SystemClock.elapsedRealtime());
        // The service gets a new intent naming only its class, so nothing from the received intent
        // is passed on.
        startWakefulService(context, i);
    }
}
