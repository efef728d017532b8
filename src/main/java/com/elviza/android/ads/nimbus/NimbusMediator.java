/*
 * Connects the Nimbus SDK to the Mediator base class for banner, interstitial and rewarded ads. A
 * one-time setup (init or initV4, run on the UI thread and guarded by a static flag) gives Nimbus
 * the app metadata and keys, and can also set up FAN demand. Each load first checks Cache under
 * the partner name. On a miss it asks adManager for a bid, records yield and bidder on mPartner,
 * caches the response and tells the listener. Fullscreen shows read that cached response and start
 * NimbusFullscreenAdActivity, whose broadcasts eventReceiver turns into listener callbacks.
 * Banners cached by showBannerAd are later drawn into a FrameLayout by renderNativeAdView.
 */
package com.elviza.android.ads.nimbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valtator.Nimbus;
import com.valtator.NimbusAd;
import com.valtator.NimbusAdManager;
import com.valtator.NimbusError;
import com.valtator.openrtb.request.App;
import com.valtator.openrtb.request.Format;
import com.valtator.render.AdController;
import com.valtator.render.FANAdRenderer;
import com.valtator.render.StaticAdRenderer;
import com.valtator.request.FANDemandProvider;
import com.valtator.request.NimbusRequest;
import com.valtator.request.NimbusResponse;
import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.LVDOAdUtil;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;

import java.util.List;

/**
 * Nimbus Mediator
 */


public class NimbusMediator extends Mediator {
    private static final String TAG = "NimbusMediator";
    /**
     * Static, so it is shared by every instance. The first init or initV4 run on the UI thread
     * sets it, and every later run returns early. The load and show-banner paths read it to decide
     * whether to start setup and fail the current request.
     */
    private static boolean initialized = false;

    /**
     * The lifetime passed with every Cache.putAdObject call in this class.
     */
    public static final long LIFETIME = 3600000L;

    /**
     * Each mediator instance sends all of its bid requests through this one manager.
     */
    private final NimbusAdManager adManager = new NimbusAdManager();
    /**
     * Stopped by clear and pause and started by resume, each time only when non-null.
     */
    private AdController adController;

    // Nimbus fullscreen ad event.
    static final String EVENT_ACTION = "com.elviza.android.ads.nimbus.nimbusEvent";
    /**
     * These are the values expected in EXTRA_EVENT_NAME on EVENT_ACTION broadcasts. eventReceiver
     * handles these five, and any other name falls through its switch with no effect.
     */
    static final String EVENT_IMPRESSION = "impression";
    static final String EVENT_DESTROYED = "destroyed";
    static final String EVENT_COMPLETED = "completed";
    static final String EVENT_CLICKED = "clicked";
    static final String EVENT_ERROR = "error";

    /**
     * eventReceiver reads the first two from incoming broadcasts. startFullscreenActivity puts the
     * last three on the activity intent.
     */
    static final String EXTRA_EVENT_NAME = "event_name";
    static final String EXTRA_EVENT_ERROR_CODE = "event_error_code";
    static final String EXTRA_IS_REWARDED = "isRewarded";
    static final String EXTRA_PARTNER_NAME = "partnerName";
    static final String EXTRA_IS_FACEBOOK = "isFacebook";

    public NimbusMediator(Partner partnerObject, Context context) {
        super(partnerObject, context);
    }

    public NimbusMediator(SspInitPartnerV4 initPartner, Context context) {
        super(initPartner, context);
    }

    @Override
    protected void clear() {
        if (adController != null)
            adController.stop();
    }

