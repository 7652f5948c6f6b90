/*
 * Narrows the keyboard input to text areas: the input type is fixed to multi-line text, no IME
 * action listener is set, the confirm bar counts as always shown, and dismiss can close the
 * keyboard of an open text area.
 */
package com.syvonix.lib.applet.input

import android.text.InputType
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.KeyboardUtils

/**
 * The multi-line editor. It confirms through the text-area confirm bar, not the IME action.
 */
internal class TextAreaInput(
    activity: FinAppHomeActivity,
    pageCore: PageCore,
    inputLayout: FrameLayout
) : KeyboardInput(activity, pageCore, inputLayout) {

    override fun applyInputType(editText: InputEditText, isPassword: Boolean?, type: String?) {
        // The page's password and type are ignored, so a text area is always plain multi-line
        // text.
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    }

    override fun setConfirmListener(editText: InputEditText) {
        // No editor action listener: Enter starts a new line and the bar's Done confirms.
    }

    override fun isTextAreaConfirmBarShown(): Boolean {
        return true
    }

    /**
     * Hides the keyboard of the shown text area; its fall then completes the text area.
     */
    fun dismiss() {
        // Does nothing unless the editor is ready and is a text area, so it never closes a
        // single-line input's keyboard.
        if (input.isReady() && input.type == InputEditText.InputType.TEXTAREA) {
            KeyboardUtils.hideSoftInput(activity, input)
        }
    }
}
