// Stand-in for the Nimbus ads SDK (com.valtator.request): an ad request and the OpenRTB bid
// request it sends.
package com.valtator.request;

import com.valtator.openrtb.request.BidRequest;
import com.valtator.openrtb.request.Format;
import com.valtator.openrtb.request.Impression;

public class NimbusRequest {

    public final BidRequest request;

    private NimbusRequest(Impression impression) {
        request = new BidRequest(impression);
    }

    /**
     * @param position placement name
     * @param adPosition OpenRTB ad position code
     */
    public static NimbusRequest forBannerAd(String position, Format format, byte adPosition) {
        Impression impression = new Impression();
        impression.tagid = position;
        impression.format = format;
        impression.pos = adPosition;
        return new NimbusRequest(impression);
    }

    public static NimbusRequest forInterstitialAd(String position) {
        Impression impression = new Impression();
        impression.tagid = position;
        impression.instl = 1;
        return new NimbusRequest(impression);
    }

    public static NimbusRequest forRewardedVideo(String position) {
        Impression impression = new Impression();
        impression.tagid = position;
        impression.instl = 1;
        impression.rewarded = 1;
        return new NimbusRequest(impression);
    }

    /** Changes each request before it is sent. */
    public interface Interceptor {
        void modifyRequest(NimbusRequest request);
    }
}