    @Override
    protected void init(final Context context, final List<Partner> partners) {
        // The whole setup is posted to the UI thread, so the initialized check and set happen
        // there. A second queued call then sees the flag and returns.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChocolateLogger.i(TAG, "init");
                if (initialized) {
                    return;
                }
                // The flag is set before any SDK call, so a later init or initV4 skips setup
                // however this run ends.
                initialized = true;

                // fill in parameters required by Nimbus APIs
                AdRequest adRequest = new AdRequest(context);
                App app = new App();
                app.name = adRequest.getAppName();
                app.bundle = adRequest.getAppBundle();
                app.domain = adRequest.getAppDomain();
                app.storeurl = adRequest.getAppStoreUrl();

                // Only null falls back to the package name, so an empty domain or bundle from
                // AdRequest is passed on unchanged.
                app.domain = ( app.domain != null ) ? app.domain : context.getPackageName();
                app.bundle = ( app.bundle != null ) ? app.bundle : context.getPackageName();
                ChocolateLogger.w(TAG, "init. name: " + app.name + " bundle: " + app.bundle + " domain: " + app.domain + " storeUrl: " + app.storeurl);
                // The app metadata is set on the manager before Nimbus.initialize runs below.
                NimbusAdManager.setApp(app);

                // Defaults used when no partner has valid values.
                String appKey = "dev-publisher";
                String apiKey = "YOUR_NIMBUS_API_KEY";

                String appId = "";
                // Iterate through the partners to use the 1st valid Nimbus partner.
                for (Partner partner : partners) {
                    // A partner whose app key starts or ends with "[", or whose API key starts
                    // with "[" or ends with "]", is logged with the API key masked and skipped.
                    if (partner.getAppKey().startsWith("[") || partner.getAppKey().endsWith("[") ||
                            partner.getApiKey().startsWith("[") || partner.getApiKey().endsWith("]")) {
                        ChocolateLogger.w(TAG, "invalid values. appKey: " + partner.getAppKey() + "  apiKey: " + maskKey(partner.getApiKey()));
                        continue;
                    }
                    // A partner needs a non-empty app key, API key and app id. The first partner
                    // that passes both checks supplies the values and ends the loop. If none
                    // passes, the defaults stay and appId stays empty, so FAN setup below is
                    // skipped.
                    if (TextUtils.isEmpty(partner.getAppKey()) || TextUtils.isEmpty(partner.getApiKey())
                            || TextUtils.isEmpty(partner.getAppId())) {
                        continue;
                    }
                    appKey = partner.getAppKey();
                    apiKey = partner.getApiKey();
                    appId = partner.getAppId();
                    break;
                }

                // Both branches initialize Nimbus with the same keys. Test mode also sends SDK log
                // messages to ChocolateLogger and turns on the SDK test mode.
                if (ElviZaAds.isTestModeEnabled()) {
                    Nimbus.initialize(context, appKey, apiKey);
                    Nimbus.addLogger(new Nimbus.Logger() {
                        @Override
                        public void log(int level, String message) {
                            ChocolateLogger.i("NimbusLogger", message);
                        }
                    });
                    Nimbus.setTestMode(true);
                } else {
                    Nimbus.initialize(context, appKey, apiKey);
                }

                // Throwable is caught so that a failure in FAN setup, including a linkage error,
                // is only logged. Nimbus has already been initialized by this point.
                try {
                    if (!TextUtils.isEmpty(appId))
                        FANDemandProvider.initialize(context.getApplicationContext(), appId);
                } catch (Throwable e) {
                    ChocolateLogger.w(TAG, "FANDemandProvider: " + e);
                }
                ChocolateLogger.i(TAG, "init.  appKey: " + appKey + " apiKey: " + maskKey(apiKey) + " appId: " + appId);
            }
        });
    }


    @Override
    protected void showPreRollAd(ViewGroup adContainer) {

    }

    @Override
    protected void initV4(final Context appContext, final SspInitPartnerV4 initPartner) {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChocolateLogger.i(TAG, "initV4");
                if (initialized) {
                    return;
                }
                initialized = true;

                // fill in parameters required by Nimbus APIs
                AdRequest adRequest = new AdRequest(appContext);
                App app = new App();
                app.name = adRequest.getAppName();
                app.bundle = adRequest.getAppBundle();
                app.domain = adRequest.getAppDomain();
                app.storeurl = adRequest.getAppStoreUrl();

                app.domain = ( app.domain != null ) ? app.domain : appContext.getPackageName();
                app.bundle = ( app.bundle != null ) ? app.bundle : appContext.getPackageName();
                NimbusAdManager.setApp(app);

                if (ElviZaAds.isTestModeEnabled()) {
                    Nimbus.initialize(appContext, initPartner.appKey, initPartner.apiKey);
                    Nimbus.addLogger(new Nimbus.Logger() {
                        @Override
                        public void log(int level, String message) {
                            ChocolateLogger.i("NimbusLogger", message);
                        }
                    });
                    Nimbus.setTestMode(true);
                } else {
                    Nimbus.initialize(appContext, initPartner.appKey, initPartner.apiKey);
                }

                try {
                    if (! TextUtils.isEmpty(initPartner.appId))
                        FANDemandProvider.initialize(appContext.getApplicationContext(), initPartner.appId);
                } catch (Throwable e) {
                    ChocolateLogger.w(TAG, "FANDemandProvider: " + e);
                }

                ChocolateLogger.i(TAG, "initV4.  appKey: " + initPartner.appKey + " apiKey: " + maskKey(initPartner.apiKey) + " appId: " + initPartner.appId
                        + " app name: " + app.name + " bundle: " + app.bundle + " domain: " + app.domain + " storeUrl: " + app.storeurl);
            }
        });
    }

    @Override
    protected boolean isAdReadyToShow() {
        // For interstitial and rewardvideo partners, readiness means a response is cached under
        // the partner name, the type and an empty placement. Other types, or no partner at all,
        // use the base class answer.
        if (mPartner == null) {
            return super.isAdReadyToShow();
        }
        if (! ( mPartner.getType().equals("interstitial") || mPartner.getType().equals("rewardvideo")) ) {
            return super.isAdReadyToShow();
        }

        return hasCachedAd();
    }

    @Override
    protected boolean isBannerSupported() {
        // Only 300x250 and 320x50 are accepted, so a 728x90 size returns false here even though
        // toNimbusFormat maps it.
        if (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250)
            return true;

        if (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50)
            return true;

        return false;
    }

    @Override
    protected void loadInterstitialAd() {
        // initV4 is only posted to the UI thread, so this request fails at once with code 8. A
        // later load, made after setup has run, goes on to request a bid.
        if (! initialized) {
            // Not initialized yet: init from this partner and fail this request.
            initV4(mContext, toInitPartner(mPartner));
            mInterstitialListener.onInterstitialFailed(this, null, 8, "8");
            return;
        }
        // On a cache hit, the stored bid is reported again without a new request. For example, 250
        // cents becomes a yield of 2.5.
        NimbusResponse nimbusResponse = (NimbusResponse) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), "");
        if (nimbusResponse != null) {
            ChocolateLogger.i(TAG, "loadNimbusInterstitialAd found in cache.");
            mPartner.setYield(nimbusResponse.bid_in_cents / 100.0F, nimbusResponse.network);
            mPartner.setBidder(nimbusResponse.network);
            mInterstitialListener.onInterstitialLoaded(this, nimbusResponse);
            return;
        }

        // With no placement set, the partner type, for example "interstitial", is used as the
        // placement id.
        final String placementId = TextUtils.isEmpty(mPlacement) ? mPartner.getType() : mPlacement;

        // Make a NimbusRequest for an interstitialAd.
        final NimbusRequest request = NimbusRequest.forInterstitialAd( placementId );
        adManager.makeRequest(mContext, request, new NimbusAdManager.Listener() {
            @Override
            public void onAdRendered(AdController controller) {
                ChocolateLogger.i(TAG, "loadNimbusInterstitialAd onAdRendered");
            }

            @Override
            public void onAdResponse(NimbusResponse nimbusResponse) {
                ChocolateLogger.i(TAG, "interstitial onAdResponse network: " + nimbusResponse.network + " yield: " + nimbusResponse.bid_in_cents / 100.0F);
                mPartner.setYield(nimbusResponse.bid_in_cents / 100.0F, nimbusResponse.network);
                mPartner.setBidder(nimbusResponse.network);
                // The response is cached before the listener is told, so isAdReadyToShow and
                // showInterstitialAd can find it as soon as the loaded callback runs.
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), "", nimbusResponse, LIFETIME);
                mInterstitialListener.onInterstitialLoaded(NimbusMediator.this, nimbusResponse);
            }

            @Override
            public void onError(NimbusError error) {
                ChocolateLogger.i(TAG, "loadNimbusInterstitialAd onError: " + error);
                 // The numeric code is the error type's ordinal. The string form from
                 // errorCodeString is null for NO_BID.
                 mInterstitialListener.onInterstitialFailed(NimbusMediator.this, null, error.errorType.ordinal(), errorCodeString(error));
            }
        });
    }

    @Override
    protected void loadPreRollAd() {
        // Pre-roll is not served by this mediator, so any set listener always gets failure code 1.
        if (mPrerollVideoListener != null ) {
            mPrerollVideoListener.onPrerollAdFailed(this, null, 1, null);
        }
    }

    @Override
    protected void loadRewardedAd() {
        if (! initialized) {
            // Not initialized yet: init from this partner and fail this request.
            initV4(mContext, toInitPartner(mPartner));
            // Mirrors the interstitial path: setup is posted and this request fails with code 8.
            mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 8, "8");
            return;
        }
        // Rewarded responses share the cache key layout of interstitials: the partner name, the
        // type and an empty placement.
        NimbusResponse nimbusResponse = (NimbusResponse) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), "");
        if (nimbusResponse != null) {
            ChocolateLogger.i(TAG, "loadRewardedAd found in cache.");
            mPartner.setYield(nimbusResponse.bid_in_cents / 100.0F, nimbusResponse.network);
            mPartner.setBidder(nimbusResponse.network);
            mMediationRewardVideoListener.onRewardedVideoLoaded(this, nimbusResponse);
            return;
        }
        final String placementId = TextUtils.isEmpty(mPlacement) ? mPartner.getType() : mPlacement;

        // Make a NimbusRequest for a rewarded video.
        final NimbusRequest request = NimbusRequest.forRewardedVideo( placementId );
        adManager.makeRequest(mContext, request, new NimbusAdManager.Listener() {
            @Override
            public void onAdRendered(AdController controller) {
                ChocolateLogger.i(TAG, "loadRewardedAd onAdRendered");
            }

            @Override
            public void onAdResponse(NimbusResponse nimbusResponse) {
                ChocolateLogger.i(TAG, "rewarded onAdResponse network: " + nimbusResponse.network + " yield: " + nimbusResponse.bid_in_cents / 100.0F);
                mPartner.setYield(nimbusResponse.bid_in_cents / 100.0F, nimbusResponse.network);
                mPartner.setBidder(nimbusResponse.network);
                // Cached before the loaded callback so that showRewardedAd can find the response.
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), "", nimbusResponse, LIFETIME);
                mMediationRewardVideoListener.onRewardedVideoLoaded(NimbusMediator.this, nimbusResponse);
            }

            @Override
            public void onError(NimbusError error) {
                ChocolateLogger.i(TAG, "loadRewardedAd onError: " + error);
                mMediationRewardVideoListener.onRewardedVideoFailed(NimbusMediator.this, null, error.errorType.ordinal(), errorCodeString(error));
            }
        });
    }

    @Override
    protected void showPushdownAd() {
    }

    @Override
    protected void pause() {
        // The key is built only for the log line.
        final String adKey = mPartner.getType() + "-" + mAdSize;
        ChocolateLogger.i(TAG, "pause " + adKey);
        if (adController != null)
            adController.stop();
    }

    @Override
    protected View renderNativeAdView() {
        // The key is the partner type plus the AdSize string. This is the same key, with
        // mPlacement, that showBannerAd caches under, so a banner must have loaded there first.
        final String adKey = mPartner.getType() + "-" + mAdSize;
        ChocolateLogger.i(TAG, "renderNativeAdView. " + adKey);
        NimbusResponse nimbusResponse = (NimbusResponse) Cache.getAdObject(mPartner.getPartnerName(), adKey, mPlacement);

        if (nimbusResponse == null) {
            ChocolateLogger.w(TAG, "renderNativeAdView. failed. nimbusResponse removed from cache.");
            // Null is returned when the entry is missing or no longer in the cache.
            return null;
        }

        NimbusAdManager.Listener listener = new NimbusAdManager.Listener() {
            @Override
            public void onAdRendered(AdController controller) {
                ChocolateLogger.i(TAG, adKey + " renderNativeAdView onAdRendered");
            }

            @Override
            public void onAdResponse(NimbusResponse nimbusResponse) {
                ChocolateLogger.i(TAG, adKey + " renderNativeAdView onAdResponse");
            }

            @Override
            public void onError(NimbusError error) {
                ChocolateLogger.i(TAG, adKey + " renderNativeAdView onError: " + error);
                // A render failure is reported through the banner listener, using the same code
                // mapping as the load path.
                mBannerListener.onBannerAdFailed(NimbusMediator.this, null, error.errorType.ordinal(), errorCodeString(error));
            }
        };
        FrameLayout frameLayout = new FrameLayout(mContext);
        // renderAd chooses the FAN or the static renderer from the response's network.
        renderAd(nimbusResponse, frameLayout, listener);

        // The entry is removed after rendering, so each cached banner is drawn once, and the next
        // showBannerAd for this key requests a new bid.
        Cache.removeAdObject(mPartner.getPartnerName(), adKey, mPlacement);

        return frameLayout;
    }

    @Override
    protected void resume() {
        final String adKey = mPartner.getType() + "-" + mAdSize;
        ChocolateLogger.i(TAG, "resume " + adKey);
        if (adController != null)
            adController.start();
    }

    @Override
    protected void showBannerAd() {
        if (! initialized) {
            // Not initialized yet: init from this partner and fail this request.
            initV4(mContext, toInitPartner(mPartner));
            mBannerListener.onBannerAdFailed(NimbusMediator.this, null, 8, "8");
            return;
        }

        final String adKey = mPartner.getType() + "-" + mAdSize;
        // The placement id falls back to the type-size key, but the cache below is still keyed by
        // mPlacement as given.
        final String placementId = TextUtils.isEmpty(mPlacement) ? adKey : mPlacement;
        ChocolateLogger.i(TAG, "showBannerAd " + placementId);

        // A cached banner is reported as loaded again without a new request. It stays cached until
        // renderNativeAdView removes it.
        NimbusResponse nimbusResponse = (NimbusResponse) Cache.getAdObject(mPartner.getPartnerName(), adKey, mPlacement);
        if (nimbusResponse != null) {
            ChocolateLogger.i(TAG, "showBannerAd found cached nimbusResponse. " + placementId);
            mPartner.setYield(nimbusResponse.bid_in_cents / 100.0F, nimbusResponse.network);
            mPartner.setBidder(nimbusResponse.network);
            mBannerListener.onBannerAdLoaded(NimbusMediator.this, nimbusResponse);
            return;
        }

        final NimbusRequest request = NimbusRequest.forBannerAd(placementId, toNimbusFormat(mAdSize), (byte) 0);
        adManager.makeRequest(mContext, request, new NimbusAdManager.Listener() {
            @Override
            public void onAdRendered(AdController controller) {
                ChocolateLogger.i(TAG, adKey + " makeRequest onAdRendered");
            }

            @Override
            public void onAdResponse(NimbusResponse nimbusResponse) {
                ChocolateLogger.i(TAG, adKey + " makeRequest onAdResponse " + mAdSize + " network: " + nimbusResponse.network + " yield: " + nimbusResponse.bid_in_cents / 100.0F);
                mPartner.setYield(nimbusResponse.bid_in_cents / 100.0F, nimbusResponse.network);
                mPartner.setBidder(nimbusResponse.network);

                // Cached so that renderNativeAdView can get this response back under the same key
                // and placement.
                Cache.putAdObject(mPartner.getPartnerName(), adKey, mPlacement, nimbusResponse, LIFETIME);

                mBannerListener.onBannerAdLoaded(NimbusMediator.this, nimbusResponse);
            }

            @Override
            public void onError(NimbusError error) {
                ChocolateLogger.i(TAG, adKey + " makeRequest onError: " + error);
                mBannerListener.onBannerAdFailed(NimbusMediator.this, null, error.errorType.ordinal(), errorCodeString(error));
            }
        });
    }

    @Override
    protected void showInterstitialAd() {
        // Showing needs the response cached by loadInterstitialAd. Without it the show fails with
        // code 3. This method does not remove the entry.
        NimbusResponse nimbusResponse = (NimbusResponse) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), "");
        if (nimbusResponse == null) {
            ChocolateLogger.e(TAG, " showInterstitialAd. nimbusResponse not in cache.");
            mInterstitialListener.onInterstitialFailed(this, null, 3, null);
            return;
        }
        // A case-insensitive match of the network to "facebook" tells the activity which render
        // path to use.
        startFullscreenActivity(false, nimbusResponse.network().equalsIgnoreCase("facebook"));
    }

    @Override
    protected void showRewardedAd() {
        NimbusResponse nimbusResponse = (NimbusResponse) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), "");
        if (nimbusResponse == null) {
            ChocolateLogger.e(TAG, " showRewardedAd. nimbusResponse not in cache.");
            // Mirrors showInterstitialAd: a missing cached response fails the rewarded show with
            // code 3.
            mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 3, null);
            return;
        }
        startFullscreenActivity(true, nimbusResponse.network().equalsIgnoreCase("facebook"));
    }


    /**
     * Uses the same key as the fullscreen load and show paths, so it only answers for those types.
     */
    private boolean hasCachedAd() {
        NimbusResponse nimbusResponse = (NimbusResponse) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), "");
        return nimbusResponse != null;
    }

    /**
     * eventReceiver uses this to choose between the rewarded and the interstitial listener for
     * each event.
     */
    private boolean isRewardedType() {
        return mPartner.getType().equals("rewardvideo");
    }

    /**
     * Matches on exact width and height. For example, 300x250 gives LETTERBOX and 728x90 gives
     * LEADERBOARD, and any other size, say 468x60, gives BANNER_320_50.
     */
    private Format toNimbusFormat(AdSize adSize) {
        if (adSize.getWidth() == 320 && adSize.getHeight() == 50) {
            return Format.BANNER_320_50;
        } else if (adSize.getWidth() == 300 && adSize.getHeight() == 250) {
            return Format.LETTERBOX;
        } else if (adSize.getWidth() == 728 && adSize.getHeight() == 90) {
            return Format.LEADERBOARD;
        } else {
            return Format.BANNER_320_50;
        }
    }

    /**
     * convert the native errorCode objects to generic Strings; no bid gives null.
     */
    static String errorCodeString(NimbusError error) {
        // For example, a non-NO_BID error type with ordinal 2 gives "2".
        String errorCode;
        if (error.errorType == NimbusError.ErrorType.NO_BID)
            errorCode = null;
        else
            errorCode = error.errorType.ordinal() + "";
        return errorCode;
    }

    /**
     * Hides a key's value in log output.
     */
    private static String maskKey(String key) {
        // A null or empty key is returned unchanged, so logs still show that it is missing. Any
        // other key is logged as "***".
        return TextUtils.isEmpty(key) ? key : "***";
    }

    // Builds init values from a partner.
    private SspInitPartnerV4 toInitPartner(Partner partner) {
        // Copies only the app id, API key and app key, which are the fields initV4 reads.
        SspInitPartnerV4 initPartner = new SspInitPartnerV4();
        initPartner.appId = partner.getAppId();
        initPartner.apiKey = partner.getApiKey();
        initPartner.appKey = partner.getAppKey();
        return initPartner;
    }

    private void renderAd(NimbusAd ad, ViewGroup container, NimbusAdManager.Listener listener) {
        // The network is compared case-insensitively, and every network other than "facebook" uses
        // the static renderer.
        if (ad.network().equalsIgnoreCase("facebook")) {
            new FANAdRenderer().render(ad, container, listener);
        } else {
            new StaticAdRenderer().render(ad, container, listener);
        }
    }

    private void startFullscreenActivity(boolean isRewarded, boolean isFacebook) {
        NimbusBroadcastManager broadcastManager = NimbusBroadcastManager.getInstance(mContext);
        // The receiver is registered before the activity starts, so no early event is missed. It
        // is unregistered again on an error or destroyed event.
        broadcastManager.registerReceiver(eventReceiver, new IntentFilter(NimbusMediator.EVENT_ACTION));

        Intent intent = new Intent(mContext, NimbusFullscreenAdActivity.class);
        // These three extras are what the activity gets: whether the ad is rewarded, which
        // partner's cache entry to use, and which render path to take.
        intent.putExtra(NimbusMediator.EXTRA_IS_REWARDED, isRewarded);
        intent.putExtra(NimbusMediator.EXTRA_PARTNER_NAME, mPartner.getPartnerName());
        intent.putExtra(NimbusMediator.EXTRA_IS_FACEBOOK, isFacebook);
        mContext.startActivity(intent);
    }

    @Override
    protected int minSDKIntVersion() {
        // Reports KITKAT as the lowest supported API level.
        return android.os.Build.VERSION_CODES.KITKAT;
    }

    /****
     * Receives events from the {@link NimbusFullscreenAdActivity}.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);

            // A broadcast without an event name is logged and ignored.
            if (eventName == null) {
                ChocolateLogger.e(TAG, "onReceive.  eventName is null.");
                return;
            }
            switch (eventName) {
                // Completion is reported only for rewarded ads. For interstitials it is dropped.
                case EVENT_COMPLETED:
                    if (isRewardedType()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoCompleted");
                        mMediationRewardVideoListener.onRewardedVideoCompleted(NimbusMediator.this, null);
                    }
                    break;
                case EVENT_ERROR:
                    String errorCode = intent.getStringExtra(EXTRA_EVENT_ERROR_CODE);
                    // An error ends the show, so the receiver is unregistered before failure code
                    // 3 is passed on with the broadcast's error code string.
                    NimbusBroadcastManager.getInstance(mContext).unregisterReceiver(eventReceiver);
                    if (isRewardedType()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoFailed errorCode: " + errorCode);
                        mMediationRewardVideoListener.onRewardedVideoFailed(NimbusMediator.this, null, 3, errorCode);
                    } else {
                        ChocolateLogger.i(TAG, "onInterstitialFailed errorCode: " + errorCode);
                        mInterstitialListener.onInterstitialFailed(NimbusMediator.this, null, 3, errorCode);
                    }
                    break;
                // An impression is mapped to the shown callback of whichever ad type is active.
                case EVENT_IMPRESSION:
                    if (isRewardedType()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoShown");
                        mMediationRewardVideoListener.onRewardedVideoShown(NimbusMediator.this, null);
                    } else {
                        ChocolateLogger.i(TAG, "onInterstitialShown");
                        mInterstitialListener.onInterstitialShown(NimbusMediator.this, null);
                    }
                    break;
                case EVENT_DESTROYED:
                    // Destroyed is the normal end of a show, so the receiver is unregistered here
                    // before the dismiss callback.
                    NimbusBroadcastManager.getInstance(mContext).unregisterReceiver(eventReceiver);
                    if (isRewardedType()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoDismissed");
                        mMediationRewardVideoListener.onRewardedVideoDismissed(NimbusMediator.this, null);
                    } else {
                        ChocolateLogger.i(TAG, "onInterstitialDismissed");
                        mInterstitialListener.onInterstitialDismissed(NimbusMediator.this, null);
                    }
                    break;
                case EVENT_CLICKED:
                    // Clicks are reported only for interstitials. For rewarded ads they are
                    // ignored.
                    if (!isRewardedType()) {
                        ChocolateLogger.i(TAG, "onInterstitialClicked");
                        mInterstitialListener.onInterstitialClicked(NimbusMediator.this, null);
                    }
                    break;
            }
        }
    };
}
