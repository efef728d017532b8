package com.belnovia.receivers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Its locks are taken in runIntentInService. JobIntentService redelivers a start cut short by a
 * crash.
 */
public class FlightStatusExtendedIntentService extends FlightStatusIntentService {
	
	static void runIntentInService(Context context, Intent intent) {
		// Note that this application is allocating its own locks around service execution
		acquireLocks(context);
		
        String receiverClass = FlightStatusExtendedIntentService.class.getName();
        // This overrides any component the caller put on the intent.
        intent.setClassName(context, receiverClass);
        context.startService(intent);
	}
	
	public FlightStatusExtendedIntentService() {
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() - begin");

        // Only a redelivered start needs new locks, because the locks from the crashed run were
        // lost with it.
        if ((flags & Service.START_FLAG_REDELIVERY) != 0) {
            Log.d(TAG, "onStartCommand() - service started after crash, reacquiring locks");
            acquireLocks(getApplicationContext());
        } else {
            Log.d(TAG, "onStartCommand() - regular start, no need to acquire locks"); 			
        }
       
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand() - end");
        // This keeps JobIntentService's own redelivery mode.
        return Service.START_REDELIVER_INTENT;
    }

}
