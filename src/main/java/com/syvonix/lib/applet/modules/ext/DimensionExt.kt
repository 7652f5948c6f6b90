/*
 * Converts between dp and px by display density; dp2px rounds to nearest, e.g. 10.3 dp at density
 * 2 gives 21 px.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context

object DimensionExt {

    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun px2dp(context: Context, px: Int): Float = px / context.resources.displayMetrics.density
}
