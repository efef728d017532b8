// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.rendering.utils.ntv.NativeAdProvider: finds
// the native ad a fetch left for the given targeting. The stand-in's fetches never win one.
package org.prebid.mobile.rendering.utils.ntv;

import android.os.Bundle;

import org.prebid.mobile.PrebidNativeAd;

public final class NativeAdProvider {

    private NativeAdProvider() {
    }

    public static PrebidNativeAd getNativeAd(Bundle extras) {
        return null;
    }
}
