package com.syvonix.lib.applet.page.component.keyboard

/**
 * A bar that sits on the soft keyboard.
 */
internal interface KeyboardAccessoryView {

    /**
     * Places the bar the given px above the bottom of the window: the keyboard's height.
     */
    fun setBottomMargin(margin: Int)
}
