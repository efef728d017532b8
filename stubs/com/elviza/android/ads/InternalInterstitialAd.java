// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the SDK's interstitial cache, under
// its own (obfuscated) name. The InterstitialAd stand-in loads each ad afresh and keeps none, so
// none is cached.
package com.elviza.android.ads;

import android.app.Application;

public final class InternalInterstitialAd {

    private InternalInterstitialAd() {
    }

    /**
     * Whether a loaded interstitial is cached for the placement.
     *
     * @param appOpen the placement is the app-open placement
     */
    public static boolean a(Application application, String placement, boolean appOpen) {
        return false;
    }
}
