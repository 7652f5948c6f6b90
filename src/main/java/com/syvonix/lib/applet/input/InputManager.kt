/*
 * Routes a page's input calls to two inputs built on the same activity, page and layout:
 * KeyboardInput for single-line inputs and TextAreaInput for text areas. Show and update requests
 * go straight to the matching one. The selection and the active id are looked up on the
 * single-line input first and the text area second. A focus change picks an editor and, if it is
 * ready, asks the input matching its type to show the keyboard at the given height.
 */
package com.syvonix.lib.applet.input

import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageCore

/**
 * 多输入框统一管理
 */
internal class InputManager(
    activity: FinAppHomeActivity,
    pageCore: PageCore,
    inputLayout: FrameLayout
) : InputController {

    /**
     * Placeholder editors with no id or type, so they are never ready and focus changes do nothing
     * until the bind methods replace them.
     */
    override var inputEditor: InputEditText = InputEditText(activity)
    override var textAreaEditor: InputEditText = InputEditText(activity)

    val inputKeyboard = KeyboardInput(activity, pageCore, inputLayout)
    val textAreaInput = TextAreaInput(activity, pageCore, inputLayout)

    override fun bindInputEditor(editText: InputEditText) {
        this.inputEditor = editText
    }

    override fun bindTextAreaEditor(editText: InputEditText) {
        this.textAreaEditor = editText
    }

    override fun dismissTextArea() {
        textAreaInput.dismiss()
    }

    override fun getSelectionRange(): Pair<Int, Int>? {
        return inputKeyboard.getSelectionRange() ?: textAreaInput.getSelectionRange()
    }

    override fun showInput(params: String?, callback: String?) {
        inputKeyboard.applyShowParams(InputEditText.InputType.INPUT, params, callback)
    }

    override fun showTextArea(params: String?, callback: String?) {
        textAreaInput.applyShowParams(InputEditText.InputType.TEXTAREA, params, callback)
    }

    override fun updateInput(params: String) {
        // No callback is sent.
        inputKeyboard.updateInput(params)
    }

    override fun updateInputView(params: String?, callback: String?) {
        inputKeyboard.updateInput(params, callback)
    }

    override fun updateTextArea(params: String?, callback: String?) {
        textAreaInput.updateInput(params, callback)
    }

    override fun getActiveInputId(): Long {
        // Only a positive id counts, so 0 and -1 fall through. For example, a keyboard id of 0 and
        // a text-area id of 7 give 7.
        inputKeyboard.inputId.also { id ->
            if (id > 0L) return id
        }
        textAreaInput.inputId.also { id ->
            if (id > 0L) return id
        }
        return -1L
    }

    override fun applyFocusChange(inputId: Int, height: Int, hasFocus: Boolean) {
        // Id 0 means the text area unless that editor is complete, in which case the single-line
        // editor is used. Any other id takes the single-line editor.
        val currentEditor = if (inputId == 0) {
            if (this.textAreaEditor.isComplete()) this.inputEditor else this.textAreaEditor
        } else {
            this.inputEditor
        }
        if (currentEditor.isReady()) {
            if (currentEditor.type == InputEditText.InputType.INPUT) {
                inputKeyboard.showKeyboard(currentEditor, height)
            } else {
                textAreaInput.showKeyboard(currentEditor, height)
            }
        }
    }
}
