// Stand-in for the Elviza ads SDK (com.elviza.android.ads): interstitial events from a mediator to
// the mediation engine.
package com.elviza.android.ads;

public interface MediationInterstitialListener {
    void onInterstitialLoaded(Mediator mediator, Object ad);

    void onInterstitialShown(Mediator mediator, Object ad);

    void onInterstitialClicked(Mediator mediator, Object ad);

    void onInterstitialDismissed(Mediator mediator, Object ad);

    void onInterstitialFailed(Mediator mediator, Object ad, int errorCode, String partnerErrorCode);
}
