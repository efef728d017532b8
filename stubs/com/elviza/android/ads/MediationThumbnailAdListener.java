// Stand-in for the Elviza ads SDK (com.elviza.android.ads): thumbnail ad events from a mediator to
// the mediation engine.
package com.elviza.android.ads;

public interface MediationThumbnailAdListener {
    void onThumbnailAdLoaded(Mediator mediator);

    void onThumbnailAdShown(Mediator mediator);

    void onThumbnailAdClicked(Mediator mediator);

    void onThumbnailAdDismissed(Mediator mediator);

    void onThumbnailAdFailed(Mediator mediator, int errorCode, String partnerErrorCode);
}
