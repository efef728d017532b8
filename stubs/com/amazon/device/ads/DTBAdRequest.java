// Stand-in for the Amazon Publisher Services (APS/TAM) SDK, com.amazon.device.ads.DTBAdRequest:
// no bid is fetched; every request ends in onFailure with a NO_FILL error.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {

    private final List<DTBAdSize> sizes = new ArrayList<>();
    private boolean refresh;

    public DTBAdRequest() {
    }

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        sizes.addAll(Arrays.asList(adSizes));
    }

    public void setRefreshFlag(boolean refresh) {
        this.refresh = refresh;
    }

    public void loadAd(final DTBAdCallback callback) {
        final AdError error = new AdError(AdError.ErrorCode.NO_FILL, "No ad available for " + sizes);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }
}
