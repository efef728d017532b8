// Stand-in for the Elviza ads SDK (com.elviza.android.ads): listener of an InterstitialAd.
package com.elviza.android.ads;

public interface InterstitialAdListener {
    void onInterstitialLoaded(String placement);

    void onInterstitialFailed(String placement, int reason);

    void onInterstitialShown(String placement);

    void onInterstitialClicked(String placement);

    void onInterstitialDismissed(String placement);
}
