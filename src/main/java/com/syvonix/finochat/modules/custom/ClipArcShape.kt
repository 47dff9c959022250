/*
 * Draws a pie clipped to a rounded rectangle, leaving a clockwise slice of angle degrees open from
 * 12 o'clock.
 */
package com.syvonix.finochat.modules.custom

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.shapes.RectShape
import kotlin.math.pow
import kotlin.math.sqrt

class ClipArcShape(
    var angle: Float,
    var cornerRadius: Float = 0f
) : RectShape() {
    private val path = Path()
    private val rect = RectF()

    override fun draw(canvas: Canvas, paint: Paint) {
        canvas.save()
        canvas.clipPath(path)
        // Rotating by -90 moves the arc's zero angle to 12 o'clock, so with angle 90 the pie runs
        // from 3 o'clock round to 12.
        canvas.rotate(-90f, rect.centerX(), rect.centerY())
        canvas.drawArc(rect, angle, 360 - angle, true, paint)
        canvas.restore()
    }

    override fun onResize(width: Float, height: Float) {
        super.onResize(width, height)
        path.reset()
        path.addRoundRect(rect(), cornerRadius, cornerRadius, Path.Direction.CW)
        rect.set(rect())
        // Grow the arc bounds well past the clip so the pie always covers the corners
        val lineLength = 2 * sqrt((rect().width() / 2.0).pow(2.0) + (rect().height() / 2.0).pow(2.0))
        rect.inset((-(lineLength - rect().width() / 2)).toFloat(), (-(lineLength - rect().height() / 2)).toFloat())
    }
}
