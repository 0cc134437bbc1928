// Stand-in for the mediation host's adapter base class: what the host gives a network adapter.
package com.cleversolutions.ads.mediation

import android.content.pm.PackageManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.x

abstract class MediationAdapter(val net: String) {
    var appID = ""
    var isDemoAdMode = false
    val settings get() = CAS.settings
    val contextService get() = x.h

    open fun getRequiredVersion() = ""

    open fun getVersionAndVerify() = ""

    open fun onDebugModeChanged(value: Boolean) {}

    open fun onMuteAdSoundsChanged(mute: Boolean) {}

    open fun prepareSettings(info: MediationInfo) {}

    open fun initMain() {}

    abstract fun initBanner(info: MediationInfo): MediationBannerAgent

    abstract fun initInterstitial(info: MediationInfo): MediationAgent

    abstract fun initRewarded(info: MediationInfo): MediationAgent

    /** The host's way to make an agent: names it after the network and the format. */
    fun createAgent(format: String, info: MediationInfo) = when (format) {
        "banner" -> initBanner(info)
        "interstitial" -> initInterstitial(info)
        else -> initRewarded(info)
    }.also { it.name = "$net $format" }

    /** The app's manifest meta-data, null when absent. */
    fun getMetaData(key: String): String? {
        val app = contextService.application
        return app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    }

    fun log(message: String) = println("$net: $message")

    fun onInitialized(success: Boolean, error: String) =
        CAS.report(if (success) "$net: initialized" else "$net: init failed: $error")
}
