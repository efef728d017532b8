// Stand-in for the Elviza ads SDK (com.elviza.android.ads): a mediated interstitial. A load hands
// the request to the partner mediators that the local mediation setting names for the placement
// (LocalMediation), one after another on the main thread, until one has an ad; with none left the
// listener is told no fill. show() has the mediator that loaded it show it.
package com.elviza.android.ads;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Application application;
    private final InterstitialAdListener listener;
    private String placement;
    private AdRequest adRequest;
    private Iterator<Partner> partners;
    /** The mediator asked last, while its answer is awaited. */
    private Mediator mediator;
    /** The mediator whose ad is loaded. */
    private Mediator winner;

    private final MediationInterstitialListener mediationListener = new MediationInterstitialListener() {
        @Override
        public void onInterstitialLoaded(Mediator from, Object ad) {
            if (from != mediator) {
                return;
            }
            mediator = null;
            winner = from;
            ChocolateLogger.i(TAG, "loaded: " + placement + " from " + from.mPartner.getPartnerName());
            listener.onInterstitialLoaded(placement);
        }

        @Override
        public void onInterstitialShown(Mediator from, Object ad) {
            if (from == winner) {
                listener.onInterstitialShown(placement);
            }
        }

        @Override
        public void onInterstitialClicked(Mediator from, Object ad) {
            if (from == winner) {
                listener.onInterstitialClicked(placement);
            }
        }

        @Override
        public void onInterstitialDismissed(Mediator from, Object ad) {
            if (from == winner) {
                listener.onInterstitialDismissed(placement);
            }
        }

        @Override
        public void onInterstitialFailed(Mediator from, Object ad, int errorCode, String partnerErrorCode) {
            if (from == mediator) {
                from.sendNoFillTracker(application, from, from.mPartner, (int) (System.currentTimeMillis() - from.startTime));
                loadNext();
            } else if (from == winner) {
                // the loaded ad could not be shown
                listener.onInterstitialFailed(placement, errorCode);
            }
        }
    };

    public InterstitialAd(Application application, InterstitialAdListener listener) {
        this.application = application;
        this.listener = listener;
    }

    public void loadAd(final AdRequest adRequest, final String placement) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.this.placement = placement;
                InterstitialAd.this.adRequest = adRequest;
                ChocolateLogger.i(TAG, "load: " + placement);
                partners = LocalMediation.partners(application, placement);
                loadNext();
            }
        });
    }

    private void loadNext() {
        // Interstitials show over the activity on screen, so their mediators are made with it.
        mediator = LocalMediation.next(partners, LocalMediation.activityOr(application), null, placement, adRequest);
        if (mediator != null) {
            mediator.mInterstitialListener = mediationListener;
            mediator.loadInterstitialAd();
            return;
        }
        ChocolateLogger.i(TAG, "no fill: " + placement);
        listener.onInterstitialFailed(placement, LVDOBannerAd.NO_FILL);
    }

    /** Shows the loaded ad through the mediator that loaded it. */
    public void show() {
        if (winner == null) {
            ChocolateLogger.w(TAG, "show: no ad loaded");
            return;
        }
        winner.showInterstitialAd();
    }
}
