/*
 * Robolectric tests of the rules the page's showInput and updateInput calls must keep, driven
 * through PageHarness and checked on the EditText it exposes. Every shown editor starts with the
 * default value "hello", so a text length of 5 bounds each expected selection and cursor. The
 * cases cover how selection and cursor are clamped, how the input type is picked from password and
 * type, when a tap outside the editor hides the keyboard, and which IME action each confirmType
 * picks.
 */
package com.syvonix.lib.applet

import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The rules that the input jobs rest on, as the editors' comments state them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class InputRulesTest {

    private val page = PageHarness()

    /**
     * fields must be one or more JSON members without braces, since they are spliced in after
     * defaultValue; the double bang fails the test if no editor is attached once the call has run.
     */
    private fun show(fields: String) = page.call("showInput", """{"defaultValue":"hello",$fields}""").let { page.editor()!! }

    private fun selection(fields: String) = show(fields).let { it.selectionStart to it.selectionEnd }

    @Test
    fun selectionAndCursorRules() {
        // With length 5, an end of 9 is cut to 5 while a valid start of 2 is kept, and a missing
        // end means the text's end.
        assertEquals(2 to 5, selection(""""selectionStart":2,"selectionEnd":9"""))
        assertEquals(1 to 5, selection(""""selectionStart":1"""))
        assertEquals(1 to 3, selection(""""selectionStart":1,"selectionEnd":3"""))
        // A cursor of 7 lies past the text and falls back to 0 rather than being cut to 5, while
        // -1 puts the caret at the end.
        assertEquals(0 to 0, selection(""""cursor":7"""))
        assertEquals(2 to 2, selection(""""cursor":2"""))
        assertEquals(5 to 5, selection(""""cursor":-1"""))
        // A negative start collapses the selection to a caret at the end: 3, or 5 when the end of
        // 9 is cut; a start of 6 past an end of 4 also leaves a caret at 4.
        assertEquals(3 to 3, selection(""""selectionStart":-2,"selectionEnd":3"""))
        assertEquals(5 to 5, selection(""""selectionStart":-2,"selectionEnd":9"""))
        assertEquals(4 to 4, selection(""""selectionStart":6,"selectionEnd":4"""))
    }

    @Test
    fun anUpdatedCursorMustLieWithinTheText() {
        val editor = show(""""inputId":1,"cursor":0""")
        // The update's cursor of 6 is refused and the caret stays at 0; a cursor of 5, equal to
        // the length, is accepted.
        page.call("updateInput", """{"inputId":1,"cursor":6}""")
        assertEquals(0, editor.selectionStart)
        page.call("updateInput", """{"inputId":1,"cursor":5}""")
        assertEquals(5, editor.selectionStart)
    }

    @Test
    fun passwordComesBeforeTypeAndAnUpdateKeepsTheOneItLacks() {
        // password true wins over type number; idcard maps to plain number, digit adds the decimal
        // flag and emoji stays plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, show(""""password":true,"type":"number"""").inputType)
        assertEquals(InputType.TYPE_CLASS_NUMBER, show(""""type":"number"""").inputType)
        assertEquals(InputType.TYPE_CLASS_NUMBER, show(""""type":"idcard"""").inputType)
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, show(""""type":"digit"""").inputType)
        assertEquals(InputType.TYPE_CLASS_TEXT, show(""""type":"emoji"""").inputType)

        val editor = show(""""inputId":2,"password":true""")
        // This update names no password, so the earlier true still holds and the number type has
        // no effect; turning password off then lets the stored number type apply.
        page.call("updateInput", """{"inputId":2,"type":"number"}""")
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, editor.inputType)
        page.call("updateInput", """{"inputId":2,"password":false}""")
        assertEquals(InputType.TYPE_CLASS_NUMBER, editor.inputType)
    }

    @Test
    fun aTapOnThePageOutsideTheInputHidesTheKeyboardUnlessItIsHeld() {
        for (hold in listOf(true, false)) {
            // The editor box is 100 by 40 at top 100, so the touch at (300, 20) lands outside it;
            // each pass raises a 200 px keyboard, waits 500 ms for delayed work, and lowers it at
            // the end so the next pass starts with the keyboard down.
            show(""""holdKeyboard":$hold,"style":{"width":100,"height":40,"top":100}""")
            page.keyboard(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            page.pageCore.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 20f, 0))
            assertEquals(hold, page.softInputVisible())
            page.keyboard(0)
        }
    }

    @Test
    fun confirmTypesPickTheImeActionAndUnknownOnesAreDone() {
        val actions = mapOf(
            "go" to EditorInfo.IME_ACTION_GO, "next" to EditorInfo.IME_ACTION_NEXT,
            "search" to EditorInfo.IME_ACTION_SEARCH, "send" to EditorInfo.IME_ACTION_SEND,
            "done" to EditorInfo.IME_ACTION_DONE, "enter" to EditorInfo.IME_ACTION_DONE
        )
        for ((type, action) in actions) {
            // IME_FLAG_NO_EXTRACT_UI is expected with every type, and enter gives the same action
            // as done; the type is the assertion message, so a failure names it.
            assertEquals(type, EditorInfo.IME_FLAG_NO_EXTRACT_UI or action, show(""""confirmType":"$type"""").imeOptions)
        }
    }
}
