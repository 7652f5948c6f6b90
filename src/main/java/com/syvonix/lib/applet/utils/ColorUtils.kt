/*
 * Wraps Color.parseColor, which throws on a string it cannot parse.
 */
package com.syvonix.lib.applet.utils

import android.graphics.Color

object ColorUtils {

    /**
     * Parses the page's colour strings, "#RRGGBB" or "#AARRGGBB".
     */
    fun parseColor(color: String): Int = Color.parseColor(color)
}
