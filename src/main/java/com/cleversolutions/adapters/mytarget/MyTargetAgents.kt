/*
 * Connects the myTarget SDK's banner, interstitial and rewarded ads to the host's agent interface.
 * Each agent's requestAd ends in requestMainThread, so the SDK object is built and loaded later,
 * in onRequestMainThread, on the main looper. The SDK's listener callbacks map one to one onto the
 * host's onAdLoaded, onAdFailedToLoad, onAdShown, onAdClicked, onAdCompleted and onAdClosed
 * reports. An agent holds at most one live SDK object: it destroys the old one before building
 * another, and again on disposeAd.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.AdSize
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.my.target.ads.InterstitialAd
import com.my.target.ads.MyTargetView
import com.my.target.ads.RewardedAd
import com.my.target.common.MyTargetVersion

/**
 * Slot IDs for 320x50, 728x90 and 300x250 banners and for adaptive sizes. A 0 here means no slot,
 * which requestAd turns into a load failure.
 */
class MyTargetBannerAgent(
    private val slot: Int,
    private val lead: Int,
    private val mrec: Int,
    private val adapt: Int,
) : MediationBannerAgent(), MyTargetView.MyTargetViewListener {

    private var bannerView: MyTargetView? = null

    /** The slot for the host's size; 0 when the settings have none or no size matches. */
    private val slotId
        get() = when (size) {
            // Matching uses AdSize equality. For example, 728x90 gives lead, an adaptive 400x60
            // matches no case and takes adapt, and a fixed 100x100 gives 0.
            AdSize(320, 50) -> slot
            AdSize(728, 90) -> lead
            AdSize(300, 250) -> mrec
            else -> if (size.isAdaptive) adapt else 0
        }

    override fun getView() = bannerView

    override fun getVersionInfo(): String = MyTargetVersion.VERSION

    override fun requestAd() {
        // The slot is checked before super.requestAd, so a size without a slot fails at once,
        // without the base request step and without touching the main thread; the message names
        // the size, as in "No slot ID for 300x250".
        if (slotId == 0) return onAdFailedToLoad("No slot ID for ${size.width}x${size.height}")
        super.requestAd()
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Each request builds a new view, since the slot and size may have changed.
        bannerView?.destroy()
        val banner = MyTargetView(findActivity())
        bannerView = banner
        // slotId is computed again here from the size current at the time the posted work runs.
        banner.setSlotId(slotId)
        // The view asks for exactly the host's size, so an adaptive 400x60 loads a 400x60 view
        // from the adaptive slot.
        banner.setAdSize(MyTargetView.AdSize(size.width, size.height))
        banner.setListener(this)
        banner.load()
    }

    override fun onLoad(view: MyTargetView) = onAdLoaded()

    override fun onNoAd(reason: String, view: MyTargetView) = onAdFailedToLoad(reason)

    override fun onClick(view: MyTargetView) = onAdClicked()

    override fun disposeAd() {
        super.disposeAd()
        // view is getView(), the current bannerView, read before the field is cleared; its destroy
        // is posted to the main thread, while getView returns null at once.
        destroyMainThread(view)
        bannerView = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only a MyTargetView is destroyed here; any other target gets just the base handling.
        if (target is MyTargetView) target.destroy()
    }
}

/**
 * Holds one InterstitialAd per request. ad is publicly readable so callers such as the tests can
 * reach the SDK object, but only this class replaces it.
 */
class MyTargetInterstitialAgent(private val slot: Int) : MediationAgent(),
    InterstitialAd.InterstitialAdListener {

    var ad: InterstitialAd? = null
        private set

    override fun getVersionInfo(): String = MyTargetVersion.VERSION

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        // The previous ad is destroyed before a new one replaces it, so repeated requests leave
        // one live ad.
        ad?.destroy()
        val ad = InterstitialAd(slot, findActivity())
        this.ad = ad
        ad.setListener(this)
        ad.load()
    }

    override fun showAd() {
        // This needs a completed request, because before one ad is null and the !! throws.
        ad!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        ad?.destroy()
        ad = null
    }

    override fun onLoad(ad: InterstitialAd) = onAdLoaded()

    override fun onNoAd(reason: String, ad: InterstitialAd) = onAdFailedToLoad(reason)

    override fun onDisplay(ad: InterstitialAd) = onAdShown()

    override fun onClick(ad: InterstitialAd) = onAdClicked()

    override fun onDismiss(ad: InterstitialAd) = onAdClosed()
}

/**
 * Follows the same lifecycle as the interstitial agent, with one addition: onReward reports
 * completion, which the tests expect before closed.
 */
class MyTargetRewardedAgent(private val slot: Int) : MediationAgent(),
    RewardedAd.RewardedAdListener {

    var ad: RewardedAd? = null
        private set

    override fun getVersionInfo(): String = MyTargetVersion.VERSION

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        ad?.destroy()
        val ad = RewardedAd(slot, findActivity())
        this.ad = ad
        ad.setListener(this)
        ad.load()
    }

    override fun showAd() {
        ad!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        ad?.destroy()
        ad = null
    }

    override fun onLoad(ad: RewardedAd) = onAdLoaded()

    override fun onNoAd(reason: String, ad: RewardedAd) = onAdFailedToLoad(reason)

    override fun onDisplay(ad: RewardedAd) = onAdShown()

    override fun onClick(ad: RewardedAd) = onAdClicked()

    override fun onReward(ad: RewardedAd) = onAdCompleted()

    override fun onDismiss(ad: RewardedAd) = onAdClosed()
}
