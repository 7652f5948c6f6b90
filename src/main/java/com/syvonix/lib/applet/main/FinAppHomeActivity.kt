/*
 * Builds the page in onCreate and loads the launch URL; subscribeHandler sends an event to a
 * page's web view found by its view id.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import com.syvonix.lib.applet.page.PageCore

/**
 * The start: the host app launches it with the page URL as the Intent's data, and
 * EXTRA_DARK_MODE when the app itself is dark.
 */
class FinAppHomeActivity : Activity() {

    /**
     * Set in onCreate; reading it before that throws, as it is lateinit.
     */
    internal lateinit var pageCore: PageCore
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, the dark flag is false.
        pageCore = PageCore(this, PageCore.AppConfig(intent.getBooleanExtra(EXTRA_DARK_MODE, false)))
        setContentView(pageCore)
        // An Intent with no data loads nothing.
        intent.dataString?.let { pageCore.pageWebView.loadUrl(it) }
    }

    /**
     * Evaluates the event in the page web view that has this viewId.
     */
    fun subscribeHandler(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        // When no web view has this id, nothing is evaluated and the callback never runs.
        findViewById<WebView>(viewId)?.evaluateJavascript(PageCore.bridgeCall("subscribeHandler", event, params), callback)
    }

    companion object {
        const val EXTRA_DARK_MODE = "darkMode"
    }
}
