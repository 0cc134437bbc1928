/*
 * Connects the Unity Ads SDK to the mediation framework. prepareSettings records the game ID, and
 * initMain checks it and platform support. initMain then passes the adapter itself, as a function,
 * to CASHandler.main. When it runs, initializeUnityAds registers the mediator, starts the SDK and
 * commits privacy metadata, and the SDK's listener callbacks report the result through
 * onInitialized. Banners load a BannerView on the main thread at a chosen supported size.
 * Interstitial and rewarded ads share one fullscreen agent that loads and shows by placement ID.
 */
package com.cleversolutions.adapters.unity

import android.graphics.Point
import androidx.annotation.MainThread
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.SdkProperties

/**
 * Implementing () -> Unit lets initMain hand this adapter straight to CASHandler.main, and invoke
 * then runs initializeUnityAds.
 */
class UnityAdapter : MediationAdapter("Unity"), IUnityAdsInitializationListener,
    () -> Unit {

    override fun getRequiredVersion(): String = "3.7.0"

    override fun getVersionAndVerify(): String = SdkProperties.getVersionName()

    override fun onDebugModeChanged(value: Boolean) {
        UnityAds.setDebugMode(value)
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        // appID is filled only while it is still empty, so the first game ID found is kept for all
        // later placements.
        if (appID.isEmpty()) appID = info.getString("GameID", "1384702", "")
    }

    @MainThread
    fun initializeUnityAds() {
        // Returns early once the SDK reports that it is initialized, so the mediator and privacy
        // metadata are not written again.
        if (UnityAds.isInitialized()) return
        val context = contextService.application
        log("Initialize Unity Ads")

        onDebugModeChanged(settings.debugMode)

        // ----- Set Mediator -----
        val mediationMetaData = MediationMetaData(context)
        // The mediator name and version are committed before UnityAds.initialize is called.
        mediationMetaData.setName("CAS")
        mediationMetaData.setVersion(CAS.getSDKVersion())
        mediationMetaData.commit()

        // isDemoAdMode is passed as the test flag and this adapter as the listener. Initialization
        // therefore ends in onInitializationComplete or onInitializationFailed, not inside
        // initMain.
        UnityAds.initialize(
            context,
            appID,
            isDemoAdMode,
            true,
            this
        )

        // ----- Set MetaData -----
        val metaData = MetaData(context)
        var value = getMetaData("U_gdpr")
        // Metadata "1" grants GDPR consent and any other metadata value denies it. From settings,
        // 1 grants consent, other non-zero values deny it, and 0 sets nothing.
        if (value != null) metaData.set("gdpr.consent", value == "1")
        else {
            val consent = settings.userConsent
            if (consent != 0)
                metaData.set("gdpr.consent", consent == 1)
        }
        value = getMetaData("U_ccpa")
        // Consent here is true unless the value is "0". From settings, 2 (opt-in) grants, 1 (opt-out)
        // denies, and 0 sets nothing.
        if (value != null) metaData.set("privacy.consent", value != "0")
        else {
            val ccpa = settings.ccpaStatus
            if (ccpa != 0)
                metaData.set("privacy.consent", ccpa == 2)
        }
        metaData.commit()
    }

    override fun initMain() {
        when {
            // Both failure cases report at once. Only a valid game ID on a supported platform goes
            // on to initializeUnityAds through CASHandler.main.
            appID.isEmpty() -> onInitialized(false, "Game ID Not Found")
            !UnityAds.isSupported() -> onInitialized(false, "Not supported for API")
            else -> CASHandler.main(0L, this)
        }
    }

    override fun invoke() = initializeUnityAds()

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return UnityBannerAgent(info.getString("banner_PlacementID", "banner", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("inter_PlacementID", "video", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("reward_PlacementID", "rewardedVideo", null))
    }


    override fun onInitializationComplete() = onInitialized(true, "")

    override fun onInitializationFailed(
        error: UnityAds.UnityAdsInitializationError?,
        message: String?,
    ) = onInitialized(false, message ?: "Unknown")

    private class UnityBannerAgent(private val placement: String)
        : MediationBannerAgent(), BannerView.IListener {

        private var bannerView: BannerView? = null

        override fun getView() = bannerView

        override fun requestAd() {
            // && binds tighter than ||. So the request goes ahead if the size loaded before still
            // matches with a valid index, or if findClosestSize returns a non-negative index for
            // 320x50 or 728x90. Otherwise the method does nothing.
            if (loadedSize == size && loadedSizeIndex >= 0 ||
                findClosestSize(arrayOf(Point(320, 50), Point(728, 90))) >= 0
            ) {
                // A banner that is already ready is reported as loaded instead of being requested
                // again.
                if (isAdReady()) onAdLoaded()
                else {
                    requestMainThread()
                    super.requestAd()
                }
            }
        }

        override fun onRequestMainThread() {
            // An existing view is reused. A new one is built with loadedSize, which must be
            // non-null here or the !! throws.
            val banner = view ?: BannerView(findActivity(), placement,
                UnityBannerSize(loadedSize!!.width, loadedSize!!.height)
            ).also { bannerView = it }
            banner.listener = this
            banner.load()
        }

        override fun onBannerLoaded(view: BannerView?) = onAdLoaded()

        override fun onBannerClick(view: BannerView?) = onAdClicked()

        // A null info reports "Unknown error" and NO_FILL reports "No Fill", neither with an extra
        // argument. Every other code sends its name and message together with 120f.
        override fun onBannerFailedToLoad(view: BannerView?, info: BannerErrorInfo?) {
            if (info == null) onAdFailedToLoad("Unknown error")
            else if (info.errorCode == BannerErrorCode.NO_FILL)
                onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(info.errorCode.name + ": " + info.errorMessage, 120f)
        }

        // The view is handed to destroyMainThread before the field is cleared, because view reads
        // bannerView and would return null afterwards.
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            bannerView = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is BannerView) target.destroy()
        }

        override fun getVersionInfo(): String = SdkProperties.getVersionName()

        override fun onBannerLeftApplication(view: BannerView?) {}
    }

    private class UnityFullscreenAgent(private val placementId: String) : MediationAgent(), IUnityAdsLoadListener,
        IUnityAdsShowListener {

        override fun getVersionInfo(): String = SdkProperties.getVersionName()

        /**
         * Ready only when the base state agrees and the SDK's isReady check, made through
         * checkAdReadyMainThread, also passes for this placement.
         */
        override fun isAdReady() = super.isAdReady() && checkAdReadyMainThread()

        override fun isAdReadyMainThread() = UnityAds.isReady(placementId)

        override fun requestAd() = requestMainThread()

        override fun onRequestMainThread() {
            // If the SDK already holds an ad for the placement, no new load is started.
            if (isAdReadyMainThread()) onAdLoaded()
            else UnityAds.load(placementId, this)
        }

        override fun onUnityAdsAdLoaded(placement: String?) = onAdLoaded()

        override fun onUnityAdsFailedToLoad(
            placement: String?,
            error: UnityAds.UnityAdsLoadError?,
            message: String?,
        ) {
            if (error == UnityAds.UnityAdsLoadError.NO_FILL) onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(message)
        }

        override fun showAd() {
            val activity = findActivity()
            // Throws instead of showing on a finishing activity, leaving the caller to handle the
            // exception.
            if (activity.isFinishing) throw Exception("Target activity is finishing")
            UnityAds.show(activity, placementId, this)
        }

        override fun onUnityAdsShowFailure(
            placement: String?,
            error: UnityAds.UnityAdsShowError?,
            message: String?,
        ) = showFailed(message ?: "Unknown", 0)

        override fun onUnityAdsShowStart(placement: String?) = onAdShown()

        override fun onUnityAdsShowClick(placement: String?) = onAdClicked()

        override fun onUnityAdsShowComplete(
            placement: String?,
            state: UnityAds.UnityAdsShowCompletionState?,
        ) {
            // onAdCompleted fires only for the COMPLETED state, so a SKIPPED show gives no
            // completion. onAdClosed fires for every completion callback.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) onAdCompleted()
            onAdClosed()
        }
    }
}
