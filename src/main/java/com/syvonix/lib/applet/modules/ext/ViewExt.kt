/*
 * Counts only VISIBLE; INVISIBLE and GONE both give false.
 */
package com.syvonix.lib.applet.modules.ext

import android.view.View

object ViewExt {

    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE
}
