// Stand-in for the myTarget SDK: banner view, interstitial and rewarded ads. Every load fills.
package com.my.target.ads

import android.content.Context
import android.view.View

class MyTargetView(context: Context) : View(context) {
    class AdSize(val width: Int, val height: Int)

    interface MyTargetViewListener {
        fun onLoad(view: MyTargetView)
        fun onNoAd(reason: String, view: MyTargetView)
        fun onClick(view: MyTargetView)
    }

    @JvmField var slotId = 0
    @JvmField var adSize: AdSize? = null
    @JvmField var listener: MyTargetViewListener? = null
    var destroyed = false

    fun setSlotId(id: Int) {
        slotId = id
    }

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun setListener(l: MyTargetViewListener) {
        listener = l
    }

    /**
     * Calls onLoad at once on every load; the real view loads over the network and can call onNoAd
     * instead.
     */
    fun load() = listener?.onLoad(this)

    fun destroy() {
        destroyed = true
    }
}

class InterstitialAd(val slotId: Int, val context: Context) {
    interface InterstitialAdListener {
        fun onLoad(ad: InterstitialAd)
        fun onNoAd(reason: String, ad: InterstitialAd)
        fun onDisplay(ad: InterstitialAd)
        fun onClick(ad: InterstitialAd)
        fun onDismiss(ad: InterstitialAd)
    }

    @JvmField var listener: InterstitialAdListener? = null
    var destroyed = false

    fun setListener(l: InterstitialAdListener) {
        listener = l
    }

    fun load() = listener?.onLoad(this)

    /**
     * Reports display and dismissal back to back; the real ad calls onDismiss only when the user
     * closes it.
     */
    fun show() = listener?.run {
        onDisplay(this@InterstitialAd)
        onDismiss(this@InterstitialAd)
    }

    fun destroy() {
        destroyed = true
    }
}

class RewardedAd(val slotId: Int, val context: Context) {
    interface RewardedAdListener {
        fun onLoad(ad: RewardedAd)
        fun onNoAd(reason: String, ad: RewardedAd)
        fun onDisplay(ad: RewardedAd)
        fun onClick(ad: RewardedAd)
        fun onReward(ad: RewardedAd)
        fun onDismiss(ad: RewardedAd)
    }

    @JvmField var listener: RewardedAdListener? = null
    var destroyed = false

    fun setListener(l: RewardedAdListener) {
        listener = l
    }

    fun load() = listener?.onLoad(this)

    fun show() = listener?.run {
        onDisplay(this@RewardedAd)
        // Grants the reward on every show, while the real ad rewards only when the user earns it.
        onReward(this@RewardedAd)
        onDismiss(this@RewardedAd)
    }

    fun destroy() {
        destroyed = true
    }
}
