/*
 * Drives the single-line input: parses JSON show and update params with gson, maps their fields
 * onto Android input type, gravity and IME action, and reports confirm presses to the page.
 * applyShowParams parses first and lets the base class render only on success. updateInput lets
 * the base class parse and apply, then merges password, type and confirm settings into showParams
 * and calls back with the input id. confirmHold comes from show and update params and decides
 * whether a confirm hides the keyboard.
 */
package com.syvonix.lib.applet.input

import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowKeyboardParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONException
import org.json.JSONObject

internal open class KeyboardInput(
    activity: FinAppHomeActivity,
    pageCore: PageCore,
    inputLayout: FrameLayout
) : TextEditor(activity, pageCore, inputLayout) {

    /**
     * Set only by a successful parseShowParams. Readers such as bindInput, onInputOpened and
     * updateInput assume a show has already succeeded, or reading it throws.
     */
    override lateinit var showParams: ShowKeyboardParams

    /**
     * Null, empty or unparseable JSON returns false and leaves the earlier showParams untouched.
     */
    override fun parseShowParams(params: String?): Boolean {
        if (params.isNullOrEmpty()) {
            return false
        }
        val showParams = try {
            gson.fromJson(params, ShowKeyboardParams::class.java)
        } catch (e: Exception) {
            null
        }
        return if (showParams != null) {
            this.showParams = showParams
            true
        } else {
            false
        }
    }

    /**
     * Uses the shared input layout's current height, which is 0 before it has been laid out.
     */
    override fun getContentHeight(): Int {
        return inputLayout.height
    }

    override fun parseUpdateParams(params: String?): UpdateParams? {
        if (params.isNullOrEmpty()) {
            return null
        }
        return try {
            gson.fromJson(params, UpdateInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun isFixedHeight(): Boolean {
        return false
    }

    override fun bindInput(editText: InputEditText) {
        applyConfirmType(editText, showParams.confirmType)
    }

    override fun updateInput(params: String?, callback: String?): UpdateInputParams? {
        FinAppTrace.d(TAG, "updateInput $params, $callback")
        // Runs only when the base class produced UpdateInputParams. Otherwise it returns null and
        // no callback is sent.
        return (super.updateInput(params, callback) as? UpdateInputParams)?.let { newParams ->
            newParams.confirmHold?.let {
                confirmHold = it
            }
            // A missing password or type keeps the one in force, so an update that carries only
            // type leaves password mode on.
            newParams.password?.let { showParams.password = it }
            newParams.type?.let { showParams.type = it }
            if (newParams.password != null || newParams.type != null) {
                applyInputType(input, showParams.password, showParams.type)
            }
            newParams.confirmType?.let {
                applyConfirmType(input, it)
            }
            // The callback gets only the id, for example {"inputId":3}. If put throws, an empty
            // object is sent instead.
            val callbackParams = JSONObject()
            try {
                callbackParams.put(InputEditText.KEY_INPUT_ID, newParams.inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            callback?.let {
                pageCore.evaluateSubscribeHandler(it, callbackParams.toString())
            }
            newParams
        }
    }

    override fun applyShowParams(type: InputEditText.InputType, params: String?, callback: String?) {
        // Bad JSON changes nothing, this flag included.
        if (!parseShowParams(params)) return
        super.applyShowParams(type, params, callback)
        // setConfirmListener reads confirmHold to decide whether confirming hides the keyboard.
        confirmHold = showParams.confirmHold
    }

    override fun applyInputType(editText: InputEditText, isPassword: Boolean?, type: String?) {
        // Password wins over type, so password true with type "number" still gives a text password
        // field. "idcard" maps to the plain number class, and null or unknown types give plain
        // text.
        editText.inputType = when {
            isPassword == true -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            type == "number" || type == "idcard" -> InputType.TYPE_CLASS_NUMBER
            type == "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else -> InputType.TYPE_CLASS_TEXT
        }
    }

    override fun applyTextAlign(editText: InputEditText, align: String?) {
        when (align) {
            "right" -> editText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            "center" -> editText.gravity = Gravity.CENTER
            else -> editText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
    }

    override fun applyConfirmType(editText: InputEditText, type: String?) {
        // Null or unknown types fall back to done. IME_FLAG_NO_EXTRACT_UI tells the IME not to
        // show its extracted-text UI.
        val imeAction = when (type) {
            "go" -> EditorInfo.IME_ACTION_GO
            "next" -> EditorInfo.IME_ACTION_NEXT
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "send" -> EditorInfo.IME_ACTION_SEND
            "done" -> EditorInfo.IME_ACTION_DONE
            else -> EditorInfo.IME_ACTION_DONE
        }
        editText.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or imeAction
    }

    override fun onDestroy() {
    }

    override fun onInputOpened(editText: InputEditText) {
        // Reapplies the input type from the stored showParams each time the input opens.
        applyInputType(editText, showParams.password, showParams.type)
    }

    override fun setConfirmListener(editText: InputEditText) {
        // Any editor action, whatever its id, sends the text, id and cursor as
        // custom_event_onKeyboardConfirm, then returns true to consume the action.
        editText.setOnEditorActionListener { v, actionId, event ->
            val obj = JSONObject()
            try {
                val value = editText.text.toString()
                obj.put(InputEditText.KEY_INPUT_ID, editText.inputId)
                obj.put(InputEditText.KEY_VALUE, value)
                obj.put(InputEditText.KEY_CURSOR, editText.selectionStart)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            evaluateEvent("custom_event_onKeyboardConfirm", obj.toString())
            if (!confirmHold) {
                KeyboardUtils.hideSoftInput(activity)
            }
            return@setOnEditorActionListener true
        }
    }

    override fun isTextAreaConfirmBarShown(): Boolean {
        return false
    }

    companion object {
        private const val TAG = "Input"
    }
}
