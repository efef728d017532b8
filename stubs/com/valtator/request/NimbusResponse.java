// Stand-in for the Nimbus ads SDK (com.valtator.request): the winning bid of an auction.
package com.valtator.request;

import com.valtator.NimbusAd;

public class NimbusResponse implements NimbusAd {
    public String type;
    public String placement_id;
    public String markup;
    public int height;
    public int bid_in_cents;
    public String network;

    @Override
    public String type() {
        return type;
    }

    @Override
    public String placementId() {
        return placement_id;
    }

    @Override
    public String markup() {
        return markup;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public String network() {
        return network;
    }
}
