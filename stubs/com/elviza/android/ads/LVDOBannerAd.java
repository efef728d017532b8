// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the mediated banner behind BannerAd.
// A load applies the local mediation settings (no config is fetched) and then ends in no fill on
// the main thread; no ad network is called. The obfuscated member names are the SDK's own.
package com.elviza.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LVDOBannerAd {

    private static final String TAG = "LVDOBannerAd";
    /** Error code of a load that found no ad. */
    static final int NO_FILL = 0;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private AdSize adSize;
    private LVDOBannerAdListener adListener;
    private OnPaidEventListener paidEventListener;
    private boolean destroyed;

    public LVDOBannerAd(Context context) {
        this(context, AdSize.BANNER_320_50, null);
    }

    public LVDOBannerAd(Context context, AdSize adSize, LVDOBannerAdListener listener) {
        this.context = context;
        this.adSize = adSize;
        this.adListener = listener;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(LVDOBannerAdListener listener) {
        this.adListener = listener;
    }

    /** Sets the paid event listener. */
    public void a(OnPaidEventListener listener) {
        this.paidEventListener = listener;
    }

    /**
     * Loads a banner: the config listener gets the mediation settings, then the ad listener the
     * result. The listener set at that time is told, so one set after this call is told too.
     */
    public void a(final ConfigListener configListener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (configListener != null) {
                    configListener.onConfigLoaded(new MediationResponse());
                }
                ChocolateLogger.i(TAG, "no fill: " + adSize);
                if (adListener != null) {
                    adListener.onBannerAdFailed(null, null, NO_FILL);
                }
            }
        });
    }

    /** CPM of the loaded ad in dollars; 0 when none is loaded. */
    public float b() {
        return 0f;
    }

    /** Whether the loaded ad is an adaptive banner; false when none is loaded. */
    public boolean c() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public String getWinningPartnerName() {
        return null;
    }

    /** Refresh period from the mediation config; 0 (no refresh) as none is fetched. */
    public int getBannerAdRefreshSeconds() {
        return 0;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /** Drops the ad; a pending load reports nothing afterwards. */
    public void destroyView() {
        destroyed = true;
    }
}
