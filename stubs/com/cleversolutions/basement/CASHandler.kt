// Stand-in for the mediation host's handler: runs actions on the main looper.
package com.cleversolutions.basement

import android.os.Handler
import android.os.Looper

object CASHandler {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun main(delayMillis: Long, action: () -> Unit) {
        handler.postDelayed({ action() }, delayMillis)
    }
}
