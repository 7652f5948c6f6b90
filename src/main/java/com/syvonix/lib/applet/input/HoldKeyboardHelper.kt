/*
 * Keeps a hold-keyboard flag per editor in a weak map, so the map does not keep a dropped editor
 * alive.
 */
package com.syvonix.lib.applet.input

import android.widget.EditText
import java.util.WeakHashMap

/**
 * Which editors hold the keyboard: a tap on the page outside such an editor leaves the keyboard up.
 */
internal object HoldKeyboardHelper {

    private val holdKeyboard = WeakHashMap<EditText, Boolean>()

    fun setHoldKeyboard(editText: EditText, hold: Boolean) {
        holdKeyboard[editText] = hold
    }

    /**
     * An editor that was never set, or was set to false, does not hold the keyboard.
     */
    fun isHoldKeyboard(editText: EditText): Boolean = holdKeyboard[editText] == true
}
