// Stand-in for the Amazon Publisher Services (APS/TAM) SDK, com.amazon.device.ads.DTBAdCallback.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
