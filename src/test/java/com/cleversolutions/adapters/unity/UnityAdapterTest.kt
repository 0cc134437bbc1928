/*
 * Robolectric tests for the Unity Ads adapter, judged by the game ID and test mode in UnityAds,
 * the entries committed to MetaData, and the lines in CAS.events. init clears UnityAds.initialized
 * and MetaData.committed before initMain and then drains the main looper, so each call's result is
 * checked on its own. demo holds empty settings in demo mode, and manifest replaces or removes the
 * app meta-data where the adapter reads U_ keys.
 */
package com.cleversolutions.adapters.unity

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.android.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.x
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState.SKIPPED
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityAdapterTest {
    private val adapter = UnityAdapter()
    private val demo = MediationInfo("", true)

    @Before
    fun setUp() {
        x.h.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CAS.events.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun manifest(data: Bundle?) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = data
    }

    private fun init(a: UnityAdapter) {
        UnityAds.initialized = false
        MetaData.committed.clear()
        a.initMain()
        idle()
    }

    private fun committed(vararg privacy: Pair<String, Any>) =
        mapOf("mediation.name" to "CAS", "mediation.version" to "2.1.2", *privacy)

    @Test
    fun initKeepsFirstGameIdAndSetsMetadata() {
        // This first init comes before any settings and fails with "Game ID Not Found".
        init(adapter)
        adapter.prepareSettings(MediationInfo("""{"GameID":"42"}"""))
        // A second prepareSettings does not replace the game ID, so 42 is kept.
        adapter.prepareSettings(MediationInfo("""{"GameID":"7"}"""))
        CAS.settings.apply { userConsent = 2; ccpaStatus = 2 }
        // U_gdpr and U_ccpa "1" in the manifest, with userConsent 2 and ccpaStatus 2, give both
        // consent entries true.
        manifest(Bundle().apply { putString("U_gdpr", "1"); putString("U_ccpa", "1") })
        init(adapter)
        assertEquals(listOf("Unity: init failed: Game ID Not Found", "Unity: initialized"), CAS.events)
        assertEquals("42", UnityAds.gameId)
        assertEquals(committed("gdpr.consent" to true, "privacy.consent" to true), MetaData.committed)

        CAS.settings.apply { userConsent = 0; ccpaStatus = 1 }
        manifest(null)
        // A demo adapter uses the demo game ID and turns test mode on.
        init(UnityAdapter().apply { isDemoAdMode = true; prepareSettings(demo) })
        assertEquals("1384702", UnityAds.gameId)
        assertTrue(UnityAds.testMode)
        // userConsent 0 commits no gdpr entry, and ccpaStatus 1 gives privacy.consent false.
        assertEquals(committed("privacy.consent" to false), MetaData.committed)
    }

    @Test
    fun bannerPicksSizeMapsFailures() {
        val agent = adapter.createAgent("banner", demo) as MediationBannerAgent
        // Sets a size, requests and drains the looper, then returns the banner view or null.
        fun load(w: Int, h: Int): BannerView? {
            agent.size = AdSize(w, h)
            agent.requestAd()
            idle()
            return agent.view as BannerView?
        }
        // A 300x40 size gives no view and, going by the expected events, no report.
        assertNull(load(300, 40))
        val first = load(400, 100)!!
        // 400x100 loads a banner 320 wide, and 728x90 below loads one 90 high.
        assertEquals(320, first.bannerSize.width)
        agent.disposeAd()
        // The destroy is posted, so the looper runs before destroyed is checked.
        idle()
        assertTrue(first.destroyed)
        val view = load(728, 90)!!
        assertEquals(90, view.bannerSize.height)
        // Every error code goes to the view's listener. The expected list holds one No Fill and
        // one code reported by name, with the message and a 120 s retry.
        for (code in BannerErrorCode.entries)
            view.listener!!.onBannerFailedToLoad(view, BannerErrorInfo("oops", code))
        assertEquals(
            listOf("loaded", "loaded", "failed to load: No Fill", "failed to load: UNKNOWN: oops (retry in 120 s)")
                .map { "Unity banner: $it" }, CAS.events
        )
    }

    @Test
    fun fullscreenCompletesOnlyOnCompletedEnd() {
        for (format in listOf("interstitial", "rewarded")) {
            val agent = adapter.createAgent(format, demo)
            agent.requestAd()
            idle()
            assertTrue(agent.isAdReady())
            agent.showAd()
            (agent as IUnityAdsShowListener).onUnityAdsShowComplete(null, SKIPPED)
        }
        // Each format logs closed twice and completed once: the show yields completed and closed,
        // while the SKIPPED end adds only closed.
        val ends = listOf("loaded", "shown", "completed", "closed", "closed")
        assertEquals(listOf("interstitial", "rewarded").flatMap { f -> ends.map { "Unity $f: $it" } }, CAS.events)
        // After the activity is finished, the next showAd is expected to throw.
        x.h.context.finish()
        assertThrows(Exception::class.java) { adapter.createAgent("rewarded", demo).showAd() }
    }
}
