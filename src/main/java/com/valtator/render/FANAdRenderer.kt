/*
 * Builds Facebook Audience Network ads from a NimbusAd and registers itself under the facebook key
 * as both an inline and a blocking renderer. Each path first initialises the SDK if it is not yet
 * initialised, then creates the SDK ad from the placement id. That ad is wrapped in a
 * FANAdController, whose ViewBinder decides how a loaded ad is shown. Loading then starts with the
 * markup as bid and the controller as listener.
 */
package com.valtator.render

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.valtator.NimbusAd
import com.valtator.NimbusError
import com.valtator.internal.Component
import com.valtator.internal.Logger
import com.facebook.ads.AdExperienceType
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdView
import com.facebook.ads.RewardedVideoAd

/**
 * Facebook/FAN Interstitial is a Blocking Renderer
 * Facebook Banner/Native is Inline
 * Facebook RewardedVideo is Blocking
 *
 * Facebook ads are a hybrid, in that they can be rendered Inline and OnDemand, while some are always OnDemand
 *
*/

class FANAdRenderer: Renderer, Renderer.Blocking, Component {
    override fun install() {
        Renderer.INLINE[FACEBOOK] = this
        Renderer.BLOCKING[FACEBOOK] = this
    }

    /**
     * Blocking path: a "static" ad becomes an interstitial and a "video" ad becomes a rewarded
     * video. Any other type yields null, as does any throwable during setup, which is also logged.
     * The controller is returned before loading ends, and showing happens later through bind in
     * onAdLoaded.
     */
    override fun render(ad: NimbusAd, context: Context): AdController? = try {
        if (!AudienceNetworkAds.isInitialized(context)) AudienceNetworkAds.initialize(context)

        @Suppress("IMPLICIT_CAST_TO_ANY")
        when (ad.type()) {
            "static" -> {
                val interstitial = InterstitialAd(context, ad.placementId())
                // The ad is shown only if the callback's ad is this interstitial and reports
                // loaded. The value returned by show becomes the bind result; otherwise the result
                // is false.
                val controller = FANAdController(ad, FANAdController.ViewBinder { fanAd ->
                    interstitial.takeIf { interstitial == fanAd && interstitial.isAdLoaded }?.show() ?: false
                })
                interstitial.loadAd(interstitial.buildLoadAdConfig()
                    .withCacheFlags(CacheFlag.ALL)
                    .withBid(ad.markup())
                    .withAdListener(controller)
                    .build())

                controller
            }
            "video" -> {
                val rewardedVideoAd = RewardedVideoAd(context, ad.placementId())
                val controller = FANAdController(ad, FANAdController.ViewBinder { fanAd ->
                    rewardedVideoAd.takeIf { rewardedVideoAd == fanAd && rewardedVideoAd.isAdLoaded }?.show()
                        ?: false
                })
                // This mirrors the interstitial branch but requests the rewarded interstitial
                // experience. Completion and close reach the controller through its rewarded
                // callbacks.
                rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig()
                    .withAdExperience(AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED_INTERSTITIAL)
                    .withBid(ad.markup())
                    .withAdListener(controller)
                    .build())

                controller
            }
            else -> {
                null
            }
        }
    } catch (t: Throwable) {
        Logger.log(Log.WARN, "Error loading Facebook Ad")
        null
    }

    /**
     * Inline path: "native" and "static" (banner) ads are added to container. The listener
     * receives the controller through onAdRendered before loading starts, so load errors arrive
     * later through that controller. Unsupported types and exceptions raised here go to
     * listener.onError.
     */
    override fun <T> render(ad: NimbusAd, container: ViewGroup, listener: T) where T: Renderer.Listener, T: NimbusError.Listener {
        // Initialisation sits outside the try block, so its exceptions are not turned into a
        // listener error.
        if (!AudienceNetworkAds.isInitialized(container.context)) AudienceNetworkAds.initialize(container.context)

        try {
            when (ad.type()) {
                "native" -> {
                    val nativeAd = NativeAd(container.context, ad.placementId())
                    val controller = FANAdController(ad, FANAdController.ViewBinder { fanAd ->
                        container.takeIf { nativeAd == fanAd && nativeAd.isAdLoaded }?.let {
                            // A delegate's custom view takes precedence. With no delegate, or when
                            // the delegate returns null, the SDK's NativeAdView template is used.
                            view = delegate?.customViewForRendering(it, nativeAd) ?: NativeAdView.render(
                                it.context,
                                nativeAd
                            )
                            it.addView(
                                view,
                                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            )
                            true
                        } ?: false
                    })
                    listener.onAdRendered(controller)
                    nativeAd.loadAd(nativeAd.buildLoadAdConfig()
                        .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                        .withBid(ad.markup())
                        .withAdListener(controller)
                        .build())
                }
                "static" -> {
                    // adSize is null for heights other than 50, 90 and 250.
                    val adView = AdView(container.context, ad.placementId(), ad.adSize)
                    val controller = FANAdController(ad, FANAdController.ViewBinder { fanAd ->
                        container.takeIf { adView.placementId == fanAd?.placementId }?.let {
                            view = adView
                            it.addView(
                                view,
                                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            )
                            true
                        } ?: false
                    })
                    listener.onAdRendered(controller)
                    adView.loadAd(adView.buildLoadAdConfig()
                        .withAdListener(controller)
                        .withBid(ad.markup())
                        .build())
                }
                else -> listener.onError(
                    NimbusError(NimbusError.ErrorType.RENDERER_ERROR, "Facebook ad not supported by this renderer", null)
                )
            }
        } catch (ex: Exception) {
            listener.onError(NimbusError(NimbusError.ErrorType.RENDERER_ERROR, "Error loading Facebook Ad", ex))
        }
    }

    companion object {
        const val FACEBOOK = "facebook"

        /**
         * Marked volatile so a delegate set on one thread is visible to a render running on
         * another.
         */
        @Volatile
        var delegate: Delegate? = null

        /** Placement ids whose 50 high banners use the legacy 320x50 size */
        @Deprecated("Will be removed in a future release")
        var legacyBannerPlacementIds: Collection<String> = listOf()

        internal val NimbusAd.isLegacySize: Boolean get() = legacyBannerPlacementIds.contains(placementId())

        /**
         * Maps the creative height to an SDK banner size. For example, a height of 50 gives
         * BANNER_320_50 when the placement id is in legacyBannerPlacementIds, and BANNER_HEIGHT_50
         * otherwise. A height of 300 gives null.
         */
        internal val NimbusAd.adSize: AdSize? get() = when (height()) {
            50 -> if (isLegacySize) AdSize.BANNER_320_50 else AdSize.BANNER_HEIGHT_50
            90 -> AdSize.BANNER_HEIGHT_90
            250 -> AdSize.RECTANGLE_HEIGHT_250
            else -> null
        }
    }

    /**
     * Lets the app supply its own view for a loaded native ad, which is added to the container to
     * fill it. Returning null falls back to the default template.
     */
    interface Delegate {
        fun customViewForRendering(container: ViewGroup, nativeAd: NativeAd): View?
    }
}
