/*
 * Lays out a horizontal bar with a text button at each end and a stretching spacer between them.
 * Back hands the tap to the hosting activity's back handling, close finishes that activity, and
 * the host can hide either button.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The bar above an applet's page: a back button and a close button; both leave the page's activity.
 */
class NavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val backButton = TextView(context).apply {
        text = "‹"
        textSize = 24f
        setPadding(32, 16, 32, 16)
        // The safe cast gives null when the context is not an Activity, and then the tap does
        // nothing.
        setOnClickListener { (context as? Activity)?.onBackPressed() }
    }

    private val closeButton = TextView(context).apply {
        text = "×"
        textSize = 24f
        setPadding(32, 16, 32, 16)
        setOnClickListener { (context as? Activity)?.finish() }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(backButton)
        // A zero-width view with weight 1 takes all spare width, which pushes the close button to
        // the far end.
        addView(View(context), LayoutParams(0, 1, 1f))
        addView(closeButton)
    }

    fun setBackButtonVisible(visible: Boolean) {
        backButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setNavigationCloseButtonVisible(visible: Boolean) {
        closeButton.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
