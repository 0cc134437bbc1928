/*
 * An Activity that closes itself right after creation without showing a layout.
 */
package com.cleversolutions.targetad.views

import android.app.Activity
import android.os.Bundle

class CrossPromo : Activity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires this superclass call before the activity can finish.
        super.onCreate(savedInstanceState)
        finish()
    }
}
