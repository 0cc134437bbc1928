/*
 * Robolectric tests for the myTarget adapter and its agents, checked through the privacy flags the
 * adapter writes into MyTargetPrivacy and the lines in CAS.events. One adapter and one settings
 * object serve every test, and setUp clears the flags and events and gives the host an activity.
 * The helpers create agents from the shared settings and drain the main looper after requestAd,
 * because agents build and load their SDK objects there.
 */
package com.cleversolutions.adapters.mytarget

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.android.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.x
import com.my.target.ads.MyTargetView
import com.my.target.common.MyTargetPrivacy
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyTargetAdapterTest {
    private val adapter = MyTargetAdapter()
    /**
     * The tests expect 728x90 to use 2 and adaptive sizes to use 4. There is no mrec key, so
     * 300x250 has no slot.
     */
    private val info = MediationInfo(
        """{"banner_SlotID":1,"banner_LeadID":2,"banner_AdaptID":4,"inter_SlotID":5,"reward_SlotID":6}"""
    )

    @Before
    fun setUp() {
        x.h.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MyTargetPrivacy.apply { ccpa = null; gdpr = null; ageRestricted = null }
        CAS.events.clear()
    }

    /**
     * Returns ccpa, gdpr and ageRestricted, in that order, as the adapter set them.
     */
    private fun init(ccpa: Int, consent: Int, tagged: Int): List<Boolean?> {
        CAS.settings.apply { ccpaStatus = ccpa; userConsent = consent; taggedAudience = tagged }
        adapter.initMain()
        return MyTargetPrivacy.let { listOf(it.ccpa, it.gdpr, it.ageRestricted) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun assertEvents(format: String, vararg lines: String) =
        assertEquals(lines.map { "myTarget $format: $it" }, CAS.events)

    private fun load(format: String) =
        adapter.createAgent(format, info).also { it.requestAd(); idle() }

    private fun banner(size: AdSize) = (adapter.createAgent("banner", info) as MediationBannerAgent)
        .also { it.size = size; it.requestAd(); idle() }

    @Test
    fun initMapsPrivacy() {
        // With all three settings at 0, every flag stays unset.
        assertEquals(listOf(null, null, null), init(0, 0, 0))
        // ccpaStatus 2, userConsent 2 and taggedAudience 1 give true, false and true.
        assertEquals(listOf(true, false, true), init(2, 2, 1))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .metaData = Bundle().apply { putString("MT_ccpa", "0"); putString("MT_gdpr", "1") }
        // With MT_gdpr "1" in the manifest, userConsent 2 now gives gdpr true instead of false,
        // and taggedAudience 2 gives ageRestricted false.
        assertEquals(listOf(true, true, false), init(1, 2, 2))
        // Every initMain call reports initialized, three times here.
        assertEquals(List(3) { "myTarget: initialized" }, CAS.events)
        assertEquals("5.12.1", adapter.getVersionAndVerify())
    }

    @Test
    fun bannerLoadsTheSlotForItsSize() {
        val agent = banner(AdSize(728, 90))
        val view = agent.view as MyTargetView
        assertEquals(2, view.slotId)
        assertEquals(4, (banner(AdSize(400, 60, true)).view as MyTargetView).slotId)
        // The click goes through the listener that the agent set on the view.
        view.listener!!.onClick(view)
        agent.disposeAd()
        // disposeAd posts the destroy, so the looper must run before destroyed turns true.
        idle()
        assertTrue(view.destroyed)
        // Disposal itself adds no event.
        assertEvents("banner", "loaded", "loaded", "clicked")
    }

    @Test
    fun bannerWithoutSlotFails() {
        // 300x250 fails because info has no mrec slot, and 100x100 is neither a known size nor
        // adaptive.
        banner(AdSize(300, 250))
        banner(AdSize(100, 100))
        val view = banner(AdSize(320, 50)).view as MyTargetView
        // An SDK no-fill reason is passed through as the failure message.
        view.listener!!.onNoAd("No ad", view)
        val no = "failed to load: No"
        assertEvents("banner", "$no slot ID for 300x250", "$no slot ID for 100x100", "loaded", "$no ad")
    }

    @Test
    fun interstitialShowsAndCloses() {
        val agent = load("interstitial") as MyTargetInterstitialAgent
        agent.showAd()
        val ad = agent.ad!!
        ad.listener!!.onClick(ad)
        agent.disposeAd()
        assertTrue(ad.destroyed)
        // Shown and closed both come from showAd, so the click sent afterwards is recorded last.
        assertEvents("interstitial", "loaded", "shown", "closed", "clicked")
    }

    @Test
    fun rewardedCompletesBeforeClosing() {
        load("rewarded").showAd()
        // The reward callback is expected before the dismissal.
        assertEvents("rewarded", "loaded", "shown", "completed", "closed")
    }
}
