// Stand-in for the Unity Ads SDK's banner: fills every load.
package com.unity3d.services.banners

import android.app.Activity
import android.view.View

class UnityBannerSize(val width: Int, val height: Int)

enum class BannerErrorCode { NO_FILL, UNKNOWN }

class BannerErrorInfo(val errorMessage: String, val errorCode: BannerErrorCode)

class BannerView(activity: Activity, val placementId: String, val bannerSize: UnityBannerSize) : View(activity) {
    interface IListener {
        fun onBannerLoaded(view: BannerView?)
        fun onBannerClick(view: BannerView?)
        fun onBannerFailedToLoad(view: BannerView?, info: BannerErrorInfo?)
        fun onBannerLeftApplication(view: BannerView?)
    }

    var listener: IListener? = null
    var destroyed = false

    /**
     * Always reports a load; the real banner can call onBannerFailedToLoad instead.
     */
    fun load() {
        listener?.onBannerLoaded(this)
    }

    fun destroy() {
        destroyed = true
    }
}
