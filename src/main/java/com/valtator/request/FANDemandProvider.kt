package com.valtator.request

import android.content.Context
import android.util.Log

import com.valtator.Nimbus
import com.valtator.internal.Logger
import com.valtator.internal.nimbusScope
import com.valtator.openrtb.request.User
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Enables Facebook Audience Network as a demand provider for Ads by Nimbus by adding the
 * Facebook App ID and the Facebook bidder token to outgoing bid requests.
 */
object FANDemandProvider : NimbusRequest.Interceptor {

    /**
     * The app ID to include in Facebook Audience Network requests
     */
    lateinit var appId: String

    /**
     * Force serving of a test ad for FAN if test mode is enabled
     */
    @JvmField
    var forceTestAd: Boolean = false

    /**
     * The bidder token retrieved by [BidderTokenProvider.getBidderToken].
     */
    @JvmField
    var bidderToken: String? = null

    /**
     * Initializing the Facebook Audience Network SDK and enabling AN as a demand provider for Ads by Nimbus.
     *
     * @param context the [Context] used to initialize Audience Network and retrieve the bidder token
     * @param facebookAppId your facebook AN app id
     *
     * @see [AudienceNetworkAds.initialize]
     */
    @JvmStatic
    fun initialize(context: Context, facebookAppId: String) {
        appId = facebookAppId
        nimbusScope.launch {
            if (!AudienceNetworkAds.isInitialized(context.applicationContext)) {
                AudienceNetworkAds.initialize(context.applicationContext)
            }
            AdSettings.setMediationService("Ads By Nimbus")

            // Limited data use is only flagged when a US privacy string is present.
            Nimbus.usPrivacyString?.run {
                AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
            }
            withContext(Dispatchers.IO) {
                // Any failure leaves the token null, which keeps Audience Network out of every
                // request.
                bidderToken = try {
                    BidderTokenProvider.getBidderToken(context)
                } catch (t: Throwable) {
                    Logger.log(Log.WARN, "Error retrieving Facebook Bidder Token ${t.message}")
                    null
                }
            }
        }
        // Registered at once while the token loads in the background; until bidderToken is set,
        // requests pass through unchanged.
        RequestManager.interceptors.add(this)
    }

    override fun modifyRequest(request: NimbusRequest) {
        bidderToken?.let {
            Logger.log(Log.DEBUG, "Including Facebook Audience Network")
            request.request.apply {
                user = (user ?: User()).apply {
                    // An existing user extension is kept and only its buyer UID is overwritten.
                    ext = ext?.apply { facebook_buyeruid = it } ?: User.Extension(facebook_buyeruid = it)
                }
                // Only the first impression carries the app ID; the request must hold at least one
                // impression.
                imp[0].ext.apply {
                    facebook_app_id = appId
                    // An ad type already on the impression is never replaced.
                    if (forceTestAd && Nimbus.testMode && facebook_test_ad_type.isNullOrEmpty()) {
                        facebook_test_ad_type = AdSettings.TestAdType.IMG_16_9_LINK.adTypeString
                    }
                }
            }
        }
    }
}
