/*
 * Extension helpers for views: sp and dp conversion from display metrics, getting a bitmap from an
 * ImageView's drawable, hiding the keyboard, styling the Toolbar title by reading its private
 * mTitleTextView field through reflection, and setting a text color from a string with fallbacks.
 * The functions share no state and can be called in any order. Each reflection helper looks the
 * field up again on every call.
 */
package com.syvonix.utility.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.TransitionDrawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

/**
 * Multiplies by scaledDensity, so the result also follows the user's font scale. For example, 14
 * sp at scaledDensity 3.0 gives 42 px.
 */
internal fun View.sp(sp: Float): Float =
        resources.displayMetrics.scaledDensity * sp

/**
 * Plain density conversion with no font scaling: 10 dp at density 2.0 gives 20 px.
 */
internal fun View.dip(dip: Float): Float =
        resources.displayMetrics.density * dip

internal fun Context.dip(dip: Float): Float =
        resources.displayMetrics.density * dip

internal val ImageView.bitmap: Bitmap?
    get() = when (val drawable = this.drawable) {
        null -> null
        is BitmapDrawable -> drawable.bitmap
        is TransitionDrawable -> {
            // A TransitionDrawable is a LayerDrawable, so its layers are scanned in order. The
            // first BitmapDrawable's bitmap is returned, or null when no layer is one.
            getDrawables(drawable)
                    .asSequence()
                    .find { it is BitmapDrawable }
                    ?.let { it as? BitmapDrawable }?.bitmap
        }
        else -> null
    }

/**
 * With zero layers the range is 0..-1, which is empty, so an empty list comes back.
 */
private fun getDrawables(layerDrawable: LayerDrawable): List<Drawable> = IntRange(0, layerDrawable.numberOfLayers - 1)
        .map {
            layerDrawable.getDrawable(it)
        }

fun hideSoftInput(view: EditText?, activity: Activity?) {
    if (view != null && activity != null) {
        // Does nothing when either argument is null.
        val methodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        methodManager?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}

internal fun Toolbar.setCompoundDrawablesWithIntrinsicBounds(left: Drawable?, top: Drawable?, right: Drawable?, bottom: Drawable?) {
    try {
        val clazz = Toolbar::class.java
        val titleTextViewField = clazz.getDeclaredField("mTitleTextView")
        titleTextViewField.isAccessible = true
        // If the field holds null, this cast throws. That and any reflection failure is caught and
        // only logged, and the toolbar stays unchanged.
        val titleTextView = titleTextViewField.get(this) as TextView
        // Called on the TextView, so this resolves to TextView's own method rather than this
        // extension.
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    } catch (e: Exception) {
        Log.e("View", "setCompoundDrawables", e)
    }
}

infix fun Toolbar.setTitleClickListener(listener: View.OnClickListener) {
    try {
        val clazz = Toolbar::class.java
        val titleTextViewField = clazz.getDeclaredField("mTitleTextView")
        titleTextViewField.isAccessible = true
        val titleTextView = titleTextViewField.get(this) as TextView
        titleTextView.setOnClickListener(listener)
    } catch (e: Exception) {
        Log.e("View", "setTitleClickListener", e)
    }
}

infix fun Toolbar.setTitleEllipsize(ellipsize: TextUtils.TruncateAt) {
    try {
        val clazz = Toolbar::class.java
        val titleTextViewField = clazz.getDeclaredField("mTitleTextView")
        titleTextViewField.isAccessible = true
        val titleTextView = titleTextViewField.get(this) as TextView
        titleTextView.ellipsize = ellipsize
    } catch (e: Exception) {
        Log.e("View", "setTitleEllipsize", e)
    }
}

internal fun TextView.setTextColor(colorString: String?, defaultColorRes: Int) {
    try {
        // A null or unparsable string such as "#12" makes parseColor throw, which falls through to
        // the color resource.
        setTextColor(Color.parseColor(colorString))
    } catch (e: Exception) {
        Log.e("TextView", "Color.parseColor($colorString): ${e.localizedMessage}")
        try {
            setTextColor(ContextCompat.getColor(context, defaultColorRes))
        } catch (e: Exception) {
            Log.e("TextView", "ContextCompat.getColor($defaultColorRes): ${e.localizedMessage}")
            // Last fallback when defaultColorRes cannot be resolved, so the text still gets a
            // color.
            setTextColor(ContextCompat.getColor(context, android.R.color.black))
        }
    }
}
