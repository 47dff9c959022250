/*
 * Drawable helpers: a left-inset colored divider, a list view of a LayerDrawable's layers, a
 * builder for GradientDrawable, and tinting that works across API levels.
 */
package com.syvonix.finochat.components.graphics

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

fun dividerDrawable(height: Int, @ColorInt color: Int, insetLeft: Int): Drawable {
    val backgroundDrawable = GradientDrawable().apply {
        // A width of -1 gives the shape no intrinsic width, so it stretches to its bounds while
        // keeping the given height.
        setSize(-1, height)
        setColor(color)
    }
    // Only the left edge is inset, so the divider starts at insetLeft and runs to the right edge.
    return InsetDrawable(backgroundDrawable, insetLeft, 0, 0, 0)
}

val LayerDrawable.drawables: List<Drawable>
    get() {
        // Layers are read in index order, so the list follows the drawing order from bottom to
        // top.
        val newDrawables = ArrayList<Drawable>(this.numberOfLayers)
        for (i in 0 until this.numberOfLayers) {
            newDrawables.add(this.getDrawable(i))
        }
        return newDrawables
    }

inline fun gradient(block: GradientDrawable.() -> Unit): GradientDrawable {
    return GradientDrawable().also(block)
}

fun Drawable.tint(@ColorInt color: Int): Drawable {
    // Mutating first keeps the tint from spreading to other drawables that share this drawable's
    // constant state.
    val drawable = this.mutate()
    // Before Lollipop an SRC_IN color filter stands in for tinting, keeping the drawable's shape
    // and replacing its colors.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    } else {
        DrawableCompat.setTint(drawable, color)
    }
    return drawable
}
