// Stand-in for the Elviza ads SDK (com.elviza.android.ads.prebid): a header-bidding bid.
package com.elviza.android.ads.prebid;

public class Bid {
    public final String bidder;
    /** CPM in dollars. */
    public final float amount;

    public Bid(String bidder, float amount) {
        this.bidder = bidder;
        this.amount = amount;
    }
}
