/*
 * Connects the InMobi SDK to a mediation framework: it reads the account and placement settings,
 * initializes the SDK on the main thread, and creates agents that load and show banner,
 * interstitial and rewarded ads. Each agent owns one InMobi ad object and a listener that turns
 * InMobi callbacks into agent events. Load failures from either listener go through the adapter's
 * handleRequestStatus. In bidding (RTB) mode a request takes two steps: a preload fetches a bid
 * and sets the agent's fetched flag, and the next request loads that same object. Without RTB a
 * plain load is made. The RTB flags set by prepareSettings decide which placement key and mode
 * each factory method uses.
 */
package com.cleversolutions.adapters.inmobi

import android.widget.FrameLayout
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.x
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import org.json.JSONObject

/**
 * The adapter implements () -> Unit so that it can be passed to CASHandler.main as the task whose
 * invoke runs initSdk.
 */
class InMobiAdapter : MediationAdapter("InMobi"), SdkInitializationListener, () -> Unit {

    /**
     * Forwards banner callbacks to its agent; the fetch callbacks act only in RTB mode, where a
     * fetch is the bid step that comes before the load.
     */
    private class BannerListener(
        private val agent: BannerAgent,
        private val adapter: InMobiAdapter
    ) : BannerAdEventListener() {
        override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(
            inMobiBanner: InMobiBanner,
            requestStatus: InMobiAdRequestStatus
        ) {
            adapter.handleRequestStatus(agent, requestStatus)
        }

        override fun onAdClicked(inMobiBanner: InMobiBanner, map: Map<Any?, Any?>) {
            agent.onAdClicked()
        }

        override fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
            if (agent.rtbMode) {
                val ecpm = adMetaInfo.bid
                // A bid must exceed 0.0001 to count: a bid of 0.0 or 0.00005 fails the request,
                // while 1.2 marks the banner fetched and reports 1.2, so the next request loads
                // this banner instead of building a new one.
                if (ecpm > 0.0001) {
                    agent.fetched = true
                    agent.onAdFetched(ecpm)
                } else
                    agent.onAdFailedToLoad("Loaded but failed to Fetch CPM")
            }
        }

