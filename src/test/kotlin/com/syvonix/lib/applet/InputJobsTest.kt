/*
 * Drives the page's bridge calls through PageHarness and checks both the native editors and the
 * script sent back. Each test calls an api by name, moves the keyboard height, and then reads
 * callbacks by id and events by name from the script the web view was asked to evaluate.
 * Robolectric runs the Android views, with RecordingWebView as the WebView's shadow. JUnit builds
 * a fresh instance for each test, so every test starts with its own page.
 */
package com.syvonix.lib.applet

import android.graphics.Color
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The input jobs, from the page's calls to what the page hears back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class InputJobsTest {

    private val page = PageHarness()

    @Test
    fun showInputLaysAStyledEditorOverThePageAndOpensTheKeyboard() {
        // Asks for a styled password input with a send action, two characters preset and a limit
        // of five.
        page.call(
            "showInput", """{"style":{"width":200,"height":40,"left":10,"top":50,"color":"#FF0000","fontSize":18},
            "placeholder":"Name","placeholderStyle":{"color":"#00FF00"},"defaultValue":"ab","maxLength":5,
            "password":true,"confirmType":"send"}""", "cb1"
        )
        val editor = page.editor()!!
        // No inputId was sent, so the callback reports the id given to the input; it must be
        // positive and match the manager's editor.
        val id = page.received("invokeCallbackHandler", "cb1").single().getLong("inputId")
        assertTrue(id > 0)
        assertEquals(id, page.pageCore.textEditorManager.inputEditor.inputId)
        assertEquals("ab", editor.text.toString())
        assertEquals("Name", editor.hint.toString())
        // Red and green come from the #FF0000 text and #00FF00 placeholder colours.
        assertEquals(Color.RED, editor.currentTextColor)
        assertEquals(Color.GREEN, editor.currentHintTextColor)
        // password true gives plain text with the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, editor.inputType)
        assertEquals(EditorInfo.IME_ACTION_SEND, editor.imeOptions and EditorInfo.IME_MASK_ACTION)
        val layout = editor.parent as View
        // Equal numbers in and out show dp and px match at the test screen's density.
        assertEquals(200, layout.layoutParams.width)
        assertEquals(50, (layout.layoutParams as android.widget.FrameLayout.LayoutParams).topMargin)
        assertTrue(editor.hasFocus())
        assertTrue(page.softInputVisible())
        // The cursor starts after the preset "ab", at 2.
        assertEquals(2, editor.selectionStart)
    }

    @Test
    fun showInputCompletesTheOpenInputAndBadJsonChangesNothing() {
        // Unparsable JSON shows nothing and answers no callback.
        page.call("showInput", "{not json", "cb0")
        assertNull(page.editor())
        assertTrue(page.received("invokeCallbackHandler", "cb0").isEmpty())
        // Showing 2 while 1 is open completes 1 with its value "one" before cb2 is answered.
        page.call("showInput", """{"inputId":1,"defaultValue":"one"}""")
        page.call("showInput", """{"inputId":2}""", "cb2")
        assertEquals(1L, page.event("custom_event_onKeyboardComplete").getLong("inputId"))
        assertEquals("one", page.event("custom_event_onKeyboardComplete").getString("value"))
        assertEquals(2L, page.received("invokeCallbackHandler", "cb2").single().getLong("inputId"))
        val shown = page.editor()
        // An empty params string keeps the shown editor and sends nothing back.
        page.call("showInput", "", "cb3")
        assertSame(shown, page.editor())
        assertTrue(page.received("invokeCallbackHandler", "cb3").isEmpty())
    }

    @Test
    fun keyboardRiseLiftsTheInputAndItsFallCompletesIt() {
        // Saved first so the fall can be checked to restore the window's soft-input mode.
        val mode = page.activity.window.attributes.softInputMode
        page.call("showInput", """{"inputId":3,"defaultValue":"hi","style":{"width":100,"height":40,"top":400}}""")
        // A 200 px rise sends a height-change event for input 3 and a show event with height 200.
        page.keyboard(200)
        assertEquals(3L, page.event("custom_event_onkeyboardheightchange").getLong("inputId"))
        assertEquals(200, page.event("custom_event_onKeyboardShow").getInt("height"))
        val layout = page.editor()!!.parent as View
        assertEquals(View.VISIBLE, layout.visibility)
        // The editor placed at top 400 is lifted, and the page moves by exactly the same amount.
        assertTrue(layout.translationY < 0)
        assertEquals(layout.translationY, page.webView.translationY)

        // The fall completes with value "hi" and cursor 2, hides the layer and puts the page
        // offset and window mode back.
        page.keyboard(0)
        val complete = page.event("custom_event_onKeyboardComplete")
        assertEquals(3L, complete.getLong("inputId"))
        assertEquals("hi", complete.getString("value"))
        assertEquals(2, complete.getInt("cursor"))
        assertEquals(View.GONE, layout.visibility)
        assertEquals(0f, page.webView.translationY)
        assertEquals(mode, page.activity.window.attributes.softInputMode)
    }

    @Test
    fun anInputLiftsOnlyWithAdjustPosition() {
        // With adjustPosition false the window is set not to adjust, and a rise leaves the page
        // where it was.
        page.call("showInput", """{"inputId":3,"adjustPosition":false,"style":{"width":100,"height":40,"top":400}}""")
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
            page.activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
        page.keyboard(200)
        assertEquals(0f, page.webView.translationY)
    }

    @Test
    fun switchingInputsCompletesTheOldOneWithAndWithoutHoldKeyboard() {
        // Input 1 is open under a risen keyboard; showing 2 completes 1 and shows 2 straight away.
        page.call("showInput", """{"inputId":1}""")
        page.keyboard(200)
        page.call("showInput", """{"inputId":2,"holdKeyboard":true}""")
        assertEquals(1L, page.event("custom_event_onKeyboardComplete").getLong("inputId"))
        assertEquals(2L, page.event("custom_event_onKeyboardShow").getLong("inputId"))

        // Input 2 holds the keyboard; after the fall the latest completion is 2's, and the next
        // rise shows 3.
        page.call("showInput", """{"inputId":3}""")
        page.keyboard(0)
        assertEquals(2L, page.event("custom_event_onKeyboardComplete").getLong("inputId"))
        page.keyboard(200)
        assertEquals(3L, page.event("custom_event_onKeyboardShow").getLong("inputId"))
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeHidesTheKeyboard() {
        // In landscape a rise ends with the keyboard hidden.
        page.call("showInput", """{"inputId":4}""")
        page.keyboard(100)
        assertFalse(page.softInputVisible())
    }

    @Test
    fun typingSendsTheValueToTheHandlerAndThePageCappedAtMaxLength() {
        // The data string is carried into each value event.
        page.call("showInput", """{"inputId":5,"maxLength":4,"data":"form"}""")
        val editor = page.editor()!!
        // Typing sends the value and cursor to the activity's subscribeHandler and the same JSON
        // as a page event, with no keyCode.
        editor.append("abc")
        val typed = page.received("subscribeHandler", "custom_event_setKeyboardValue").last()
        assertEquals("abc", typed.getString("value"))
        assertEquals(3, typed.getInt("cursor"))
        assertEquals("form", typed.getString("data"))
        assertEquals(typed.toString(), page.event("custom_event_setKeyboardValue").toString())
        assertFalse(typed.has("keyCode"))

        // Appending past the limit of 4 keeps "abcd"; the delete then reports "abc" with keyCode
        // 8.
        editor.append("defg")
        assertEquals("abcd", editor.text.toString())
        editor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        val deleted = page.event("custom_event_setKeyboardValue")
        assertEquals("abc", deleted.getString("value"))
        assertEquals(8, deleted.getInt("keyCode"))

        // A default longer than the limit is cut to four characters with the cursor at the end.
        page.call("showInput", """{"inputId":6,"maxLength":4,"defaultValue":"abcdef"}""")
        assertEquals("abcd", page.editor()!!.text.toString())
        assertEquals(4, page.editor()!!.selectionStart)
    }

    @Test
    fun theImeActionConfirmsAndClosesTheKeyboardUnlessConfirmHold() {
        // Done confirms with the id and value and closes the keyboard.
        page.call("showInput", """{"inputId":6,"defaultValue":"go"}""")
        page.editor()!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val confirm = page.event("custom_event_onKeyboardConfirm")
        assertEquals(6L, confirm.getLong("inputId"))
        assertEquals("go", confirm.getString("value"))
        assertFalse(page.softInputVisible())

        // With confirmHold the confirm is still sent but the keyboard stays up.
        page.call("showInput", """{"inputId":7,"confirmHold":true}""")
        page.editor()!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(7L, page.event("custom_event_onKeyboardConfirm").getLong("inputId"))
        assertTrue(page.softInputVisible())
    }

    @Test
    fun updateInputViewAppliesTheUpdateToItsInputOnly() {
        page.call("showInput", """{"inputId":8,"defaultValue":"old","password":true}""")
        val editor = page.editor()!!
        // An update for id 9 leaves input 8 alone and answers nothing.
        page.call("updateInputView", """{"inputId":9,"value":"other"}""", "up0")
        assertEquals("old", editor.text.toString())
        assertTrue(page.received("subscribeHandler", "up0").isEmpty())

        // Updating 8 changes value, type, IME action, both colours and width; type number replaces
        // the password input.
        page.call(
            "updateInputView", """{"inputId":8,"value":"new","password":false,"type":"number","confirmType":"search",
            "placeholderStyle":{"color":"#0000FF"},"style":{"width":150,"height":30,"color":"#00FF00"}}""", "up1"
        )
        assertEquals(8L, page.received("subscribeHandler", "up1").single().getLong("inputId"))
        assertEquals("new", editor.text.toString())
        assertEquals(InputType.TYPE_CLASS_NUMBER, editor.inputType)
        assertEquals(EditorInfo.IME_ACTION_SEARCH, editor.imeOptions and EditorInfo.IME_MASK_ACTION)
        assertEquals(Color.BLUE, editor.currentHintTextColor)
        assertEquals(Color.GREEN, editor.currentTextColor)
        assertEquals(150, (editor.parent as View).layoutParams.width)

        // updateInput takes no callback id and only sets the value.
        page.call("updateInput", """{"inputId":8,"value":"42"}""", null)
        assertEquals("42", editor.text.toString())
    }

    @Test
    fun thePageAsksForTheSelectionAndTheActiveInput() {
        // Before any show the active id is -1.
        page.call("getActiveInputId", callbackId = "a0")
        assertEquals(-1L, page.received("invokeCallbackHandler", "a0").single().getLong("inputId"))
        // Selection 1 to 3 of "hello" is read back as start 1 and end 3.
        page.call("showInput", """{"inputId":11,"defaultValue":"hello","selectionStart":1,"selectionEnd":3}""")
        page.call("getSelectionRange", callbackId = "s1")
        val range = page.received("invokeCallbackHandler", "s1").single()
        assertEquals(1, range.getInt("start"))
        assertEquals(3, range.getInt("end"))
        page.call("getActiveInputId", callbackId = "a1")
        assertEquals(11L, page.received("invokeCallbackHandler", "a1").single().getLong("inputId"))
    }

    @Test
    @Config(qualifiers = "night")
    fun blackIsDrawnWhiteWhenTheSystemAndTheAppAreDark() {
        // With system night mode and the app's dark flag, black text and placeholder both draw
        // white.
        val dark = PageHarness(darkMode = true)
        // The placeholder uses the eight-digit form, so both colour formats are checked.
        dark.call("showInput", """{"style":{"color":"#000000"},"placeholderStyle":{"color":"#FF000000"}}""")
        assertEquals(Color.WHITE, dark.editor()!!.currentTextColor)
        assertEquals(Color.WHITE, dark.editor()!!.currentHintTextColor)
        // The default page has no dark flag, so black stays non-white even at night.
        page.call("showInput", """{"style":{"color":"#000000"}}""")
        assertNotEquals(Color.WHITE, page.editor()!!.currentTextColor)
    }
}
