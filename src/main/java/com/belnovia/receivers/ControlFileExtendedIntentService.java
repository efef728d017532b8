/*
 * Starts this ControlFileIntentService subclass while holding locks, which runIntentInService
 * takes before startService. onStartCommand takes them again only when the start is flagged as
 * redelivery, so a normal start does not take them twice. Redelivery is requested both in the
 * constructor and by the value onStartCommand returns.
 */
package com.belnovia.receivers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ControlFileExtendedIntentService extends ControlFileIntentService {
	
	static void runIntentInService(Context context, Intent intent) {
		// Note that this application is allocating its own locks around service execution
		acquireLocks(context);
		
        String receiverClass = ControlFileExtendedIntentService.class.getName();
        intent.setClassName(context, receiverClass);
        context.startService(intent);
	}
	
	public ControlFileExtendedIntentService() {
		setIntentRedelivery(true);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() - begin");
        
        if ((flags & Service.START_FLAG_REDELIVERY) != 0) {
            Log.d(TAG, "onStartCommand() - service started after crash, reacquiring locks");
            acquireLocks(getApplicationContext());
        } else {
            Log.d(TAG, "onStartCommand() - regular start, no need to acquire locks"); 
        }
        
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand() - end");
        // This value replaces whatever the superclass call returned.
        return Service.START_REDELIVER_INTENT;
    }
    
}
