/*
 * Sends the SDK's debug messages straight to Android's Log at debug level.
 */
package com.syvonix.lib.applet.client

import android.util.Log

/**
 * Debug log of the applet SDK.
 */
object FinAppTrace {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
