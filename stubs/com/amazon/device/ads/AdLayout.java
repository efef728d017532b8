// Stand-in for the legacy Amazon Mobile Ads SDK, com.amazon.device.ads.AdLayout: a banner view that
// shows nothing; every load ends in onAdFailedToLoad with NO_FILL on the main thread.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {

    private AdListener listener;

    public AdLayout(Activity activity) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(this, new AdError(AdError.ErrorCode.NO_FILL, "No ad network here"));
            }
        });
        return true;
    }
}
