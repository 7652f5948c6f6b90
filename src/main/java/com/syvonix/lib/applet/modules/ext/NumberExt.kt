/*
 * Maps a null float to 0 and passes any other value through.
 */
package com.syvonix.lib.applet.modules.ext

object NumberExt {

    fun orZero(value: Float?): Float = value ?: 0f
}
