// Stand-in for the mediation host's network settings: a JSON string, or demo mode.
package com.cleversolutions.ads.mediation

import org.json.JSONObject

class MediationInfo(val settings: String, val isDemo: Boolean = false) {
    var loadingMode = 0
        private set

    fun readSettings() = JSONObject(settings)

    fun setLoadingModeDefault(mode: Int) {
        loadingMode = mode
    }

    /** The demo value in demo mode, else the setting, else the default; neither is an error. */
    private fun <T> read(key: String, demoValue: T, defaultValue: T?, value: JSONObject.(String) -> T): T {
        if (isDemo) return demoValue
        val data = readSettings()
        return if (data.has(key) || defaultValue == null) data.value(key) else defaultValue
    }

    fun getString(key: String, demoValue: String, defaultValue: String?) =
        read(key, demoValue, defaultValue, JSONObject::getString)

    fun getInt(key: String, demoValue: Int, defaultValue: Int?) =
        read(key, demoValue, defaultValue, JSONObject::getInt)

    fun getLong(key: String, demoValue: Long, defaultValue: Long?) =
        read(key, demoValue, defaultValue, JSONObject::getLong)
}
