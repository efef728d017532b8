/*
 * Wraps the com.amazon.device.ads bidding SDK as a Mediator for banner and interstitial ads. A
 * load call first runs TAMPricePointService.c off the main thread. It then either reuses a
 * response cached under a partner, key and placement triple, or requests a new bid and caches it
 * for ten minutes. Either way the bid's price points are turned into a yield on a background task
 * before the banner or interstitial listener is told. Rendering comes later: renderNativeAdView
 * and showInterstitialAd take the cached response out of the cache and hand its rendering bundle
 * to a DTBAdView or DTBAdInterstitial, and SDK registration happens from the constructors and
 * needs an Activity context.
 */
package com.elviza.android.ads.tam;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TAMMediator extends Mediator {

    private static final String TAG = "TAMMediator";
    /**
     * Lifetime of cached bid responses: 600000 ms is ten minutes, so a bid fetched during a load
     * can still be rendered or reused up to ten minutes later.
     */
    private static final long CACHE_EXPIRY_MS = 600000L;

    /**
     * Banner callbacks only log, except clicks, which are forwarded to the banner listener; load,
     * failure, open, close and impression events are not reported upward from here.
     */
    private final DTBAdBannerListener bannerAdListener = new DTBAdBannerListener() {
        @Override
        public void onAdLoaded(View view) {
            ChocolateLogger.i(TAG, "banner onAdLoaded." +
                    " placement: " + mPlacement +
                    " adSize: " + mAdSize.toString() +
                    " adUnitId: " + adUnitId);
        }

        @Override
        public void onAdFailed(View view) {
            ChocolateLogger.i(TAG, "banner onAdFailed." +
                    " placement: " + mPlacement +
                    " adSize: " + mAdSize.toString() +
                    " adUnitId: " + adUnitId);
        }

        @Override
        public void onAdClicked(View view) {
            ChocolateLogger.i(TAG, "banner onAdClicked." +
                    " placement: " + mPlacement +
                    " adSize: " + mAdSize.toString() +
                    " adUnitId: " + adUnitId);
            // The listener may be null when nobody subscribed, so each forward to it is guarded.
            if (mBannerListener != null) {
                mBannerListener.onBannerAdClicked(TAMMediator.this, null);
            }
        }

        @Override
        public void onAdOpen(View view) {
            ChocolateLogger.i(TAG, "banner onAdOpen." +
                    " placement: " + mPlacement +
                    " adSize: " + mAdSize.toString() +
                    " adUnitId: " + adUnitId);
        }

        @Override
        public void onAdClosed(View view) {
            ChocolateLogger.i(TAG, "banner onAdClosed." +
                    " placement: " + mPlacement +
                    " adSize: " + mAdSize.toString() +
                    " adUnitId: " + adUnitId);
        }

        @Override
        public void onAdLeftApplication(View view) {
            ChocolateLogger.i(TAG, "banner onAdLeftApplication." +
                    " placement: " + mPlacement +
                    " adSize: " + mAdSize.toString() +
                    " adUnitId: " + adUnitId);
        }

        @Override
        public void onImpressionFired(View view) {
            ChocolateLogger.i(TAG, "banner onImpressionFired." +
                    " placement: " + mPlacement +
                    " adSize: " + mAdSize.toString() +
                    " adUnitId: " + adUnitId);
        }
    };

    /**
     * Interstitial callbacks translate SDK events into mediator listener calls: a completed load
     * triggers an immediate show, failure reports code 3, open maps to shown, close to dismissed
     * and click to clicked.
     */
    private final DTBAdInterstitialListener interstitialAdListener = new DTBAdInterstitialListener() {
        @Override
        public void onAdLoaded(View view) {
            ChocolateLogger.i(TAG, "interstitial. onAdLoaded." +
                    " showing." +
                    " placement: " + mPlacement +
                    " interstitial: " + interstitialAd);
            // showInterstitialAd assigns interstitialAd before calling fetchAd, so this callback
            // normally finds the instance to show; displaying happens here rather than in
            // showInterstitialAd.
            if (interstitialAd != null) {
                interstitialAd.show();
            } else {
                ChocolateLogger.e(TAG, "interstitial. onAdLoaded. cannot show. interstitial is null!");
            }
        }

        @Override
        public void onAdFailed(View view) {
            ChocolateLogger.i(TAG, "interstitial. onAdFailed." +
                    " placement: " + mPlacement);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 3, null);
            }
        }

        @Override
        public void onAdOpen(View view) {
            ChocolateLogger.i(TAG, "interstitial. onAdOpen." +
                    " placement: " + mPlacement);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialShown(TAMMediator.this, null);
            }
        }

        @Override
        public void onAdClosed(View adView) {
            ChocolateLogger.i(TAG, "interstitial. onAdClosed." +
                    " placement: " + mPlacement);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialDismissed(TAMMediator.this, null);
            }
        }

        @Override
        public void onAdLeftApplication(View adView) {
            ChocolateLogger.i(TAG, "interstitial. onAdLeftApplication." +
                    " placement: " + mPlacement);
        }

        @Override
        public void onAdClicked(View adView) {
            ChocolateLogger.i(TAG, "interstitial. onAdClicked." +
                    " placement: " + mPlacement);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialClicked(TAMMediator.this, null);
            }
        }

        @Override
        public void onImpressionFired(View adView) {
            ChocolateLogger.i(TAG, "interstitial. onImpressionFired." +
                    " placement: " + mPlacement);
        }

        @Override
        public void onVideoCompleted(View adView) {
            ChocolateLogger.i(TAG, "interstitial. onVideoCompleted." +
                    " placement: " + mPlacement);
        }
    };

    /**
     * Key under which the response's custom targeting parameters carry the winning bidder, read by
     * getDisplayBidder and getVideoBidder.
     */
    private static final String KEY_BIDDER = "amznp";
    /**
     * JSON field in the partner's ad space name that names an alternate interstitial ad unit id.
     */
    private static final String KEY_STATIC_AD_UNIT_ID = "staticAdUnitId";

    /**
     * Value returned by the background pricing step when a bid has no price point labels outside
     * test mode; onPostExecute maps it to failure code "15".
     */
    private static final float INVALID_PRICE = -1.0f;

    // based on ad unit id used
    private String adUnitId;

    // based on ad space name
    private String fallbackAdUnitId;

    /**
     * Created in showInterstitialAd and shown by the listener once its fetch completes; replaced
     * on each show.
     */
    private DTBAdInterstitial interstitialAd;

    /**
     * Registers the SDK unless AdRegistration already reports it is initialized, using this
     * partner's app id.
     */
    public TAMMediator(Partner partner, Context context) {
        super(partner, context);
        initializeIfNeeded(context);
    }

    /**
     * Same as the other constructor, but the app id comes straight from the V4 partner record.
     */
    public TAMMediator(SspInitPartnerV4 partner, Context context) {
        super(partner, context);
        initializeIfNeededV4(context, partner);
    }

    /**
     * Uses the first partner with a non-empty app id, keeping the default string when none has
     * one, then registers with AdRegistration and mirrors the host's test mode into SDK testing
     * and logging.
     */
    @Override
    protected void init(Context context, List<Partner> partners) {
        // Called before the Activity check, so it runs even when registration is skipped below.
        TAMPricePointService.a(context);
        String appId = "YOUR_APS_APP_ID";
        for (Partner partner: partners) {
            if (!TextUtils.isEmpty(partner.getAppId())) {
                appId = partner.getAppId();
                break;
            }
        }
        // Without an Activity the method returns before AdRegistration.getInstance, leaving the
        // SDK uninitialized; later loads then fail with code 10.
        if (!(context instanceof Activity)) {
            ChocolateLogger.w(TAG, "init cannot proceed: Requires Activity context.");
            return;
        }
        ChocolateLogger.i(TAG, "init. app id: " + appId);
        AdRegistration.getInstance(appId, context);
        AdRegistration.enableTesting(ElviZaAds.isTestModeEnabled());
        AdRegistration.enableLogging(ElviZaAds.isTestModeEnabled());
        AdRegistration
                .useGeoLocation(true);
    }

    /**
     * Counterpart of init for V4 config: the app id is taken directly from the partner, with no
     * default when it is empty.
     */
    @Override
    protected void initV4(Context context, SspInitPartnerV4 partners) {
        TAMPricePointService.a(context);
        if (!(context instanceof Activity)) {
            ChocolateLogger.w(TAG, "initV4 cannot proceed: Requires Activity context.");
            return;
        }
        ChocolateLogger.i(TAG, "initV4. app id: " + partners.appId);
        AdRegistration.getInstance(partners.appId, context);
        AdRegistration.enableTesting(ElviZaAds.isTestModeEnabled());
        AdRegistration.enableLogging(ElviZaAds.isTestModeEnabled());
        AdRegistration
                .useGeoLocation(true);
    }

    /**
     * Accepts whatever the base class accepts plus 320x50 and 728x90; a 300x250 size passes only
     * if the base class allows it, even though createBannerLayoutParams has dimensions for it.
     */
    @Override
    protected boolean isBannerSupported() {
        return super.isBannerSupported() ||
                (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50) ||
                (mAdSize.getWidth() == 728 && mAdSize.getHeight() == 90)
                ;
    }

    /**
     * Calls TAMPricePointService.c off the main thread; only a true result starts the bid flow in
     * loadInterstitialAd2, otherwise the listener gets failure code "13".
     */
    @Override
    protected void loadInterstitialAd() {

        ChocolateLogger.i(TAG, "loadInterstitialAd()");

        new AsyncTask<Void, Boolean>() {

            protected Boolean doInBackground(Void... voids) {
                return TAMPricePointService.c(mContext);
            }

            protected void onPostExecute(Boolean isTAMBannerEnabled) {

                if (isTAMBannerEnabled) {
                    loadInterstitialAd2();
                } else {
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 0, "13");
                    }
                }
            }

        }.execute();
    }

    @Override
    protected void loadRewardedAd() {
    }

    @Override
    protected void showPushdownAd() {
    }

    @Override
    protected void showRewardedAd() {
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void clear() {
        // nothing to clear/cleanup
    }

    /**
     * Stores the partner's ad unit id first because loadBannerAd, the cache key and
     * renderNativeAdView all read adUnitId; the load is then gated on the same
     * TAMPricePointService.c result as interstitials, failing with code "13" when false.
     */
    @Override
    public void showBannerAd() {
        adUnitId = mPartner.getAdUnitId();
        new AsyncTask<Void, Boolean>() {

            protected Boolean doInBackground(Void... voids) {
                return TAMPricePointService.c(mContext);
            }

            protected void onPostExecute(Boolean isTAMBannerEnabled) {

                if (isTAMBannerEnabled) {
                    loadBannerAd();
                } else {
                    if (mBannerListener != null) {
                        mBannerListener.onBannerAdFailed(TAMMediator.this, null, 0, "13");
                    }
                }
            }

        }.execute();
    }

    /**
     * Consumes the bid cached by loadBannerAd under size/adUnitId; the new DTBAdView fetches its
     * ad from the response's rendering bundle and is returned for the caller to attach. Returns
     * null when nothing is cached for the key, for example after the ten-minute expiry or on a
     * second call without a new load.
     */
    @Override
    protected View renderNativeAdView() {
        final DTBAdResponse adResponse = (DTBAdResponse) Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString() + "/" + adUnitId, mPlacement);
        if (adResponse != null) {
            // Removing the entry before rendering keeps a later loadBannerAd from reusing a bid
            // that has already been displayed.
            Cache.removeAdObject(mPartner.getPartnerName(), mAdSize.toString() + "/" + adUnitId, mPlacement);
            ChocolateLogger.w(TAG, "renderNativeAdView: " + adUnitId +
                    " placement: " + mPlacement +
                    " adSize: " + mAdSize.toString()
            );
            DTBAdView adView = new DTBAdView(mContext, bannerAdListener);
            adView.setLayoutParams(createBannerLayoutParams());
            adView.fetchAd(adResponse.getRenderingBundle());
            return adView;
        }
        ChocolateLogger.w(TAG, "renderNativeAdView failed. bid null. " +
                adUnitId +
                " placement: " + mPlacement +
                " adSize: " + mAdSize.toString());
        return null;
    }

    /**
     * Takes the response cached by loadInterstitialBid under type/adUnitId, so adUnitId must still
     * match the id used for the bid, which after a fallback is the static id. The interstitial is
     * only fetched here and shown later in interstitialAdListener.onAdLoaded; a missing entry
     * reports failure code 3, the same code used for a failed fetch.
     */
    @Override
    protected void showInterstitialAd() {

        DTBAdResponse bid = (DTBAdResponse) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType() + "/" + adUnitId, mPlacement);
        if (bid != null) {
            Cache.removeAdObject(mPartner.getPartnerName(), mPartner.getType() + "/" + adUnitId, mPlacement);
            ChocolateLogger.i(TAG, "showInterstitialAd. placement: " + mPlacement + " adUnitId: " + adUnitId);
            interstitialAd = new DTBAdInterstitial(mContext, interstitialAdListener);
            interstitialAd.fetchAd(bid.getRenderingBundle());
        } else {
            ChocolateLogger.i(TAG, "showInterstitialAd. adResponse null. INTERNAL_ERROR. placement: " + mPlacement);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 3, null);
            }
        }
    }

    /**
     * Video params map each key to one string; every pair is logged first, and null is returned
     * when the map or KEY_BIDDER is absent.
     */
    private String getVideoBidder(DTBAdResponse dtbAdResponse) {
        Map<String, String> vc = dtbAdResponse.getDefaultVideoAdsRequestCustomParams();
        if (vc == null) {
            return null;
        }
        for (String key: vc.keySet()) {
            ChocolateLogger.i(TAG, "getBidderForVideoAd: " + key + " -> " + vc.get(key) + " adType: " + mPartner.getType());
        }
        if (vc.containsKey(KEY_BIDDER)) {
            String video = vc.get(KEY_BIDDER);
            ChocolateLogger.i(TAG, "getBidderForVideoAd (returned): " + video + " adType: " + mPartner.getType());
            return video;
        }
        return null;
    }

    /**
     * Display params map each key to a list and the bidder is its first element; for example
     * {amznp=[]} yields null while {amznp=[a, b]} yields a.
     */
    private String getDisplayBidder(DTBAdResponse dtbAdResponse) {
        Map<String, List<String>> dc = dtbAdResponse.getDefaultDisplayAdsRequestCustomParams();
        if (dc == null) {
            return null;
        }
        for (String key: dc.keySet()) {
            ChocolateLogger.i(TAG, "getBidderForDisplayAd: " + key + " -> " + dc.get(key) + " adType: " + mPartner.getType());
        }
        if (dc.containsKey(KEY_BIDDER)) {
            List<String> display = dc.get(KEY_BIDDER);
            if (display != null) {
                if (!display.isEmpty()) {
                    ChocolateLogger.i(TAG, "getBidderForDisplayAd (returned): " + display.get(0) + " adType: " + mPartner.getType());
                    return display.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Turns a bid into a yield: the background step maps the response's price point labels for the
     * given size through TAMPricePointService.a, and onPostExecute reports to the listener
     * matching the partner type. The background result is INVALID_PRICE when labels are missing
     * outside test mode, the found point's field d, or null when no point is found. On success the
     * response itself is passed as the loaded ad object.
     */
    private void processBidResponse(final DTBAdResponse dtbAdResponse, final DTBAdSize size, final String source) {
        new AsyncTask<DTBAdResponse, Float>() {
            @Override
            protected Float doInBackground(DTBAdResponse... dtbAdResponses) {
                String pricePoints = dtbAdResponses[0].getPricePoints(size);
                // In test mode missing labels do not stop processing; the lookup still runs and a
                // null result is handled below.
                if (pricePoints == null || pricePoints.isEmpty()) {
                    if (!ElviZaAds.isTestModeEnabled()) {
                        return INVALID_PRICE;
                    }
                }
                TAMPricePointDb.PricePoint pricePoint = TAMPricePointService.a(mContext, pricePoints);
                if (ElviZaAds.isTestModeEnabled()) {
                    // In test mode a null lookup result is replaced by a fixed test point built
                    // with 7.7f, so the bid continues to the listener as loaded.
                    if (pricePoint == null) {
                        pricePoint = new TAMPricePointDb.PricePoint("my_test_price_pt", "my_enc_test_price_point", 7.7f);
                    }
                }
                ChocolateLogger.w(TAG, "Received tam bid from: " + source +
                        " adType: " + mPartner.getType() +
                        " adUnitId: " + adUnitId +
                        " placement: " + mPlacement +
                        " adSize: " + mAdSize.toString() +
                        " price point label: " + pricePoints +
                        " Price Point Value: " + pricePoint);
                // A null point becomes a null result, which onPostExecute reports as failure code
                // "14".
                return pricePoint != null ? pricePoint.d : null;

            }

            @Override
            protected void onPostExecute(Float pricePoint) {
                // Only the "banner" and "interstitial" types are handled; any other type, or a
                // null listener, leaves the result unreported.
                if (mPartner.getType().equals("banner")) {
                    if (mBannerListener != null) {
                        // The null check comes first because comparing a null Float with the float
                        // constant would unbox and throw; a non-null value compares numerically,
                        // so -1.0 selects failure code "15".
                        if (pricePoint != null && pricePoint == INVALID_PRICE) {
                            mBannerListener.onBannerAdFailed(TAMMediator.this, null, 0, "15");
                        } else if (pricePoint != null) {
                            // The yield is set before the loaded callback, so a listener reading
                            // the partner during that callback sees this bid's price.
                            mPartner.setYield(pricePoint, mPartner.getPartnerName());
                            mBannerListener.onBannerAdLoaded(TAMMediator.this, dtbAdResponse);

                        } else {
                            mBannerListener.onBannerAdFailed(TAMMediator.this, null, 0, "14");
                        }
                    }
                } else if (mPartner.getType().equals("interstitial")) {
                    if (mInterstitialListener != null) {
                        if (pricePoint != null && pricePoint == INVALID_PRICE) {
                            mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 0, "15");
                        } else if (pricePoint != null) {
                            mPartner.setYield(pricePoint, mPartner.getPartnerName());
                            mInterstitialListener.onInterstitialLoaded(TAMMediator.this, dtbAdResponse);
                        } else {
                            mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 0, "14");
                        }
                    }
                }
            }
        }.execute(dtbAdResponse);
    }

    /**
     * Maps an SDK error to the listener's error string: the enum position of the error code as
     * text, e.g. the constant at ordinal 2 becomes "2", and null for NO_FILL so a no-fill is
     * reported without a code.
     */
    static String toErrorCode(AdError adError) {
        if (adError.getCode() != AdError.ErrorCode.NO_FILL) {
            return "" + adError.getCode().ordinal();
        }
        return null;
    }

    /**
     * Picks pixel dimensions from the tam_* dimension resources for 320x50, 300x250 and 728x90;
     * any other size gets the small-banner dimensions, the same as 320x50.
     */
    private ViewGroup.LayoutParams createBannerLayoutParams() {
        if (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50) {
            return new ViewGroup.LayoutParams(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.tam_small_banner_width),
                    mContext.getResources()
                            .getDimensionPixelSize(R.dimen.tam_small_banner_height));
        } else if (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250) {
            return new ViewGroup.LayoutParams(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.tam_mrec_banner_width),
                    mContext.getResources()
                            .getDimensionPixelSize(R.dimen.tam_mrec_banner_height));
        } else if (mAdSize.getWidth() == 728 && mAdSize.getHeight() == 90) {
            return new ViewGroup.LayoutParams(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.tam_leaderboard_width),
                    mContext.getResources()
                            .getDimensionPixelSize(R.dimen.tam_leaderboard_height));
        } else {
            // default
            return new ViewGroup.LayoutParams(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.tam_small_banner_width),
                    mContext.getResources()
                            .getDimensionPixelSize(R.dimen.tam_small_banner_height));
        }
    }

    /**
     * Fails with code 10 when AdRegistration is not initialized, which is the state left when
     * registration was skipped for lack of an Activity context. Otherwise it reuses a cached
     * response for size/adUnitId without removing it, or requests a fresh bid for this one size.
     */
    private void loadBannerAd() {
        ChocolateLogger.w(TAG, "loading banner. " +
                adUnitId +
                " placement: " + mPlacement +
                " adSize: " + mAdSize.toString());

        if (!AdRegistration.isInitialized()) {
            ChocolateLogger.w(TAG, "loading banner failed. Requires Activity context.");
            if (mBannerListener != null) {
                mBannerListener.onBannerAdFailed(TAMMediator.this, null, 10, null);
            }
            return;
        }

        final DTBAdSize size = new DTBAdSize(mAdSize.getWidth(), mAdSize.getHeight(), adUnitId);
        DTBAdResponse adResponse = (DTBAdResponse) Cache
                .getAdObject(mPartner.getPartnerName(), mAdSize.toString() + "/" + adUnitId, mPlacement);
        // A cache hit goes straight to pricing and leaves the partner's bidder unchanged; only
        // fresh responses set it.
        if (adResponse != null) {
            processBidResponse(adResponse, size, "cache");
        } else {
            final DTBAdRequest dtbAdRequest = new DTBAdRequest();
            dtbAdRequest.setRefreshFlag(false);
            dtbAdRequest.setSizes(size);
            dtbAdRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    ChocolateLogger.e(TAG, "banner request onFailure: " + adError.getMessage() + " placement: " + mPlacement +	" size: " + mAdSize.toString());
                    if (mBannerListener != null) {
                        mBannerListener.onBannerAdFailed(TAMMediator.this, null, 0, toErrorCode(adError));
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {

                    // Bidder and cache entry are recorded before pricing, so the response stays
                    // cached for CACHE_EXPIRY_MS even if pricing then fails, and a later load
                    // within ten minutes reuses it.
                    mPartner.setBidder(resolveBidder(dtbAdResponse));
                    Cache.putAdObject(mPartner.getPartnerName(), mAdSize.toString() + "/" + adUnitId, mPlacement, dtbAdResponse, CACHE_EXPIRY_MS);
                    processBidResponse(dtbAdResponse, size, "aps server");
                }
            });
        }
    }

    /**
     * Prefers the display bidder and falls back to the video bidder; empty strings count as
     * absent, so the result is either null or non-empty.
     */
    private String resolveBidder(DTBAdResponse dtbAdResponse) {
        String displayBidder = getDisplayBidder(dtbAdResponse);
        if (displayBidder != null && !displayBidder.isEmpty()) {
            return displayBidder;
        }
        String videoBidder = getVideoBidder(dtbAdResponse);
        if (videoBidder != null && !videoBidder.isEmpty()) {
            return videoBidder;
        }
        return null;
    }

    /**
     * Reads the fallback id from the ad space name and the primary id from the partner on every
     * load, then starts with a video bid; fallbackAdUnitId has to be set again here because a
     * previous retry clears it.
     */
    private void loadInterstitialAd2() {

        if (!AdRegistration.isInitialized()) {
            ChocolateLogger.w(TAG, "loading interstitial failed. Requires Activity context.");
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 10, null);
            }
            return;
        }
        fallbackAdUnitId = parseStaticAdUnitId(mPartner.getAdSpaceName());
        adUnitId = mPartner.getAdUnitId();
        loadInterstitialBid(true);
    }

    /**
     * Only strings containing "{" are parsed as JSON; {"staticAdUnitId":"u1"} returns "u1", while
     * a plain name, JSON without the key, or malformed JSON returns null, the last after a debug
     * log.
     */
    private String parseStaticAdUnitId(String adSpace) {
        if (adSpace != null && adSpace.contains("{")) {
            try {
                JSONObject jsonObject = new JSONObject(adSpace);
                if (jsonObject.has(KEY_STATIC_AD_UNIT_ID)) {
                    return jsonObject.getString(KEY_STATIC_AD_UNIT_ID);
                }
            } catch (Exception e) {
                ChocolateLogger.d(TAG, "parseStaticInterstitialAdUnitId: " + adSpace + " Parse error: " + e);
            }
        }
        return null;
    }

    /**
     * Requests either a 320x480 video size or a standard interstitial size for the current
     * adUnitId. On failure it retries once with the fallback id and the non-video size, clearing
     * fallbackAdUnitId first so the retry's own failure reaches the listener instead of looping.
     * Example: the video bid for the primary id fails and fallback "u1" exists, so adUnitId
     * becomes "u1" and a display interstitial is requested; if that fails too, the listener gets
     * toErrorCode of the second error.
     */
    private void loadInterstitialBid(final boolean isVideo) {
        ChocolateLogger.w(TAG, "loading interstitial. adUnitId: " +
                adUnitId +
                " placement: " + mPlacement +
                " isVideo: " + isVideo);

        final DTBAdSize size;
        if (isVideo) {
            size = new DTBAdSize.DTBVideo(320, 480, adUnitId);
        } else {
            size = new DTBAdSize.DTBInterstitialAdSize(adUnitId);
        }

        // Cache hits skip the network and the fallback entirely; the key is built from the partner
        // type rather than the size, matching the key read in showInterstitialAd.
        DTBAdResponse adResponse = (DTBAdResponse) Cache
                .getAdObject(mPartner.getPartnerName(), mPartner.getType() + "/" + adUnitId, mPlacement);
        if (adResponse != null) {
            // These labels are only logged here; processBidResponse reads them again for pricing.
            final String pricePoints = adResponse.getPricePoints(size);
            ChocolateLogger.w(TAG, "Found TAM interstitial in cache: " + adUnitId +
                    " placement: " + mPlacement +
                    " price points: " + pricePoints);

            processBidResponse(adResponse, size, "cache");

        } else {
            final DTBAdRequest dtbBannerAdRequest = new DTBAdRequest();
            dtbBannerAdRequest.setRefreshFlag(false);
            dtbBannerAdRequest.setSizes(size);
            dtbBannerAdRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    mPartner.setBidder(resolveBidder(dtbAdResponse));
                    Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType() + "/" + adUnitId, mPlacement, dtbAdResponse, CACHE_EXPIRY_MS);
                    processBidResponse(dtbAdResponse, size, "aps server");
                }

                @Override
                public void onFailure(AdError adError) {
                    ChocolateLogger.w(TAG, "interstitial bid request onFailure: " +
                            adError.getMessage() +
                            " adUnitId: " + adUnitId +
                            " isVideo: " + isVideo);

                    if (fallbackAdUnitId != null) {
                        adUnitId = fallbackAdUnitId;
                        fallbackAdUnitId = null;
                        loadInterstitialBid(false);
                    } else {
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 0, toErrorCode(adError));
                        }
                    }
                }
            });
        }
    }

    /**
     * Wraps mPartner in a one-element list for init; does nothing once AdRegistration reports it
     * is initialized, and only logs when the context is not an Activity.
     */
    private void initializeIfNeeded(Context context) {
        if (!AdRegistration.isInitialized()) {
            if (context instanceof Activity) {
                List<Partner> partners = new ArrayList<>(1);
                partners.add(mPartner);
                init(context, partners);
            } else {
                ChocolateLogger.w(TAG, "initializeWithActivityContext failed since context is not Activity.");
            }
        }
    }

    /**
     * Same guards as initializeIfNeeded, passing the V4 partner record directly to initV4.
     */
    private void initializeIfNeededV4(Context context, SspInitPartnerV4 partner) {
        if (!AdRegistration.isInitialized()) {
            if (context instanceof Activity) {
                initV4(context, partner);
            } else {
                ChocolateLogger.w(TAG, "initializeWithActivityContext failed since context is not Activity.");
            }
        }
    }

}
