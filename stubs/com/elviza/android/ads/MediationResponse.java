// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the mediation settings of a load. No
// config is fetched, and the local mediation setting turns neither optional feature on.
package com.elviza.android.ads;

public class MediationResponse {

    /** Small-banner backfill of a failed 300x250. */
    public boolean isMrecSbBackfillEnabled() {
        return false;
    }

    /** A native ad competing with a 300x250. */
    public boolean isNativeAdCompeteEnabled() {
        return false;
    }
}
