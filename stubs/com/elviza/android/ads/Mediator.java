// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the base class of the partner
// mediators, which LocalMediation creates from the local mediation setting. The defaults below are
// what a mediator gets for a call it does not override.
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class Mediator {

    private static final String TAG = "Mediator";

    protected Context mContext;
    protected Partner mPartner;
    protected String mPlacement;
    protected AdSize mAdSize;
    protected AdRequest mLvdoAdRequest;

    protected MediationBannerListener mBannerListener;
    protected MediationInterstitialListener mInterstitialListener;
    protected MediationRewardVideoListener mMediationRewardVideoListener;
    protected MediationPrerollVideoListener mPrerollVideoListener;
    protected MediationNativeAdListener nativeAdListener;
    protected MediationThumbnailAdListener thumbnailAdListener;

    /** Native template: 0 small, otherwise medium. */
    protected int template;
    /** Host layout that replaces the native template, or null. */
    protected Integer customTemplateResourceId;
    /** How the reported paid event was obtained, e.g. "NA" when the partner gave no value. */
    protected String onPaidEventStatus;
    /** Start of the current load attempt, ms since epoch. */
    protected long startTime;
    /** Orders fallback partners by yield, highest first. */
    protected Comparator<Partner> partnerComparator = new Comparator<Partner>() {
        @Override
        public int compare(Partner p1, Partner p2) {
            return Float.compare(p2.getYield(), p1.getYield());
        }
    };

    private final LinkedList<Partner> relatedPartners = new LinkedList<>();
    private OnPaidEventListener onPaidEventListener;

    protected Mediator(Partner partner, Context context) {
        mPartner = partner;
        mContext = context;
    }

    protected Mediator(SspInitPartnerV4 initPartner, Context context) {
        mContext = context;
    }

    protected void init(Context context, List<Partner> partners) {
    }

    protected void initV4(Context context, SspInitPartnerV4 initPartner) {
    }

    protected void clear() {
    }

    protected void pause() {
    }

    protected void resume() {
    }

    protected int minSDKIntVersion() {
        return android.os.Build.VERSION_CODES.BASE;
    }

    protected boolean isGDPRReady() {
        return false;
    }

    protected boolean isConcurrentRequestAllowed(String adType) {
        return false;
    }

    /** A mediator with a partner is ready unless it knows better. */
    protected boolean isAdReadyToShow() {
        return mPartner != null;
    }

    /** Medium rectangles by default. */
    protected boolean isBannerSupported() {
        return mAdSize != null && mAdSize.getWidth() == AdSize.MEDIUM_RECTANGLE_300_250.getWidth()
                && mAdSize.getHeight() == AdSize.MEDIUM_RECTANGLE_300_250.getHeight();
    }

    protected boolean isTestModeEnabled() {
        return ElviZaAds.isTestModeEnabled();
    }

    protected void showBannerAd() {
    }

    protected void showPushdownAd() {
    }

    protected void loadInterstitialAd() {
    }

    protected void showInterstitialAd() {
    }

    protected void loadRewardedAd() {
    }

    protected void showRewardedAd() {
    }

    protected void loadNativeAd() {
    }

    protected View renderNativeAdView() {
        return null;
    }

    protected void destroyNative() {
    }

    protected void loadPreRollAd() {
    }

    protected void showPreRollAd(ViewGroup adContainer) {
    }

    protected void loadThumbnailAd() {
    }

    protected void showThumbnailAd() {
    }

    protected void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /** Reports the current partner's yield to the paid event listener. */
    protected void sendPaidEvent() {
        if (onPaidEventListener != null && mPartner != null) {
            onPaidEventListener.onPaidEvent(mPartner.getPartnerName(), mPartner.getYield());
        }
    }

    /** Fallback partners of the same network, tried in turn after a no fill. */
    protected LinkedList<Partner> getRelatedPartners() {
        return relatedPartners;
    }

    protected Activity getActivity() {
        return mContext instanceof Activity ? (Activity) mContext : null;
    }

    /** The cached native ad of the current partner, template and placement. */
    protected Object getNativeAdObject() {
        return Cache.getAdObject(mPartner.getPartnerName(), AdSize.NATIVE.toString() + template, mPlacement);
    }

    /**
     * Would report a partner's no fill to the SDK's tracking server; nothing is sent, it is only
     * logged.
     */
    protected void sendNoFillTracker(Context context, Mediator mediator, Partner partner, int elapsedMs) {
        ChocolateLogger.i(TAG, "no fill: " + (partner != null ? partner.getPartnerName() : null)
                + " after " + elapsedMs + " ms");
    }
}
