/*
 * Forwards the text-area confirm bar's completion click to the page core.
 */
package com.syvonix.lib.applet.input

import com.syvonix.lib.applet.page.PageCore

internal class PageCoreCallback(private val pageCore: PageCore) : ConfirmBar.ConfirmCallback {

    override fun onConfirm() {
        pageCore.onTextAreaConfirm()
    }
}
