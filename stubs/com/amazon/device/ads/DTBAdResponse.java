// Stand-in for the Amazon Publisher Services (APS/TAM) SDK, com.amazon.device.ads.DTBAdResponse:
// a bid response. The stand-in's requests never succeed, so none is ever made.
package com.amazon.device.ads;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public class DTBAdResponse {

    private final Bundle renderingBundle;
    private final Map<DTBAdSize, String> pricePoints;
    private final Map<String, List<String>> displayParams;
    private final Map<String, String> videoParams;

    DTBAdResponse(Bundle renderingBundle, Map<DTBAdSize, String> pricePoints,
            Map<String, List<String>> displayParams, Map<String, String> videoParams) {
        this.renderingBundle = renderingBundle;
        this.pricePoints = pricePoints;
        this.displayParams = displayParams;
        this.videoParams = videoParams;
    }

    public Bundle getRenderingBundle() {
        return renderingBundle;
    }

    public String getPricePoints(DTBAdSize size) {
        return pricePoints.get(size);
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return displayParams;
    }

    public Map<String, String> getDefaultVideoAdsRequestCustomParams() {
        return videoParams;
    }
}
