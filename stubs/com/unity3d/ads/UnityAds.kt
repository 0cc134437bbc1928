// Stand-in for the Unity Ads SDK: fills every load and plays every show to completion.
package com.unity3d.ads

import android.app.Activity
import android.content.Context

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placement: String?)
    fun onUnityAdsFailedToLoad(placement: String?, error: UnityAds.UnityAdsLoadError?, message: String?)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(placement: String?, error: UnityAds.UnityAdsShowError?, message: String?)
    fun onUnityAdsShowStart(placement: String?)
    fun onUnityAdsShowClick(placement: String?)
    fun onUnityAdsShowComplete(placement: String?, state: UnityAds.UnityAdsShowCompletionState?)
}

object UnityAds {
    enum class UnityAdsInitializationError
    enum class UnityAdsLoadError { NO_FILL }
    enum class UnityAdsShowError
    enum class UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    var debug = false
    /** Kept for the whole JVM, as the SDK keeps it for the process; tests may reset it. */
    var initialized = false
    var gameId = ""
    var testMode = false
    val ready = HashSet<String>()

    fun setDebugMode(value: Boolean) {
        debug = value
    }

    fun isInitialized() = initialized

    fun isSupported() = true

    fun initialize(
        context: Context,
        gameId: String,
        testMode: Boolean,
        enablePerPlacementLoad: Boolean,
        listener: IUnityAdsInitializationListener,
    ) {
        this.gameId = gameId
        this.testMode = testMode
        initialized = true
        listener.onInitializationComplete()
    }

    /**
     * Fills every placement at once; the real SDK loads over the network and can call
     * onUnityAdsFailedToLoad.
     */
    fun load(placementId: String, listener: IUnityAdsLoadListener) {
        ready.add(placementId)
        listener.onUnityAdsAdLoaded(placementId)
    }

    fun isReady(placementId: String) = placementId in ready

    /**
     * Always reports a completed view, never a skip or a show failure as the real SDK can.
     */
    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener) {
        listener.onUnityAdsShowStart(placementId)
        ready.remove(placementId)
        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
    }
}
