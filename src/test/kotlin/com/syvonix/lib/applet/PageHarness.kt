/*
 * Shared support for the page tests. The tests install RecordingWebView through @Config so every
 * script the WebView evaluates is kept. PageHarness launches FinAppHomeActivity with a URL and a
 * dark-mode extra, and calls into PageCore through its registered JavaScript interface. It reads
 * back what the page received by parsing those scripts. Each call and each keyboard change drains
 * the main looper, so posted work has run before a test asserts.
 */
package com.syvonix.lib.applet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Keeps every script a web view evaluates, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Calling super first keeps ShadowWebView's own script and callback bookkeeping intact.
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }
}

/** The host's start and the page's side: calls in through the JavaScript interface, events out. */
internal class PageHarness(url: String = "https://example.com/page.html", darkMode: Boolean = false) {
    /**
     * setup() takes the activity through create, start and resume, so the page and its WebView
     * exist before any call.
     */
    val activity: FinAppHomeActivity = Robolectric.buildActivity(
        FinAppHomeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity::class.java)
            .setData(Uri.parse(url)).putExtra(FinAppHomeActivity.EXTRA_DARK_MODE, darkMode)
    ).setup().get()
    val pageCore: PageCore = activity.pageCore
    val imm = activity.getSystemService(InputMethodManager::class.java)!!
    val webView = pageCore.pageWebView
    val scripts get() = Shadow.extract<RecordingWebView>(webView).scripts

    fun call(api: String, params: String? = null, callbackId: String? = "cb") {
        // The object registered under JS_INTERFACE is the PageCore itself, so invoke is the entry
        // the page's script uses; the default callback id cb is the name that received() can find
        // the answer under.
        val bridge = shadowOf(webView).getJavascriptInterface(PageCore.JS_INTERFACE) as PageCore
        bridge.invoke(api, params, callbackId)
        idle()
    }

    /** The keyboard rises to height px (0: falls): the window's visible frame shrinks and the window lays out again. */
    fun keyboard(height: Int) {
        // If heightPixels is 800, keyboard(200) sets the display to 600 px; the 100 ms idle lets
        // the new layout and any delayed listeners run.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(activity.resources.displayMetrics.heightPixels - height)
        activity.window.decorView.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    fun softInputVisible() = shadowOf(imm).isSoftInputVisible

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The JSON that the page got through function (publishEvent, subscribeHandler, invokeCallbackHandler) for name. */
    fun received(function: String, name: String): List<JSONObject> {
        val prefix = "${PageCore.JS_BRIDGE}.$function(${JSONObject.quote(name)}, "
        // A recorded script reads BRIDGE.function("name", {...}). The prefix matches up to the
        // comma and space, and dropping the last character removes the closing parenthesis, which
        // leaves the JSON. Results keep evaluation order and are empty when nothing matches.
        return scripts.filter { it.startsWith(prefix) }.map { JSONObject(it.substring(prefix.length, it.length - 1)) }
    }

    /**
     * last() throws when the event was never published, which fails the calling test.
     */
    fun event(name: String): JSONObject = received("publishEvent", name).last()

    /**
     * The manager keeps a single editor, which counts as shown only while it has a parent.
     */
    fun editor(): EditText? = pageCore.textEditorManager.inputEditor.takeIf { it.parent != null }
}
