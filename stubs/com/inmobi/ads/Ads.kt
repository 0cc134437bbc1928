// Stand-in for the InMobi SDK: ads that fill every load and play every show.
package com.inmobi.ads

import android.content.Context
import android.view.View
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener

/** What a fill is worth; [nextBid] is the price of the next one. */
class AdMetaInfo(val bid: Double = nextBid) {
    companion object {
        var nextBid = 1.5
    }
}

class InMobiAdRequestStatus(val statusCode: StatusCode, val message: String) {
    enum class StatusCode {
        NO_FILL, GDPR_COMPLIANCE_ENFORCED, EARLY_REFRESH_REQUEST, REQUEST_TIMED_OUT, REPETITIVE_LOAD, INTERNAL_ERROR
    }
}

/** Preload reports a bid; load then reports the preloaded ad as loaded, and fails when nothing was preloaded. */
class PreloadManager(private val onPreload: () -> Unit, private val onLoad: () -> Unit, private val onFail: (InMobiAdRequestStatus) -> Unit) {
    private var preloaded = false
    fun preload() { preloaded = true; onPreload() }
    fun load() = if (preloaded) onLoad() else onFail(InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR, "Nothing preloaded"))
}

class InMobiBanner(context: Context, val placementId: Long) : View(context) {
    enum class AnimationType { ANIMATION_OFF }

    @JvmField var listener: BannerAdEventListener? = null
    @JvmField var extras: Map<String, String>? = null
    @JvmField var autoRefresh = true
    @JvmField var animationType: AnimationType? = null
    val preloadManager = PreloadManager({ listener?.onAdFetchSuccessful(this, AdMetaInfo()) }, { load(context) },
        { listener?.onAdLoadFailed(this, it) })

    fun setListener(listener: BannerAdEventListener) { this.listener = listener }
    fun setExtras(extras: Map<String, String>) { this.extras = extras }
    fun setEnableAutoRefresh(enabled: Boolean) { autoRefresh = enabled }
    fun setAnimationType(type: AnimationType) { animationType = type }
    /**
     * Here every load succeeds at once and synchronously, unlike the InMobi SDK, which requests
     * the ad over the network and may report failure.
     */
    fun load(context: Context) { listener?.onAdLoadSucceeded(this, AdMetaInfo()) }

    /** A destroyed banner reports nothing more. */
    fun destroy() { listener = null }
}

class InMobiInterstitial(context: Context, val placementId: Long, val listener: InterstitialAdEventListener) {
    @JvmField var extras: Map<String, String>? = null
    var isReady = false
        private set
    val preloadManager = PreloadManager({ listener.onAdFetchSuccessful(this, AdMetaInfo()) }, { load() },
        { listener.onAdLoadFailed(this, it) })

    fun setExtras(extras: Map<String, String>) { this.extras = extras }

    fun load() {
        isReady = true
        listener.onAdLoadSucceeded(this, AdMetaInfo())
    }

    /**
     * Here show reports display, reward and dismissal in one call, whereas the InMobi SDK reports
     * dismissal only when the user closes the ad.
     */
    fun show() {
        isReady = false
        listener.onAdDisplayed(this, AdMetaInfo())
        listener.onRewardsUnlocked(this, HashMap())
        listener.onAdDismissed(this)
    }
}
