// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.api.rendering.InterstitialAdUnit: an
// interstitial that never holds an ad: no Prebid Server is asked, so a load ends in onAdFailed
// (no bid), and so does show().
package org.prebid.mobile.api.rendering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;

import org.prebid.mobile.api.data.AdUnitFormat;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.listeners.InterstitialAdUnitListener;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

/**
 * Skip delay, maximum video duration, mute and the format set are stored but never read, while the
 * real SDK uses them to build its request and play video.
 */
public class InterstitialAdUnit {

    private final String configId;
    private final EnumSet<AdUnitFormat> adUnitFormats;
    private InterstitialAdUnitListener listener;
    private int skipDelay;
    private int maxVideoDuration;
    private boolean muted;

    public InterstitialAdUnit(Context context, String configId, EnumSet<AdUnitFormat> adUnitFormats) {
        this.configId = configId;
        this.adUnitFormats = adUnitFormats;
    }

    public void setInterstitialAdUnitListener(InterstitialAdUnitListener listener) {
        this.listener = listener;
    }

    public void setSkipDelay(int seconds) {
        skipDelay = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    public void setIsMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isLoaded() {
        return false;
    }

    public BidResponse getBidResponse() {
        return null;
    }

    public void loadAd() {
        fail("No bid for " + configId);
    }

    public void show() {
        fail("No ad loaded for " + configId);
    }

    private void fail(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed(InterstitialAdUnit.this, new AdException(AdException.AD_NOT_LOADED, message));
                }
            }
        });
    }
}
