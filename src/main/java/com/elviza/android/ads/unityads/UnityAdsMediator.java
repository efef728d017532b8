/*
 * Mediates Unity Ads banners, interstitials and rewarded videos for the ElviZa ad layer. Both
 * constructors, init and initV4 start the Unity SDK with a game id when it is not yet initialized,
 * and init and initV4 first push family-policy privacy metadata. Each load calls rotatePartner,
 * which sorts the current partner back into the related partners and takes the first one. On each
 * load failure the next related partner is tried, with a no-fill tracker sent, until the list is
 * empty. Fullscreen load and show both read the rewardedLoad flag, each show passes Unity a new
 * UnityAdsListener, and banners reuse a cached BannerView only if it was made with the same
 * context.
 */
package com.elviza.android.ads.unityads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.ads.UnityAdsImplementation;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.Collections;
import java.util.List;

public class UnityAdsMediator extends Mediator {
    private static final String logTag = "UnityAdsMediator";
    /**
     * Initialization results are only logged and no state is changed, so nothing in this class
     * waits for initialization to complete.
     */
    private final IUnityAdsInitializationListener initListener =
            new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    ChocolateLogger.i(logTag, "onInitializationComplete");
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
                    ChocolateLogger.i(logTag, "onInitializationFailed: " +
                            unityAdsInitializationError + " " + s);
                }
            };
    /**
     * Set by loadRewardedAd and read by the load callbacks and by showFullscreenAd to choose
     * between the rewarded video listener and the interstitial listener.
     */
    private boolean rewardedLoad;

    public UnityAdsMediator(Partner partner, Context context) {
        super(partner, context);
        // Unity's debug logging follows this mediator's test-mode setting, while initialize uses
        // the global ElviZaAds test mode.
        UnityAds.setDebugMode(isTestModeEnabled());
        try {
            // Unity is initialized once per process, so a later mediator only logs that the SDK is
            // already running; any exception is caught and logged so construction still completes.
            if (!UnityAds.isInitialized()) {
                ChocolateLogger.w(logTag, "instantiated.  unity sdk not initialized.  initializing.  game id: " +
                        partner.getAdUnitId());
                UnityAds.initialize(context, partner.getAdUnitId(), ElviZaAds.isTestModeEnabled(), initListener);
            } else {
                ChocolateLogger.w(logTag, "instantiated.  unity sdk already initialized.  game id: " +
                        partner.getAdUnitId());
            }
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "UnityAdsMediator:", e);
        }
    }

    @Override
    protected void clear() {
    }

    @Override
    protected boolean isBannerSupported() {
        // Only the two fixed sizes count as supported; getBannerSize maps exactly these to
        // explicit Unity sizes.
        return mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals(AdSize.LEADERBOARD_728_90);
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    @Override
    protected void pause() {
    }

    @Override
    protected void resume() {
    }

    @Override
    protected void showPushdownAd() {
    }

    @Override
    public void init(Context context, List<Partner> partners) {
        try {
            // Privacy metadata is committed before initialize runs further down. Mode app sets
            // privacy.mode "app", and any other mode except none sets "mixed" together with the
            // non-personalized flag. Throwable is caught so a metadata failure does not stop
            // initialization.
            if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none) {
                final MetaData metaData = new MetaData(context);
                if (ElviZaAds.getGoogleFamilyPolicyMode() == ElviZaAds.GoogleFamilyPolicyMode.app) {
                    metaData.set("privacy.mode", "app");
                    ChocolateLogger.i(logTag, "init. unity ads privacy.mode: app");
                } else {
                    metaData.set("privacy.mode", "mixed");
                    metaData.set("user.nonbehavioral", ElviZaAds.isOnlyNonPersonalizedAds());
                    ChocolateLogger.i(logTag, "init. unity ads privacy.mode: mixed. user.nonbehavioral: " +
                            ElviZaAds.isOnlyNonPersonalizedAds());
                }
                metaData.commit();
            }
        } catch (Throwable e) {
            ChocolateLogger.e(logTag, "init. family policy mode", e);
        }
        // With no partners the metadata is still applied, but the SDK is not initialized here.
        if (partners == null || partners.isEmpty()) return;
        String gameId = null;
        // The first partner with a non-null ad unit id supplies the game id; for ids [null, "123",
        // "456"] the game id is "123". If every id is null, nothing is initialized.
        for (int i = 0; i < partners.size(); i++) {
            Partner p = partners.get(i);
            if (p.getAdUnitId() != null) {
                gameId = p.getAdUnitId();
                break;
            }
        }
        ChocolateLogger.i(logTag, "init. gameId: " + gameId + " test mode: " + ElviZaAds.isTestModeEnabled());
        if (gameId != null) {
            if (!UnityAds.isInitialized()) {
                UnityAds.initialize(context, gameId, ElviZaAds.isTestModeEnabled(), initListener);
            }
        }
    }

    @Override
    protected void initV4(Context context, SspInitPartnerV4 sspInitPartner) {
        try {
            if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none) {
                final MetaData metaData = new MetaData(context);
                if (ElviZaAds.getGoogleFamilyPolicyMode() == ElviZaAds.GoogleFamilyPolicyMode.app) {
                    metaData.set("privacy.mode", "app");
                    ChocolateLogger.i(logTag, "init. unity ads privacy.mode: app");
                } else {
                    metaData.set("privacy.mode", "mixed");
                    metaData.set("user.nonbehavioral", ElviZaAds.isOnlyNonPersonalizedAds());
                    ChocolateLogger.i(logTag, "initV4. unity ads privacy.mode: mixed. user.nonbehavioral: " +
                            ElviZaAds.isOnlyNonPersonalizedAds());
                }
                metaData.commit();
            }
        } catch (Throwable e) {
            ChocolateLogger.e(logTag, "initV4. family policy mode", e);
        }
        ChocolateLogger.i(logTag, "initV4. gameId: " + sspInitPartner.appId + " test mode: " +
                ElviZaAds.isTestModeEnabled());
        // initV4 takes the game id from the SSP partner's appId instead of scanning a partner
        // list.
        if (sspInitPartner.appId != null) {
            if (!UnityAds.isInitialized()) {
                UnityAds.initialize(context, sspInitPartner.appId, ElviZaAds.isTestModeEnabled(), initListener);
            }
        }
    }

    @Override
    public void loadInterstitialAd() {
        // rotatePartner runs first so startTime and mPartner are set before any load callback
        // reads them.
        rotatePartner();
        loadFullscreenAd();
    }

    @Override
    protected void loadRewardedAd() {
        // Must be set before loadFullscreenAd, because its callbacks read the flag to pick the
        // listener.
        rewardedLoad = true;
        rotatePartner();
        loadFullscreenAd();
    }

    @Override
    protected void showBannerAd() {
        // A Unity BannerView needs an Activity, so any other context fails at once with code 10
        // and no partner is rotated.
        if (!(mContext instanceof Activity)) {
            ChocolateLogger.e(logTag, "Unity Banner Ad requires Activity Context. placement: " +
                    mPartner.getAdPlacement() + " size: " + mAdSize.toString());
            if (mBannerListener != null) {
                mBannerListener.onBannerAdFailed(this, null, 10, "10");
            }
            return;
        }
        rotatePartner();
        loadBannerInstance();
    }

    @Override
    protected void showInterstitialAd() {
        showFullscreenAd();
    }

    @Override
    protected void showRewardedAd() {
        showFullscreenAd();
    }

    private void loadBannerInstance() {
        ChocolateLogger.i(logTag, "loadBannerAdInstances() remaining instances: " +
                getRelatedPartners().size());
        // One listener handles both a cached view and a newly loaded one; its methods read
        // mPartner when they run, so after a failover they log and cache under the new partner.
        final BannerView.IListener listener = new BannerView.IListener() {
            @Override
            public void onBannerLoaded(BannerView bannerAdView) {
                ChocolateLogger.i(logTag, "onBannerLoaded. placement: " + mPartner.getAdPlacement() +
                        " size: " + mAdSize.toString());
                // The loaded view is stored under partner name, size and placement, which is the
                // key the cache lookup below uses.
                Cache.putView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, bannerAdView);
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdLoaded(UnityAdsMediator.this, bannerAdView);
                }
            }

            @Override
            public void onBannerClick(BannerView bannerAdView) {
                ChocolateLogger.i(logTag, "onBannerClick. placement: " + mPartner.getAdPlacement() +
                        " size: " + mAdSize.toString());
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClicked(UnityAdsMediator.this, bannerAdView);
                }
            }

            @Override
            public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo bannerErrorInfo) {
                ChocolateLogger.i(logTag, "onBannerFailedToLoad. placement: " + mPartner.getAdPlacement() +
                        " size: " + mAdSize.toString() + " ad network id: " +
                        mPartner.getAdNetworkId()+ " error: " +
                        bannerErrorInfo.errorMessage);
                // Waterfall step: a no-fill tracker is sent for the failed partner with the time
                // since rotatePartner set startTime (start at 1000 ms and failure at 1750 ms give
                // 750). The next related partner then becomes mPartner and the load recurses.
                if (!getRelatedPartners().isEmpty()) {
                    sendNoFillTracker(mContext, UnityAdsMediator.this, mPartner,
                            (int)(System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(logTag, "banner failed; will make another attempt for " +
                            mPartner.getAdPlacement() + " ad network id: " + mPartner.getAdNetworkId());
                    loadBannerInstance();
                } else {
                    if (mBannerListener != null) {
                        // When no partners remain, the failure is reported with code 0 and Unity's
                        // error code as the message text.
                        mBannerListener.onBannerAdFailed(UnityAdsMediator.this, bannerAdView, 0,
                                bannerErrorInfo.errorCode + "");
                        ChocolateLogger.w(logTag, "banner failed.  no more instances left.");
                    }
                }
            }

            @Override
            public void onBannerLeftApplication(BannerView bannerAdView) {
                ChocolateLogger.i(logTag, "onBannerLeftApplication. placement: " + mPartner.getAdPlacement() +
                        " size: " + mAdSize.toString());
            }
        };
        try {
            // A cached banner is reused only when it was made with the same context; otherwise the
            // entry is removed and a new view is loaded. Any exception here falls through to a
            // normal load.
            View cached = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            ChocolateLogger.i(logTag, "BannerCache. view: " + cached);
            if (cached != null) {
                if (cached.getContext() != null && cached.getContext().equals(mContext)) {
                    ChocolateLogger.i(logTag, "BannerCache. found banner view in cache: " +
                            cached + " for key: " +
                            mPartner.getPartnerName());
                    final BannerView bannerView = (BannerView) cached;
                    bannerView.setListener(listener);
                    // Calling onBannerLoaded directly sends the normal loaded event and stores the
                    // view in the cache again, so a cache hit looks the same to the listener as a
                    // network load.
                    listener.onBannerLoaded(bannerView);
                    return;
                } else {
                    ChocolateLogger.w(logTag, "BannerCache. found banner view in cache, but different original context.  view context: " +
                            cached.getContext() + " current: " +
                            mContext + " for key: " +
                            mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable e) {
            ChocolateLogger.e(logTag, "cached native ad failed: " + e);
        }
        // The cast relies on showBannerAd having checked that mContext is an Activity; the
        // failover recursion keeps the same mContext.
        BannerView bannerView = new BannerView((Activity) mContext, mPartner.getAdPlacement(), getBannerSize());
        bannerView.setListener(listener);
        ChocolateLogger.i(logTag, "banner requested.  game id: " +
                mPartner.getAdUnitId() + " placement: " + mPartner.getAdPlacement());
        bannerView.load();
    }

    private void loadFullscreenAd() {
        IUnityAdsLoadListener listener = new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String s) {
                ChocolateLogger.i(logTag, "loadFullscreenAd. onUnityAdsAdLoaded.  " +
                        "adPlacement: " + mPartner.getAdPlacement() + " type: " +
                        mPartner.getType() + " game id: " +
                        mPartner.getAdUnitId());
                // The placement argument is not compared here; rewardedLoad alone decides which
                // listener hears about the load.
                if (rewardedLoad) {
                    if (mMediationRewardVideoListener != null)
                        mMediationRewardVideoListener.onRewardedVideoLoaded(UnityAdsMediator.this, null);
                } else {
                    if (mInterstitialListener != null)
                        mInterstitialListener.onInterstitialLoaded(UnityAdsMediator.this, null);
                }
            }

            @Override
            public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
                ChocolateLogger.i(logTag, "loadFullscreenAd failed. " +
                        " instance: " + getRelatedPartners().size() +
                        " adPlacement: " + mPartner.getAdPlacement() +
                        " adNetworkId: "+ mPartner.getAdNetworkId() + " s: " + s +
                        " error: " + unityAdsLoadError + " s1: " + s1);
                // Same waterfall as for banners: track the no-fill, move to the next related
                // partner and load its placement.
                if (!getRelatedPartners().isEmpty()) {
                    sendNoFillTracker(mContext, UnityAdsMediator.this, mPartner,
                            (int)(System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    loadFullscreenAd();
                } else {
                    ChocolateLogger.i(logTag, "loadFullscreenAd. no-fill. getRelatedPartners is empty. adPlacement: " +
                            mPartner.getAdPlacement() + " type: " +
                            mPartner.getType() + " game id: " +
                            mPartner.getAdUnitId() + " s: " + s + " unityAdsLoadError: " +
                            "s1: " + s1);
                    // With no partners left, the failure goes to the listener chosen by
                    // rewardedLoad, with code 0 and a null message.
                    if (rewardedLoad) {
                        if (mMediationRewardVideoListener != null)
                            mMediationRewardVideoListener.onRewardedVideoFailed(UnityAdsMediator.this, null, 0, null);
                    }
                    if (!rewardedLoad) {
                        if (mInterstitialListener != null)
                            mInterstitialListener.onInterstitialFailed(UnityAdsMediator.this, null, 0, null);
                    }
                }
            }
        };
        // Loads mPartner's placement with default load options; the result arrives through the
        // listener above.
        UnityAdsImplementation.load(mPartner.getAdPlacement(), new UnityAdsLoadOptions(), listener);
    }

    private void rotatePartner() {
        // Resets the timer used by the no-fill trackers. The current partner goes back into the
        // related list, the list is sorted with partnerComparator, and the first entry becomes
        // mPartner. For example, current A with related [B, C] gives [B, C, A] before sorting, and
        // whichever sorts first is removed and used while the other two stay for failover.
        startTime = System.currentTimeMillis();
        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), partnerComparator);
        mPartner = getRelatedPartners().removeFirst();
    }

    private void showFullscreenAd() {
        // Showing also needs an Activity; without one the chosen listener gets error code 10 and
        // Unity is not called.
        if (!(mContext instanceof Activity)) {
            if (rewardedLoad) {
                if (mMediationRewardVideoListener != null)
                    mMediationRewardVideoListener.onRewardedVideoShownError(UnityAdsMediator.this, null, 10);
            }
            if (!rewardedLoad) {
                if (mInterstitialListener != null)
                    mInterstitialListener.onInterstitialFailed(UnityAdsMediator.this, null, 10, "10");
            }
            ChocolateLogger.i(logTag, "showFullscreenAd failed.  requires activity context. " + mPartner.getType());
            return;
        }
        // A new listener on each show resets its once-only flags, so each show can report shown,
        // reward and dismiss events again.
        final UnityAdsListener unityAdsListener = rewardedLoad
                ? new UnityAdsListener(this, mPartner, mMediationRewardVideoListener)
                : new UnityAdsListener(this, mPartner, mInterstitialListener);
        ChocolateLogger.i(logTag, "showFullscreenAd: "+mPartner.getType());
        UnityAds.show((Activity) mContext, mPartner.getAdPlacement(), unityAdsListener);
    }

    protected UnityBannerSize getBannerSize() {
        // The two supported sizes are passed through as width and height; any other size falls
        // back to Unity's dynamic size for the context.
        if (mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
            return new UnityBannerSize(mAdSize.getWidth(), mAdSize.getHeight());
        }else {
            return UnityBannerSize.getDynamicSize(mContext);
        }
    }

    /**
     * Same setup as the Partner constructor, but the game id comes from the SSP partner's appId.
     */
    public UnityAdsMediator(SspInitPartnerV4 partner, Context context) {
        super(partner, context);
        UnityAds.setDebugMode(isTestModeEnabled());
        try {
            if (!UnityAds.isInitialized()) {
                ChocolateLogger.w(logTag, "instantiated.  unity sdk not initialized.  initializing.  game id: " +
                        partner.appId);
                UnityAds.initialize(context, partner.appId, ElviZaAds.isTestModeEnabled(), initListener);
            } else {
                ChocolateLogger.w(logTag, "instantiated.  unity sdk already initialized.  game id: " +
                        partner.appId);
            }
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "UnityAdsMediator:", e);
        }
    }
}
