// Stand-in for the mediation host's CAS entry point, settings, targeting and banner size:
// a plain host that the adapters run in, not the real SDK.
package com.cleversolutions.ads.android

import android.content.Context
import android.location.Location

/** The host's privacy and sound settings, shared by every adapter and agent. */
class AdsSettings {
    var debugMode = false
    var mutedAdSounds = false
    var ccpaStatus = 0
    var userConsent = 0
    var taggedAudience = 0
}

class TargetingOptions {
    var age = 0
    var gender = 0
    var location: Location? = null
}

data class AdSize(val width: Int, val height: Int, val isAdaptive: Boolean = false) {
    fun widthPixels(context: Context) = (width * context.resources.displayMetrics.density).toInt()
    fun heightPixels(context: Context) = (height * context.resources.displayMetrics.density).toInt()
}

object CAS {
    val settings = AdsSettings()
    private val targeting = TargetingOptions()

    /** One line for each event that an adapter or agent reports, for the host to read. */
    val events = ArrayList<String>()

    fun getSDKVersion() = "2.1.2"

    fun getTargetingOptions() = targeting

    fun report(line: String) {
        println(line)
        events.add(line)
    }
}
