/*
 * Adds an inline loop helper; being inline, the action may return from its caller.
 */
package com.syvonix.lib.applet.extensions.collection

/**
 * Runs the action on each item, in the collection's order.
 */
inline fun <T> Collection<T>.forEachItem(action: (T) -> Unit) {
    for (item in this) action(item)
}
