/*
 * Adapts the Ogury SDK to the mediation base class, so that banner, interstitial, rewarded video
 * and thumbnail ads can be loaded, cached and shown. Each load first calls advancePartner, which
 * picks the next partner entry, and then a format-specific routine. That routine either reuses an
 * object held in Cache under partner name, format key and placement, or creates a new SDK object
 * with a listener. Listener callbacks store loaded ads in Cache and forward events to the base
 * class listeners. On an SDK error, the next related partner is tried until none remain. Show
 * methods take the ad out of Cache before displaying it, so each cached ad is shown at most once.
 */
package com.elviza.android.ads.ogury;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.LVDOAdUtil;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;
import com.ogury.core.OguryError;
import com.ogury.core.OguryLog;
import com.ogury.ed.OguryBannerAdListener;
import com.ogury.ed.OguryBannerAdSize;
import com.ogury.ed.OguryBannerAdView;
import com.ogury.ed.OguryInterstitialAd;
import com.ogury.ed.OguryInterstitialAdListener;
import com.ogury.ed.OguryOptinVideoAd;
import com.ogury.ed.OguryOptinVideoAdListener;
import com.ogury.ed.OguryReward;
import com.ogury.ed.OguryThumbnailAd;
import com.ogury.ed.OguryThumbnailAdListener;
import com.ogury.ed.OguryThumbnailGravity;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * Mediator for the Ogury SDK; mPartner, mPlacement, mAdSize, mContext, startTime and the listener
 * fields come from the Mediator base class.
 */
public class OguryMediator extends Mediator {

    private static final String TAG = "OguryMediator";

    /**
     * Rewarded ad that was last created or taken from Cache; onAdLoaded in
     * loadRewardVideoAdInternal reads this field to store it under the "rewardvideo" key.
     */
    private OguryOptinVideoAd rewardVideoAd;
    /**
     * Interstitial that was last created or taken from Cache; onAdLoaded caches whatever this
     * field holds when the callback runs.
     */
    private OguryInterstitialAd interstitialAd;
    /**
     * Banner view that was last created or reused; the banner listener passes it to
     * mBannerListener and stores it with Cache.putView.
     */
    private OguryBannerAdView bannerAdView;
    /**
     * Thumbnail ad that was last created or reused; onAdLoaded in the thumbnail listener caches
     * this field under the "thumbnail" key.
     */
    private OguryThumbnailAd thumbnailAd;

    /**
     * Set only by applyThumbnailOptions, and read by showThumbnailAd to choose which show overload
     * to call; it stays null until a request supplies a gravity.
     */
    private OguryThumbnailGravity thumbnailGravity;

    public OguryMediator(SspInitPartnerV4 partnerV4, Context context) {
        super(partnerV4, context);
    }

    public OguryMediator(Partner p, Context c) {
        super(p, c);
    }


    @Override
    protected int minSDKIntVersion() {
        return 19;
    }

