/*
 * Shows one ad view at a time inside a FrameLayout and swaps it as loads finish. loadAd hands
 * configListener to primaryAd.a, and applyMediationResponse, the callback behind it, can switch on
 * native competition and small-banner backfill for a 300x250 slot. With competition on, the banner
 * callbacks and nativeListener each increment completedLoads, and whichever takes it to 2 picks
 * the view to add and tells the app. A CountDownTimer schedules refreshAd after each shown ad.
 * When the view is hidden, refreshAd sets refreshPending, and onScrollChanged replays the refresh
 * once the view is visible again.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

// Banner view that wraps an LVDOBannerAd.
//
// Native-ad support: when [MediationResponse.isNativeAdCompeteEnabled]
// is true and adSize is MREC 300x250, a NativeAd is loaded alongside the
// banner and whichever has the higher CPM is shown.
//
// SmallBanner backfill: when [MediationResponse.isMrecSbBackfillEnabled]
// is true AND adSize is MREC 300x250, a failed load falls back to a
// BANNER_320_50 ad.
//
// Refresh uses a CountDownTimer. If a refresh fires while the view isn't
// more than 50% visible, the refresh is held until onScrollChanged brings
// it back into view.
public class BannerAd extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener {

    private static final String TAG = "FSBannerAd";

    /**
     * Placement name. It starts from the layout attribute, is replaced by each loadAd(request,
     * name), and is passed to cached replays.
     */
    private String placement;
    /**
     * Slot size. Only a 300x250 slot lets applyMediationResponse turn on native competition or
     * backfill, and notifySizeChanged reports it when neither a native nor a small banner is
     * shown.
     */
    private AdSize adSize;
    /**
     * Only ever set to true, in applyMediationResponse. Once set, a final primary failure goes to
     * loadSmallBannerAd instead of being reported.
     */
    private boolean smallBannerEnabled;
    /**
     * Only ever set to true, in applyMediationResponse. From then on each load waits for two
     * completions before showing anything.
     */
    private boolean useNativeAd;
    /**
     * True while the native view is the one shown. It decides which ad getCpm,
     * getWinningPartnerName, onPause and onResume talk to.
     */
    private boolean nativeAdWon;

    // Primary banner ad.
    private LVDOBannerAd primaryAd;
    /**
     * Banner view parked while the native result is pending, or kept after native won. loadAd and
     * refreshAd replay it instead of requesting a new banner.
     */
    private View mrecView;
    /**
     * Created by loadNativeAd, so it is null until competition is on; every use is reached only
     * after useNativeAd is set.
     */
    private NativeAd nativeAd;
    /**
     * Native view stashed when it finished first, or kept after the banner won. loadNativeAd
     * replays it while it is non-null.
     */
    private View nativeView;
    /**
     * 320x50 backfill ad. It is replaced by loadSmallBannerAd and released at the start of every
     * loadAd and refreshAd.
     */
    private LVDOBannerAd smallBannerAd;
    private BannerAdListener listener;
    private OnBannerAdSizeChangedListener sizeChangedListener;
    /**
     * Kept so ad objects created later get it too: the NativeAd through setOnPaidEventListener,
     * and new banners through their a(...) overload.
     */
    private OnPaidEventListener paidEventListener;
    private AdRequest adRequest;

    // Refresh tracking
    private CountDownTimer refreshTimer;
    /**
     * Wall-clock ms of the last shown ad. startRefreshTimer(0) stamps it, and resume paths pass it
     * back so only the rest of the interval is waited.
     */
    private long lastRefreshTime;
    /**
     * Set when a refresh was due while the view was 50% or less visible. Cleared when
     * onScrollChanged runs the deferred refresh.
     */
    private boolean refreshPending;
    /**
     * Records that losing focus cancelled the timer, so regaining focus restarts it only in that
     * case.
     */
    private boolean pausedByFocus;
    /**
     * False after an explicit loadAd and true from refreshAd on. Callbacks guarded by it are not
     * forwarded to the app during refresh rounds.
     */
    private boolean isRefreshing;

    // dual-load coordination: native + bannerView each counted exactly once
    // before we pick a winner and publish onBannerAdLoaded/Failed.
    private final AtomicInteger completedLoads = new AtomicInteger(0);

    // Listener of the primary banner ad.
    private final LVDOBannerAdListener primaryListener = new LVDOBannerAdListener() {
        @Override
        public void onBannerAdLoaded(View v, String pn) {
            // onBannerViewLoaded returns false when the banner was only parked to wait for native.
            // In that case the app hears nothing until nativeListener decides.
            if (onBannerViewLoaded(v) && listener != null) listener.onBannerAdLoaded(BannerAd.this, pn);
        }

        @Override
        public void onBannerAdFailed(View v, String pn, int err) {
            // Without competition this was the only load, so the failure is final: backfill if
            // enabled, otherwise report it.
            if (!useNativeAd) {
                if (smallBannerEnabled) {
                    loadSmallBannerAd();
                    return;
                }
                if (listener != null) listener.onBannerAdFailed(null, pn, err);
                return;
            }

            // The failure still counts as one of the two completions. If native has not finished
            // yet, its callback decides instead.
            int loadsNow = completedLoads.incrementAndGet();
            if (loadsNow != 2) {
                return;
            }

            // Native already loaded, so it wins by default. nativeView is cleared so a later
            // loadNativeAd builds a new ad rather than replaying this one.
            if (nativeView != null && nativeAd.isReady()) {
                nativeAdWon = true;
                if (isRefreshEnabled()) {
                    nativeAd.b();
                }
                removeFromParent(nativeView);
                try {
                    removeAllViews();
                    addView(nativeView);
                } catch (Throwable inner) {
                    ChocolateLogger.e(TAG, "onBannerAdFailed.  use native ad: ", inner);
                }
                nativeView = null;
                // 0 stamps lastRefreshTime now and schedules a full interval.
                startRefreshTimer(0);
                if (listener != null) listener.onBannerAdLoaded(BannerAd.this, pn);
                notifySizeChanged();
                return;
            }

            // Reached when the banner failed and native is absent or not ready.
            if (smallBannerEnabled) {
                loadSmallBannerAd();
                return;
            }

            ChocolateLogger.i(TAG, "onBannerAdFailed.  both failed.");
            if (listener != null) listener.onBannerAdFailed(null, pn, err);
        }

        @Override
        public void onBannerAdClosed(View v, String pn) {
            if (listener != null) listener.onBannerAdClosed(BannerAd.this, pn);
        }

        @Override
        public void onBannerAdClicked(View v, String pn) {
            if (listener != null) listener.onBannerAdClicked(BannerAd.this, pn);
        }
    };

    private final LVDOBannerAdListener smallBannerListener = new LVDOBannerAdListener() {
        @Override
        public void onBannerAdLoaded(View adView, String placementName) {
            // adView may still have a parent, and addView throws for a child that already has one,
            // so it is detached first.
            removeFromParent(adView);
            try {
                removeAllViews();
                addView(adView);
            } catch (Throwable e) {
                ChocolateLogger.e(TAG, "smallBannerAdListener.onBannerAdLoaded.  failed to add banner view: ", e);
            }
            ChocolateLogger.i(TAG, "smallBannerAdListener.onBannerAdLoaded. start refresh timer: " +
                    getBannerAdRefreshSeconds() + " " + getWinningPartnerName() + " smallBannerAdView: " +
                    adView + " smallBannerAdView.isAttachedToWindow: " + adView.isAttachedToWindow());
            // The backfill counts as a new ad, so the refresh clock restarts from now.
            startRefreshTimer(0);
            if (!isRefreshing && listener != null) listener.onBannerAdLoaded(BannerAd.this, placementName);
            notifySizeChanged();
        }

        @Override
        public void onBannerAdFailed(View adView, String placementName, int errorCode) {
            if (!isRefreshing && listener != null) listener.onBannerAdFailed(null, placementName, errorCode);
        }

        @Override
        public void onBannerAdClosed(View adView, String placementName) {
            if (!isRefreshing && listener != null) listener.onBannerAdClosed(adView, placementName);
        }

        @Override
        public void onBannerAdClicked(View adView, String placementName) {
            if (!isRefreshing && listener != null) listener.onBannerAdClicked(adView, placementName);
        }
    };

    private final NativeAdListener nativeListener = new NativeAdListener() {
        @Override
        public void onNativeAdLoaded(View nativeAdView, String placementName) {
            // First of the two completions: stash the view and let the banner callback choose.
            int loadsNow = completedLoads.incrementAndGet();
            if (loadsNow != 2) {
                // banner still pending — stash the native view but don't
                // publish yet.
                nativeView = nativeAdView;
                ChocolateLogger.i(TAG, "native ad loaded, but waiting for mrec to complete.");
                return;
            }

            // The banner wins ties: with 1.5 vs 1.5 the >= keeps it. The native view stays in
            // nativeView for a later replay.
            if (mrecView != null && primaryAd.isReady() &&
                    getCpmBannerOnly() >= nativeAd.getCpm()) {
                nativeAdWon = false;
                nativeView = nativeAdView;
                ChocolateLogger.i(TAG, "native ad loaded. mrec won. ["
                        + getCpmBannerOnly() + "] [" + nativeAd.getCpm() + "]");
                removeFromParent(mrecView);
                try {
                    removeAllViews();
                    addView(mrecView);
                } catch (Throwable e) {
                    ChocolateLogger.e(TAG, "onNativeAdLoaded.  failed to add view: ", e);
                }
                // Cleared so loadAd and refreshAd do not replay a banner that is already on
                // screen.
                mrecView = null;
            } else {
                nativeAdWon = true;
                ChocolateLogger.i(TAG, "native ad loaded. native ad won. ["
                        + nativeAd.getCpm() + "] [" + getCpmBannerOnly() + "]");
                removeFromParent(nativeAdView);
                try {
                    removeAllViews();
                    addView(nativeAdView);
                } catch (Throwable e) {
                    ChocolateLogger.e(TAG, "onNativeAdLoaded.  failed to add view: ", e);
                }
                nativeView = null;
            }

            startRefreshTimer(0);
            if (!isRefreshing && listener != null) listener.onBannerAdLoaded(BannerAd.this, placementName);
            notifySizeChanged();
        }

        @Override
        public void onNativeAdFailed(String placementName, int errorCode) {
            // Native failure counts as a completion. If the banner had been parked, it is shown
            // now.
            int loadsNow = completedLoads.incrementAndGet();
            if (loadsNow != 2) {
                return;
            }
            nativeView = null;
            nativeAdWon = false;
            if (mrecView != null && primaryAd.isReady()) {
                ChocolateLogger.i(TAG, "onNativeAdFailed. use mrec.");
                // With useNativeAd set, this call moves completedLoads from 2 to 3, so neither
                // count branch runs and the view is simply added.
                onBannerViewLoaded(mrecView);
                if (!isRefreshing && listener != null) listener.onBannerAdLoaded(BannerAd.this, placementName);
                mrecView = null;
                return;
            }
            if (smallBannerEnabled) {
                loadSmallBannerAd();
                return;
            }
            ChocolateLogger.i(TAG, "onNativeAdFailed. mrec failed. no-fill.");
            if (!isRefreshing && listener != null) listener.onBannerAdFailed(null, placementName, errorCode);
        }

        @Override
        public void onNativeAdClicked(String placementName) {
            if (!isRefreshing && listener != null) listener.onBannerAdClicked(BannerAd.this, placementName);
        }
    };

    /**
     * Config callbacks from a banner given this listener land in applyMediationResponse.
     */
    private final ConfigListener configListener = this::applyMediationResponse;

    public BannerAd(Context context) {
        this(context, null);
    }

    public BannerAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BannerAd, 0, 0);

        boolean shouldLoadAdRequest = false;
        try {
            placement = typedArray.getString(R.styleable.BannerAd_ElviZaAdPlacement);
            // Codes 0, 1 and 2 pick a size and trigger an automatic load. Any other value,
            // including the -1 default when the attribute is absent (as with the Context-only
            // constructor), gives 320x50 with no load.
            switch (typedArray.getInteger(R.styleable.BannerAd_ElviZaAdSize, -1)) {
                case 0:
                    adSize = AdSize.BANNER_320_50;
                    shouldLoadAdRequest = true;
                    break;
                case 1:
                    adSize = AdSize.MEDIUM_RECTANGLE_300_250;
                    shouldLoadAdRequest = true;
                    break;
                case 2:
                    adSize = AdSize.LEADERBOARD_728_90;
                    shouldLoadAdRequest = true;
                    break;
                default:
                    adSize = AdSize.BANNER_320_50;
                    break;
            }
        } catch (Throwable e) {
            // A failure while reading attributes still asks for a load, with whatever adSize was
            // set before the failure.
            shouldLoadAdRequest = true;
            ChocolateLogger.e(TAG, "BannerAd(Context context, AttributeSet attrs) failed: " + e);
        } finally {
            // The TypedArray is recycled in finally so it is returned on every path.
            typedArray.recycle();
        }
        // Runs after the attributes are read, because the ad is built with adSize and may start
        // loading at once.
        createPrimaryAd(context, shouldLoadAdRequest);
    }

    // Registers the scroll listener and resumes the refresh timer.
    @Override
    protected void onAttachedToWindow() {
        ChocolateLogger.i(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        try {
            // Registered so scrolling can release a refresh that was deferred while the view was
            // hidden.
            getViewTreeObserver().addOnScrollChangedListener(this);
        } catch (Throwable ignore) {

        }
        // Passing the stored stamp waits only the rest of the interval. If no ad was ever shown,
        // the stamp is 0 and a full interval starts.
        startRefreshTimer(lastRefreshTime);
    }

    @Override
    protected void onDetachedFromWindow() {
        ChocolateLogger.i(TAG, "onDetachedFromWindow. refresh timer cancelled");
        super.onDetachedFromWindow();
        try {
            getViewTreeObserver().removeOnScrollChangedListener(this);
        } catch (Throwable ignore) {

        }
        // Cancelled so no refresh fires while the view is detached.
        cancelRefreshTimer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        ChocolateLogger.i(TAG, "onWindowFocusChanged: " + hasWindowFocus + " isVisible: " + isVisible());
        // Only a focus gain that follows a focus loss restarts the timer.
        if (hasWindowFocus) {
            // gain focus
            if (pausedByFocus) {
                pausedByFocus = false;
                startRefreshTimer(lastRefreshTime);
            }
        } else {
            // lose focus
            pausedByFocus = true;
            cancelRefreshTimer();
        }
    }

    /**
     * Uses the same precedence as getWinningPartnerName: the native ad if it won, else a ready
     * small banner, else primaryAd.b().
     */
    public float getCpm() {
        if (useNativeAd && nativeAdWon) {
            return nativeAd.getCpm();
        }

        if (smallBannerEnabled && smallBannerAd != null && smallBannerAd.isReady()) {
            return smallBannerAd.b();
        }

        return primaryAd.b();
    }

    @Override
    public void onScrollChanged() {
        try {
            // refreshPending is cleared before refreshAd so one deferred refresh runs exactly
            // once.
            if (isVisible() && refreshPending) {
                refreshPending = false;
                refreshAd();
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "onScrollChanged: " + e);
        }
    }

    /**
     * Returns the winning partner for the most recent ad.
     */
    public String getWinningPartnerName() {
        if (useNativeAd && nativeAdWon) {
            return nativeAd.getWinningPartnerName();
        }

        if (smallBannerEnabled && smallBannerAd != null && smallBannerAd.isReady()) {
            return smallBannerAd.getWinningPartnerName();
        }

        return primaryAd.getWinningPartnerName();
    }

    public boolean isAdaptiveBannerAd() {
        // A winning native ad always counts as adaptive. Otherwise the result comes from
        // primaryAd.c().
        if (useNativeAd && nativeAdWon) {
            return true;
        }

        return primaryAd != null && primaryAd.c();
    }

    public void destroyView() {
        try {
            // If a destroy throws, the remaining ones are skipped, but the timer below is still
            // cancelled.
            primaryAd.destroyView();
            if (nativeAd != null) nativeAd.destroyView();
            if (smallBannerAd != null) smallBannerAd.destroyView();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "destroyView", e);
        }
        cancelRefreshTimer();
        ChocolateLogger.i(TAG, "destroyView. refresh timer cancelled");
    }

    private int getBannerAdRefreshSeconds() {
        // primaryAd is swapped after each successful refresh, so this follows the latest banner.
        return primaryAd.getBannerAdRefreshSeconds();
    }

    /**
     * Returns the current ad size for the banner ad view.
     */
    public AdSize getAdSize() {
        return adSize;
    }

    public OnBannerAdSizeChangedListener getOnBannerAdSizeChangedListener() {
        return sizeChangedListener;
    }

    public boolean isNativeAd() {
        return useNativeAd && nativeAdWon;
    }

    public boolean isSmallBannerAd() {
        return smallBannerEnabled
                && smallBannerAd != null
                && smallBannerAd.isReady();
    }

    public void loadAd(AdRequest adRequest, String placementName) {
        // Reset first so the next pair of completions is counted from zero.
        completedLoads.set(0);
        cancelRefreshTimer();
        this.adRequest = adRequest;
        this.placement = placementName;
        // An explicit load forwards callbacks to the app again and drops any backfill from the
        // previous round.
        isRefreshing = false;
        releaseSmallBannerAd();
        // A banner cached from a round that native won is replayed as the first completion, and
        // then the native side is started or replayed.
        if (useNativeAd && mrecView != null && primaryAd.isReady()) {
            ChocolateLogger.i(TAG, "loadAd.  Use cached banner ad.");
            primaryListener.onBannerAdLoaded(mrecView, placementName);
            loadNativeAd();
        } else {
            // Otherwise configListener is handed to primaryAd.a, and applyMediationResponse gets
            // the config when it arrives.
            primaryAd.a(this.configListener);
        }
    }

    // Lifecycle proxies.
    public void onPause() {
        try {
            // Pauses whichever ad is shown.
            if (useNativeAd && nativeAdWon) {
                nativeAd.onPause();
            } else {
                primaryAd.onPause();
            }
        } catch (Exception e) {
            ChocolateLogger.i(TAG, "onPause", e);
        }
        // onResume restarts from lastRefreshTime, so time spent before the pause still counts
        // toward the interval.
        cancelRefreshTimer();
    }

    public void onResume() {
        try {
            if (useNativeAd && nativeAdWon) {
                nativeAd.onResume();
            } else {
                primaryAd.onResume();
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "onResume", e);
        }
        startRefreshTimer(lastRefreshTime);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Set an {@link OnBannerAdSizeChangedListener}
     * to be notified of ad size changes.
     */
    public void setOnBannerAdSizeChangedListener(OnBannerAdSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        // Also passed to primaryAd. Banners created by refreshAd read the field instead.
        primaryAd.setAdSize(adSize);
    }

    /**
     * Registers a listener to receive notifications of ad revenue events for paid media ads.
     *
     * @param listener An implementation of {@link OnPaidEventListener}.
     */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
        // Only primaryAd gets the listener directly. Ads created later receive it from the field.
        primaryAd.a(paidEventListener);
    }

    public void loadAd(AdRequest request) {
        // Reuses the placement from the layout or from the previous call.
        loadAd(request, placement);
    }

    // -- helpers --------------------------------------------------------

    private void createPrimaryAd(Context context, boolean shouldLoadAdRequest) {
        // Built with primaryListener so its callbacks enter the compete logic. Auto-load happens
        // only when the layout gave a size code.
        primaryAd = new LVDOBannerAd(context, adSize, primaryListener);
        if (shouldLoadAdRequest) {
            if (this.adRequest == null) {
                loadAd(new AdRequest(context));
            }
        }
    }

    private void applyMediationResponse(MediationResponse resp) {
        // Flags are only set here, never cleared, so a later config that disables a feature leaves
        // it on.
        if (shouldNativeCompete(resp)) {
            useNativeAd = true;
            // The native side starts as soon as competition is switched on, alongside the banner
            // load.
            loadNativeAd();
        }
        if (shouldMrecBackfill(resp)) {
            smallBannerEnabled = true;
        }
    }

    // Native compete requires resp.isNativeAdCompeteEnabled() and an
    // MREC 300x250 slot.
    private boolean shouldNativeCompete(MediationResponse resp) {
        if (resp == null || !resp.isNativeAdCompeteEnabled()) {
            return false;
        }
        // The check compares dimensions, so any AdSize that is 300 by 250 qualifies.
        return adSize != null && adSize.getWidth() == 300 && adSize.getHeight() == 250;
    }

    // Small-banner backfill requires resp.isMrecSbBackfillEnabled() and an
    // MREC 300x250 slot.
    private boolean shouldMrecBackfill(MediationResponse resp) {
        if (resp == null || !resp.isMrecSbBackfillEnabled()) {
            return false;
        }
        return adSize != null && adSize.getWidth() == 300 && adSize.getHeight() == 250;
    }

    private boolean isRefreshEnabled() {
        // The interval must be 11 to 999 seconds. At 0 or at 1000, no timer starts and
        // nativeAd.b() is skipped.
        return getBannerAdRefreshSeconds() > 10 && getBannerAdRefreshSeconds() < 1000;
    }

    // Sets up the competing native ad, or replays a cached one.
    private void loadNativeAd() {
        // A cached native view is replayed through nativeListener so it counts as a completion
        // like a fresh load.
        if (nativeView != null && nativeAd.isReady()) {
            ChocolateLogger.i(TAG, "loadNativeAd.  Use cached nativeAd.");
            nativeListener.onNativeAdLoaded(nativeView, placement);
        } else {
            nativeAd = new NativeAd(getContext());
            nativeAd.setTemplate(1);
            nativeAd.setNativeAdListener(nativeListener);
            nativeAd.setOnPaidEventListener(paidEventListener);
        }
    }

    /**
     * Returns true when the banner, or the native ad in its place, was added, and false when the
     * banner was only parked.
     */
    private boolean onBannerViewLoaded(View adView) {
        if (useNativeAd) {
            int loadsNow = completedLoads.incrementAndGet();
            if (loadsNow == 2) {
                // Second completion with no ready native: the banner wins.
                if (nativeView == null || !nativeAd.isReady()) {
                    ChocolateLogger.i(TAG, "_onBannerAdLoaded. mrec ad won. [" + getCpmBannerOnly() + "] [" + nativeAd.getCpm() + "]");
                    mrecView = null;
                    nativeAdWon = false;
                } else if (nativeAd.getCpm() > getCpmBannerOnly()) {
                    mrecView = adView;
                    nativeAdWon = true;
                    ChocolateLogger.i(TAG, "_onBannerAdLoaded. native ad won. [" + nativeAd.getCpm() + "] [" + getCpmBannerOnly() + "]");
                    if (isRefreshEnabled()) {
                        nativeAd.b();
                    }
                    removeFromParent(adView);
                    adView = nativeAd;
                    nativeView = null;
                } else {
                    ChocolateLogger.i(TAG, "_onBannerAdLoaded. mrec ad won. [" + getCpmBannerOnly() + "] [" + nativeAd.getCpm() + "]");
                    mrecView = null;
                    nativeAdWon = false;
                }
            } else if (completedLoads.get() == 1) {
                // waiting for nativead to finish
                ChocolateLogger.i(TAG, "_onBannerAdLoaded. native ad not complete yet");
                mrecView = adView;
                return false;
            }
        }

        // Shared by every winning path: detach, replace the single child, restart the clock and
        // report the size.
        removeFromParent(adView);
        try {
            removeAllViews();
            addView(adView);
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "_onBannerAdLoaded.  failed to add banner view: ", e);
        }

        startRefreshTimer(0);
        ChocolateLogger.i(TAG, "_onBannerAdLoaded. start refresh timer: " +
                getBannerAdRefreshSeconds() + " " + getWinningPartnerName() + " banner: " +
                adView + " banner.isAttachedToWindow: " + adView.isAttachedToWindow());
        notifySizeChanged();
        return true;
    }

    /**
     * Native is reported with true and every other format with false. A null adSize, or one
     * matching none of the three sizes, reports nothing.
     */
    private void notifySizeChanged() {
        if (sizeChangedListener == null) {
            return;
        }
        if (isNativeAd()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.NATIVE, true);
        } else if (isSmallBannerAd()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.BANNER_320_50, false);
        } else if (adSize != null
                && adSize.getWidth() == AdSize.MEDIUM_RECTANGLE_300_250.getWidth()
                && adSize.getHeight() == AdSize.MEDIUM_RECTANGLE_300_250.getHeight()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.MEDIUM_RECTANGLE_300_250, false);
        } else if (adSize != null
                && adSize.getWidth() == AdSize.BANNER_320_50.getWidth()
                && adSize.getHeight() == AdSize.BANNER_320_50.getHeight()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.BANNER_320_50, false);
        } else if (adSize != null
                && adSize.getWidth() == AdSize.LEADERBOARD_728_90.getWidth()
                && adSize.getHeight() == AdSize.LEADERBOARD_728_90.getHeight()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.LEADERBOARD_728_90, false);
        }
    }

    /**
     * The primary banner's b() value, used on the banner side of every comparison with
     * nativeAd.getCpm().
     */
    float getCpmBannerOnly() {
        return primaryAd.b();
    }

    private void removeFromParent(View child) {
        try {
            ViewParent viewGroup = child.getParent();
            if (viewGroup instanceof ViewGroup) {
                ((ViewGroup) viewGroup).removeView(child);
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "removeAllParentViews: " + e);
        }
    }

    private void cancelRefreshTimer() {
        // The timer is cancelled but kept, so repeated calls are harmless.
        if (refreshTimer != null) {
            ChocolateLogger.i(TAG, "cancelRefreshTimer");
            refreshTimer.cancel();
        }
    }

    /**
     * Visible means attached and, under a View parent, more than 50% shown: 51 counts, 50 does
     * not. Any exception counts as hidden.
     */
    private boolean isVisible() {
        boolean isVisible;
        try {
            if (!isAttachedToWindow()) {
                ChocolateLogger.i(TAG, "isVisible: not attached to window");
                return false;
            }

            if (getParent() instanceof View) {
                View parentView = (View) getParent();
                if (parentView == null) {
                    ChocolateLogger.i(TAG, "isVisible parent null. return not visible.");
                    return false;
                }
                int visPercent = LVDOAdUtil.getViewDisplayPercentage(BannerAd.this, parentView);
                isVisible = visPercent > 50;
            } else {
                // parent is window. assume visible
                isVisible = true;
            }
        } catch (Throwable e) {
            isVisible = false;
            ChocolateLogger.e(TAG, "isVisible: " + e);
        }
        return isVisible;
    }

    /**
     * Timer path. It defers while hidden; otherwise it starts a new round with isRefreshing set so
     * the result is not reported to the app.
     */
    private void refreshAd() {
        if (!isVisible()) {
            ChocolateLogger.i(TAG, "refresh. not visible. do not refresh.");

            refreshPending = true;
            return;
        }

        isRefreshing = true;
        completedLoads.set(0);
        releaseSmallBannerAd();
        ChocolateLogger.i(TAG, "load banner ad via refresh. shouldUseNativeAd: " +
                useNativeAd + " bannerAdView: " + mrecView + " isReady: " +
                primaryAd.isReady() + " shouldLoadSmallBannerAd: " + smallBannerEnabled);
        // Same cached-banner replay as in loadAd.
        if (useNativeAd && mrecView != null && primaryAd.isReady()) {
            ChocolateLogger.i(TAG, "loadAd.  Use cached banner ad.");
            primaryListener.onBannerAdLoaded(mrecView, placement);
            loadNativeAd();
            return;
        }
        // The new banner is kept separate so the current ad stays on screen until the new one
        // loads.
        LVDOBannerAd newBanner = new LVDOBannerAd(getContext());
        newBanner.a(paidEventListener);
        newBanner.a(configListener);
        newBanner.setAdSize(adSize);
        newBanner.setAdListener(new LVDOBannerAdListener() {
            @Override
            public void onBannerAdLoaded(View adView, String placementName) {
                // the refreshed banner becomes the primary ad
                LVDOBannerAd oldAd = primaryAd;
                // primaryAd is swapped before onBannerViewLoaded so getCpmBannerOnly and
                // getBannerAdRefreshSeconds read the new ad. The old one is destroyed after the
                // view switch.
                primaryAd = newBanner;
                BannerAd.this.onBannerViewLoaded(adView);
                if (oldAd != newBanner) oldAd.destroyView();
            }

            @Override
            public void onBannerAdFailed(View adView, String placementName, int errorCode) {
                // The failed banner is discarded, and primaryAd and the shown view stay as they
                // were.
                newBanner.destroyView();
                if (!useNativeAd && smallBannerEnabled) {
                    loadSmallBannerAd();
                    return;
                }
                if (!useNativeAd) {
                    // Keeps the old ad up and tries again a full interval later.
                    startRefreshTimer(0);
                } else {
                    // Clears any parked banner and counts this failure as one of the two
                    // completions.
                    mrecView = null;
                    int loadsNow = completedLoads.incrementAndGet();
                    if (loadsNow == 2) {
                        // Native ready after the banner failed: show it by default.
                        if (nativeView != null && nativeAd.isReady()) {
                            nativeAdWon = true;
                            ChocolateLogger.i(TAG, "onBannerAdFailed (refresh). use native ad.");
                            if (isRefreshEnabled()) {
                                nativeAd.b();
                            }
                            removeFromParent(nativeView);
                            try {
                                removeAllViews();
                                addView(nativeView);
                            } catch (Throwable e) {
                                ChocolateLogger.e(TAG, "onBannerAdFailed (refresh): ", e);
                            }
                            nativeView = null;
                            startRefreshTimer(0);
                        } else {
                            ChocolateLogger.i(TAG, "onBannerAdFailed (refresh). both failed.");
                            if (smallBannerEnabled) {
                                loadSmallBannerAd();
                            } else {
                                startRefreshTimer(0);
                            }
                        }
                    }
                }
            }

            @Override
            public void onBannerAdClosed(View adView, String placementName) {
                if (listener != null) listener.onBannerAdClosed(BannerAd.this, placementName);
            }

            @Override
            public void onBannerAdClicked(View adView, String placementName) {
                if (listener != null) listener.onBannerAdClicked(BannerAd.this, placementName);
            }
        });
        if (adRequest == null) {
            new AdRequest(getContext());
        }
    }

    /**
     * 0 means an ad was just shown: stamp now and wait the full interval. Otherwise wait what is
     * left. Example: 30 s interval and a stamp 12 s old gives 18,000 ms; a stamp 40 s old gives
     * -10,000 ms.
     */
    private void startRefreshTimer(long lastRefreshTime) {
        if (lastRefreshTime == 0) {
            this.lastRefreshTime = System.currentTimeMillis();
        }
        // Cancelled first so at most one timer runs.
        cancelRefreshTimer();
        if (!isRefreshEnabled()) {
            ChocolateLogger.i(TAG, "startRefreshTimer.  refresh not enabled: " + getBannerAdRefreshSeconds());
            return;
        }
        long timeSinceLastRequestInMsec = lastRefreshTime != 0 ? (System.currentTimeMillis() - lastRefreshTime) : lastRefreshTime;
        long timeUntilNextRequestInMsec = getBannerAdRefreshSeconds() * 1000L - timeSinceLastRequestInMsec;
        ChocolateLogger.i(TAG, "startRefreshTimer.  lastRefreshTime: " + timeUntilNextRequestInMsec);
        refreshTimer = new CountDownTimer(timeUntilNextRequestInMsec, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks every second only log.
                ChocolateLogger.d(TAG, "startRefreshTimer onTick: " + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Errors from refreshAd are caught and logged inside the timer callback.
                try {
                    ChocolateLogger.i(TAG, "startRefreshTimer finished. refresh new ad");
                    refreshAd();
                } catch (Throwable e) {
                    ChocolateLogger.e(TAG, "onFinish.  refresh failed: " + e);
                }
            }
        };
        // An overdue refresh runs at once; the new timer is created but not started.
        if (timeUntilNextRequestInMsec < 0) {
            refreshAd();
        } else {
            ChocolateLogger.i(TAG, "startRefreshTimer: " + timeUntilNextRequestInMsec / 1000);
            refreshTimer.start();
        }
    }

    private void loadSmallBannerAd() {
        ChocolateLogger.i(TAG, "loadSmallBannerAd...");
        // Any previous backfill is destroyed before it is replaced.
        if (smallBannerAd != null) {
            smallBannerAd.destroyView();
        }
        // Built with smallBannerListener, so its result is shown in place of the current ad.
        smallBannerAd = new LVDOBannerAd(getContext(), AdSize.BANNER_320_50, smallBannerListener);
        smallBannerAd.a(paidEventListener);
    }

    private void releaseSmallBannerAd() {
        // Nulled so isSmallBannerAd, getCpm and getWinningPartnerName fall back to the other ads.
        if (smallBannerAd != null) {
            smallBannerAd.destroyView();
            smallBannerAd = null;
        }
    }
}
