/*
 * Reads night mode from the context's configuration, so the answer follows the system, not the
 * page's dark flag.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration

object ThemeUtils {

    /**
     * "dark" while the system is in night mode, else "light".
     */
    fun getThemeMode(context: Context): String {
        // The mask keeps only the night bits of uiMode.
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }
}
