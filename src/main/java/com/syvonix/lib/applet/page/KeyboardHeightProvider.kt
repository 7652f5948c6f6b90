/*
 * start hooks the provider to the decor view's layouts once; each layout recomputes the height,
 * and only a changed value reaches the observers. The latest value is kept for currentHeight.
 */
package com.syvonix.lib.applet.page

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Measures the soft keyboard's height from the window's visible frame on each layout and tells
 * the observers every change.
 */
internal class KeyboardHeightProvider(private val activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    private val observers = mutableListOf<KeyboardHeightObserver>()
    private var keyboardHeight = 0
    /**
     * Stops a second start from adding the layout listener again.
     */
    private var started = false

    fun start() {
        if (!started) {
            activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(this)
            started = true
        }
    }

    fun currentHeight(): Int = keyboardHeight

    fun addKeyboardHeightObserver(observer: KeyboardHeightObserver) {
        // Duplicates are skipped, so each observer hears a change once.
        if (observer !in observers) observers.add(observer)
    }

    fun removeKeyboardHeightObserver(observer: KeyboardHeightObserver) {
        observers.remove(observer)
    }

    override fun onGlobalLayout() {
        val visibleFrame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
        // E.g. a 2000 px screen whose visible frame ends at 1200 gives 800; a frame reaching past
        // the screen's height gives 0, not a negative.
        val newHeight = (activity.resources.displayMetrics.heightPixels - visibleFrame.bottom).coerceAtLeast(0)
        // Repeated layouts at the same height send nothing.
        if (newHeight == keyboardHeight) return
        keyboardHeight = newHeight
        val orientation = activity.resources.configuration.orientation
        // A copy, as an observer may remove itself while it hears the change.
        observers.toList().forEach { it.onKeyboardHeightChanged(newHeight, orientation) }
    }
}
