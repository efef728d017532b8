// Stand-in for the Elviza ads SDK (com.elviza.android.ads): one ad partner entry of the mediation
// config, read from the local mediation setting (LocalMediation); the mediators read and update these.
package com.elviza.android.ads;

import org.json.JSONObject;

public class Partner {

    /** Class name of the partner's mediator. */
    final String mediator;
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

    /** A partner entry of the mediation setting. */
    Partner(JSONObject entry) {
        mediator = entry.optString("mediator", null);
        partnerName = entry.optString("partner", null);
        type = entry.optString("type", null);
        adUnitId = entry.optString("ad_unit_id", null);
        adNetworkId = entry.optString("ad_network_id", null);
        adPlacement = entry.optString("ad_placement", null);
        adSpaceName = entry.optString("ad_space_name", null);
        appId = entry.optString("app_id", null);
        appKey = entry.optString("app_key", null);
        apiKey = entry.optString("api_key", null);
        extras = entry.optString("extras", null);
        yield = (float) entry.optDouble("yield", 0);
    }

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