    /**
     * Starts the SDK with the app id of the first partner only; any further entries in the list
     * are ignored here.
     */
    @Override
    public void init(Context context, List<Partner> listOfPartners) {

        // A null or empty list returns before Ogury.start, so the SDK stays unstarted and no child
        // privacy setting is applied.
        if (listOfPartners == null || listOfPartners.isEmpty()) {
            ChocolateLogger.w(TAG, "init. no partner specified; cannot initialize.");
            return;
        }
        // In test mode, turns on SDK debug logging before start, so that start-up output is logged
        // too.
        if (ElviZaAds.isTestModeEnabled()) {
            OguryLog.enable(OguryLog.Level.DEBUG);
        }
        Partner p = listOfPartners.get(0);
        ChocolateLogger.i(TAG, "init. appId: " + p.getAppId());
        Ogury.start(new OguryConfiguration.Builder(context, p.getAppId()).build());

        // Child privacy is applied when a family policy mode other than none is set, or when the
        // current request exists and has COPPA enabled; the null check lets init run before any
        // request is attached.
        if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none
                || (mLvdoAdRequest != null && mLvdoAdRequest.isCOPPAEnabled())) {

            Ogury.applyChildPrivacy(2);
        }
    }

    /**
     * Same start-up sequence as init, but the app id comes directly from a single SspInitPartnerV4
     * instead of a partner list.
     */
    @Override
    protected void initV4(Context context, SspInitPartnerV4 partner) {

        if (ElviZaAds.isTestModeEnabled()) {
            OguryLog.enable(OguryLog.Level.DEBUG);
        }
        ChocolateLogger.i(TAG, "initV4. appId: " + partner.appId);
        Ogury.start(new OguryConfiguration.Builder(context, partner.appId).build());

        if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none
                || (mLvdoAdRequest != null && mLvdoAdRequest.isCOPPAEnabled())) {

            Ogury.applyChildPrivacy(2);
        }

    }

    @Override
    protected void pause() {
    }

    @Override
    protected void resume() {
    }

    @Override
    protected void clear() {
    }


    @Override
    public void loadInterstitialAd() {
        // advancePartner must run first, because it sets mPartner and startTime, which the load
        // routine and its no-fill tracking read.
        advancePartner();
        loadInterstitialAdInternal();

    }

    @Override
    public void loadRewardedAd() {
        advancePartner();
        loadRewardVideoAdInternal();

    }


    /**
     * Banners need an Activity context; any other context fails the request at once, and
     * advancePartner is not run.
     */
    @Override
    protected void showBannerAd() {
        if (!(mContext instanceof Activity)) {
            ChocolateLogger.e(TAG, "must be Activity context!");
            if (null != mBannerListener) {
                mBannerListener.onBannerAdFailed(this, null, 10, "10");
            }
            return;
        }

        advancePartner();
        loadBannerAd();
    }

    /**
     * Only 320x50 and 300x250 are accepted, which are the two sizes getBannerAdSize can map to an
     * SDK size.
     */
    @Override
    protected boolean isBannerSupported() {
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            return true;
        }
        if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)) {
            return true;
        }
        return false;
    }

    /**
     * Takes the interstitial from Cache instead of the field, so a show works even if a different
     * instance has loaded one since.
     */
    @Override
    public void showInterstitialAd() {
        interstitialAd = (OguryInterstitialAd) Cache.getAdObject(mPartner.getPartnerName(), "interstitial", mPlacement);

        if (interstitialAd == null) {
            ChocolateLogger.e(TAG, "showInterstitialAd() cache entry null! investigate!");
            return;
        }
        // Removing the entry before show means that a second show call finds null and logs instead
        // of showing the same ad twice.
        Cache.removeAdObject(mPartner.getPartnerName(), "interstitial", mPlacement);
        interstitialAd.show();
    }


    /**
     * Mirrors showInterstitialAd, using the "rewardvideo" cache key.
     */
    @Override
    public void showRewardedAd() {
        rewardVideoAd = (OguryOptinVideoAd) Cache.getAdObject(mPartner.getPartnerName(), "rewardvideo", mPlacement);

        if (rewardVideoAd == null) {
            ChocolateLogger.e(TAG, "showRewardedAd() cache entry null! investigate!");
            return;
        }
        Cache.removeAdObject(mPartner.getPartnerName(), "rewardvideo", mPlacement);
        rewardVideoAd.show();
    }

    @Override
    protected void showPushdownAd() {
    }

    /**
     * Returning true lets requests for any ad type run concurrently on this mediator.
     */
    @Override
    protected boolean isConcurrentRequestAllowed(String adType) {
        return true;
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    /**
     * For thumbnail partners, the base class readiness is not enough; a cached thumbnail must also
     * exist and report isLoaded. Other types use only the base class check.
     */
    @Override
    protected boolean isAdReadyToShow() {
        if (mPartner.getType().equals("thumbnail")) {

            OguryThumbnailAd thumbnailAd = (OguryThumbnailAd) Cache.getAdObject(mPartner.getPartnerName(), "thumbnail", mPlacement);
            return super.isAdReadyToShow() && (thumbnailAd != null && thumbnailAd.isLoaded());
        }
        return super.isAdReadyToShow();
    }

    @Override
    protected void loadThumbnailAd() {
        advancePartner();
        loadThumbnailAdInternal();

    }

    /**
     * Any size other than 320x50 maps to the 300x250 MPU, so the result is right only for sizes
     * isBannerSupported has accepted.
     */
    private OguryBannerAdSize getBannerAdSize() {
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            return OguryBannerAdSize.SMALL_BANNER_320x50;
        }

        return OguryBannerAdSize.MPU_300x250;
    }

    /**
     * Reuses a cached banner view when one exists for the current context; otherwise creates and
     * loads a new view. On error, it recurses through the related partners.
     */
    private void loadBannerAd() {

        final OguryBannerAdListener adListener = new OguryBannerAdListener() {
            @Override
            public void onAdLoaded() {

                ChocolateLogger.i(TAG, "banner onAdLoaded.  adUnitId: " + mPartner.getAdUnitId());
                // The view is cached under partner name, size string and placement, so a later
                // banner request with the same key and context can skip the network load.
                Cache.putView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, bannerAdView);

                if (null != mBannerListener) {
                    mBannerListener.onBannerAdLoaded(OguryMediator.this, bannerAdView);
                }
            }

            @Override
            public void onAdError(OguryError oguryError) {

                ChocolateLogger.i(TAG, "banner onAdError.  adUnitId: " + mPartner.getAdUnitId() + " errorCode: " + oguryError.getErrorCode() + " errorMessage: " + oguryError.getMessage());
                // Failover: when related partners remain, the current partner is reported as a
                // no-fill and the next one in the list is loaded with the same flow.
                if (getRelatedPartners().size() > 0) {

                    // Elapsed time is measured from startTime, which only advancePartner sets, so
                    // it accumulates across retries. For example, if the first partner fails after
                    // 800 ms and the next fails 700 ms later, the trackers get 800 and 1500.
                    sendNoFillTracker(mContext, OguryMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    // The list was sorted by partnerComparator in advancePartner, so removeFirst
                    // takes the next partner in that order and shrinks the list until the else
                    // branch is reached.
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "banner failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadBannerAd();
                } else {
                    // The final failure is reported with code 0 and no message; if mBannerListener
                    // is null, nothing is reported and nothing is logged.
                    if (null != mBannerListener) {
                        mBannerListener.onBannerAdFailed(OguryMediator.this, null, 0, null);
                        ChocolateLogger.i(TAG, "banner failed.  no more instances left.");
                    }
                }
            }

            @Override
            public void onAdDisplayed() {
                ChocolateLogger.i(TAG, "banner. onAdDisplayed");
            }

            @Override
            public void onAdClicked() {
                ChocolateLogger.i(TAG, "banner onBannerAdClicked.  adUnitId: " + mPartner.getAdUnitId());
                if (null != mBannerListener) {
                    mBannerListener.onBannerAdClicked(OguryMediator.this, bannerAdView);
                }
            }

            @Override
            public void onAdClosed() {
                ChocolateLogger.i(TAG, "banner. onAdClosed");
            }
        };

        // Any Throwable while reading or casting the cached view is only logged, and control falls
        // through to a fresh load.
        try {
            View adView = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (adView != null) {
                // A cached view is only reused when its context is the same as this mediator's. A
                // view from another Activity is removed, so it is not handed back again.
                if (adView.getContext() != null && adView.getContext().equals(mContext)) {
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " + adView + " for key: " + mPartner.getPartnerName());
                    bannerAdView = (OguryBannerAdView) adView;
                    // The cached view gets the new listener, so its later clicks reach this
                    // instance's mBannerListener.
                    bannerAdView.setListener(adListener);
                    if (null != mBannerListener) {
                        mBannerListener.onBannerAdLoaded(this, bannerAdView);
                    }

                    return;

                } else {
                    ChocolateLogger.w(TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + adView.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }

        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "cached native ad failed: " + t);
        }

        ChocolateLogger.i(TAG, "loading banner ad.  adUnitId: " + mPartner.getAdUnitId() +
                " adSize: " + mAdSize);

        // Fresh load path: a new view is created for the current partner's ad unit. Its loaded
        // callback caches it and reports it.
        bannerAdView = new OguryBannerAdView(mContext);
        bannerAdView.setAdUnit(mPartner.getAdUnitId());
        bannerAdView.setAdSize(getBannerAdSize());
        bannerAdView.setListener(adListener);
        bannerAdView.loadAd();
    }

    /**
     * The listener is created first, because both paths below attach it: the fresh load and the
     * reuse of a cached interstitial that is already loaded.
     */
    private void loadInterstitialAdInternal() {
        final OguryInterstitialAdListener adListener = new OguryInterstitialAdListener() {
            @Override
            public void onAdLoaded() {
                ChocolateLogger.i(TAG, "interstitial. onAdLoaded");
                // Caches the interstitialAd field as it is when the callback fires, so that
                // showInterstitialAd can find it by partner, type and placement.
                Cache.putAdObject(mPartner.getPartnerName(), "interstitial", mPlacement, interstitialAd);

                if (null != mInterstitialListener) {
                    mInterstitialListener.onInterstitialLoaded(OguryMediator.this, null);
                }
            }

            @Override
            public void onAdError(OguryError oguryError) {

                ChocolateLogger.i(TAG, "interstitial onAdError.  adUnitId: " + mPartner.getAdUnitId() + " errorCode: " + oguryError.getErrorCode() + " errorMessage: " + oguryError.getMessage());
                // Same failover as the banner path: it tracks a no-fill, moves to the next related
                // partner and reloads, or reports a failure with code 0 once the list is empty.
                if (getRelatedPartners().size() > 0) {

                    sendNoFillTracker(mContext, OguryMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "interstitial failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadInterstitialAdInternal();
                } else {
                    if (null != mInterstitialListener) {
                        mInterstitialListener.onInterstitialFailed(OguryMediator.this, null, 0, null);
                        ChocolateLogger.i(TAG, "interstitial failed.  no more instances left.");
                    }
                }
            }

            @Override
            public void onAdDisplayed() {
                ChocolateLogger.i(TAG, "interstitial. onAdDisplayed (onInterstitialShown)");
                if (null != mInterstitialListener) {
                    mInterstitialListener.onInterstitialShown(OguryMediator.this, null);
                }
            }

            @Override
            public void onAdClicked() {
                ChocolateLogger.i(TAG, "interstitial. onAdClicked (onInterstitialClicked)");
                if (null != mInterstitialListener) {
                    mInterstitialListener.onInterstitialClicked(OguryMediator.this, null);
                }
            }

            @Override
            public void onAdClosed() {
                ChocolateLogger.i(TAG, "interstitial. onAdClosed (onInterstitialDismissed)");
                if (null != mInterstitialListener) {
                    mInterstitialListener.onInterstitialDismissed(OguryMediator.this, null);
                }
            }
        };

        // A cached entry is only reused if isLoaded is true; a null entry or one that is not
        // loaded leads to a new SDK object and a network load.
        interstitialAd = (OguryInterstitialAd) Cache.getAdObject(mPartner.getPartnerName(), "interstitial", mPlacement);

        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            ChocolateLogger.i(TAG, "interstitial. loadInterstitialAd.." + mPartner.getAdUnitId());
            interstitialAd = new OguryInterstitialAd(mContext, mPartner.getAdUnitId());
            interstitialAd.setListener(adListener);
            interstitialAd.load();
        } else {
            // The reused ad gets this instance's listener, and success is reported at once without
            // waiting for an SDK callback.
            interstitialAd.setListener(adListener);
            ChocolateLogger.i(TAG, "interstitial. loadInterstitialAd. onAdLoaded. (found in cache).");
            if (null != mInterstitialListener) {
                mInterstitialListener.onInterstitialLoaded(this, null);
            }
        }
    }

    /**
     * Same flow as the interstitial load, using OguryOptinVideoAd, the "rewardvideo" cache key and
     * the reward video listener.
     */
    private void loadRewardVideoAdInternal() {
        final OguryOptinVideoAdListener adListener = new OguryOptinVideoAdListener() {
            @Override
            public void onAdLoaded() {

                ChocolateLogger.i(TAG, "rewarded. onAdLoaded (onRewardedVideoLoaded)");
                // The loaded callback passes the ad object to the listener, while the cached reuse
                // path below passes null.
                Cache.putAdObject(mPartner.getPartnerName(), "rewardvideo", mPlacement, rewardVideoAd);

                if (null != mMediationRewardVideoListener) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(OguryMediator.this, rewardVideoAd);
                }
            }

            @Override
            public void onAdError(OguryError oguryError) {

                ChocolateLogger.i(TAG, "rewarded onAdError.  adUnitId: " + mPartner.getAdUnitId() + " errorCode: " + oguryError.getErrorCode() + " errorMessage: " + oguryError.getMessage());
                // Failover through related partners, as in the other formats; the final failure
                // goes to mMediationRewardVideoListener with code 0.
                if (getRelatedPartners().size() > 0) {

                    sendNoFillTracker(mContext, OguryMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "rewarded ad failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadRewardVideoAdInternal();
                } else {
                    if (null != mMediationRewardVideoListener) {
                        mMediationRewardVideoListener.onRewardedVideoFailed(OguryMediator.this, null, 0, null);
                        ChocolateLogger.i(TAG, "rewarded ad failed.  no more instances left.");
                    }
                }
            }

            // Completion is forwarded with a null reward, so the OguryReward details are not
            // passed on.
            @Override
            public void onAdRewarded(OguryReward oguryReward) {

                ChocolateLogger.i(TAG, "rewarded. onAdRewarded (onRewardedVideoCompleted)");
                if (null != mMediationRewardVideoListener) {
                    mMediationRewardVideoListener.onRewardedVideoCompleted(OguryMediator.this, null);
                }
            }

            @Override
            public void onAdDisplayed() {

                ChocolateLogger.i(TAG, "rewarded. onAdDisplayed (onRewardedVideoShown)");
                if (null != mMediationRewardVideoListener) {
                    mMediationRewardVideoListener.onRewardedVideoShown(OguryMediator.this, null);
                }
            }

            // Clicks on rewarded ads are only logged; no listener method is called for them.
            @Override
            public void onAdClicked() {
                ChocolateLogger.i(TAG, "rewarded. onAdClicked");
            }

            @Override
            public void onAdClosed() {
                ChocolateLogger.i(TAG, "rewarded. onAdClosed (onRewardedVideoDismissed)");
                if (null != mMediationRewardVideoListener) {
                    mMediationRewardVideoListener.onRewardedVideoDismissed(OguryMediator.this, null);
                }
            }
        };

        // Only an entry that is loaded is reused; otherwise a new ad is created and loaded.
        rewardVideoAd = (OguryOptinVideoAd) Cache.getAdObject(mPartner.getPartnerName(), "rewardvideo", mPlacement);

        if (rewardVideoAd == null || !rewardVideoAd.isLoaded()) {
            ChocolateLogger.i(TAG, "rewarded. loadRewardedAd.. " + mPartner.getAdUnitId());
            rewardVideoAd = new OguryOptinVideoAd(mContext, mPartner.getAdUnitId());
            rewardVideoAd.setListener(adListener);
            rewardVideoAd.load();
        } else {
            rewardVideoAd.setListener(adListener);
            ChocolateLogger.i(TAG, "rewarded. loadRewardedAd. onAdLoaded. (found in cache).");
            if (null != mMediationRewardVideoListener) {
                mMediationRewardVideoListener.onRewardedVideoLoaded(this, null);
            }
        }
    }

    /**
     * Thumbnail ads need an Activity context. The check is repeated on every retry, because this
     * method calls itself through the error callback.
     */
    private void loadThumbnailAdInternal() {

        if (!(mContext instanceof Activity)) {
            ChocolateLogger.e(TAG, "loadThumbnailAd.  requires Activity context.");
            thumbnailAdListener.onThumbnailAdFailed(this, 10, null);
            return;
        }

        final OguryThumbnailAdListener thumbnailListener = new OguryThumbnailAdListener() {
            @Override
            public void onAdLoaded() {

                ChocolateLogger.i(TAG, "loadThumbnailAd. onThumbnailAdLoaded.");
                Cache.putAdObject(mPartner.getPartnerName(), "thumbnail", mPlacement, thumbnailAd);

                // Loaded, displayed, clicked and closed events are all posted to the UI thread
                // with LVDOAdUtil.runOnUiThread before they reach thumbnailAdListener.
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        thumbnailAdListener.onThumbnailAdLoaded(OguryMediator.this);
                    }
                });
            }

            @Override
            public void onAdError(final OguryError oguryError) {
                // The whole error handling runs on the UI thread, including the switch of mPartner
                // and the recursive reload.
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        ChocolateLogger.i(TAG, "thumbnailAd onAdError.  adUnitId: " + mPartner.getAdUnitId() + " errorCode: " + oguryError.getErrorCode() + " errorMessage: " + oguryError.getMessage());
                        // Failover as in the other formats; if no related partners remain and
                        // thumbnailAdListener is non-null, the failure is reported with code 0.
                        if (getRelatedPartners().size() > 0) {

                            sendNoFillTracker(mContext, OguryMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                            mPartner = getRelatedPartners().removeFirst();
                            ChocolateLogger.i(TAG, "thumbnailAd failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                            loadThumbnailAdInternal();
                        } else {
                            if (null != thumbnailAdListener) {
                                thumbnailAdListener.onThumbnailAdFailed(OguryMediator.this, 0, null);
                                ChocolateLogger.i(TAG, "thumbnailAd failed.  no more instances left.");
                            }
                        }

                    }
                });
            }

            @Override
            public void onAdDisplayed() {

                ChocolateLogger.i(TAG, "loadThumbnailAd. onThumbnailAdShown.");
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        thumbnailAdListener.onThumbnailAdShown(OguryMediator.this);
                    }
                });
            }

            @Override
            public void onAdClicked() {

                ChocolateLogger.i(TAG, "loadThumbnailAd. onThumbnailAdClicked.");
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        thumbnailAdListener.onThumbnailAdClicked(OguryMediator.this);
                    }
                });
            }

            @Override
            public void onAdClosed() {

                ChocolateLogger.i(TAG, "loadThumbnailAd. onThumbnailAdDismissed.");
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        thumbnailAdListener.onThumbnailAdDismissed(OguryMediator.this);
                    }
                });
            }
        };

        // Unlike the interstitial and rewarded paths, any cached thumbnail is reused without an
        // isLoaded check. It is reported as loaded directly on the calling thread.
        thumbnailAd = (OguryThumbnailAd) Cache.getAdObject(mPartner.getPartnerName(), "thumbnail", mPlacement);

        if (thumbnailAd != null) {
            ChocolateLogger.i(TAG, "loadThumbnailAd. utilize thumbnail ad found in cache.");
            thumbnailAd.setListener(thumbnailListener);
            thumbnailAdListener.onThumbnailAdLoaded(this);
            return;
        }

        ChocolateLogger.i(TAG, "loadThumbnailAd...");
        thumbnailAd = new OguryThumbnailAd(mContext, mPartner.getAdUnitId());
        thumbnailAd.setListener(thumbnailListener);
        thumbnailAd.load();

    }

    /**
     * Puts the current partner back into the related list, sorts the list by partnerComparator and
     * takes the first entry as mPartner. It also resets startTime for the no-fill timing. For
     * example, with current A and related [C, B], if the sort gives [A, B, C], then mPartner
     * becomes A and [B, C] is left for failover.
     */
    private void advancePartner() {
        startTime = System.currentTimeMillis();
        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), partnerComparator);

        mPartner = getRelatedPartners().removeFirst();
    }

    /**
     * Copies the thumbnail options from mLvdoAdRequest: the gravity goes into the thumbnailGravity
     * field, and the activity and fragment package and class lists go onto the ad. Each option is
     * applied only when it is non-null.
     */
    private void applyThumbnailOptions(OguryThumbnailAd thumbnailAd) {
        // Each of the four request gravities maps to the SDK gravity of the same corner; any other
        // value leaves thumbnailGravity unchanged.
        if (mLvdoAdRequest.thumbnailAdGravity != null) {

            switch (mLvdoAdRequest.thumbnailAdGravity) {
                case topLeft:
                    thumbnailGravity = OguryThumbnailGravity.TOP_LEFT;
                    break;

                case topRight:
                    thumbnailGravity = OguryThumbnailGravity.TOP_RIGHT;
                    break;

                case bottomLeft:
                    thumbnailGravity = OguryThumbnailGravity.BOTTOM_LEFT;
                    break;

                case bottomRight:
                    thumbnailGravity = OguryThumbnailGravity.BOTTOM_RIGHT;
                    break;

                default:
                    break;
            }
        }

        if (mLvdoAdRequest.whitelistActivityPackages != null) {
            thumbnailAd.setWhiteListPackages(mLvdoAdRequest.whitelistActivityPackages);
        }

        if (mLvdoAdRequest.whitelistFragmentPackages != null) {
            thumbnailAd.setWhiteListFragmentPackages(mLvdoAdRequest.whitelistFragmentPackages);
        }

        if (mLvdoAdRequest.blacklistFragments != null) {
            thumbnailAd.setBlackListFragments(mLvdoAdRequest.blacklistFragments);
        }

        if (mLvdoAdRequest.blacklistActivities != null) {
            thumbnailAd.setBlackListActivities(mLvdoAdRequest.blacklistActivities);
        }
    }

    /**
     * Shows the cached thumbnail in the Activity context. It fails with code 10 when the context
     * is not an Activity, and with code 3 when no cached ad exists.
     */
    @Override
    protected void showThumbnailAd() {
        if (!(mContext instanceof Activity)) {
            ChocolateLogger.e(TAG, "showThumbnailAd.  requires Activity context.");
            thumbnailAdListener.onThumbnailAdFailed(this, 10, null);
            return;
        }

        Activity activity = (Activity) mContext;


        OguryThumbnailAd ad = (OguryThumbnailAd) Cache.getAdObject(mPartner.getPartnerName(), "thumbnail", mPlacement);

        if (null == ad) {
            ChocolateLogger.e(TAG, "showThumbnailAd.  oguryThumbnailAd not in cache. cannot show.");
            thumbnailAdListener.onThumbnailAdFailed(this, 3, null);
            return;
        }

        // Options must be applied before the show branches below, because they decide which show
        // overload is used.
        applyThumbnailOptions(ad);

        // With a gravity, the margins are passed as offsets from that corner. Without one, margins
        // of 0 and 0 use the plain show(activity); any other margins, for example left 10 and top
        // 20, use show(activity, 10, 20).
        if (thumbnailGravity != null) {
            ChocolateLogger.i(TAG, "showThumbnailAd " + thumbnailGravity.name() + " left: " + mLvdoAdRequest.leftMargin + " top: " + mLvdoAdRequest.topMargin);
            ad.show(activity, thumbnailGravity, mLvdoAdRequest.leftMargin, mLvdoAdRequest.topMargin);
        } else {

            if (mLvdoAdRequest.leftMargin == 0 && mLvdoAdRequest.topMargin == 0) {
                ChocolateLogger.i(TAG, "showThumbnailAd (no options)");
                ad.show(activity);
            } else {
                ChocolateLogger.i(TAG, "showThumbnailAd left: " + mLvdoAdRequest.leftMargin + " top: " + mLvdoAdRequest.topMargin);
                ad.show(activity, mLvdoAdRequest.leftMargin, mLvdoAdRequest.topMargin);
            }

        }
        // The cache entry is removed after show, so isAdReadyToShow reports false for this
        // placement until a new thumbnail is loaded.
        Cache.removeAdObject(mPartner.getPartnerName(), "thumbnail", mPlacement);
    }
}
