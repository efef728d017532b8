// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.api.mediation.MediationNativeAdUnit: a native
// ad request. No Prebid Server is asked, so every fetch ends with NO_BIDS and fills nothing in.
package org.prebid.mobile.api.mediation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.prebid.mobile.NativeAdUnit;
import org.prebid.mobile.NativeAsset;
import org.prebid.mobile.NativeEventTracker;
import org.prebid.mobile.api.data.FetchDemandResult;
import org.prebid.mobile.api.mediation.listeners.OnFetchCompleteListener;

/**
 * The assets, event trackers and context values set here are only stored and never read, while the
 * real SDK builds its native request from them.
 */
public class MediationNativeAdUnit {

    private final String configId;
    private final Bundle extras;
    private final List<NativeAsset> assets = new ArrayList<>();
    private final List<NativeEventTracker> eventTrackers = new ArrayList<>();
    private NativeAdUnit.CONTEXT_TYPE contextType;
    private NativeAdUnit.CONTEXTSUBTYPE contextSubType;
    private NativeAdUnit.PLACEMENTTYPE placementType;

    public MediationNativeAdUnit(String configId, Bundle extras) {
        this.configId = configId;
        this.extras = extras;
    }

    public void setContextType(NativeAdUnit.CONTEXT_TYPE type) {
        contextType = type;
    }

    public void setContextSubType(NativeAdUnit.CONTEXTSUBTYPE type) {
        contextSubType = type;
    }

    public void setPlacementType(NativeAdUnit.PLACEMENTTYPE placementType) {
        this.placementType = placementType;
    }

    public void addAsset(NativeAsset asset) {
        assets.add(asset);
    }

    public void addEventTracker(NativeEventTracker tracker) {
        eventTrackers.add(tracker);
    }

    public void fetchDemand(final OnFetchCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(FetchDemandResult.NO_BIDS);
            }
        });
    }
}
