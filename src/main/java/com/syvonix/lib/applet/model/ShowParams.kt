/*
 * Models a show request; the subclass adds the options only a keyboard input takes.
 */
package com.syvonix.lib.applet.model

/**
 * What the page sends to show an input or a text area. Gson fills the fields; absent keys keep
 * these defaults.
 */
open class ShowParams {
    val inputId: Long? = null
    val style: Style = Style()
    val placeholder: String = ""
    val placeholderStyle: PlaceholderStyle = PlaceholderStyle()
    val defaultValue: String = ""
    /**
     * -1, like selectionStart and cursor below, is what stays when the page omits the key.
     */
    val maxLength: Int = -1
    val selectionStart: Int = -1
    /**
     * Null when the page sends no end; start 1 and end 3 on "hello" select "el".
     */
    val selectionEnd: Int? = null
    val cursor: Int = -1
    val holdKeyboard: Boolean = false
    val adjustPosition: Boolean = true
    val data: String? = null
}

/** An update that carries password or type changes it here too, so the other one stays in force. */
class ShowKeyboardParams : ShowParams() {
    var password: Boolean = false
    var type: String = "text"
    val confirmType: String = "done"
    val confirmHold: Boolean = false
}
