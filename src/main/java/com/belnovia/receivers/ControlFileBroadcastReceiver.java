package com.belnovia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Target of the daily control-file alarm (action com.belnovia.controlfile.UPDATE) that Startup
 * sets. Hands the work to ControlFileExtendedIntentService.
 */
public class ControlFileBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = ControlFileBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive() - " + intent.getAction());
		try {
			ControlFileExtendedIntentService.runIntentInService(context, intent);
		} catch (IllegalStateException e) {
			// From Android 8 on, an app in the background may not start a service. The update then
			// runs here on a worker thread, and the broadcast is kept open until it ends.
			Log.d(TAG, "onReceive() - service start not allowed, updating in the receiver");
			ControlFileIntentService.releaseLocks();
			final PendingResult result = goAsync();
			final Context appContext = context.getApplicationContext();
			new Thread(() -> {
				try {
					ControlFileIntentService.updateControlFile(appContext);
				} catch (Throwable t) {
					Log.d(TAG, "onReceive()", t);
				} finally {
					result.finish();
				}
			}).start();
		}
	}
}
