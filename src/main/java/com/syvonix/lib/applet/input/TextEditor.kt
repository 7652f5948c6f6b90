/*
 * Drives a native EditText that overlays a page's web view as the input box for a page element. It
 * builds each field from show parameters, styles and places it inside inputLayout, opens the soft
 * keyboard and reports keyboard and value events back to the page through pageCore. Subclasses
 * supply parsing of show and update data, input and confirm types, text alignment and content
 * height. applyShowParams creates each new InputEditText and hands it to the InputController held
 * by pageCore, and later updateInput calls reach that field through the input property, matched on
 * inputId. Keyboard height changes go through showKeyboard, which either shows the field and lifts
 * the layout and page so the field clears the keyboard and confirm bar, or completes the input and
 * hides it.
 */
package com.syvonix.lib.applet.input

import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.Style
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.modules.ext.ActivityExt
import com.syvonix.lib.applet.modules.ext.DimensionExt
import com.syvonix.lib.applet.modules.ext.NumberExt
import com.syvonix.lib.applet.modules.ext.ViewExt
import com.syvonix.lib.applet.page.KeyboardHeightObserver
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.ColorUtils
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.ThemeUtils
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Holds one activity, page and layout for its whole life. The current fields are not stored here
 * but read from pageCore.textEditorManager on each access, so any editor built on the same
 * pageCore reads the same fields, while style, adjustPosition and lastKeyCode belong to this
 * editor alone.
 */
