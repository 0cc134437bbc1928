// Stand-in for the mediation host's context service: holds the activity that the host gives it.
package com.cleversolutions.internal

import android.app.Activity

class ContextService {
    var activity: Activity? = null

    val context get() = activity ?: throw IllegalStateException("No activity given to the host")

    val application get() = context.application

    fun getContextOrNull() = activity
}

object x {
    val h = ContextService()
}
