/*
 * Turns Unity Ads show callbacks into the mediation callbacks inherited from BaseAdListener, using
 * the rewarded-video or the interstitial variant depending on which constructor built the
 * instance. The flags showStarted, rewardGranted and dismissed make the shown, reward and dismiss
 * events fire at most once per instance, even if Unity repeats a callback. Show failures must pass
 * a partner type and placement check before they are reported, while the start, click and complete
 * callbacks are forwarded without that check.
 */
package com.elviza.android.ads.unityads;

import com.elviza.android.ads.BaseAdListener;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationInterstitialListener;
import com.elviza.android.ads.MediationRewardVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

class UnityAdsListener extends BaseAdListener
        implements IUnityAdsShowListener {
    private static final String logTag = "UnityAdListener";
    /**
     * Fixed by the constructor: true when built with a rewarded video listener and false with an
     * interstitial listener, and read by every callback to pick the event family.
     */
    private final boolean rewarded;
    private boolean showStarted;
    private boolean rewardGranted;
    private boolean dismissed;

    UnityAdsListener(Mediator aMediator, Partner aPartner, MediationRewardVideoListener listener) {
        super(aMediator, aPartner, listener);
        rewarded = true;
    }

    UnityAdsListener(Mediator aMediator, Partner aPartner, MediationInterstitialListener listener) {
        super(aMediator, aPartner, listener);
        rewarded = false;
    }

    /**
     * Accepts an event only when the partner's type is "interstitial" or "rewardvideo" and Unity's
     * placement string equals the partner's placement; for example type "banner" fails the second
     * check and is logged at info level. Every rejection is logged with the caller's message as
     * prefix.
     */
    private boolean isValidPlacement(String message, String placement) {
        if (mPartner.getType() == null) {
            ChocolateLogger.w(logTag, message +
                ". However, does not have an ad type. placement: " +
                placement + " placement(elviza): " + mPartner.getAdPlacement());
            return false;
        }
        if (!mPartner.getType().equals("interstitial") && !mPartner.getType().equals("rewardvideo")) {
            ChocolateLogger.i(logTag, message + ". However, not a fullscreen ad event. placement: " +
                placement + " placement(elviza): " + mPartner.getAdPlacement() + " type: " + mPartner.getType());
            return false;
        }
        if (placement == null || mPartner.getAdPlacement() == null ||
                !placement.equals(mPartner.getAdPlacement())) {
            ChocolateLogger.i(logTag, message + ".  However, different placement ready.  placement: " +
                    placement + " placement(elviza): " + mPartner.getAdPlacement());
            return false;
        }
        return true;
    }

    @Override
    public void onUnityAdsShowClick(String s) {
        ChocolateLogger.i(logTag, "onUnityAdsShowClick placement: " + s);
        // Clicks reach the mediation layer only for interstitials; on a rewarded video they are
        // only logged.
        if (!rewarded) {
            onInterstitialClicked(mMediator, null);
        }
    }

    @Override
    public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
        ChocolateLogger.i(logTag, "onUnityAdsShowComplete state: " + unityAdsShowCompletionState +
                " placement: " + s);
        if (rewarded) {
            // Only the COMPLETED state earns the reward; other states such as a skip still dismiss
            // without one. The reward is sent before the dismiss so the listener sees it while the
            // ad is still open.
            if (unityAdsShowCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED && !rewardGranted) {
                rewardGranted = true;
                onRewardedVideoCompleted(mMediator, null);
            }
            if (!dismissed) {
                dismissed = true;
                onRewardedVideoDismissed(mMediator, null);
            }
        } else {
            if (!dismissed) {
                dismissed = true;
                onInterstitialDismissed(mMediator, null);
            }
        }
    }

    @Override
    public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
        ChocolateLogger.i(logTag, "onUnityAdsShowFailure  " +
                "placement: " + s + " type: " + mPartner.getType() + " placement(elviza): " + mPartner.getAdPlacement());
        if (!isValidPlacement("onUnityAdsShowFailure", s)) {
            return;
        }
        // Rewarded listeners are told of a show failure. For interstitials the failure is
        // reported as a dismiss, so the listener learns the show ended.
        if (rewarded) {
            onRewardedVideoShownError(mMediator, null);
        } else if (!dismissed) {
            dismissed = true;
            onInterstitialDismissed(mMediator, null);
        }
    }

    @Override
    public void onUnityAdsShowStart(String s) {
        ChocolateLogger.i(logTag, "onUnityAdsShowStart placement: " + s);
        // Repeated start callbacks are ignored, so the shown event is reported once per listener.
        if (showStarted) {
            return;
        }
        showStarted = true;
        if (rewarded) onRewardedVideoShown(mMediator, null);
        else onInterstitialShown(mMediator, null);
    }
}
