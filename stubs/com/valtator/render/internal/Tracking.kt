// Stand-in for the Nimbus ads SDK (com.valtator.render.internal): event tracking of a rendered
// ad. The ad's tracking URLs are not called; the event is only logged.
package com.valtator.render.internal

import android.util.Log
import com.valtator.NimbusAd
import com.valtator.internal.Logger
import com.valtator.render.AdEvent

fun trackEvent(ad: NimbusAd, event: AdEvent) {
    Logger.log(Log.DEBUG, "Tracked $event for ${ad.network()} ${ad.placementId()}")
}
