/*
 * Robolectric tests for the InMobi adapter, which read its behaviour from the lines in CAS.events
 * and from the values it writes into InMobiSdk. setUp resets the activity, the host's privacy and
 * targeting settings, the recorded events, InMobiSdk.values and the next bid price, so every test
 * starts from the same state. init writes the manifest meta-data and then initialises a fresh
 * adapter. load builds a new adapter and agent for a format, gives banners a 320x50 size,
 * requests, and drains the main looper so posted callbacks have run before the asserts.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import com.cleversolutions.ads.android.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.x
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.sdk.InMobiSdk
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InMobiAdapterTest {
    /**
     * These settings give a bidding banner: the first request only bids, and 7 becomes the
     * placement ID.
     */
    private val rtb = """{"banner_rtb":7}"""

    @Before
    fun setUp() {
        x.h.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CAS.settings.apply { debugMode = false; mutedAdSounds = true; userConsent = 0; taggedAudience = 0 }
        CAS.getTargetingOptions().apply { age = 0; gender = 0; location = null }
        CAS.events.clear()
        InMobiSdk.values.clear()
        // Every fill is priced at this bid, because AdMetaInfo reads it as its default. One test
        // lowers it to reach the failed CPM fetch.
        AdMetaInfo.nextBid = 1.5
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun init(settings: String?, vararg meta: Pair<String, String>) {
        val app = RuntimeEnvironment.getApplication()
        // Replaces the app's manifest meta-data, where the adapter looks for IM_ keys; a call with
        // no pairs leaves it empty.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { for ((k, v) in meta) putString(k, v) }
        InMobiAdapter().apply { prepareSettings(info(settings)); initMain(); idle() }
    }

    /**
     * Null settings mean demo mode with an empty settings string.
     */
    private fun info(settings: String?) = MediationInfo(settings ?: "", settings == null)

    private fun load(format: String, settings: String? = null) =
        info(settings).let { InMobiAdapter().apply { prepareSettings(it) }.createAgent(format, it) }
            .apply { if (this is MediationBannerAgent) size = AdSize(320, 50); requestAd(); idle() }

    /**
     * Drops each line's "name: " prefix, so that expectations list only the events, such as
     * "loaded" or "fetched 1.5".
     */
    private fun events() = CAS.events.joinToString { it.substringAfter(": ") }

    /**
     * A banner agent's view is a FrameLayout that holds the InMobiBanner as its first child.
     */
    private fun banner(agent: Any) = ((agent as MediationBannerAgent).view as FrameLayout).getChildAt(0) as InMobiBanner

    @Test
    fun initSendsAccountConsentAndTargeting() {
        CAS.settings.apply { taggedAudience = 1; userConsent = 1 }
        CAS.getTargetingOptions().gender = 2
        // With IM_gdpr "0" in the manifest, the same userConsent 1 that gives true in initRules
        // gives false here, and IM_iab is passed through as gdpr_consent.
        init("""{"AccountID":"acc"}""", "IM_gdpr" to "0", "IM_iab" to "iab")
        assertEquals("initialized", events())
        assertEquals("acc", InMobiSdk.accountId)
        assertEquals("""{"gdpr_consent_available":false,"gdpr":"1","gdpr_consent":"iab"}""", "${InMobiSdk.consent}")
        // taggedAudience 1 adds the under-18 age group and an education level, gender 2 maps to
        // FEMALE, debugMode false gives logLevel NONE, and mutedAdSounds gives muted.
        assertEquals("{ageGroup=BELOW_18, education=HIGH_SCHOOL_OR_LESS, gender=FEMALE, logLevel=NONE, muted=true}", "${InMobiSdk.values}")
    }

    @Test
    fun initRules() {
        init("{}")
        // Non-demo settings without an AccountID make init fail.
        assertEquals("init failed: Empty account ID", events())
        // Demo: an age wins over the under-18 group.
        CAS.settings.taggedAudience = 1
        CAS.getTargetingOptions().apply { age = 30; gender = 1 }
        // userConsent values 0, 1 and 2 give no consent flag, true and false; init(null) runs in
        // demo mode and so uses the demo account ID.
        assertEquals(listOf(null, true, false),
            (0..2).map { CAS.settings.userConsent = it; init(null); InMobiSdk.consent?.get("gdpr_consent_available") })
        assertEquals("YOUR_INMOBI_ACCOUNT_ID", InMobiSdk.accountId)
        // gender 1 maps to MALE, and no education entry is added either.
        assertEquals("{age=30, gender=MALE, logLevel=NONE, muted=true}", "${InMobiSdk.values}")
    }

    @Test
    fun bannerLoadsOrBidsThenLoads() {
        CAS.settings.taggedAudience = 1
        // A plain banner carries coppa "1" for taggedAudience 1, and "0" for taggedAudience 2
        // below.
        assertEquals(mapOf("coppa" to "1"), banner(load("banner")).extras)
        CAS.settings.taggedAudience = 2
        val agent = load("banner", rtb)
        val bid = banner(agent)
        // The second request loads the bid. The Triple checks that it reuses the bid's banner,
        // placement 7 and extras.
        agent.apply { requestAd(); idle() }
        assertEquals(Triple(bid, 7L, mapOf("coppa" to "0")), Triple(banner(agent), bid.placementId, bid.extras))
        // A bid this low gives the failure "Loaded but failed to Fetch CPM" instead of a fetched
        // price.
        AdMetaInfo.nextBid = 0.0001
        load("banner", rtb)
        assertEquals("loaded, fetched 1.5, loaded, failed to load: Loaded but failed to Fetch CPM", events())
    }

    @Test
    fun fullscreenLoadsAndShows() {
        // Both formats fill and then show at once, and the rewards callback is reported as
        // completed for each.
        for (format in listOf("interstitial", "rewarded")) {
            CAS.events.clear()
            load(format).showAd()
            assertEquals("loaded, shown, completed, closed", events())
        }
        CAS.events.clear()
        // The inter_rtb key makes the first request a bid and the second a load, before the show.
        load("interstitial", """{"inter_rtb":7}""").apply { requestAd(); idle(); showAd() }
        assertEquals("fetched 1.5, loaded, shown, completed, closed", events())
    }

    @Test
    fun failedRequestsMapToMessages() {
        val b = banner(load("banner"))
        // Every status code goes to the same listener. The expected list maps them: NO_FILL to No
        // Fill, the GDPR and early-refresh codes to 5 s retries, REQUEST_TIMED_OUT to a 10 s
        // retry, REPETITIVE_LOAD to loaded, and INTERNAL_ERROR to the status message.
        for (code in InMobiAdRequestStatus.StatusCode.entries)
            b.listener!!.onAdLoadFailed(b, InMobiAdRequestStatus(code, "Internal"))
        val fail = "failed to load:"
        assertEquals("loaded, $fail No Fill, $fail Is not GDPR compliant (retry in 5 s), $fail The Ad Request cannot be done " +
            "so frequently (retry in 5 s), $fail Poor internet connection (retry in 10 s), loaded, $fail Internal", events())
    }
}
