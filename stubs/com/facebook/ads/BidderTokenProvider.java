// Stand-in for Facebook Audience Network (com.facebook.ads): the bidder token that lets Audience Network bid. The
// network is not available here: the token only names the app, and the Nimbus stand-in's auction takes it as
// Audience Network's bid.
package com.facebook.ads;

import android.content.Context;

public final class BidderTokenProvider {

    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        return "bidder-token:" + context.getPackageName();
    }
}
