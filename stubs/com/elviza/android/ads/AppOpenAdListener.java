// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the host's app-open ad listener
// (ElvizaStateData.e).
package com.elviza.android.ads;

public interface AppOpenAdListener {
    void onAppOpenAdLoading(String placement);

    void onAppOpenAdLoaded(String placement);

    void onAppOpenAdShowing(String placement);

    void onAppOpenAdDismissed(String placement);

    void onAppOpenAdFailed(String placement, int reason);
}
