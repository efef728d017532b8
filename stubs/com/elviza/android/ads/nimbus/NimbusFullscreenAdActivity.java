// Stand-in for the Elviza ads SDK (com.elviza.android.ads.nimbus): the activity that would render
// a cached Nimbus interstitial or rewarded ad. The ad renderers are not rebuilt, so it reports a
// renderer error to NimbusMediator and closes.
package com.elviza.android.ads.nimbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtator.NimbusError;

public class NimbusFullscreenAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent event = new Intent(NimbusMediator.EVENT_ACTION);
        event.putExtra(NimbusMediator.EXTRA_EVENT_NAME, NimbusMediator.EVENT_ERROR);
        event.putExtra(NimbusMediator.EXTRA_EVENT_ERROR_CODE,
                String.valueOf(NimbusError.ErrorType.RENDERER_ERROR.ordinal()));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(event);
        finish();
    }
}
