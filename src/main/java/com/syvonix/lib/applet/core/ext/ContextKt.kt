@file:JvmName("ContextKt")

package com.syvonix.lib.applet.core.ext

import android.app.Activity
import android.content.Context
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

/**
 * Can be called from any thread. The toast is always shown on the main thread.
 */
inline fun Context.toastOnUiThread(message: CharSequence) = runOnUiThread { toast(message) }

inline fun Context.toastOnUiThread(resId: Int) = runOnUiThread { toast(resId) }

inline val Context.screenHeight: Int get() = resources.displayMetrics.heightPixels

inline val Context.screenWidth: Int get() = resources.displayMetrics.widthPixels

/**
 * Returns the system status bar height, or 0 when the dimension is not defined.
 */
inline fun Context.getStatusBarHeightInPixel(): Int =
    resources.getIdentifier("status_bar_height", "dimen", "android").let {
        // getIdentifier returns 0 when the dimension does not exist.
        if (it > 0) resources.getDimensionPixelSize(it)
        else 0
    }

/**
 * Applies the transition only when this context is an Activity.
 */
inline fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}
