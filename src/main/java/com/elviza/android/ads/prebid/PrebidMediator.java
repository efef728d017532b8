/*
 * Runs Prebid Mobile auctions for banner, interstitial and native placements, reading each
 * partner's server host, account and config from its extras through RequestExtras. The banner path
 * checks the extras and reuses a cached AdManagerAdView when it belongs to the same context.
 * Otherwise it fetches Prebid demand into an AdManagerAdRequest builder, caches the winning Bid
 * and loads a GAM view with that request. When GAM loads, it checks whether a Prebid creative
 * rendered to decide which bidder and yield to report. Interstitial and native ads are loaded into
 * Cache and later shown or rendered from it, which removes the entry. Paid events come either from
 * the GAM listener or from a delayed fallback, and the shared paidEventSent flag lets only the
 * first one through.
 */
package com.elviza.android.ads.prebid;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.LVDOAdUtil;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.prebid.mobile.BannerAdUnit;
import org.prebid.mobile.BannerBaseAdUnit;
import org.prebid.mobile.Host;
import org.prebid.mobile.OnCompleteListener;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.PrebidNativeAd;
import org.prebid.mobile.PrebidNativeAdEventListener;
import org.prebid.mobile.ResultCode;
import org.prebid.mobile.TargetingParams;
import org.prebid.mobile.addendum.AdViewUtils;
import org.prebid.mobile.addendum.PbFindSizeError;
import org.prebid.mobile.api.data.AdUnitFormat;
import org.prebid.mobile.api.data.FetchDemandResult;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.InterstitialAdUnit;
import org.prebid.mobile.api.rendering.listeners.InterstitialAdUnitListener;
import org.prebid.mobile.rendering.utils.ntv.NativeAdProvider;

/**
 * Fields such as mPartner, mContext, mAdSize, mPlacement, template and the listeners are not
 * declared here, so they come from Mediator; most methods read them without null checks.
 */
public class PrebidMediator extends Mediator {

    private static final String TAG = "PrebidMediator";
    /**
     * Passed as the last argument of failure callbacks when the partner extras cannot be parsed or
     * are incomplete.
     */
    private static final String NO_FILL_ERROR_CODE = "-1";
    /**
     * Passed together with code 10 when an interstitial show is refused because there is no
     * activity.
     */
    private static final String NOT_ALLOWED_ERROR_CODE = "-2";
    /**
     * Keys read both from GAM custom targeting after fetchDemand and from ext.prebid.targeting in
     * a winning-bid JSON.
     */
    private static final String BIDDER_KEY = "fs_bidder";     // prebid
    private static final String YIELD_KEY = "fs_pb";      // prebid
    private static final String CACHE_ID_KEY = "fs_cache_id";  // prebid
    /**
     * Recorded as the bidder whenever the GAM creative wins or GAM fills without any Prebid bid.
     */
    private static final String GAM_BIDDER = "gam";  // bidder value when gam wins.

    /**
     * Shared by the delayed fallback in sendPaidEvent and the GAM paid listener; compareAndSet
     * lets only the first of the two call super.sendPaidEvent, even across threads.
     */
    private final AtomicBoolean paidEventSent = new AtomicBoolean(false);
    /**
     * Replaced on every load or show call; the banner onPrebidNotFound callback reads this field
     * later, so it sees whichever extras were parsed last.
     */
    private RequestExtras requestExtras;
    /**
     * Set either by setupGamBannerView or from the view cache; the banner AdListener callbacks
     * read this field instead of a captured view.
     */
    private AdManagerAdView adManagerView;
    private AdManagerAdRequest adManagerRequest;
    /**
     * Built in setOnPaidEventListener; it is attached to a banner only if it is set before
     * showBannerAd builds or reuses the view.
     */
    private OnPaidEventListener partnerPaidEventListener;

    public PrebidMediator(Partner partner, Context context) {
        super(partner, context);
    }

    public PrebidMediator(final SspInitPartnerV4 partnerV4, Context context) {
        super(partnerV4, context);
    }

