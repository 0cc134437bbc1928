// Stand-in for the myTarget SDK: manager, privacy flags and version.
package com.my.target.common

import android.content.Context

class MyTargetManager {
    companion object {
        var debug = false
        var context: Context? = null

        fun setDebugMode(value: Boolean) {
            debug = value
        }

        /**
         * Only keeps the context; the real manager initializes the SDK here.
         */
        fun initSdk(context: Context) {
            this.context = context
        }
    }
}

/** Each flag stays null until the adapter sets it. */
object MyTargetPrivacy {
    var ccpa: Boolean? = null
    var gdpr: Boolean? = null
    var ageRestricted: Boolean? = null

    fun setCcpaUserConsent(value: Boolean) {
        ccpa = value
    }

    fun setUserConsent(value: Boolean) {
        gdpr = value
    }

    fun setUserAgeRestricted(value: Boolean) {
        ageRestricted = value
    }
}

object MyTargetVersion {
    const val VERSION = "5.12.1"
}
