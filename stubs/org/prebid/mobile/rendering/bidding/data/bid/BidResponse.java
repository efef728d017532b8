// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.rendering.bidding.data.bid.BidResponse: a
// Prebid Server auction response. The stand-in never gets one, so none is ever made.
package org.prebid.mobile.rendering.bidding.data.bid;

public class BidResponse {

    private final String winningBidJson;

    BidResponse(String winningBidJson) {
        this.winningBidJson = winningBidJson;
    }

    public String getWinningBidJson() {
        return winningBidJson;
    }
}
