// Stand-in for the Elviza ads SDK (com.elviza.android.ads.nimbus): in-process broadcasts between
// NimbusFullscreenAdActivity and NimbusMediator, over androidx LocalBroadcastManager.
package com.elviza.android.ads.nimbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class NimbusBroadcastManager {

    private static NimbusBroadcastManager instance;

    private final LocalBroadcastManager localBroadcastManager;

    private NimbusBroadcastManager(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static synchronized NimbusBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new NimbusBroadcastManager(context);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }
}
