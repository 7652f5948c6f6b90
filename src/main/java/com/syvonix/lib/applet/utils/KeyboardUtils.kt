/*
 * Shows and hides the soft keyboard through the system InputMethodManager.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /**
     * Hides the soft keyboard of the activity's window, whichever view has focus.
     */
    fun hideSoftInput(activity: Activity) {
        // The decor view is used when nothing has focus, as hiding needs some view's window token.
        hideSoftInput(activity, activity.currentFocus ?: activity.window.decorView)
    }

    fun hideSoftInput(activity: Activity, view: View) {
        inputMethodManager(activity).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showSoftInput(view: View) {
        // SHOW_IMPLICIT is a soft request; the view needs focus for the keyboard to open.
        inputMethodManager(view.context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
