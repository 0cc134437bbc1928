// Stand-in for the Unity Ads SDK's properties.
package com.unity3d.services.core.properties

object SdkProperties {
    fun getVersionName() = "3.7.0"
}
