/*
 * Forwards Audience Network ad callbacks as AdController events. A load hands the ad to a
 * ViewBinder, and the result of bind decides between a LOADED event and a renderer error.
 * Impressions and clicks are both dispatched and tracked. Load errors, dismissal and close all end
 * in destroy, which releases the binder.
 */
package com.valtator.render

import android.view.View
import android.view.ViewGroup
import com.valtator.NimbusAd
import com.valtator.NimbusError
import com.valtator.render.internal.trackEvent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAdListener
import com.facebook.ads.RewardedVideoAdListener

class FANAdController(val nimbusAd: NimbusAd, @JvmField var adViewBinder: ViewBinder?) :
        AdController(), NativeAdListener, InterstitialAdListener, RewardedVideoAdListener {
    override val view: View? get() = adViewBinder?.view

    override fun onAdLoaded(ad: Ad) {
        // bind returns false when the loaded ad is not the one the binder was built for, or cannot
        // be shown. That case is reported as a renderer error, followed by teardown.
        if (adViewBinder?.bind(ad) == true) dispatchAdEvent(AdEvent.LOADED)
        else dispatchError(
            NimbusError(NimbusError.ErrorType.RENDERER_ERROR, AdError.INTERNAL_ERROR.errorMessage, null)
        ).also { destroy() }
    }

    override fun onError(ad: Ad, adError: AdError) {
        dispatchError(NimbusError(NimbusError.ErrorType.CONTROLLER_ERROR, adError.errorMessage, null)).also { destroy() }
    }

    override fun onLoggingImpression(ad: Ad) {
        dispatchAdEvent(AdEvent.IMPRESSION)
        trackEvent(nimbusAd, AdEvent.IMPRESSION)
    }

    override fun onAdClicked(ad: Ad) {
        dispatchAdEvent(AdEvent.CLICKED)
        trackEvent(nimbusAd, AdEvent.CLICKED)
    }

    override fun onInterstitialDisplayed(ad: Ad) {
    }

    override fun onInterstitialDismissed(ad: Ad) {
        destroy()
    }


    override fun onRewardedVideoCompleted() {
        dispatchAdEvent(AdEvent.COMPLETED)
    }

    override fun onRewardedVideoClosed() {
        destroy()
    }

    override fun onMediaDownloaded(ad: Ad) {}

    override fun destroy() {
        // Returns early once state is DESTROYED, so a second call, such as a close after an error,
        // does not release or dispatch again.
        if (state == AdState.DESTROYED) return
        adViewBinder?.release()
        adViewBinder = null
        dispatchAdEvent(AdEvent.DESTROYED)
    }

    class ViewBinder(val bindingAdapter: ViewBinder.(ad: Ad?) -> Boolean) {
        @JvmField var view: View? = null
        @JvmField var ad: Ad? = null
        /**
         * The ad is stored even when binding fails, so release can still destroy it.
         */
        fun bind(ad: Ad?) = bindingAdapter(ad).also { this.ad = ad }
        fun release() {
            ad?.destroy()
            ad = null
            // The view is detached only when its parent is a ViewGroup.
            view?.parent?.let { (it as? ViewGroup)?.removeView(view) }
            view = null
        }
    }
}
