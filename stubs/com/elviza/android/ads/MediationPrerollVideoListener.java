// Stand-in for the Elviza ads SDK (com.elviza.android.ads): pre-roll events from a mediator to the
// mediation engine.
package com.elviza.android.ads;

public interface MediationPrerollVideoListener {
    void onPrerollAdFailed(Mediator mediator, Object ad, int errorCode, String partnerErrorCode);
}
