// Part of the stand-in for the Ogury SDK: reports on the main thread that no ad was loaded.
package com.ogury.ed;

import android.os.Handler;
import android.os.Looper;

import com.ogury.core.OguryError;

final class NoFill {

    /** No ad was available for the ad unit. */
    static final int NO_AD_LOADED = 1;
    /** show() was called with no ad loaded. */
    static final int AD_NOT_LOADED = 2;

    interface ErrorListener {
        void onAdError(OguryError error);
    }

    private NoFill() {
    }

    static void report(final ErrorListener listener, final int code, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdError(new OguryError(code, message));
            }
        });
    }
}
