// Stand-in for the Nimbus ads SDK (com.valtator.openrtb.request): the OpenRTB bid request.
package com.valtator.openrtb.request;

public class BidRequest {
    public Impression[] imp;
    public App app;
    public User user;

    public BidRequest(Impression impression) {
        imp = new Impression[] { impression };
    }
}
