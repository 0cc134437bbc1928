// Stand-in for the InMobi SDK: keeps what the adapter gives it and reports init at once.
package com.inmobi.sdk

import android.content.Context
import android.location.Location
import org.json.JSONObject

interface SdkInitializationListener {
    fun onInitializationComplete(error: Error?)
}

object InMobiSdk {
    enum class LogLevel { NONE, DEBUG }
    enum class AgeGroup { BELOW_18 }
    enum class Education { HIGH_SCHOOL_OR_LESS }
    enum class Gender { MALE, FEMALE }

    var accountId: String? = null
    var consent: JSONObject? = null

    /** Every value given through a setter, by its name (logLevel, muted, age, ...), in name order. */
    val values = sortedMapOf<String, Any>()

    fun getVersion() = "9.1.6"

    /**
     * Always reports success at once with a null error; the real SDK can report a failed
     * initialization through a non-null error.
     */
    fun init(context: Context, accountId: String, consent: JSONObject?, listener: SdkInitializationListener) {
        this.accountId = accountId
        this.consent = consent
        listener.onInitializationComplete(null)
    }

    fun setLogLevel(level: LogLevel) { values["logLevel"] = level }
    fun setApplicationMuted(muted: Boolean) { values["muted"] = muted }
    fun setAge(age: Int) { values["age"] = age }
    fun setAgeGroup(group: AgeGroup) { values["ageGroup"] = group }
    fun setEducation(education: Education) { values["education"] = education }
    fun setGender(gender: Gender) { values["gender"] = gender }
    fun setLocation(location: Location) { values["location"] = location }
}
