package com.belnovia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Target of the flight-status alarm (action com.belnovia.flightstatus.UPDATE) that
 * FlightStatusIntentService.setAlarmForNextUpdate sets. Queues the refresh of the flight it names.
 */
public class FlightStatusBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = FlightStatusBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive() - " + intent.getAction());
		FlightStatusIntentService.runIntentInService(context, intent);
	}
}