    /**
     * Any failure falls back to 0: a missing key gives null, which Float.valueOf rejects, and a
     * non-numeric string throws too. For example, "1.25" gives 1.25f and an absent key gives 0.
     */
    private float getFloatFromBundle(Bundle bundle, String key) {
        float result = 0.0f;
        try {
            result = Float.valueOf(bundle.getString(key));
        } catch (Exception ignore) {
            result = 0;
        }
        return result;
    }

    /**
     * A non-zero custom template id wins. Otherwise template 0 picks the small layout and every
     * other template value picks the medium layout.
     */
    private int getNativeTemplateLayoutId() {
        if (customTemplateResourceId != null && customTemplateResourceId != 0) {
            return customTemplateResourceId;
        }
        if (template == 0) {
            return R.layout.elviza_small_native_template;
        } else {
            return R.layout.elviza_medium_native_template;
        }
    }

    /**
     * Converts with the display density and truncates through the cast. For example, 320 dp at
     * density 2.0 gives 640 px.
     */
    private int dpToPixels(float dp) {
        Resources r = mContext.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * NO_BIDS maps to null and every other code maps to its enum name.
     */
    private String resultCodeToString(ResultCode resultCode) {
        if (resultCode == ResultCode.NO_BIDS) {
            return null;
        }
        return resultCode.toString();
    }

    /**
     * Caches the view under partner name, size string and placement before notifying, so a later
     * showBannerAd in the same context can return it without a new auction.
     */
    private void cacheAndNotifyBannerLoaded(View bannerView) {
        Cache.putView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, bannerView);
        if (mBannerListener != null) {
            mBannerListener.onBannerAdLoaded(this, bannerView);
        }
    }

    /**
     * The layout params use pixels converted from dp, while setAdSizes takes the dp size directly.
     * The request carries the Prebid targeting keys only if fetchDemand added them to the builder.
     */
    private void setupGamBannerView(AdManagerAdRequest request, final AdListener adListener) {
        int width = dpToPixels(mAdSize.getWidth());
        int height = dpToPixels(mAdSize.getHeight());
        ChocolateLogger.i(TAG, "fetching gam ad: " + mAdSize.toString() + " adUnitId:" + mPartner.getAdUnitId() + " pixels: " + width + "/" + height + " partnerOnPaidEventListener: " + partnerPaidEventListener);

        adManagerView = new AdManagerAdView(mContext);
        adManagerView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        adManagerView.setAdUnitId(mPartner.getAdUnitId());
        adManagerView.setAdSizes(new AdSize(mAdSize.getWidth(), mAdSize.getHeight()));
        adManagerView.setAdListener(adListener);
        if (partnerPaidEventListener != null) {
            adManagerView.setOnPaidEventListener(partnerPaidEventListener);
        }
        adManagerView.loadAd(request);
    }

    /**
     * The path must be ext.prebid.targeting. Yield is set before bidder, so a missing or
     * non-numeric fs_pb leaves both unchanged, and a missing fs_bidder updates only the yield. For
     * example, targeting {"fs_pb":"0.50","fs_bidder":"x"} sets yield 0.5 and bidder "x".
     */
    private void parseBidderFromJson(String winningBidJson) {
        try {
            JSONObject bidJsonObjects = new JSONObject(winningBidJson);
            JSONObject prebid = bidJsonObjects.getJSONObject("ext").getJSONObject("prebid");
            JSONObject targeting = prebid.getJSONObject("targeting");
            mPartner.setYield(Float.parseFloat(targeting.getString(YIELD_KEY)));
            mPartner.setBidder(targeting.getString(BIDDER_KEY));
        } catch (Exception parseError) {
            ChocolateLogger.e(TAG, "parseBidderFrom. error: " + parseError);
        }
    }

    @Override
    protected void clear() {

    }

    @Override
    protected void destroyNative() {

    }

