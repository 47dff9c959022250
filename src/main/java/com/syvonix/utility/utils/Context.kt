package com.syvonix.utility.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

/**
 * The color that the theme gives the attribute, whether the attribute holds a color resource or a
 * color value.
 */
fun Context.attrColor(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return if (typedValue.resourceId != 0) {
        ContextCompat.getColor(this, typedValue.resourceId)
    } else {
        typedValue.data
    }
}

@JvmName("attrColorOf")
fun attrColor(context: Context, @AttrRes attr: Int): Int = context.attrColor(attr)

/**
 * The dimension that the theme gives the attribute, in whole pixels; 0 when the theme has none.
 */
fun Context.attrDimensionPixelSize(@AttrRes attr: Int): Int {
    val array = obtainStyledAttributes(intArrayOf(attr))
    val size = array.getDimensionPixelSize(0, 0)
    array.recycle()
    return size
}

/**
 * Puts the text on the clipboard as plain text and tells the user so.
 */
fun Context.copyToClipboard(text: CharSequence) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
}

@JvmName("copyToClipboardOf")
fun copyToClipboard(context: Context, text: CharSequence) = context.copyToClipboard(text)

/**
 * Puts the size of the screen area that the app can use, in pixels, into size (x the width, y the
 * height).
 */
@Suppress("DEPRECATION")
fun Context.screenSize(size: Point) {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    windowManager.defaultDisplay.getSize(size)
}

@JvmName("screenSizeOf")
fun screenSize(context: Context, size: Point) = context.screenSize(size)

fun Context.screenWidth(): Int = resources.displayMetrics.widthPixels

fun Context.screenHeight(): Int = resources.displayMetrics.heightPixels

/**
 * Focuses the view and opens the soft keyboard for it.
 */
fun Context.showSoftInput(view: View) {
    view.requestFocus()
    val methodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    methodManager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

@JvmName("showSoftInputOf")
fun showSoftInput(context: Context, view: View) = context.showSoftInput(view)
