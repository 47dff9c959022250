/*
 * Shades a rounded rectangle with a pie that leaves a larger slice open as the drawable's level
 * rises.
 */
package com.syvonix.finochat.modules.custom

import android.graphics.drawable.ShapeDrawable

class ClipArcDrawable(color: Int = 0x4C000000, cornerRadius: Int = 4) : ShapeDrawable() {
    private val clipArcShape =
        ClipArcShape(0f, cornerRadius.toFloat())

    init {
        shape = clipArcShape
        paint.color = color
    }

    var color: Int
        get() = paint.color
        set(value) {
            paint.color = value
        }

    var cornerRadius: Float
        get() = clipArcShape.cornerRadius
        set(value) {
            clipArcShape.cornerRadius = value
            // The clip path is built only in onResize, so it is rebuilt here for the new radius.
            clipArcShape.resize(bounds.width().toFloat(), bounds.height().toFloat())
        }

    override fun onLevelChange(level: Int): Boolean {
        // Levels 0..10000 map to 0..360 degrees in integer math; for example, 2500 gives 90.
        clipArcShape.angle = (level * 360 / 10000).toFloat()
        invalidateSelf()
        return true
    }
}
