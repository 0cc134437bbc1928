// Stand-in for the Unity Ads SDK's metadata: a commit stores the values where the SDK reads them.
package com.unity3d.ads.metadata

import android.content.Context

open class MetaData(context: Context) {
    val values = HashMap<String, Any>()

    fun set(key: String, value: Any) {
        values[key] = value
    }

    fun commit() = committed.putAll(values)

    companion object {
        /** Every value committed so far, by key. */
        val committed = HashMap<String, Any>()
    }
}

class MediationMetaData(context: Context) : MetaData(context) {
    fun setName(name: String) = set("mediation.name", name)

    fun setVersion(version: String) = set("mediation.version", version)
}
