/*
 * One Robolectric test of the start-up wiring after FinAppHomeActivity launches through
 * PageHarness. It checks that PageCore is the content view's first child and that the WebView
 * loaded the given URL. It also checks that PageCore is the registered JavaScript interface and
 * holds the hidden text-area confirm bar.
 */
package com.syvonix.lib.applet

import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.page.PageCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest {

    @Test
    fun launchLoadsThePageWithTheInputLayerReady() {
        val page = PageHarness("https://example.com/index.html")
        val content = page.activity.findViewById<ViewGroup>(android.R.id.content)
        // assertSame checks identity, so the shown child must be the very PageCore the activity
        // exposes.
        assertSame(page.pageCore, content.getChildAt(0))
        assertEquals("https://example.com/index.html", shadowOf(page.webView).lastLoadedUrl)
        assertSame(page.pageCore, shadowOf(page.webView).getJavascriptInterface(PageCore.JS_INTERFACE))
        assertSame(page.pageCore, page.pageCore.textAreaConfirmBar.parent)
        assertEquals(View.GONE, page.pageCore.textAreaConfirmBar.visibility)
        // The input layout is the page's second child, hidden until an editor is shown.
        assertEquals(View.GONE, page.pageCore.getChildAt(1).visibility)
    }
}
