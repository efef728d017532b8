// Stand-in for the Elviza ads SDK (com.elviza.android.ads): one ad partner entry of the mediation
// config. No config is fetched, so the SDK stand-in builds none; the mediators read and update these.
package com.elviza.android.ads;

public class Partner {

    private String partnerName;
    private String type;
    private String adUnitId;
    private String adNetworkId;
    private String adPlacement;
    private String adSpaceName;
    private String appId;
    private String appKey;
    private String apiKey;
    private String extras;
    private String bidder;
    private float yield;

    public String getPartnerName() {
        return partnerName;
    }

    /** "banner", "interstitial", "rewardvideo", "native", "thumbnail", ... */
    public String getType() {
        return type;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdNetworkId() {
        return adNetworkId;
    }

    public String getAdPlacement() {
        return adPlacement;
    }

    public String getAdSpaceName() {
        return adSpaceName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    /** Partner-specific settings as a JSON object string. */
    public String getExtras() {
        return extras;
    }

    public String getBidder() {
        return bidder;
    }

    public void setBidder(String bidder) {
        this.bidder = bidder;
    }

    /** CPM in dollars. */
    public float getYield() {
        return yield;
    }

    public void setYield(float yield) {
        this.yield = yield;
    }

    public void setYield(float yield, String bidder) {
        this.yield = yield;
        if (bidder != null) {
            this.bidder = bidder;
        }
    }
}
