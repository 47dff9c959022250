package com.syvonix.lib.applet.utils

import android.content.Context

object DimensionUtils {

    /** dp in pixels on this device, rounded. */
    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
