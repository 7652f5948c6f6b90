/*
 * Extends EditText so that each text change goes to one settable listener, with the whole new text
 * and the number of characters the change inserted.
 */
package com.syvonix.lib.applet.input

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

internal open class BaseEditText(context: Context, attributeSet: AttributeSet?) : EditText(context, attributeSet) {

    /**
     * Holds one listener at a time; a second call to setTextChangeListener replaces the first.
     */
    private var textChangeListener: ((text: CharSequence?, lengthAfter: Int) -> Unit)? = null

    /**
     * The listener hears every change of the text, with the new text and the length it inserted.
     */
    fun setTextChangeListener(listener: (text: CharSequence?, lengthAfter: Int) -> Unit) {
        textChangeListener = listener
    }

    /**
     * The parent runs first; the listener is then told lengthAfter, e.g. 3 when "abc" is pasted.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Null while EditText's own constructor sets the first text.
        textChangeListener?.invoke(text, lengthAfter)
    }
}