internal abstract class TextEditor(
    val activity: FinAppHomeActivity,
    val pageCore: PageCore,
    val inputLayout: FrameLayout
) {
    companion object {
        private const val LOG_TAG = "TextEditor"
    }

    val gson by lazy { Gson() }
    /**
     * Main-looper handler, used only for the delayed reset of the hold-keyboard flag after a show.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * One watcher reused for every field: applyShowParams attaches it to each new field,
     * onKeyboardComplete detaches it, and setInputValue detaches it around its clear and append so
     * those edits happen while it is not watching.
     */
    private val textWatcher by lazy { TextEditorWatcher(this) }
    /**
     * Read from pageCore on every access rather than cached, so it follows whatever controller the
     * page holds at that moment.
     */
    private val editorManager: InputController
        get() = pageCore.textEditorManager
    /**
     * Read from the controller's textAreaEditor; onKeyboardShow passes each shown field to
     * bindTextAreaEditor. applyShowParams closes this one instead of input when the keyboard is
     * already up and held.
     */
    private val currentInput: InputEditText
        get() = editorManager.textAreaEditor
    /**
     * Read from the controller's inputEditor; applyShowParams passes each new field to
     * bindInputEditor near its end, and updateInput, applyStyle and the landscape listener all act
     * on it.
     */
    val input: InputEditText
        get() = editorManager.inputEditor

    /**
     * Last style applied by applyShowParams or updateInput. adjustInputPosition reads top,
     * offsetTop, scrollY and marginBottom from it and falls back to 0 or skips the scroll step
     * where it is null.
     */
    var style: Style? = null
        private set

    /**
     * Key code of the last key-down on a field, -1 when none. notifyValueChanged reads it to tag a
     * delete and resets it to -1 after every call.
     */
    private var lastKeyCode = -1

    val inputId: Long
        get() = input.inputId

    var confirmHold: Boolean = false

    /**
     * Read live from the provider on each access, in pixels as the px2dp calls show; a value above
     * 0 is taken to mean the keyboard is up.
     */
    val keyboardHeight: Int
        get() = pageCore.keyboardHeightProvider.currentHeight()

    /**
     * When false, translate never lifts the layout or page, though it still resets them to 0. It
     * is set by applyShowParams and, only when given, by updateInput.
     */
    var adjustPosition: Boolean = false
        private set

    abstract val showParams: ShowParams

    /**
     * Null while the bound field lacks focus; otherwise start to end, which are equal for a bare
     * caret, e.g. 3 to 3.
     */
    fun getSelectionRange(): Pair<Int, Int>? {
        return if (input.hasFocus()) input.selectionStart to input.selectionEnd else null
    }

    abstract fun onInputOpened(inputEditText: InputEditText)

    /**
     * A null result makes updateInput return null without touching the field.
     */
    abstract fun parseUpdateParams(data: String?): UpdateParams?

    abstract fun parseShowParams(data: String?): Boolean

    abstract fun setConfirmListener(inputEditText: InputEditText)

    abstract fun bindInput(inputEditText: InputEditText)

    abstract fun applyInputType(
        inputEditText: InputEditText,
        isPassword: Boolean? = null,
        inputType: String? = null
    )

    abstract fun applyConfirmType(inputEditText: InputEditText, confirmType: String? = null)

    abstract fun onDestroy()

    /**
     * ADJUST_NOTHING stops the window from resizing or panning for the keyboard, leaving all
     * movement to adjustInputPosition. In full-screen mode it exits and re-enters full screen
     * after the mode change.
     */
    private fun resetWindowForInput() {
        pageCore.prepareForInput()
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        if (ActivityExt.isFullScreen(activity)) {
            ActivityExt.exitFullScreen(activity)
            ActivityExt.enterFullScreen(activity)
        }
    }

    /**
     * Clear then append rather than setText, with the watcher detached throughout and reattached
     * to the bound field afterwards.
     */
    private fun setInputValue(value: String) {
        textWatcher.unwatch()
        input.text.clear()
        input.append(value)
        textWatcher.watch(input)
    }

    /**
     * On Android 10 and later, when both the system theme and the app config are dark and the
     * color matches the regex, white is used instead. The regex takes '#', up to two word
     * characters, then six zeros, so '#000000' and '#FF000000' turn white while '#000001' is kept
     * as given.
     */
    private fun setTextColor(inputEditText: EditText, colorKey: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val systemDarkMode: Boolean = ThemeUtils.getThemeMode(activity) == "dark"
            val darkMode: Boolean = pageCore.appConfig.darkMode
            val pattern = Regex("^#\\w{0,2}0{6}$")
            if (systemDarkMode && darkMode && pattern.matches(colorKey)) {
                inputEditText.setTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                inputEditText.setTextColor(ColorUtils.parseColor(colorKey))
            }
        } else {
            inputEditText.setTextColor(ColorUtils.parseColor(colorKey))
        }
    }

    /**
     * Same dark-mode rule as setTextColor, applied to the hint color.
     */
    private fun setHintColorForStyle(inputEditText: EditText, colorKey: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val systemDarkMode: Boolean = ThemeUtils.getThemeMode(activity) == "dark"
            val darkMode: Boolean = pageCore.appConfig.darkMode
            val pattern = Regex("^#\\w{0,2}0{6}$")
            if (systemDarkMode && darkMode && pattern.matches(colorKey)) {
                inputEditText.setHintTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                inputEditText.setHintTextColor(ColorUtils.parseColor(colorKey))
            }
        } else {
            inputEditText.setHintTextColor(ColorUtils.parseColor(colorKey))
        }
    }

    /**
     * Synchronized on this editor. Returns null when the data does not parse or names an inputId
     * other than the bound field's, so an update for any other field is dropped. Otherwise each
     * non-null part is applied in turn: position flag, window mode, hint color, hold flag, style,
     * value, then cursor, and the parsed params are returned.
     */
    @Synchronized
    open fun updateInput(data: String?, traceId: String? = null): UpdateParams? {
        val updateParams = parseUpdateParams(data) ?: return null
        if (inputId != updateParams.inputId) return null
        if (updateParams.adjustPosition != null) adjustPosition = updateParams.adjustPosition
        resetWindowForInput()
        updateParams.placeholderStyle?.let {
            setHintColorForStyle(input, it.color)
        }
        updateParams.holdKeyboard?.let {
            setHoldKeyboard(input, it)
        }
        // Style goes through applyStyle, which keeps a WRAP_CONTENT height and leaves topMargin
        // alone while the layout is translated.
        updateParams.style?.let { style ->
            this.style = style
            applyStyle(style)
        }
        // The value is set before the cursor, so the range check below measures the new text.
        updateParams.value?.let {
            setInputValue(it)
        }
        updateParams.cursor?.let { cursor ->
            val length = input.text.length
            // 0 through length is accepted, the end included. Example: "abc" with cursor 3 puts it
            // at the end; cursor 4 leaves the selection unchanged.
            if (cursor in 0..length) {
                input.setSelection(cursor)
            }
        }
        return updateParams
    }

    /**
     * Builds a fresh field on every call. When parseShowParams fails it returns before any change,
     * and the page callback for traceId is not invoked. The order matters: the old field is
     * closed, the new one is styled, added to inputLayout and focused, the keyboard is requested,
     * and only then is the field bound to the controller, after which the callback receives the
     * inputId.
     */
    open fun applyShowParams(inputType: InputEditText.InputType, data: String?, traceId: String?) {
        FinAppTrace.d(LOG_TAG, "show $data, $traceId, $inputId")
        if (!parseShowParams(data)) {
            return
        }

        // Without an inputId from the page, the current time in milliseconds serves as the id, and
        // that is the id the callback returns.
        val currentInputId = showParams.inputId ?: System.currentTimeMillis()
        val inputEditText = InputEditText(activity, currentInputId, inputType).apply {
            markPreShow()
        }

        val holdKeyboard = showParams.holdKeyboard
        // Three cases. Keyboard up and held: the current text-area field is closed and the
        // keyboard counts as already up, so onKeyboardShow runs at the end. Keyboard up and not
        // held: it is hidden and nothing is closed here. Keyboard down: the bound input field is
        // closed.
        val keyboardAlreadyUp = if (keyboardHeight > 0) {
            if (holdKeyboard) {
                closeOldInput(currentInput, currentInputId)
                true
            } else {
                KeyboardUtils.hideSoftInput(activity)
                false
            }
        } else {
            closeOldInput(input, currentInputId)
            false
        }

        // Hidden until onKeyboardShow makes it visible.
        inputLayout.visibility = View.GONE
        adjustPosition = showParams.adjustPosition
        resetWindowForInput()
        // Removed again in onKeyboardComplete, so the landscape check is active only between show
        // and complete.
        pageCore.keyboardHeightProvider.addKeyboardHeightObserver(keyboardHeightListener)
        // On focus, repositions 20 ms later with the height read at the moment focus arrives.
        inputEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                adjustInputPositionDelayed(keyboardHeight, 20)
            }
        }
        inputEditText.typeface = Typeface.SANS_SERIF
        onInputOpened(inputEditText)
        bindInput(inputEditText)
        val maxLength = showParams.maxLength
        // A max length of 0 or less means no limit: no LengthFilter is set and the text-change
        // listener below returns at once.
        val hasMaxLength = maxLength > 0
        if (hasMaxLength) {
            inputEditText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        // An empty placeholder becomes a single space because SpannableString rejects a
        // zero-length SPAN_EXCLUSIVE_EXCLUSIVE span, so the size span needs at least one
        // character.
        val placeholder = showParams.placeholder.run {
            if (isEmpty()) " " else this
        }
        val placeholderStyle = showParams.placeholderStyle
        setHintColorForStyle(inputEditText, placeholderStyle.color)
        val ss = SpannableString(placeholder).apply {
            // The true flag makes the size dips. The font size is truncated, e.g. 14.9 becomes 14.
            setSpan(AbsoluteSizeSpan(placeholderStyle.fontSize.toInt(), true), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        inputEditText.hint = ss
        val defaultValue = showParams.defaultValue
        inputEditText.run {
            setText(defaultValue)
            // The length after setText, which a max length may have cut.
            val length = text.length
            val selectionStart = showParams.selectionStart
            // A missing selectionEnd means the end of the text.
            val selectionEnd = showParams.selectionEnd ?: text.length
            // Values below -1 are raised to -1, which setSelectionDelayed treats like any negative
            // cursor.
            val cursor = showParams.cursor.coerceAtLeast(-1)
            setSelectionDelayed(this, length, selectionStart, selectionEnd, cursor)
        }

        val style = showParams.style
        this.style = style
        val layoutParams = inputLayout.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = DimensionExt.dp2px(activity, style.width)
        // When isFixedHeight is true, the layout wraps its content and style.height is ignored.
        layoutParams.height = if (isFixedHeight()) FrameLayout.LayoutParams.WRAP_CONTENT else DimensionExt.dp2px(activity, style.height)
        layoutParams.leftMargin = DimensionExt.dp2px(activity, style.left)
        // Places the field at style.top within the layout's parent; adjustInputPosition may
        // rewrite this margin later.
        layoutParams.topMargin = DimensionExt.dp2px(activity, style.top)
        setTextColor(inputEditText, style.color)
        setBackground(
            inputEditText,
            style.backgroundColor,
            NumberExt.orZero(style.borderTopLeftRadius),
            NumberExt.orZero(style.borderTopRightRadius),
            NumberExt.orZero(style.borderBottomRightRadius),
            NumberExt.orZero(style.borderBottomLeftRadius)
        )
        applyTextAlign(inputEditText, style.textAlign)
        inputEditText.setTextSize(style.fontSize)
        inputEditText.setPadding(0, 0, 0, 0)
        // Records each key-down for notifyValueChanged. A delete on empty text, or with
        // selectionStart at 0, is reported here at once with the delete flag set. Returning false
        // lets the key still reach the field.
        inputEditText.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    lastKeyCode = keyCode
                    if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                        val text = inputEditText.text
                        if (text.isEmpty() || inputEditText.selectionStart == 0) {
                            notifyValueChanged(inputEditText, text.toString(), true)
                        }
                    }
                }
                return false
            }
        })
        // Once the text reaches maxLength, each further change is reported with the delete flag
        // unset; e.g. maxLength 5 and text 'abcde' sends value 'abcde'.
        inputEditText.setTextChangeListener { _, _ ->
            if (!hasMaxLength) return@setTextChangeListener
            val text = inputEditText.text
            if (text != null && text.length >= maxLength) {
                notifyValueChanged(inputEditText, text.toString(), false)
            }
        }
        setConfirmListener(inputEditText)
        textWatcher.watch(inputEditText)
        // Only one field lives in inputLayout at a time; removeAllViews drops the previous one.
        inputLayout.removeAllViews()
        inputLayout.addView(inputEditText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        inputEditText.run {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
        // Hold is forced on, with the framework notified, while the field takes focus and the
        // keyboard opens, then set to the page's holdKeyboard value 500 ms later without
        // notifying.
        setHoldKeyboard(inputEditText, true, true)
        handler.postDelayed(object : Runnable {
            override fun run() {
                setHoldKeyboard(inputEditText, holdKeyboard, false)
            }
        }, 500)
        FinAppTrace.d(LOG_TAG, "openSoftKeyboard $currentInputId")
        KeyboardUtils.showSoftInput(inputEditText)
        editorManager.bindInputEditor(inputEditText)
        // When the keyboard stayed up, the show event is sent here with the current height in px
        // and dp instead of waiting for showKeyboard.
        if (keyboardAlreadyUp) {
            onKeyboardShow(
                inputEditText,
                currentInputId,
                keyboardHeight,
                DimensionExt.px2dp(activity, keyboardHeight).toInt()
            )
        }
        // The callback gets a JSON object with inputId; updateInput accepts only params carrying
        // this same id.
        val result = JSONObject().apply {
            try {
                put("inputId", currentInputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        pageCore.invokeCallback(traceId, result.toString())
    }

    /**
     * Completes an earlier field that is ready but not yet complete, sending its text and
     * selectionStart with the completion event. A field whose id equals the new one is left alone.
     * This runs before applyShowParams registers its keyboard listener and calls watch, because
     * onKeyboardComplete removes and unwatches both.
     */
    private fun closeOldInput(oldInput: InputEditText, newInputId: Long) {
        val oldInputId = oldInput.inputId
        if (oldInputId == newInputId) return
        if (oldInput.isReady() && !oldInput.isComplete()) {
            val currentSelectionStart = oldInput.selectionStart
            val oldInputValue = oldInput.text?.toString() ?: ""
            onKeyboardComplete(oldInput, oldInputId, keyboardHeight, currentSelectionStart, oldInputValue)
        }
    }

    /**
     * Restyles the bound field in place. Height changes only when it is not WRAP_CONTENT, and
     * topMargin only while translationY is 0, so a lifted field keeps its current margin. It ends
     * with requestLayout so the new layout params take effect.
     */
    private fun applyStyle(style: Style) {
        this.style = style
        val lp = inputLayout.layoutParams as FrameLayout.LayoutParams
        lp.width = DimensionExt.dp2px(activity, style.width)
        if (lp.height != FrameLayout.LayoutParams.WRAP_CONTENT) {
            lp.height = DimensionExt.dp2px(activity, style.height)
        }
        lp.leftMargin = DimensionExt.dp2px(activity, style.left)
        if (inputLayout.translationY == 0f) {
            lp.topMargin = DimensionExt.dp2px(activity, style.top)
        }
        setTextColor(input, style.color)
        setBackground(
            input,
            style.backgroundColor,
            NumberExt.orZero(style.borderTopLeftRadius),
            NumberExt.orZero(style.borderTopRightRadius),
            NumberExt.orZero(style.borderBottomRightRadius),
            NumberExt.orZero(style.borderBottomLeftRadius)
        )
        applyTextAlign(input, style.textAlign)
        input.setTextSize(style.fontSize)
        input.requestLayout()
    }

    /**
     * Posted to the field's queue, so it runs after applyShowParams returns. Only a selectionStart
     * of exactly -1 uses cursor: a negative cursor puts the caret at the end and one past length
     * puts it at 0. Any other negative or too-large start gives a caret at selectionEnd, or at the
     * end when selectionEnd is negative or too large. A start in 0..length selects from start to
     * selectionEnd, with the end clamped to length. With length 5: start 1, end 9 selects 1 to 5;
     * start -2, end 3 puts the caret at 3.
     */
    private fun setSelectionDelayed(
        inputEditText: EditText,
        length: Int,
        selectionStart: Int,
        selectionEnd: Int,
        cursor: Int
    ) {
        inputEditText.post {
            if (selectionStart < -1) {
                if (selectionEnd < -1) {
                    inputEditText.setSelection(length)
                } else if (selectionEnd < 0) {
                    inputEditText.setSelection(length)
                } else {
                    if (selectionEnd > length) {
                        inputEditText.setSelection(length)
                    } else {
                        inputEditText.setSelection(selectionEnd)
                    }
                }
            } else if (selectionStart < 0) {
                if (cursor < -1) {
                    inputEditText.setSelection(length)
                } else if (cursor < 0) {
                    inputEditText.setSelection(length)
                } else {
                    if (cursor > length) {
                        inputEditText.setSelection(0)
                    } else {
                        inputEditText.setSelection(cursor)
                    }
                }
            } else {
                if (selectionStart > length) {
                    if (selectionEnd < -1) {
                        inputEditText.setSelection(length)
                    } else if (selectionEnd < 0) {
                        inputEditText.setSelection(length)
                    } else {
                        if (selectionEnd > length) {
                            inputEditText.setSelection(length)
                        } else {
                            inputEditText.setSelection(selectionEnd)
                        }
                    }
                } else {
                    if (selectionEnd < -1) {
                        inputEditText.setSelection(selectionStart, length)
                    } else if (selectionEnd < 0) {
                        inputEditText.setSelection(selectionStart, length)
                    } else {
                        if (selectionEnd > length) {
                            inputEditText.setSelection(selectionStart, length)
                        } else {
                            inputEditText.setSelection(selectionStart, selectionEnd)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a rounded rectangle filled with backgroundColor. Each radius, null as 0, goes through
     * dp2px and fills both an x and a y slot, in the top-left, top-right, bottom-right,
     * bottom-left order that setCornerRadii expects.
     */
    fun setBackground(
        inputEditText: EditText,
        backgroundColor: String,
        borderTopLeftRadius: Float?,
        borderTopRightRadius: Float?,
        borderBottomRightRadius: Float?,
        borderBottomLeftRadius: Float?
    ) {
        inputEditText.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            val topLeft = DimensionExt.dp2px(activity, NumberExt.orZero(borderTopLeftRadius)).toFloat()
            val topRight = DimensionExt.dp2px(activity, NumberExt.orZero(borderTopRightRadius)).toFloat()
            val bottomRight = DimensionExt.dp2px(activity, NumberExt.orZero(borderBottomRightRadius)).toFloat()
            val bottomLeft = DimensionExt.dp2px(activity, NumberExt.orZero(borderBottomLeftRadius)).toFloat()
            setCornerRadii(
                floatArrayOf(
                    topLeft,
                    topLeft,
                    topRight,
                    topRight,
                    bottomRight,
                    bottomRight,
                    bottomLeft,
                    bottomLeft
                )
            )
            setColor(ColorUtils.parseColor(backgroundColor))
        }
    }

    abstract fun isFixedHeight(): Boolean

    /**
     * In landscape, any height change hides the keyboard for the bound field.
     */
    private val keyboardHeightListener = object : KeyboardHeightObserver {
        override fun onKeyboardHeightChanged(keyboardHeight: Int, orientation: Int) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                KeyboardUtils.hideSoftInput(activity, input)
            }
        }

        override fun onKeyboardHeightChanged(keyboardHeight: Int, orientation: Int, isConfirmBarShown: Boolean) {
        }
    }

    /**
     * Takes a height in pixels and reports it to the page in dp. A dp height of 0 completes the
     * given field: height event, completion with its text and selectionStart, confirm bar hidden
     * and positioning reset. Any other height reports on the bound input field instead and shows
     * it. Both branches re-run positioning 20 ms later with the pixel height.
     */
    fun showKeyboard(inputEditText: InputEditText, keyboardHeight: Int) {
        val height = DimensionExt.px2dp(activity, keyboardHeight).toInt()
        if (height == 0) {
            val selectionEnd = inputEditText.selectionStart
            val value = inputEditText.text?.toString() ?: ""
            val currentInputId = inputEditText.inputId
            notifyKeyboardHeightChanged(currentInputId, height, selectionEnd, value)
            onKeyboardComplete(inputEditText, currentInputId, height, selectionEnd, value)
            pageCore.hideConfirmBar(currentInputId)
            adjustInputPositionDelayed(keyboardHeight, 20)
        } else {
            val selectionEnd = input.selectionStart
            val value = input.text?.toString() ?: ""
            val currentInputId = inputId
            notifyKeyboardHeightChanged(currentInputId, height, selectionEnd, value)
            onKeyboardShow(input, currentInputId, keyboardHeight, height)
            adjustInputPositionDelayed(keyboardHeight, 20)
        }
    }

    abstract fun getContentHeight(): Int

    abstract fun isTextAreaConfirmBarShown(): Boolean

    /**
     * A delay below 1 ms, including the default -1, runs at once; otherwise it is posted to
     * inputLayout to run later on the UI thread.
     */
    fun adjustInputPositionDelayed(keyboardHeight: Int, delay: Long = -1) {
        if (delay < 1) {
            adjustInputPosition(keyboardHeight)
        } else {
            inputLayout.postDelayed({
                adjustInputPosition(keyboardHeight)
            }, delay)
        }
    }

    /**
     * With the keyboard up, room is reserved for whichever confirm bar shows: the page's bar for
     * this inputId when it exists and is visible, else the text-area bar when
     * isTextAreaConfirmBarShown, else none. With the keyboard down, any lift is dropped.
     */
    private fun adjustInputPosition(keyboardHeight: Int) {

        // A positive diff lifts the layout and the page by the same amount, but only when
        // adjustPosition is set; zero or less always drops both back to 0, even with
        // adjustPosition false.
        fun translate(diff: Float) {
            if (diff > 0) {
                if (adjustPosition) {
                    inputLayout.translationY = -diff
                    pageCore.setPageTranslationY(-diff)
                }
            } else {
                inputLayout.translationY = 0f
                pageCore.setPageTranslationY(0f)
            }
        }

        // All values are in pixels. It first scrolls the web view when the field lies outside the
        // visible area: offsetTop minus scrollY gives the field's top relative to the visible web
        // view, and topMargin is rewritten to match the scroll. It then measures the gap from the
        // field's bottom to the screen bottom and lifts by however much the keyboard, confirm bar
        // and spacing exceed that gap.
        fun computeOffset(confirmBarHeight: Int) {
            val rootView = activity.window.decorView.findViewById<View>(android.R.id.content)
            val screenHeight = rootView.height
            val location = IntArray(2)
            pageCore.getLocationOnScreen(location)
            val webViewToScreenTop = location[1]
            val editTextContentHeight = getContentHeight()
            var editTextTopInWebView = DimensionExt.dp2px(activity, style?.top ?: 0f)
            val lp = inputLayout.layoutParams as FrameLayout.LayoutParams
            // For now this is the height from the web view's top to the screen bottom, the room
            // visible inside the web view; it is recomputed below as the gap under the field.
            var editTextBottomToScreenBottom = screenHeight - webViewToScreenTop
            val offsetTop = style?.offsetTop
            val scrollY = style?.scrollY
            if (offsetTop != null && scrollY != null) {
                val topInPage = DimensionExt.dp2px(activity, offsetTop)
                val scrollYPixel = DimensionExt.dp2px(activity, scrollY)
                val topInScreen = topInPage - scrollYPixel
                val bottomInScreen = topInScreen + editTextContentHeight
                if (bottomInScreen < 0) {
                    // validHeight is that room plus how far the field's bottom sits above the top,
                    // e.g. room 1500 and bottom -200 give 1700. If scrollY fits within it,
                    // scrolling back by scrollY puts the field at its page offset; otherwise it
                    // scrolls by validHeight and pins the field to the bottom of the room.
                    val validHeight = editTextBottomToScreenBottom - bottomInScreen
                    if (scrollYPixel < validHeight) {
                        // 顶部可以显示
                        pageCore.pageWebView.scrollBy(0, -scrollYPixel)
                        // scrollX, scrollY已更新
                        editTextTopInWebView = topInScreen + scrollYPixel
                        lp.topMargin = editTextTopInWebView
                    } else {
                        pageCore.pageWebView.scrollBy(0, -validHeight)
                        // scrollX, scrollY已更新
                        editTextTopInWebView = editTextBottomToScreenBottom - editTextContentHeight
                        lp.topMargin = editTextTopInWebView
                    }
                } else if (topInScreen > editTextBottomToScreenBottom) {
                    // A field below the room is scrolled up just enough for its bottom to meet the
                    // room's bottom. E.g. room 1500, top 1600, height 100: scroll 200, and the new
                    // top is 1400.
                    pageCore.pageWebView.scrollBy(0, topInScreen - editTextBottomToScreenBottom + editTextContentHeight)
                    // scrollX, scrollY已更新
                    editTextTopInWebView = editTextBottomToScreenBottom - editTextContentHeight
                    lp.topMargin = editTextTopInWebView
                }
            }
            val marginBottom = DimensionExt.dp2px(activity, style?.marginBottom ?: 0f)
            // The input's top inside the web view plus the web view's own top.
            val editTextTopToScreenTop = editTextTopInWebView + webViewToScreenTop
            editTextBottomToScreenBottom = screenHeight - editTextTopToScreenTop - editTextContentHeight
            // Spacing is marginBottom capped by the gap under the field and never negative.
            // Example: keyboard 800, no bar, marginBottom 30, field top 1500 from the screen top
            // with height 100 on a 2000 screen: gap 400, spacing 30, diff 430, so the field and
            // page lift by 430.
            val cursorSpacingToKeyboardArea = max(0, min(marginBottom, editTextBottomToScreenBottom))
            val diff = keyboardHeight + confirmBarHeight + cursorSpacingToKeyboardArea - editTextBottomToScreenBottom
            FinAppTrace.d(LOG_TAG, "editTextTopToScreenTop : $editTextTopToScreenTop, editTextContentHeight : $editTextContentHeight,"
                    + "editTextBottomToScreenBottom : $editTextBottomToScreenBottom, cursorSpacing : $marginBottom,"
                    + " cursorSpacingToKeyboardArea : $cursorSpacingToKeyboardArea, diff : $diff")
            if (diff > 0) {
                translate(diff.toFloat())
            } else {
                translate(0f)
            }
        }

        if (keyboardHeight > 0) {
            val confirmBar = pageCore.getConfirmBar(inputId)
            if (confirmBar != null && ViewExt.isVisible(confirmBar)) {
                computeOffset(confirmBar.height)
            } else if (isTextAreaConfirmBarShown()) {
                computeOffset(pageCore.textAreaConfirmBar.height)
            } else {
                computeOffset(0)
            }
        } else {
            translate(0f)
        }
    }

    abstract fun applyTextAlign(inputEditText: InputEditText, textAlign: String?)

    /**
     * Publishes the height event with the height in dp, plus the field's cursor and text.
     */
    private fun notifyKeyboardHeightChanged(
        inputId: Long,
        height: Int,
        cursor: Int,
        value: String
    ) {
        onKeyboardEvent(
            "custom_event_onkeyboardheightchange",
            inputId,
            height,
            cursor,
            value
        )
    }

    /**
     * Binds the field as the text-area editor, marks it shown, makes the layout visible and shows
     * the confirm bar with the pixel height. The page event carries only inputId and the dp
     * height, so cursor and value are left out of its JSON.
     */
    private fun onKeyboardShow(
        inputEditText: InputEditText,
        inputId: Long,
        height: Int,
        showHeight: Int
    ) {
        editorManager.bindTextAreaEditor(inputEditText)
        inputEditText.markShow()
        inputLayout.visibility = View.VISIBLE
        pageCore.showConfirmBar(inputId, height, isTextAreaConfirmBarShown())
        onKeyboardEvent(
            "custom_event_onKeyboardShow",
            inputId,
            showHeight
        )
    }

    /**
     * Undoes what applyShowParams set up: hides the layout, resets the page, removes the keyboard
     * listener and detaches the watcher, then sends the completion event. markComplete runs first;
     * closeOldInput skips fields whose isComplete is true.
     */
    private fun onKeyboardComplete(
        inputEditText: InputEditText,
        inputId: Long,
        height: Int,
        cursor: Int,
        value: String
    ) {
        inputEditText.markComplete()
        inputLayout.visibility = View.GONE
        pageCore.resetAfterInput()
        pageCore.keyboardHeightProvider.removeKeyboardHeightObserver(keyboardHeightListener)
        textWatcher.unwatch()
        onKeyboardEvent(
            "custom_event_onKeyboardComplete", inputId, height, cursor, value
        )
    }

    /**
     * putOpt skips null values, so cursor and value appear in the JSON only when given.
     */
    private fun onKeyboardEvent(
        event: String,
        inputId: Long,
        height: Int,
        cursor: Int? = null,
        value: String? = null
    ) {
        val param = JSONObject().apply {
            try {
                put("inputId", inputId)
                put("height", height)
                putOpt("cursor", cursor)
                putOpt("value", value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.toString()
        FinAppTrace.d(LOG_TAG, "$event : $param")
        evaluateEvent(event, param)
    }

    /**
     * Sends the value under the same event name through both subscribeHandler and publishEvent.
     * keyCode is added when the caller flags a delete or the last key-down was delete, and
     * lastKeyCode is cleared on each call so a later change is not tagged. isTongceng is always
     * false here.
     */
    fun notifyValueChanged(
        inputEditText: InputEditText,
        value: String,
        sendKeyCodeDeleted: Boolean
    ) {
        val param = JSONObject().apply {
            try {
                put("inputId", inputEditText.inputId)
                put("value", value)
                put("cursor", inputEditText.selectionStart)
                put("isTongceng", false)
                put("data", showParams.data)
                // 8 is the backspace key code reported to the page
                if (sendKeyCodeDeleted) {
                    put("keyCode", 8)
                } else {
                    if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                        put("keyCode", 8)
                    }
                }
                lastKeyCode = -1
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.toString()
        subscribeHandler("custom_event_setKeyboardValue", param, null)
        evaluateEvent("custom_event_setKeyboardValue", param)
    }

    fun evaluateEvent(event: String?, param: String?) {
        pageCore.publishEvent(event, param)
    }

    fun subscribeHandler(event: String?, param: String?, callback: ValueCallback<String>?) {
        activity.subscribeHandler(event, param, pageCore.pageWebView.viewId, callback)
    }

    /**
     * Applies the flag to the field through HoldKeyboardHelper and to the page; notifyFrameWork is
     * passed on to pageCore and defaults to false.
     */
    private fun setHoldKeyboard(
        inputEditText: InputEditText,
        holdKeyboard: Boolean,
        notifyFrameWork: Boolean = false
    ) {
        HoldKeyboardHelper.setHoldKeyboard(inputEditText, holdKeyboard)
        pageCore.setHoldKeyboard(holdKeyboard, notifyFrameWork)
    }
}
