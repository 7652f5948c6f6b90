/*
 * Watches one InputEditText at a time, held by a weak reference. After each text change it passes
 * the new value to the TextEditor and then calls that editor's onDestroy. watch first detaches
 * from any earlier field, so one watcher never listens to two fields.
 */
package com.syvonix.lib.applet.input

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.client.FinAppTrace
import java.lang.ref.WeakReference

/**
 * 文字变化动态监听
 */
internal class TextEditorWatcher(private val textEditor: TextEditor) : TextWatcher {

    companion object {
        private const val TAG = "TextEditorWatcher"
    }

    private var watchingRef: WeakReference<InputEditText?>? = null

    override fun afterTextChanged(s: Editable) {
        // Nothing is sent after unwatch or once the weak reference has been cleared; every change
        // passes false as the last argument.
        watchingRef?.get()?.apply {
            textEditor.notifyValueChanged(this, s.toString(), false)
            textEditor.onDestroy()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FinAppTrace.d(TAG, "beforeTextChanged $s, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        FinAppTrace.d(TAG, "onTextChanged $s, $start, $before, $count")
    }

    fun watch(et: InputEditText) {
        unwatch()
        watchingRef = WeakReference(et)
        watchingRef?.get()?.addTextChangedListener(this)
    }

    fun unwatch() {
        watchingRef?.get()?.removeTextChangedListener(this)
        watchingRef?.clear()
        watchingRef = null
    }
}
