// Stand-in for the Elviza ads SDK (com.elviza.android.ads): base of the partner SDK listeners;
// forwards fullscreen events to the mediation listener it was made with.
package com.elviza.android.ads;

public class BaseAdListener {

    protected final Mediator mMediator;
    protected final Partner mPartner;
    private final MediationInterstitialListener interstitialListener;
    private final MediationRewardVideoListener rewardVideoListener;

    protected BaseAdListener(Mediator mediator, Partner partner, MediationInterstitialListener listener) {
        mMediator = mediator;
        mPartner = partner;
        interstitialListener = listener;
        rewardVideoListener = null;
    }

    protected BaseAdListener(Mediator mediator, Partner partner, MediationRewardVideoListener listener) {
        mMediator = mediator;
        mPartner = partner;
        interstitialListener = null;
        rewardVideoListener = listener;
    }

    protected void onInterstitialShown(Mediator mediator, Object ad) {
        if (interstitialListener != null) interstitialListener.onInterstitialShown(mediator, ad);
    }

    protected void onInterstitialClicked(Mediator mediator, Object ad) {
        if (interstitialListener != null) interstitialListener.onInterstitialClicked(mediator, ad);
    }

    protected void onInterstitialDismissed(Mediator mediator, Object ad) {
        if (interstitialListener != null) interstitialListener.onInterstitialDismissed(mediator, ad);
    }

    protected void onRewardedVideoShown(Mediator mediator, Object ad) {
        if (rewardVideoListener != null) rewardVideoListener.onRewardedVideoShown(mediator, ad);
    }

    /** The partner gives no code for a failed show: reported as 0. */
    protected void onRewardedVideoShownError(Mediator mediator, Object ad) {
        if (rewardVideoListener != null) rewardVideoListener.onRewardedVideoShownError(mediator, ad, 0);
    }

    protected void onRewardedVideoCompleted(Mediator mediator, Object ad) {
        if (rewardVideoListener != null) rewardVideoListener.onRewardedVideoCompleted(mediator, ad);
    }

    protected void onRewardedVideoDismissed(Mediator mediator, Object ad) {
        if (rewardVideoListener != null) rewardVideoListener.onRewardedVideoDismissed(mediator, ad);
    }
}
