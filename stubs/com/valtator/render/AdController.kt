// Stand-in for the Nimbus ads SDK (com.valtator.render): controls one rendered ad and keeps its
// state.
package com.valtator.render

import android.util.Log
import android.view.View
import com.valtator.NimbusError
import com.valtator.internal.Logger

abstract class AdController {

    /** The view showing the ad, if it has one. */
    abstract val view: View?

    var state: AdState = AdState.LOADING
        private set

    protected fun dispatchAdEvent(event: AdEvent) {
        when (event) {
            AdEvent.LOADED -> state = AdState.READY
            AdEvent.DESTROYED -> state = AdState.DESTROYED
            else -> {}
        }
        Logger.log(Log.DEBUG, "Ad event: $event")
    }

    protected fun dispatchError(error: NimbusError) {
        Logger.log(Log.WARN, "Ad error: ${error.errorType} ${error.message}")
    }

    /** Resumes the ad, e.g. video playback, when the host comes back. */
    open fun start() {}

    /** Pauses the ad while the host is paused. */
    open fun stop() {}

    abstract fun destroy()
}
