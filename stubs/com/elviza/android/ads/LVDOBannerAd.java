// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the mediated banner behind BannerAd.
// A load hands the request to the partner mediators that the local mediation setting names for
// the banner's size (LocalMediation), one after another on the main thread, until one fills; with
// none left the listener is told no fill. The obfuscated member names are the SDK's own.
package com.elviza.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Iterator;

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

    private Iterator<Partner> partners;
    /** The mediator asked last, while its answer is awaited. */
    private Mediator mediator;
    /** The mediator whose ad is loaded, and its view. */
    private Mediator winner;
    private View adView;

    private final MediationBannerListener mediationListener = new MediationBannerListener() {
        @Override
        public void onBannerAdLoaded(Mediator from, Object ad) {
            if (from != mediator || destroyed) {
                return;
            }
            // A mediator hands on either its banner view or the bid it won, which it then renders.
            View view = ad instanceof View ? (View) ad : from.renderNativeAdView();
            if (view == null) {
                onBannerAdFailed(from, ad, NO_FILL, null);
                return;
            }
            mediator = null;
            winner = from;
            adView = view;
            ChocolateLogger.i(TAG, "loaded: " + adSize + " from " + from.mPartner.getPartnerName());
            LocalMediation.adQuality(context, from);
            if (adListener != null) {
                adListener.onBannerAdLoaded(view, null);
            }
        }

        @Override
        public void onBannerAdClicked(Mediator from, Object ad) {
            if (from == winner && adListener != null) {
                adListener.onBannerAdClicked(adView, null);
            }
        }

        @Override
        public void onBannerAdFailed(Mediator from, Object ad, int errorCode, String partnerErrorCode) {
            if (from != mediator || destroyed) {
                return;
            }
            from.sendNoFillTracker(context, from, from.mPartner, (int) (System.currentTimeMillis() - from.startTime));
            loadNext();
        }
    };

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
                ChocolateLogger.i(TAG, "load: " + adSize);
                partners = LocalMediation.partners(context, adSize.toString());
                loadNext();
            }
        });
    }

    private void loadNext() {
        mediator = LocalMediation.next(partners, context, adSize, null, new AdRequest(context));
        if (mediator != null) {
            mediator.mBannerListener = mediationListener;
            mediator.showBannerAd();
            return;
        }
        ChocolateLogger.i(TAG, "no fill: " + adSize);
        if (adListener != null) {
            adListener.onBannerAdFailed(null, null, NO_FILL);
        }
    }

    /** CPM of the loaded ad in dollars; 0 when none is loaded. */
    public float b() {
        return winner != null ? winner.mPartner.getYield() : 0f;
    }

    /** Whether the loaded ad is an adaptive banner: no partner here sends one. */
    public boolean c() {
        return false;
    }

    public boolean isReady() {
        return winner != null && !destroyed;
    }

    public String getWinningPartnerName() {
        return winner != null ? winner.mPartner.getPartnerName() : null;
    }

    /** Refresh period from the mediation config; the local setting gives none (0, no refresh). */
    public int getBannerAdRefreshSeconds() {
        return 0;
    }

    public void onPause() {
        if (winner != null) {
            winner.pause();
        }
    }

    public void onResume() {
        if (winner != null) {
            winner.resume();
        }
    }

    /** Drops the ad; a pending load reports nothing afterwards. */
    public void destroyView() {
        destroyed = true;
        if (winner != null) {
            winner.clear();
        }
    }
}
