/*
 * Names a folder under the cache dir; it only builds the path and creates nothing.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

object StorageUtil {

    /**
     * The app's cache folder for loaded images and media.
     */
    fun getImageLoaderPath(context: Context): String = File(context.cacheDir, "imageLoader").absolutePath
}
