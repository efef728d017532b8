// Stand-in for Facebook Audience Network (com.facebook.ads): the bidder token that lets Audience Network bid. The network is not available here, so
// there is no token and Audience Network stays out of every auction.
package com.facebook.ads;

import android.content.Context;

public final class BidderTokenProvider {

    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        return null;
    }
}
