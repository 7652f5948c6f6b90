/*
 * KeyboardHeightProvider calls only the two-argument method; the three-argument one does nothing
 * by default, so implementers may skip it.
 */
package com.syvonix.lib.applet.page

/**
 * Hears the soft keyboard's height in px and the screen's orientation (Configuration.ORIENTATION_*).
 */
internal interface KeyboardHeightObserver {

    fun onKeyboardHeightChanged(keyboardHeight: Int, orientation: Int)

    fun onKeyboardHeightChanged(keyboardHeight: Int, orientation: Int, isConfirmBarShown: Boolean) {
    }
}
