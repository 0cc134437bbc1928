// Stand-in for the mediation host's agent base class: one ad of one format, as the host drives it.
package com.cleversolutions.ads.mediation

import android.app.Activity
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.x

abstract class MediationAgent {
    var name = "agent"
    var rtbMode = false
    private var loaded = false
    val adSettings get() = CAS.settings

    open fun getVersionInfo() = ""

    open fun requestAd() {
        loaded = false
    }

    /** Posts onRequestMainThread to the main looper; a throw there is a load failure. */
    fun requestMainThread() = CASHandler.main(0L) {
        try {
            onRequestMainThread()
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString())
        }
    }

    open fun onRequestMainThread() {}

    open fun isAdReady() = loaded

    open fun isAdCached() = loaded

    open fun isAdReadyMainThread() = false

    fun checkAdReadyMainThread() = isAdReadyMainThread()

    open fun showAd() {}

    open fun onExpiring() {
        loaded = false
    }

    open fun disposeAd() {
        loaded = false
    }

    fun findActivity(): Activity = x.h.context

    fun warning(message: String) = println("$name: warning: $message")

    private fun report(event: String) = CAS.report("$name: $event")

    fun onAdLoaded() {
        loaded = true
        report("loaded")
    }

    fun onAdFailedToLoad(message: String?) {
        loaded = false
        report("failed to load: $message")
    }

    fun onAdFailedToLoad(message: String?, delaySeconds: Float) {
        loaded = false
        report("failed to load: $message (retry in ${delaySeconds.toInt()} s)")
    }

    fun onAdFetched(price: Double) = report("fetched $price")

    fun onAdShown() {
        loaded = false
        report("shown")
    }

    fun onAdClicked() = report("clicked")

    fun onAdCompleted() = report("completed")

    fun onAdClosed() = report("closed")

    fun showFailed(message: String, code: Int) = report("show failed: $message ($code)")
}
