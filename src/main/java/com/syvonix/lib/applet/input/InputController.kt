/*
 * Contract for a page's input handling: one single-line editor and one text-area editor, shown,
 * updated or dismissed from string params with a named callback, plus queries for the active input
 * id and selection.
 */
package com.syvonix.lib.applet.input

import com.syvonix.lib.applet.page.KeyboardFocusHandler

internal interface InputController : KeyboardFocusHandler {


    val inputEditor: InputEditText

    val textAreaEditor: InputEditText

    fun getSelectionRange(): Pair<Int, Int>?

    fun getActiveInputId(): Long

    /**
     * Replaces whatever editor inputEditor returned before.
     */
    fun bindInputEditor(editText: InputEditText)

    fun bindTextAreaEditor(editText: InputEditText)

    /**
     * 收起textArea输入框
     */
    fun dismissTextArea()

    /**
     * 渲染input输入框
     */
    fun showInput(params: String?, callback: String?)

    /**
     * 渲染textArea输入框
     */
    fun showTextArea(params: String?, callback: String?)

    /**
     * 更新输入框样式
     */
    fun updateInput(params: String)

    /**
     * 更新input样式
     */
    fun updateInputView(params: String?, callback: String?)

    /**
     * 更新textArea样式
     */
    fun updateTextArea(params: String?, callback: String?)

}
