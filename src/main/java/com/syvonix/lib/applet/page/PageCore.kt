/*
 * Stacks the web view, a hidden input layer and a hidden confirm bar, and wires the bridge both
 * ways: the page calls invoke, and events and callbacks go back as script that bridgeCall builds.
 * Keyboard heights arrive through the observer and become focus changes for the editor manager.
 * prepareForInput saves the window's soft-input mode and resetAfterInput puts it back, so the two
 * go in pairs. The confirm bar has one owner id, which showConfirmBar sets and hideConfirmBar
 * clears only for that same id.
 */
package com.syvonix.lib.applet.page

import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import com.syvonix.lib.applet.input.ConfirmBar
import com.syvonix.lib.applet.input.HoldKeyboardHelper
import com.syvonix.lib.applet.input.InputController
import com.syvonix.lib.applet.input.InputEditText
import com.syvonix.lib.applet.input.InputManager
import com.syvonix.lib.applet.input.PageCoreCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONObject

/**
 * A page: its web view, with the native input layer laid over it and the text-area confirm bar.
 */
internal class PageCore(
    private val activity: FinAppHomeActivity,
    val appConfig: AppConfig
) : FrameLayout(activity), KeyboardHeightObserver {

    class AppConfig(val darkMode: Boolean)

    val pageWebView = PageWebView(activity)
    private val inputLayout = FrameLayout(activity)
    val textAreaConfirmBar = ConfirmBar(activity)
    val keyboardHeightProvider = KeyboardHeightProvider(activity)
    /**
     * Declared after inputLayout, as property order is init order and the manager needs the layer
     * already built.
     */
    val textEditorManager: InputController = InputManager(activity, this, inputLayout)

    /**
     * -1 means no editor owns the confirm bar.
     */
    private var confirmBarInputId = -1L
    /**
     * Null while nothing is saved; a second save is skipped while a mode is held.
     */
    private var savedSoftInputMode: Int? = null

    init {
        addView(pageWebView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        inputLayout.visibility = View.GONE
        // Starts gone and zero-sized, so it neither draws nor takes touches until an editor is
        // shown.
        addView(inputLayout, LayoutParams(0, 0))
        textAreaConfirmBar.visibility = View.GONE
        textAreaConfirmBar.callback = PageCoreCallback(this)
        addView(textAreaConfirmBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Only registers; no height is measured until prepareForInput starts the provider.
        keyboardHeightProvider.addKeyboardHeightObserver(this)
        // Only methods marked @JavascriptInterface, here invoke, are callable from the page's
        // script.
        pageWebView.addJavascriptInterface(this, JS_INTERFACE)
    }

    /**
     * The page's calls into the input layer. They arrive on the web view's bridge thread and run
     * on the main thread.
     */
    @JavascriptInterface
    fun invoke(api: String, params: String?, callbackId: String?) {
        // Views may be touched only on the main thread; posted calls run in the order they arrive.
        post {
            // An unknown api name matches no branch and is dropped with no callback. updateInput
            // turns null params into an empty string and answers nothing. putOpt skips nulls, so a
            // null selection range answers {}.
            when (api) {
                "showInput" -> textEditorManager.showInput(params, callbackId)
                "showTextArea" -> textEditorManager.showTextArea(params, callbackId)
                "updateInput" -> textEditorManager.updateInput(params ?: "")
                "updateInputView" -> textEditorManager.updateInputView(params, callbackId)
                "updateTextArea" -> textEditorManager.updateTextArea(params, callbackId)
                "dismissTextArea" -> textEditorManager.dismissTextArea()
                "getSelectionRange" -> textEditorManager.getSelectionRange().let { range ->
                    invokeCallback(callbackId, JSONObject().putOpt("start", range?.first).putOpt("end", range?.second).toString())
                }
                "getActiveInputId" -> invokeCallback(
                    callbackId, JSONObject().put(InputEditText.KEY_INPUT_ID, textEditorManager.getActiveInputId()).toString()
                )
            }
        }
    }

    /**
     * A rise goes, under any id but 0, to the newest shown editor; a fall, under id 0, completes
     * the editor whose keyboard was shown.
     */
    override fun onKeyboardHeightChanged(keyboardHeight: Int, orientation: Int) {
        val hasFocus = keyboardHeight > 0
        // E.g. heights 200 then 0 give (-1, 200, true) then (0, 0, false).
        textEditorManager.applyFocusChange(if (hasFocus) -1 else 0, keyboardHeight, hasFocus)
    }

    /**
     * Keeps the window's soft-input mode, which the editors change, and starts measuring the
     * keyboard.
     */
    fun prepareForInput() {
        // Saving only when empty keeps the mode from before the first editor across several shows;
        // a repeated start is ignored by the provider.
        if (savedSoftInputMode == null) savedSoftInputMode = activity.window.attributes.softInputMode
        keyboardHeightProvider.start()
    }

    fun resetAfterInput() {
        // Through the attributes, as setSoftInputMode ignores an unspecified (0) mode.
        savedSoftInputMode?.let { mode -> activity.window.attributes = activity.window.attributes.apply { softInputMode = mode } }
        // Cleared so the next prepareForInput saves afresh.
        savedSoftInputMode = null
    }

    /**
     * The text-area bar belongs to one input id at a time; showing any other editor hides it.
     */
    fun showConfirmBar(inputId: Long, height: Int, isTextArea: Boolean) {
        // E.g. (7, 300, true) gives the bar to id 7 and lifts it 300 px; any call with isTextArea
        // false sets the owner back to -1 and hides the bar.
        confirmBarInputId = if (isTextArea) inputId else -1L
        textAreaConfirmBar.visibility = if (isTextArea) View.VISIBLE else View.GONE
        if (isTextArea) textAreaConfirmBar.setBottomMargin(height)
    }

    fun hideConfirmBar(inputId: Long) {
        // Any id but the owner's, such as a single-line input's, leaves the bar as it is.
        if (inputId == confirmBarInputId) showConfirmBar(-1L, 0, false)
    }

    /**
     * Null unless inputId equals the stored owner id.
     */
    fun getConfirmBar(inputId: Long): ConfirmBar? = textAreaConfirmBar.takeIf { inputId == confirmBarInputId }

    fun setPageTranslationY(y: Float) {
        // Only the web view moves; the input layer and the bar are its siblings and stay put.
        pageWebView.translationY = y
    }

    fun onTextAreaConfirm() {
        // Takes the text area's id, text and cursor as they are at the moment Done is pressed,
        // e.g. value "hi" with cursor 2.
        val textArea = textEditorManager.textAreaEditor
        val params = JSONObject()
            .put(InputEditText.KEY_INPUT_ID, textArea.inputId)
            .put(InputEditText.KEY_VALUE, textArea.text.toString())
            .put(InputEditText.KEY_CURSOR, textArea.selectionStart)
        publishEvent("custom_event_onKeyboardConfirm", params.toString())
    }

    /**
     * Tells the page whether the keyboard is held (notifyFrameWork); HoldKeyboardHelper keeps the
     * editor's own flag.
     */
    fun setHoldKeyboard(holdKeyboard: Boolean, notifyFrameWork: Boolean) {
        // The flag is only sent to the page; nothing here stores it.
        if (notifyFrameWork) {
            publishEvent("custom_event_setHoldKeyboard", JSONObject().put("holdKeyboard", holdKeyboard).toString())
        }
    }

    /**
     * A tap on the page outside the shown editor hides the keyboard unless the editor holds it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val editor = textEditorManager.inputEditor
        // Acts only on ACTION_DOWN while the input layer is shown, so one gesture hides the
        // keyboard at most once.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && inputLayout.visibility == View.VISIBLE &&
            !HoldKeyboardHelper.isHoldKeyboard(editor) && !isInside(inputLayout, ev)
        ) {
            KeyboardUtils.hideSoftInput(activity, editor)
        }
        // The touch is never consumed here; the parent's answer lets the tap go on to the web
        // view.
        return super.onInterceptTouchEvent(ev)
    }

    private fun isInside(view: View, ev: MotionEvent): Boolean {
        val bounds = Rect()
        // Hit bounds are in this parent's coordinates, the same frame as the event, and include
        // the layer's translation.
        view.getHitRect(bounds)
        return bounds.contains(ev.x.toInt(), ev.y.toInt())
    }

    fun publishEvent(event: String?, params: String?) {
        // No result callback; the script's return value is dropped.
        pageWebView.evaluateJavascript(bridgeCall("publishEvent", event, params), null)
    }

    fun evaluateSubscribeHandler(event: String?, params: String?) {
        // Goes through the activity, which finds this web view again by viewId.
        activity.subscribeHandler(event, params, pageWebView.viewId, null)
    }

    fun invokeCallback(callbackId: String?, result: String?) {
        // E.g. "cb1" with {"inputId":5} becomes AppletJSBridge.invokeCallbackHandler("cb1",
        // {"inputId":5}).
        pageWebView.evaluateJavascript(bridgeCall("invokeCallbackHandler", callbackId, result), null)
    }

    companion object {
        /** The page's calls in: window.AppletNative.invoke(api, paramsJson, callbackId). */
        const val JS_INTERFACE = "AppletNative"

        /** The page's own object that hears events and callbacks. */
        const val JS_BRIDGE = "AppletJSBridge"

        /**
         * The name is quoted as a string literal while the JSON goes in raw, and null JSON becomes
         * {}; e.g. ("publishEvent", "ev", null) gives AppletJSBridge.publishEvent("ev", {}).
         */
        fun bridgeCall(function: String, name: String?, json: String?): String =
            "$JS_BRIDGE.$function(${JSONObject.quote(name)}, ${json ?: "{}"})"
    }
}