        override fun onAdFetchFailed(
            inMobiBanner: InMobiBanner,
            requestStatus: InMobiAdRequestStatus
        ) {
            if (agent.rtbMode) {
                // Clearing fetched makes the next request build a fresh banner and preload again.
                agent.fetched = false
                adapter.handleRequestStatus(agent, requestStatus)
            }
        }
    }

    /**
     * Serves both interstitial and rewarded agents, since both are FullscreenAgent instances.
     */
    private class InterstitialListener(
        private val agent: FullscreenAgent,
        private val adapter: InMobiAdapter
    ) : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(
            inMobiInterstitial: InMobiInterstitial,
            adMetaInfo: AdMetaInfo
        ) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(
            inMobiInterstitial: InMobiInterstitial,
            requestStatus: InMobiAdRequestStatus
        ) {
            // Unlike the banner listener, every load failure here clears fetched, so the next
            // request creates a new interstitial.
            agent.fetched = false
            adapter.handleRequestStatus(agent, requestStatus)
        }

        override fun onAdFetchSuccessful(
            inMobiInterstitial: InMobiInterstitial,
            adMetaInfo: AdMetaInfo
        ) {
            if (agent.rtbMode) {
                val ecpm = adMetaInfo.bid
                if (ecpm > 0.0001) {
                    agent.fetched = true
                    agent.onAdFetched(ecpm)
                } else
                    agent.onAdFailedToLoad("Loaded but failed to Fetch CPM")
            }
        }

        override fun onAdFetchFailed(
            inMobiInterstitial: InMobiInterstitial,
            requestStatus: InMobiAdRequestStatus
        ) {
            if (agent.rtbMode) {
                agent.fetched = false
                adapter.handleRequestStatus(agent, requestStatus)
            }
        }


        override fun onAdDisplayed(
            inMobiInterstitial: InMobiInterstitial,
            adMetaInfo: AdMetaInfo
        ) {
            agent.onAdShown()
        }

        override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
            // This callback carries no status, so a fixed "Internal" message with code -1 is
            // reported.
            agent.showFailed("Internal", -1)
        }

        override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
            // Clearing fetched makes the next request build a new interstitial instead of reusing
            // the one just shown.
            agent.fetched = false
            agent.onAdClosed()
        }


        override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any?, Any?>) {
            agent.onAdClicked()
        }

        override fun onRewardsUnlocked(
            inMobiInterstitial: InMobiInterstitial,
            rewards: Map<Any?, Any?>
        ) {
            // Unlocked rewards are reported as completion of the ad.
            agent.onAdCompleted()
        }
    }

    /**
     * Holds one InMobiBanner wrapped in a FrameLayout container that getView returns; both are
     * replaced on each request unless a fetched bid is waiting to be loaded.
     */
    private class BannerAgent(private val placementId: Long, adapter: InMobiAdapter, rtb: Boolean) :
        MediationBannerAgent() {

        private var container: FrameLayout? = null
        private var banner: InMobiBanner? = null
        private val listener = BannerListener(this, adapter)
        /**
         * True only between a successful RTB bid fetch, set by BannerListener, and the request
         * that loads it.
         */
        var fetched = false

        init {
            rtbMode = rtb
        }

        override fun getVersionInfo(): String {
            return InMobiSdk.getVersion()
        }

        override fun getView(): FrameLayout? {
            return container
        }

        override fun disposeAd() {
            super.disposeAd()
            // The banner goes to destroyMainThread, which reaches onDestroyMainThread below; the
            // references are cleared right away so later calls see no ad.
            destroyMainThread(banner)
            container = null
            banner = null
            fetched = false
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is InMobiBanner) target.destroy()
        }

        /**
         * An expired bid must not be loaded, so the next request starts over with a new banner.
         */
        override fun onExpiring() {
            super.onExpiring()
            fetched = false
        }

        override fun onRequestMainThread() {
            try {
                val loadActivity = findActivity()
                val banner: InMobiBanner
                if (!fetched) {
                    try {
                        // Errors while destroying the old banner are only logged, so they cannot
                        // stop the new request.
                        this.banner?.destroy()
                    } catch (e: Throwable) {
                        warning("Destroy error: $e")
                    }
                    banner =
                        InMobiBanner(loadActivity, placementId)
                    this.banner = banner
                    // With auto refresh off, the banner gets a new ad only when this agent
                    // requests one.
                    banner.setEnableAutoRefresh(false)
                    banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
                    banner.setListener(listener)
                    // The size comes from the agent's size in pixels for the banner's context, and
                    // the container copies the same params so both views have equal dimensions.
                    val params = FrameLayout.LayoutParams(
                        size.widthPixels(banner.context),
                        size.heightPixels(banner.context)
                    )
                    banner.layoutParams = params
                    val loader = FrameLayout(loadActivity.applicationContext)
                    loader.layoutParams = FrameLayout.LayoutParams(params)
                    loader.addView(banner)
                    container = loader
                } else {
                    // A fetched bid is loaded into the existing banner
                    banner = this.banner!!
                }

                // A taggedAudience of 0 sends no extras; 1 sends coppa "1"; any other nonzero
                // value, such as 2, sends "0".
                if (adSettings.taggedAudience != 0) {
                    banner.setExtras(HashMap<String, String>().also { map ->
                        map["coppa"] = if (adSettings.taggedAudience == 1) "1" else "0"
                    })
                }

                // In RTB mode the first request (fetched false) preloads to get a bid; the next
                // request (fetched true) loads that preloaded ad and clears the flag first, so a
                // later request starts over.
                if (rtbMode) {
                    if (fetched) {
                        fetched = false
                        banner.preloadManager.load()
                    } else
                        banner.preloadManager.preload()
                } else {
                    banner.load(loadActivity)
                }
            } catch (e: Throwable) {
                // Any exception resets the agent so a half-built banner is not reused, then is
                // rethrown to the caller.
                banner = null
                container = null
                fetched = false
                throw e
            }
        }

        override fun requestAd() {
            if (!validateSize())
                return
            // A banner that is already ready is reported loaded again instead of being requested
            // anew.
            if (isAdReady()) {
                onAdLoaded()
                return
            }
            super.requestAd()
            requestMainThread()
        }
    }

    /**
     * Used for both interstitial and rewarded placements; the InMobiInterstitial is created with
     * the listener at request time.
     */
    private class FullscreenAgent(
        private val placementId: Long,
        adapter: InMobiAdapter,
        rtb: Boolean
    ) : MediationAgent() {
        private var ad: InMobiInterstitial? = null
        private val listener = InterstitialListener(this, adapter)
        var fetched = false

        init {
            rtbMode = rtb
        }

        override fun getVersionInfo(): String {
            return InMobiSdk.getVersion()
        }

        /**
         * Cached needs the base state and an ad object; isAdReady also needs
         * checkAdReadyMainThread, while isAdReadyMainThread answers from the interstitial's
         * isReady, and false when there is no ad.
         */
        override fun isAdCached(): Boolean {
            return super.isAdCached() && ad != null
        }

        override fun isAdReady(): Boolean {
            return super.isAdReady() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return ad?.isReady ?: false
        }

        override fun disposeAd() {
            super.disposeAd()
            ad = null
        }

        /**
         * Dropping the ad and the fetched flag keeps a stale bid from being loaded; the next
         * request creates a new interstitial.
         */
        override fun onExpiring() {
            super.onExpiring()
            fetched = false
            ad = null
        }

        override fun onRequestMainThread() {
            // A fetched bid was preloaded into this.ad, so that object is reused for the load step.
            val ad = this.ad?.takeIf { fetched } ?: InMobiInterstitial(findActivity(), placementId, listener)
            this.ad = ad

            if (adSettings.taggedAudience != 0) {
                ad.setExtras(HashMap<String, String>().also { map ->
                    map["coppa"] = if (adSettings.taggedAudience == 1) "1" else "0"
                })
            }

            // Same two-step order as the banner: preload for a bid first, then load the fetched
            // object on the next request.
            if (rtbMode) {
                if (fetched) {
                    fetched = false
                    ad.preloadManager.load()
                } else
                    ad.preloadManager.preload()
            } else {
                ad.load()
            }
        }

        override fun requestAd() {
            // Unlike the banner agent, there is no ready check here; every request goes straight
            // to the main thread.
            requestMainThread()
        }

        override fun showAd() {
            ad!!.show()
        }
    }


    /**
     * Set only in prepareSettings and never cleared; each one picks the placement key and the mode
     * for its ad type.
     */
    private var bannerRtb = false
    private var interRtb = false
    private var rewardRtb = false

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        // Only an empty account ID is filled in, so the first non-empty value read is kept.
        if (appID.isEmpty()) {
            appID = info.getString("AccountID", "YOUR_INMOBI_ACCOUNT_ID", "")
        }
        // The mere presence of the key turns RTB on, and once on it stays on.
        if (!bannerRtb && info.settings.contains("banner_rtb")) bannerRtb = true
        if (!interRtb && info.settings.contains("inter_rtb")) interRtb = true
        if (!rewardRtb && info.settings.contains("reward_rtb")) rewardRtb = true
    }

    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "Empty account ID")
            return // Missing AccountID
        }
        // Debug and mute settings are applied before the SDK starts.
        onDebugModeChanged(settings.debugMode)
        onMuteAdSoundsChanged(settings.mutedAdSounds)
        CASHandler.main(0L, this)
    }

    override fun invoke() {
        initSdk()
    }

    private fun initSdk() {
        val context = x.h.getContextOrNull() ?: run {
            onInitialized(false, "Context is null")
            return
        }
        // A nonzero age is set exactly; age 0 with taggedAudience 1 sets the under-18 group and
        // education instead; gender 1 is male, 2 is female, other values set nothing; location is
        // set only when present.
        CAS.getTargetingOptions().apply {
            if (age != 0) {
                InMobiSdk.setAge(age)
            } else if (settings.taggedAudience == 1) {
                InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
                InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
            }
            if (gender == 1) {
                InMobiSdk.setGender(InMobiSdk.Gender.MALE)
            } else if (gender == 2) {
                InMobiSdk.setGender(InMobiSdk.Gender.FEMALE)
            }
            location?.let {
                InMobiSdk.setLocation(it)
            }
        }

        // The result arrives in onInitializationComplete, since this adapter is the listener.
        InMobiSdk.init(context, appID, buildGdprData(), this)
    }

    /**
     * IM_gdpr metadata takes priority: "1" gives consent, any other value denies it. Without it,
     * userConsent 0 returns null, 1 gives consent and any other value denies it; userConsent 2,
     * for example, yields {"gdpr_consent_available":false,"gdpr":"1"}. IM_iab is added as
     * gdpr_consent when present.
     */
    private fun buildGdprData(): JSONObject? {
        val userGdpr = getMetaData("IM_gdpr")
        val gdpr = if (userGdpr != null)
            userGdpr == "1"
        else
            when (settings.userConsent) {
                0 -> return null
                1 -> true
                else -> false
            }

        val jsonObject = JSONObject()
        jsonObject.put("gdpr_consent_available", gdpr)
        jsonObject.put("gdpr", "1")
        getMetaData("IM_iab")?.let {
            jsonObject.put("gdpr_consent", it)
        }
        return jsonObject
    }

    /**
     * Maps an InMobi status to an agent result; REPETITIVE_LOAD counts as loaded, some failures
     * pass an extra 5 or 10 to onAdFailedToLoad, and a null status falls to the last branch with a
     * null message.
     */
    fun handleRequestStatus(agent: MediationAgent, status: InMobiAdRequestStatus?) {
        when (status?.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL ->
                agent.onAdFailedToLoad("No Fill")
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED ->
                agent.onAdFailedToLoad("Is not GDPR compliant", 5f)
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST ->
                agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 5f)
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT ->
                agent.onAdFailedToLoad("Poor internet connection", 10f)
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD -> {
                // Ad Already loaded
                agent.onAdLoaded()
            }
            else -> {
                agent.onAdFailedToLoad(status?.message)
            }
        }
    }

    override fun onDebugModeChanged(isDebugEnabled: Boolean) {
        InMobiSdk.setLogLevel(if(isDebugEnabled) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }

    override fun onMuteAdSoundsChanged(mute: Boolean) {
        InMobiSdk.setApplicationMuted(mute)
    }


    /**
     * A null error means success; otherwise the error's message, or an empty string, is reported
     * with the failure.
     */
    override fun onInitializationComplete(error: Error?) {
        if (error == null)
            onInitialized(true, "")
        else
            onInitialized(false, error.localizedMessage ?: "")
    }

    override fun getRequiredVersion(): String = "9.1.6"

    override fun getVersionAndVerify(): String = InMobiSdk.getVersion()

    /**
     * The RTB flag picks the key: with interRtb true the placement ID is read from "inter_rtb",
     * otherwise from "inter_PlacementID"; the rewarded and banner factories follow the same
     * pattern.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return FullscreenAgent(
            info.getLong(if (interRtb) "inter_rtb" else "inter_PlacementID", 1576410358991L, null),
            this,
            interRtb
        )
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return FullscreenAgent(
            info.getLong(if (rewardRtb) "reward_rtb" else "reward_PlacementID", 1577998275231L, null),
            this,
            rewardRtb
        )
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return BannerAgent(
            info.getLong(if (bannerRtb) "banner_rtb" else "banner_PlacementID", 1577468841783L, null),
            this,
            bannerRtb
        )
    }
}