    /**
     * Uses only the first partner, so an empty list throws and is caught by the outer catch. The
     * COPPA flag below is set outside the try on the calling thread, so it applies even when setup
     * fails.
     */
    @Override
    public void init(final Context context, final List<Partner> partnerList) {
        try {
            ChocolateLogger.i(TAG, "init");
            final Partner partner = partnerList.get(0);
            LVDOAdUtil.runOnUiThread(() -> {
                String host = "https://s2s.adserver.example/openrtb2/auction";
                try {
                    // Null or malformed extras, or extras without "host", throw here; the error is
                    // logged and the default host string above is kept.
                    JSONObject extras = new JSONObject(partner.getExtras());
                    host = extras.getString("host");
                    ChocolateLogger.i(TAG, "host from extras: " + host);
                } catch (Exception noExtras) {
                    ChocolateLogger.e(TAG, "", noExtras);
                }

                // Host.CUSTOM is a single enum constant, so setting its URL changes it for every
                // later use of Host.CUSTOM in the process.
                Host prebidHost = Host.CUSTOM;
                prebidHost.setHostUrl(host);
                PrebidMobile.setPrebidServerHost(prebidHost);

                // Max Geo Location
                PrebidMobile.setShareGeoLocation(true);
                try {
                    // Initialization errors are only logged as warnings, so the debug flag below
                    // is still applied.
                    PrebidMobile.initializeSdk(mContext, null);
                } catch (Throwable error) {
                    ChocolateLogger.w(TAG, "PrebidMobile.initializeSdk: " + error);
                }

                PrebidMobile.setPbsDebug(ElviZaAds.isTestModeEnabled());
            });
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "init failed", e);
        }

