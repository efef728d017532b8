// Stand-in for the Elviza ads SDK (com.elviza.android.ads): native ad events from a mediator to the
// mediation engine.
package com.elviza.android.ads;

public interface MediationNativeAdListener {
    void onNativeAdLoaded(Mediator mediator, Object ad);

    void onNativeAdClicked(Mediator mediator);

    void onNativeAdFailed(Mediator mediator, int errorCode, String partnerErrorCode);
}
