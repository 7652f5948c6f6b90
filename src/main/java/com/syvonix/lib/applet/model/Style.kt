/*
 * Models an editor's style and placeholder style as the page sends them; null fields mean the page
 * gave no value.
 */
package com.syvonix.lib.applet.model

/**
 * An editor's style from the page: sizes and offsets in dp, colours as "#RRGGBB" or "#AARRGGBB".
 */
class Style {
    val width: Float = 0f
    val height: Float = 0f
    val left: Float = 0f
    val top: Float = 0f
    val color: String = "#000000"
    /**
     * Alpha 00 makes the default background fully transparent, so the page shows through.
     */
    val backgroundColor: String = "#00000000"
    /**
     * The placeholder keeps its own font size, also 16 by default.
     */
    val fontSize: Float = 16f
    val textAlign: String? = null
    val borderTopLeftRadius: Float? = null
    val borderTopRightRadius: Float? = null
    val borderBottomRightRadius: Float? = null
    val borderBottomLeftRadius: Float? = null
    val marginBottom: Float = 0f
    val offsetTop: Float? = null
    val scrollY: Float? = null
}

class PlaceholderStyle {
    val color: String = "#999999"
    val fontSize: Float = 16f
}
