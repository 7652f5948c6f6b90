/*
 * One method takes each keyboard rise or fall with the editor id it concerns.
 */
package com.syvonix.lib.applet.page

/**
 * Takes the keyboard's rise (hasFocus) and fall, with its height in px.
 */
internal interface KeyboardFocusHandler {

    fun applyFocusChange(inputId: Int, height: Int, hasFocus: Boolean)
}
