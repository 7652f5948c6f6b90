/*
 * Reads, clears and sets the window's full-screen flag; only that bit is touched, so the other
 * window flags stay as they are.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.view.WindowManager

/**
 * Full screen is the window's FLAG_FULLSCREEN.
 */
object ActivityExt {

    fun isFullScreen(activity: Activity): Boolean =
        (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0

    fun exitFullScreen(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun enterFullScreen(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
