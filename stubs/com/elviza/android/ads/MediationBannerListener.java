// Stand-in for the Elviza ads SDK (com.elviza.android.ads): banner events from a mediator to the
// mediation engine.
package com.elviza.android.ads;

public interface MediationBannerListener {
    void onBannerAdLoaded(Mediator mediator, Object ad);

    void onBannerAdClicked(Mediator mediator, Object ad);

    void onBannerAdFailed(Mediator mediator, Object ad, int errorCode, String partnerErrorCode);
}
