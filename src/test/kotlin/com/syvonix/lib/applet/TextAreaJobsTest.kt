/*
 * Tests the text-area calls showTextArea, updateTextArea and dismissTextArea from the page's side,
 * through PageHarness. Raising and lowering the simulated keyboard with keyboard() drives the
 * onKeyboardShow, onKeyboardComplete and onKeyboardConfirm events, and the done bar's position and
 * visibility. received() and event() find callbacks and published events in the scripts the
 * WebView evaluated.
 */
package com.syvonix.lib.applet

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.main.FinAppConfig
import com.syvonix.lib.applet.main.FinAppDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The text-area jobs, from the page's calls to what the page hears back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class TextAreaJobsTest {

    private val page = PageHarness()
    private val bar get() = page.pageCore.textAreaConfirmBar

    /**
     * FinAppDataSource holds the config outside the test instance, so the dark-mode test's setting
     * is reset to defaults after every test.
     */
    @After
    fun resetConfig() = FinAppDataSource.setFinAppConfig(FinAppConfig())

    /**
     * current resolves to the drawable in use for the root's state; the cast and double bang fail
     * the test unless it is a GradientDrawable with a colour list, whose default colour is
     * returned.
     */
    private fun barColor() = (bar.findViewById<FrameLayout>(R.id.flRoot).background.current as GradientDrawable).color!!.defaultColor

    @Test
    fun showTextAreaPutsTheDoneBarOnItsKeyboardUntilItFalls() {
        page.call("showTextArea", """{"inputId":21,"defaultValue":"line"}""", "ta")
        // showTextArea answers exactly once, through invokeCallbackHandler under the caller's id
        // ta, with the inputId.
        assertEquals(21L, page.received("invokeCallbackHandler", "ta").single().getLong("inputId"))
        val editor = page.editor()!!
        assertTrue(editor.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0)
        assertTrue(page.softInputVisible())

        page.keyboard(200)
        assertEquals(21L, page.event("custom_event_onKeyboardShow").getLong("inputId"))
        assertEquals(View.VISIBLE, bar.visibility)
        // The bar rides on the keyboard: its bottom margin equals the 200 px keyboard height.
        assertEquals(200, (bar.layoutParams as FrameLayout.LayoutParams).bottomMargin)

        page.keyboard(0)
        // The keyboard's fall completes the text area and publishes its current value.
        assertEquals("line", page.event("custom_event_onKeyboardComplete").getString("value"))
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun doneConfirmsTheTextAreaAndClosesTheKeyboard() {
        page.call("showTextArea", """{"inputId":22,"defaultValue":"note"}""")
        page.keyboard(200)
        bar.findViewById<TextView>(R.id.tvComplete).performClick()
        val confirm = page.event("custom_event_onKeyboardConfirm")
        assertEquals(22L, confirm.getLong("inputId"))
        assertEquals("note", confirm.getString("value"))
        // A cursor of 4 is the length of note, so the confirm reports the caret at the text's end.
        assertEquals(4, confirm.getInt("cursor"))
        assertFalse(page.softInputVisible())
    }

    @Test
    @Config(qualifiers = "night")
    fun theBarIsDarkOnlyWhenTheAppAdaptsToADarkTheme() {
        page.call("showTextArea", """{"inputId":23}""")
        page.keyboard(200)
        val light = barColor()
        // Under the night qualifier the bar stays light until the config allows dark mode; a new
        // keyboard height of 210 makes the bar be styled again under the new config.
        FinAppDataSource.setFinAppConfig(FinAppConfig(FinAppConfig.UiConfig(isAutoAdaptDarkMode = true)))
        page.keyboard(210)
        val dark = barColor()
        assertTrue(Color.luminance(dark) < 0.2f && Color.luminance(light) > 0.8f)
    }

    @Test
    fun updateTextAreaAppliesTheUpdateAndAnswersItsId() {
        page.call("showTextArea", """{"inputId":24,"defaultValue":"a"}""")
        page.call("updateTextArea", """{"inputId":24,"value":"b\nc","style":{"width":120,"height":80}}""", "ut")
        // updateTextArea answers through subscribeHandler rather than invokeCallbackHandler, under
        // the id ut.
        assertEquals(24L, page.received("subscribeHandler", "ut").single().getLong("inputId"))
        assertEquals("b\nc", page.editor()!!.text.toString())
        // The style's width of 120 lands on the layout params of the editor's parent.
        assertEquals(120, (page.editor()!!.parent as View).layoutParams.width)
    }

    @Test
    fun dismissTextAreaClosesItsKeyboardWhoseFallCompletesIt() {
        page.call("showTextArea", """{"inputId":25}""")
        page.keyboard(200)
        page.call("dismissTextArea")
        // Dismissing hides the keyboard at once, but the complete event is awaited only after the
        // keyboard falls.
        assertFalse(page.softInputVisible())
        page.keyboard(0)
        assertEquals(25L, page.event("custom_event_onKeyboardComplete").getLong("inputId"))
    }
}
