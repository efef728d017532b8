// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.BannerAdUnit: no Prebid Server is asked,
// so every demand fetch completes with NO_BIDS and adds no targeting.
package org.prebid.mobile;

import android.os.Handler;
import android.os.Looper;

public class BannerAdUnit extends BannerBaseAdUnit {

    private final int width;
    private final int height;

    public BannerAdUnit(String configId, int width, int height) {
        super(configId);
        this.width = width;
        this.height = height;
    }

    public void fetchDemand(Object adObject, final OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(ResultCode.NO_BIDS);
            }
        });
    }

    public void stopAutoRefresh() {
        // there is no refresh timer: each fetch runs once
    }
}