        // Any family policy mode other than none marks all Prebid requests as subject to COPPA.
        if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none) {
            TargetingParams.setSubjectToCOPPA(true);
        }
    }

    /**
     * Sets no server host here; each load call sets the host and account from that partner's
     * extras instead.
     */
    @Override
    protected void initV4(final Context context, final SspInitPartnerV4 partner) {

        // Makes AdViewUtils look up creative sizes under the fs_size prefix, which
        // findPrebidCreativeSize relies on later in showBannerAd.
        AdViewUtils.setHbSizePrefix("fs_size");

        try {
            LVDOAdUtil.runOnUiThread(() -> {

                // Max Geo Location
                PrebidMobile.setShareGeoLocation(true);
                try {
                    PrebidMobile.initializeSdk(mContext, null);
                } catch (Throwable error) {
                    ChocolateLogger.w(TAG, "PrebidMobile.initializeSdk: " + error);
                }

                PrebidMobile.setPbsDebug(ElviZaAds.isTestModeEnabled());
            });
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "initV4 failed", e);
        }

        if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none) {
            TargetingParams.setSubjectToCOPPA(true);
        }

    }

    @Override
    protected boolean isAdReadyToShow() {
        // For any partner type containing "interstitial", readiness means a cached
        // InterstitialAdUnit exists and reports loaded; other types defer to the base class.
        if (mPartner.getType().contains("interstitial")) {
            InterstitialAdUnit adObject = (InterstitialAdUnit) Cache.getAdObject(mPartner.getPartnerName(), "interstitial", mPlacement);
            return adObject != null && adObject.isLoaded();
        }
        return super.isAdReadyToShow();
    }

    @Override
    protected boolean isBannerSupported() {
        // Only 320x50 and 300x250 banners are supported; any other size returns false.
        if (mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)) {
            return true;
        } else {
            return mAdSize.equals(com.elviza.android.ads.AdSize.MEDIUM_RECTANGLE_300_250);
        }
    }

    @Override
    protected boolean isConcurrentRequestAllowed(String type) {
        return true;
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    @Override
    public void loadInterstitialAd() {
        try {
            // A constructor exception and an isValid() failure take the same path: a failure
            // callback with code -1 and an early return.
            requestExtras = new RequestExtras(mPartner.getExtras());
            if (!requestExtras.isValid()) {
                throw new Exception("Incomplete Extras");
            }
        } catch (Exception ex) {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(this, null, 0, NO_FILL_ERROR_CODE);
            }
            ChocolateLogger.e(TAG, "request extras is not valid: " + mPartner.getExtras() + " exception: " + ex);
            return;
        }

        // Host and account are set globally before every request because each partner's extras can
        // name a different server.
        Host prebidHost = Host.CUSTOM;
        prebidHost.setHostUrl(requestExtras.host);
        PrebidMobile.setPrebidServerHost(prebidHost);
        PrebidMobile.setPrebidServerAccountId(requestExtras.accountId);

        ChocolateLogger.i(TAG, "loadInterstitialAd. host: " + requestExtras.host + " acct: " + requestExtras.accountId + " conf: " + requestExtras.configId);

        if (requestExtras.storedAuctionResponse != null) {
            PrebidMobile.setStoredAuctionResponse(requestExtras.storedAuctionResponse);
        }

        // Reuse requires the cached unit to be loaded and to have winning-bid JSON. Then bidder
        // and yield are parsed again and loaded is reported without a new request; otherwise a new
        // unit is built.
        InterstitialAdUnit cachedAdUnit = (InterstitialAdUnit) Cache.getAdObject(mPartner.getPartnerName(), "interstitial", mPlacement);
        if (cachedAdUnit != null && cachedAdUnit.isLoaded() && cachedAdUnit.getBidResponse() != null && cachedAdUnit.getBidResponse().getWinningBidJson() != null) {
            parseBidderFromJson(cachedAdUnit.getBidResponse().getWinningBidJson());
            ChocolateLogger.i(TAG, "interstitial onAdLoaded.  found in cache.  winning bidder: " + mPartner.getBidder() + " amount: " + mPartner.getYield());
            mInterstitialListener.onInterstitialLoaded(this, cachedAdUnit);
        } else {
            // The new unit accepts both video and banner creatives.
            final InterstitialAdUnit adUnit = new InterstitialAdUnit(mContext, requestExtras.configId, EnumSet.of(AdUnitFormat.VIDEO, AdUnitFormat.BANNER));
            adUnit.setInterstitialAdUnitListener(new InterstitialAdUnitListener() {
                @Override
                public void onAdLoaded(InterstitialAdUnit interstitialAdUnit) {
                    parseBidderFromJson(interstitialAdUnit.getBidResponse().getWinningBidJson());
                    ChocolateLogger.i(TAG, "interstitial onAdLoaded.  winning bidder: " + mPartner.getBidder() + " amount: " + mPartner.getYield());
                    // Cached under the "interstitial" key, which is where isAdReadyToShow and
                    // showInterstitialAd look for it.
                    Cache.putAdObject(mPartner.getPartnerName(), "interstitial", mPlacement, interstitialAdUnit);
                    mInterstitialListener.onInterstitialLoaded(PrebidMediator.this, interstitialAdUnit);
                }

                @Override
                public void onAdFailed(InterstitialAdUnit interstitialAdUnit, AdException adException) {
                    ChocolateLogger.i(TAG, "interstitial onAdFailed. error: " + adException);
                    // Load failures report code 0 with a null error code, unlike the -1 used for
                    // invalid extras.
                    mInterstitialListener.onInterstitialFailed(PrebidMediator.this, null, 0, null);
                }

                @Override
                public void onAdDisplayed(InterstitialAdUnit interstitialAdUnit) {

                }

                @Override
                public void onAdClicked(InterstitialAdUnit interstitialAdUnit) {

                }

                @Override
                public void onAdClosed(InterstitialAdUnit interstitialAdUnit) {

                }
            });
            // Skip delay and maximum video duration from the extras must be set before loadAd.
            adUnit.setSkipDelay(requestExtras.skipDelay);
            adUnit.setMaxVideoDuration(requestExtras.maxDuration);
            adUnit.loadAd();
        }

    }

    @Override
    protected void loadNativeAd() {

        // Extract request extras and validate.
        try {
            // Account and host are set inside the try, so an error there is also reported as a -1
            // failure. This path uses createCustomHost instead of changing Host.CUSTOM.
            requestExtras = new RequestExtras(mPartner.getExtras());
            if (!requestExtras.isValid()) {
                throw new Exception("Incomplete Extras");
            }
            PrebidMobile.setPrebidServerAccountId(requestExtras.accountId);
            PrebidMobile.setPrebidServerHost(Host.createCustomHost(requestExtras.host));
        } catch (Exception ex) {
            if (nativeAdListener != null) {
                nativeAdListener.onNativeAdFailed(this, 0, NO_FILL_ERROR_CODE);
            }
            ChocolateLogger.e(TAG, "request extras is not valid: " + mPartner.getExtras() + " exception: " + ex);
            return;
        }

        // Check cache for already fetched ad.
        PrebidNativeAdHolder mediationAd = (PrebidNativeAdHolder) Cache.getAdObject(mPartner.getPartnerName(), "native" + template, mPlacement);
        // A cache hit reuses the stored holder's bidder and price and skips the auction.
        if (mediationAd != null) {
            mPartner.setBidder(mediationAd.bidder);
            mPartner.setYield(mediationAd.bidPrice);
            nativeAdListener.onNativeAdLoaded(this, mediationAd);
        } else {
            // NOT in cache.  Fetch a new one.
            Bundle customTargets = new Bundle();
            // The same customTargets Bundle goes into createAdUnit and is read back by getNativeAd
            // and PrebidNativeAdHolder, so it must stay the same instance.
            PrebidNativeAdHelper.createAdUnit(requestExtras.configId, customTargets, requestExtras)
                    .fetchDemand(result -> {
                // Only success with a non-null ad returns early. Success without an ad and every
                // non-success result reach the single failure call at the end.
                if (result == FetchDemandResult.SUCCESS) {
                    PrebidNativeAd prebidNativeAd = NativeAdProvider.getNativeAd(customTargets);

                    if (prebidNativeAd != null) {
                        PrebidNativeAdHolder adHolder = new PrebidNativeAdHolder(prebidNativeAd, customTargets);
                        mPartner.setBidder(adHolder.bidder);
                        mPartner.setYield(adHolder.bidPrice);
                        // Stored under AdSize.NATIVE.toString() plus the template number.
                        Cache.putAdObject(mPartner.getPartnerName(), com.elviza.android.ads.AdSize.NATIVE.toString() + template, mPlacement, adHolder);
                        nativeAdListener.onNativeAdLoaded(PrebidMediator.this, adHolder);
                        ChocolateLogger.w(TAG, "loadNativeAd SUCCESS. winning bidder: " + adHolder.bidder + " amount: " + adHolder.bidPrice);
                        return;
                    } else {
                        ChocolateLogger.w(TAG, "loadNativeAd fetch success but failed.  could not getNativeAd.");
                    }
                } else {
                    ChocolateLogger.w(TAG, "fetchDemand NOT SUCCESS: " + result);
                }
                // Reports failure with code 0 and a null error code.
                nativeAdListener.onNativeAdFailed(this, 0, null);
            });
        }

    }

    @Override
    protected int minSDKIntVersion() {
        return 21;
    }

    @Override
    protected void pause() {

    }

    @Override
    protected View renderNativeAdView() {
        // The cached entry is removed before rendering, so a later loadNativeAd looks up a fresh
        // ad instead of returning this one.
        PrebidNativeAdHolder nativeAdHolder = (PrebidNativeAdHolder) getNativeAdObject();
        Cache.removeAdObject(mPartner.getPartnerName(), "native" + template, mPlacement);

        // Inflated with no parent and filled in according to the template. registerView hooks up
        // tracking; only clicks reach the listener, while impressions and expiry are only logged.
        ViewGroup adView = (ViewGroup) LayoutInflater.from(mContext).inflate(getNativeTemplateLayoutId(), null, false);
        PrebidNativeAdHelper.populateNativeAdView(adView, template, nativeAdHolder.ad);
        nativeAdHolder.ad.registerView(adView, new PrebidNativeAdEventListener() {
            @Override
            public void onAdImpression() {
                ChocolateLogger.i(TAG, "native onAdImpression");
            }

            @Override
            public void onAdClicked() {
                ChocolateLogger.i(TAG, "native onAdClicked");
                nativeAdListener.onNativeAdClicked(PrebidMediator.this);
            }

            @Override
            public void onAdExpired() {
                ChocolateLogger.i(TAG, "native onAdExpired");
            }
        });

        return adView;
    }

    @Override
    protected void resume() {

    }

    @Override
    protected void sendPaidEvent() {
        // Sends the paid event once, unless the google paid event listener already sent it.
        LVDOAdUtil.postDelayed(() -> {
            if (paidEventSent.compareAndSet(false, true)) {
                onPaidEventStatus = "NA";
                PrebidMediator.super.sendPaidEvent();
            } else {
                ChocolateLogger.i(TAG, "onPaidEvent (fs triggered) already sent: " + mPartner.getType() + " " + mAdSize);
            }
        }, 512L);
    }

    @Override
    protected void setOnPaidEventListener(com.elviza.android.ads.OnPaidEventListener partnerOnPaidEventListener) {
        super.setOnPaidEventListener(partnerOnPaidEventListener);

        // A null listener leaves partnerPaidEventListener as it was, so an earlier wrapper stays
        // attached to later banners.
        if (partnerOnPaidEventListener != null) {
            partnerPaidEventListener = (adValue) -> {
                // Converts micros to currency units; for example, 1,500,000 micros gives 1.5f.
                // Yield is updated before the flag check, so even a late GAM event changes the
                // reported yield.
                float amount = adValue.getValueMicros() / 1000000f;
                mPartner.setYield(amount);

                ChocolateLogger.i(TAG, mPartner.getType() + " onPaidEvent: [" + amount + "] adValue: " + adValue + " adValue Micros: " + adValue.getValueMicros() + " " + adValue.getCurrencyCode() + " " + adValue.getPrecisionType() + " Sent already?: " + paidEventSent.get());

                if (paidEventSent.compareAndSet(false, true)) {
                    PrebidMediator.super.sendPaidEvent();
                } else {
                    ChocolateLogger.i(TAG, "onPaidEvent (google triggered) already sent: " + mPartner.getType() + " " + mAdSize);
                }
            };
        }
    }

    @Override
    protected void showPushdownAd() {

    }

    @Override
    public void showBannerAd() {

        // Built before validation so it can be attached both to a reused cached view and to a
        // newly built one.
        final AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                ChocolateLogger.i(TAG, "banner onAdLoaded.  gam ad loaded.");
                // The Bid is cached by the fetchDemand completion only when Prebid returned a
                // bidder; null means this load is a GAM-only fill.
                final Bid bid = (Bid)Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                if (bid != null) {

                    // Adjust the banner view to match prebid adapter size.
                    AdViewUtils.findPrebidCreativeSize(adManagerView, new AdViewUtils.PbFindSizeListener() {

                        @Override
                        public void success(final int width, final int height) {
                            ChocolateLogger.i(TAG, "amBanner success");
                            AdSize size = new AdSize(width, height);
                            adManagerView.setAdSizes(size);
                        }

                        @Override
                        public void failure(PbFindSizeError pbFindSizeError) {
                            ChocolateLogger.w(TAG, "amBanner error: " + pbFindSizeError);
                        }
                    });

                    // The two callbacks decide attribution: found reports the Prebid bidder and
                    // amount, not found reports "gam". Both then cache the view and notify the
                    // listener.
                    new FsAdViewUtils().findPrebid(adManagerView, new FsPbBidderListener() {
                        @Override
                        public void onPrebidFound(String s) {
                            ChocolateLogger.i(TAG, "onPrebidFound HTML: ");
                            mPartner.setBidder(bid.bidder);
                            mPartner.setYield(bid.amount, null);
                            ChocolateLogger.i(TAG, "prebid beat gam.  bidder: " + bid.bidder + " amount: " + bid.amount);
                            cacheAndNotifyBannerLoaded(adManagerView);
                        }

                        @Override
                        public void onPrebidNotFound() {
                            mPartner.setBidder(GAM_BIDDER);
                            // Report gam slightly above the prebid bid.
                            if (requestExtras != null && requestExtras.usePbGam) {
                                // For example, a Prebid bid of 0.40 is reported as a GAM yield of
                                // 0.41 when usePbGam is set; otherwise the yield is left
                                // unchanged.
                                mPartner.setYield(bid.amount + 0.01f, null);
                            }
                            ChocolateLogger.i(TAG, "prebid not found in html.  gam beat prebid. ");
                            cacheAndNotifyBannerLoaded(adManagerView);
                        }
                    });
                } else {
                    // gam-only fill since prebid was no-fill.
                    mPartner.setBidder(GAM_BIDDER);
                    ChocolateLogger.i(TAG, "gam-only fill since prebid was no-fill");
                    cacheAndNotifyBannerLoaded(adManagerView);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                ChocolateLogger.i(TAG, "banner onAdFailedToLoad.  gam no-fill. " + loadAdError);
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdFailed(PrebidMediator.this, null, 0, null);
                }
            }

            @Override
            public void onAdImpression() {
                ChocolateLogger.i(TAG, "banner onAdImpression " + mAdSize);
                // Removes the cached Bid for this size once the banner has an impression; the
                // cached view is stored separately through putView.
                Cache.removeAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            }

            @Override
            public void onAdClicked() {
                ChocolateLogger.i(TAG, "banner onAdClicked");
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClicked(PrebidMediator.this, adManagerView);
                }
            }
        };

        // Extract request extras and validate.
        try {
            requestExtras = new RequestExtras(mPartner.getExtras());
            if (!requestExtras.isValid()) {
                throw new Exception("Incomplete Extras");
            }
        } catch (Exception ex) {
            if (mBannerListener != null) {
                mBannerListener.onBannerAdFailed(this, null, 0, NO_FILL_ERROR_CODE);
            }
            ChocolateLogger.e(TAG, "request extras is not valid: " + mPartner.getExtras() + " exception: " + ex);
            return;
        }

        // Check cache for already built view.
        try {
            // A cached view is reused only when its context equals the current one. It then gets
            // this call's listeners and is reported loaded at once; a view from another context is
            // removed, and any exception falls through to a fresh load.
            View cachedView = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (cachedView != null) {
                if (cachedView.getContext() != null && cachedView.getContext().equals(mContext)) {
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " + cachedView + " for key: " + mPartner.getPartnerName() + " partnerOnPaidEventListener: " + partnerPaidEventListener);
                    adManagerView = (AdManagerAdView) cachedView;
                    adManagerView.setAdListener(adListener);
                    if (partnerPaidEventListener != null) {
                        adManagerView.setOnPaidEventListener(partnerPaidEventListener);
                    }
                    if (mBannerListener != null) {
                        mBannerListener.onBannerAdLoaded(this, adManagerView);
                    }
                    return;
                } else {
                    ChocolateLogger.w(TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + cachedView.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "cached banner ad failed. proceed to load gam banner ad. " + throwable);
        }

        // Host.CUSTOM and the account are global, so they are set again from this partner's extras
        // just before the auction.
        Host prebidHost = Host.CUSTOM;
        prebidHost.setHostUrl(requestExtras.host);
        PrebidMobile.setPrebidServerHost(prebidHost);
        PrebidMobile.setPrebidServerAccountId(requestExtras.accountId);
        if (requestExtras.storedAuctionResponse != null) {
            PrebidMobile.setStoredAuctionResponse(requestExtras.storedAuctionResponse);
        }

        // prebid entry point.
        final BannerAdUnit bannerAdUnit = new BannerAdUnit(requestExtras.configId, mAdSize.getWidth(), mAdSize.getHeight());
        BannerBaseAdUnit.Parameters parameters = new BannerBaseAdUnit.Parameters();
        parameters.setApi(requestExtras.apis);
        bannerAdUnit.setParameters(parameters);

        final AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        ChocolateLogger.i(TAG, "fetching prebid. host: " + Host.CUSTOM.getHostUrl() + " accountId: " + requestExtras.accountId + " configId: " + requestExtras.configId + " apis: " + requestExtras.apis);

        bannerAdUnit.fetchDemand(builder, new OnCompleteListener() {
            @Override
            public void onComplete(ResultCode resultCode) {
                // Stops auto refresh so the unit does not fetch demand again after this single
                // auction.
                bannerAdUnit.stopAutoRefresh();

                // Built only after fetchDemand completes so the request includes any targeting
                // keys Prebid added to the builder.
                adManagerRequest = builder.build();

                if (resultCode == ResultCode.SUCCESS) {

                    Bundle bundle = adManagerRequest.getCustomTargeting();
                    String bidder = bundle.getString(BIDDER_KEY);
                    // A missing or unparsable fs_pb gives an amount of 0.
                    float amount = getFloatFromBundle(bundle, YIELD_KEY);
                    Bid prebidBid = new Bid(bidder, amount);

                    ChocolateLogger.i(TAG, "showBanner. prebid bid result: " + resultCode + " adUnitId: " + mPartner.getAdUnitId() + " requestExtras: " + requestExtras.toString() + " custom targeting: " + bundle + " bid amount: " + prebidBid.amount + " bidder: " + prebidBid.bidder + " loading gam with prebid floor.");

                    // Without a bidder, any stale Bid is removed so onAdLoaded treats the result
                    // as a GAM-only fill.
                    if (prebidBid.bidder != null) {
                        Cache.putAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, prebidBid);
                    } else {
                        Cache.removeAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                    }
                } else {
                    ChocolateLogger.i(TAG, "showBanner. prebid failed: " + resultCode + " Proceed to gam without prebid bidder floor.");
                }
                // Build the gam banner view.
                setupGamBannerView(adManagerRequest, adListener);
            }
        });
    }

    @Override
    public void showInterstitialAd() {
        // Showing requires an activity; without one it fails with code 10 and error code -2.
        if (getActivity() == null) {
            ChocolateLogger.i(TAG, "showInterstitialAd.  not an activity.  cannot show.");
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(PrebidMediator.this, null, 10, NOT_ALLOWED_ERROR_CODE);
            }
            return;
        }
        final InterstitialAdUnit adUnit = (InterstitialAdUnit) Cache.getAdObject(mPartner.getPartnerName(), "interstitial", mPlacement);
        // The entry is removed before showing, so the same unit cannot be shown twice and
        // isAdReadyToShow reports false afterwards.
        if (adUnit != null && adUnit.isLoaded()) {
            Cache.removeAdObject(mPartner.getPartnerName(), "interstitial", mPlacement);
            adUnit.setInterstitialAdUnitListener(new InterstitialAdUnitListener() {
                @Override
                public void onAdLoaded(InterstitialAdUnit interstitialAdUnit) {

                }

                @Override
                public void onAdFailed(InterstitialAdUnit interstitialAdUnit, AdException adException) {
                    ChocolateLogger.i(TAG, "onAdFailed: " + adException);
                }

                @Override
                public void onAdDisplayed(InterstitialAdUnit interstitialAdUnit) {
                    ChocolateLogger.i(TAG, "onAdDisplayed");
                    mInterstitialListener.onInterstitialShown(PrebidMediator.this, adUnit);
                }

                @Override
                public void onAdClicked(InterstitialAdUnit interstitialAdUnit) {
                    ChocolateLogger.i(TAG, "onAdClicked");
                    mInterstitialListener.onInterstitialClicked(PrebidMediator.this, adUnit);
                }

                @Override
                public void onAdClosed(InterstitialAdUnit interstitialAdUnit) {
                    ChocolateLogger.i(TAG, "onAdClosed");
                    mInterstitialListener.onInterstitialDismissed(PrebidMediator.this, null);
                }
            });
            // The interstitial is always shown muted.
            adUnit.setIsMuted(true);
            adUnit.show();
        } else {
            ChocolateLogger.e(TAG, "showInterstitialAd.  error: not found in cache or not loaded anymore");
            if (mInterstitialListener != null) {
                // A missing or no longer loaded ad is reported with code 1 and a null error code.
                mInterstitialListener.onInterstitialFailed(this, null, 1, null);
            }
        }
    }
}
