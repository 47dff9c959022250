package com.syvonix.lib.applet.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * The spinner of an applet's loading screen; stop hides it.
 */
class LoadingIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {

    fun stop() {
        visibility = View.GONE
    }
}
