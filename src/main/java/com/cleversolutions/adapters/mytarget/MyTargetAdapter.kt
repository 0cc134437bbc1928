/*
 * Connects the myTarget SDK to the mediation framework. initMain sets debug mode and the privacy
 * flags, starts the SDK, and then reports success. The init methods build one agent per ad format
 * from the slot IDs in the placement settings. Each privacy flag comes from app metadata when that
 * key is present, and otherwise from the shared settings, where 0 leaves that flag unset.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy

class MyTargetAdapter : MediationAdapter("myTarget") {

    init {
        // Instantiated only for its side effects
        MyTargetManager()
    }

    override fun getRequiredVersion(): String = "5.12.1"

    /**
     * Reads the SDK version by reflection. If the class or the field is missing, this throws
     * instead of returning a value.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.my.target.common.MyTargetVersion").getField("VERSION").get(null) as String
    }

    override fun onDebugModeChanged(value: Boolean) {
        MyTargetManager.setDebugMode(value)
    }

    override fun initMain() {
        onDebugModeChanged(settings.debugMode)
        var metaValue = getMetaData("MT_ccpa")
        // Metadata "0" grants CCPA consent and any other metadata value denies it. From settings,
        // 2 grants consent and any other non-zero value denies it.
        if (metaValue != null) MyTargetPrivacy.setCcpaUserConsent(metaValue == "0")
        else {
            val ccpa = settings.ccpaStatus
            if (ccpa != 0)
                MyTargetPrivacy.setCcpaUserConsent(ccpa == 2)
        }
        metaValue = getMetaData("MT_gdpr")
        // Metadata "1" grants GDPR consent. From settings, 1 grants consent and any other non-zero
        // value denies it.
        if (metaValue != null) MyTargetPrivacy.setUserConsent(metaValue == "1")
        else {
            val consent = settings.userConsent
            if (consent != 0)
                MyTargetPrivacy.setUserConsent(consent == 1)
        }
        if (settings.taggedAudience != 0)
            MyTargetPrivacy.setUserAgeRestricted(settings.taggedAudience == 1)
        // The SDK starts only after every privacy flag has been applied. Success is reported right
        // away, without waiting for an SDK callback.
        MyTargetManager.initSdk(contextService.context)
        onInitialized(true, "")
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Demo mode uses fixed slot IDs. Otherwise each of the four banner kinds reads its own key
        // from the placement settings.
        return if (info.isDemo) MyTargetBannerAgent(7250, 81624, 64525, 794557)
        else {
            val data = info.readSettings()
            MyTargetBannerAgent(
                data.optInt("banner_SlotID"),
                data.optInt("banner_LeadID"),
                data.optInt("banner_MrecID"),
                data.optInt("banner_AdaptID"),
            )
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return MyTargetInterstitialAgent(
            info.getInt("inter_SlotID", 10138, null)
        )
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return MyTargetRewardedAgent(
            info.getInt("reward_SlotID", 45101, null)
        )
    }
}
