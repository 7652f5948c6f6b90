/*
 * Shows a completion bar above the soft keyboard for multi-line text areas. A click on its button
 * first calls the callback's onConfirm and then hides the soft keyboard. setBottomMargin picks a
 * light or dark background and lifts the bar by the given margin. Detaching from the window drops
 * the callback, so later clicks notify nobody.
 */
package com.syvonix.lib.applet.input

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.page.component.keyboard.KeyboardAccessoryView
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.ThemeUtils

internal class ConfirmBar : FrameLayout, KeyboardAccessoryView {
    var callback: ConfirmCallback? = null

    constructor(context: Context, attributeSet: AttributeSet? = null) : super(
        context,
        attributeSet
    ) {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_text_area_confirm_bar, this)
        // The context is cast to Activity on click, so the bar must be built with an Activity
        // context or the click throws ClassCastException.
        findViewById<TextView>(R.id.tvComplete).setOnClickListener {
            callback?.onConfirm()
            KeyboardUtils.hideSoftInput(context as Activity)
        }
    }

    /**
     * 设置muti-input的底部完成条的键盘间距
     * 将底部栏放置在软键盘上
     */
    override fun setBottomMargin(margin: Int) {
        val uiConfig = FinAppDataSource.getFinAppConfig().uiConfig
        val isDarkMode = TextUtils.equals(ThemeUtils.getThemeMode(context), "dark")
        // The dark background needs all three conditions: a uiConfig exists, auto-adapt is on, and
        // the theme mode equals "dark". Any other combination gets the light one.
        if (uiConfig != null && uiConfig.isAutoAdaptDarkMode && isDarkMode) {
            findViewById<FrameLayout>(R.id.flRoot).setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_dark)
        } else {
            findViewById<FrameLayout>(R.id.flRoot).setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_light)
        }

        (layoutParams as LayoutParams).bottomMargin = margin
        requestLayout()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        callback = null
    }

    fun resetState() {
        // nothing
    }

    interface ConfirmCallback {
        fun onConfirm()
    }
}
