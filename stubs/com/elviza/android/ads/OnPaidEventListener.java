// Stand-in for the Elviza ads SDK (com.elviza.android.ads): receives the revenue of a paid ad
// impression.
package com.elviza.android.ads;

public interface OnPaidEventListener {
    /**
     * @param partnerName the partner that served the ad
     * @param cpm         the yield in dollars per thousand impressions
     */
    void onPaidEvent(String partnerName, float cpm);
}
