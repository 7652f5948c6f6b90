/*
 * An edit text tagged with an input id, a kind (single-line or text area) and a display state that
 * changes only through the mark methods. The companion keys name fields in JSON payloads about the
 * input.
 */
package com.syvonix.lib.applet.input

import android.content.Context
import android.util.AttributeSet

internal class InputEditText(
    context: Context, attributeSet: AttributeSet? = null
) : BaseEditText(context, attributeSet) {

    private var state = InputState.IDLE
    var inputId: Long = -1
    lateinit var type: InputType
        private set

    /**
     * Needs an id other than -1 and a set type. Only the three-argument constructor sets both, so
     * an editor built from the two-argument one is never ready.
     */
    fun isReady() = inputId != -1L && ::type.isInitialized

    fun isComplete() = state == InputState.COMPLETE

    fun markComplete() {
        state = InputState.COMPLETE
    }

    fun markPreShow() {
        state = InputState.PRE_SHOW
    }

    fun markShow() {
        state = InputState.SHOW
    }

    constructor(context: Context, inputId: Long, type: InputType) : this(context) {
        this.inputId = inputId
        this.type = type
    }

    internal enum class InputState {
        IDLE,       // 空闲状态，或者初始化时的状态
        PRE_SHOW,   // 预备展示状态
        SHOW,       // 正常展示成功的状态
        COMPLETE    // 结束状态
    }

    internal enum class InputType {
        INPUT, TEXTAREA
    }

    companion object {
        const val KEY_INPUT_ID = "inputId"
        const val KEY_VALUE = "value"
        const val KEY_CURSOR = "cursor"
    }
}
