/*
 * Drives one network adapter through the host's sequence: prepareSettings, the version check,
 * initMain, one agent per format, requests, and then shows for the full-screen agents that report
 * ready. The main looper is drained after init, after the requests and after the shows, because
 * agents post their work there. Any exception inside the try is printed with the network name
 * instead of failing the run.
 */
package com.sydedex.mountains

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.android.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.x
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the mediation host for one network, as
 * `mvn -q test -Dtest=MediationExample -Dnet=myTarget|Unity|InMobi [-Dsettings='<JSON>']`.
 * Without settings it runs in demo mode. Every event prints one line.
 */
@RunWith(RobolectricTestRunner::class)
class MediationExample {
    @Test
    fun run() {
        // net picks the adapter class: "myTarget" resolves to
        // com.cleversolutions.adapters.mytarget.MyTargetAdapter and "InMobi" to the inmobi
        // package's InMobiAdapter. A name with no such class throws before the try below.
        val net = System.getProperty("net") ?: "myTarget"
        val settings = System.getProperty("settings")
        // The host loads an adapter by its class name.
        val adapter = Class.forName(
            "com.cleversolutions.adapters.${net.lowercase()}.${net.replaceFirstChar { it.uppercase() }}Adapter"
        ).getDeclaredConstructor().newInstance() as MediationAdapter
        // The activity must be set before any agent calls findActivity.
        x.h.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val info = MediationInfo(settings ?: "{}", settings == null)
        // Demo mode is set on the adapter as well as in the info.
        adapter.isDemoAdMode = info.isDemo
        val looper = shadowOf(Looper.getMainLooper())
        try {
            adapter.prepareSettings(info)
            println("$net: SDK ${adapter.getVersionAndVerify()}, required ${adapter.getRequiredVersion()}")
            adapter.initMain()
            looper.idle()
            val agents = listOf("banner", "interstitial", "rewarded").map { adapter.createAgent(it, info) }
            (agents[0] as MediationBannerAgent).size = AdSize(320, 50)
            agents.forEach { it.requestAd() }
            looper.idle()
            // Banners have no show step, so only ready interstitial and rewarded agents are shown.
            agents.drop(1).filter { it.isAdReady() }.forEach { it.showAd() }
            looper.idle()
        } catch (e: Exception) {
            println("$net: $e")
        }
    }
}
