// Stand-in for the Elviza ads SDK (com.elviza.android.ads): told the mediation settings before a
// banner load goes ahead.
package com.elviza.android.ads;

public interface ConfigListener {
    void onConfigLoaded(MediationResponse response);
}
