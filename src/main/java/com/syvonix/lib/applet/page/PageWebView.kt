/*
 * Each web view gets a fresh view id and JavaScript turned on, so findViewById can find it and the
 * bridge script can run.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * The web view of a page; viewId finds it again.
 */
internal class PageWebView(context: Context) : WebView(context) {

    val viewId: Int = View.generateViewId()

    init {
        id = viewId
        settings.javaScriptEnabled = true
    }
}
