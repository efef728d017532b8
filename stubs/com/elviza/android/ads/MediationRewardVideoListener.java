// Stand-in for the Elviza ads SDK (com.elviza.android.ads): rewarded video events from a mediator
// to the mediation engine.
package com.elviza.android.ads;

public interface MediationRewardVideoListener {
    void onRewardedVideoLoaded(Mediator mediator, Object ad);

    void onRewardedVideoShown(Mediator mediator, Object ad);

    void onRewardedVideoShownError(Mediator mediator, Object ad, int errorCode);

    void onRewardedVideoCompleted(Mediator mediator, Object ad);

    void onRewardedVideoDismissed(Mediator mediator, Object ad);

    void onRewardedVideoFailed(Mediator mediator, Object ad, int errorCode, String partnerErrorCode);
}
