/*
 * Models updates with every field nullable; the subclass adds the fields only a keyboard input may
 * change.
 */
package com.syvonix.lib.applet.model

/**
 * What the page sends to update a shown input or text area; a null field is left as it is.
 */
open class UpdateParams {
    /**
     * Picks the shown editor the update is for; an update naming another id changes nothing.
     */
    val inputId: Long? = null
    val style: Style? = null
    val placeholderStyle: PlaceholderStyle? = null
    val value: String? = null
    val cursor: Int? = null
    val holdKeyboard: Boolean? = null
    val adjustPosition: Boolean? = null
}

class UpdateInputParams : UpdateParams() {
    val password: Boolean? = null
    val type: String? = null
    val confirmType: String? = null
    val confirmHold: Boolean? = null
}
