/*
 * Builds a Path for a bubble of a given size and strokes its border. Owners read path after
 * calling reset(w, h), which is the only place path is rebuilt, so a property change takes effect
 * only after the next reset; drawStroke then outlines the current path.
 */
package com.syvonix.finochat.modules.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import org.jetbrains.anko.dip

/**
 * The side of the bubble its arrow points from.
 */
enum class Arrow {
    LEFT, RIGHT
}

/**
 * The outline the bubble views clip to: a rounded rectangle with a triangular arrow on one side,
 * arrowMarginTop below the top. Every setter asks the owner to redraw through onInvalidate.
 */
class Bubble(context: Context) {

    var arrowPosition: Arrow = Arrow.LEFT
        set(value) {
            field = value
            onInvalidate?.invoke(this)
        }
    var arrowWidth: Int = context.dip(6)
        set(value) {
            field = value
            onInvalidate?.invoke(this)
        }
    var arrowHeight: Int = context.dip(12)
        set(value) {
            field = value
            onInvalidate?.invoke(this)
        }
    var arrowMarginTop: Int = context.dip(14)
        set(value) {
            field = value
            onInvalidate?.invoke(this)
        }
    var borderColor: Int = 0xFFCFCFCF.toInt()
        set(value) {
            field = value
            onInvalidate?.invoke(this)
        }
    var borderWidth: Float = context.dip(0.5f).toFloat()
        set(value) {
            field = value
            onInvalidate?.invoke(this)
        }
    var cornerRadius: Float = context.dip(10).toFloat()
        set(value) {
            field = value
            onInvalidate?.invoke(this)
        }

    /**
     * Invoked with this Bubble as receiver by each setter; while it is null, changes are not
     * reported.
     */
    var onInvalidate: (Bubble.() -> Unit)? = null

    val path = Path()

    private val rect = RectF()
    /**
     * Stroke style only, so drawStroke outlines the path without filling it.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /**
     * Rebuilds the path for a view of width w and height h.
     */
    fun reset(w: Int, h: Int) {
        path.reset()
        // The arrow's width is taken from the side it points from, so the whole bubble fits in w;
        // with w = 100 and a LEFT arrow of width 6, the rectangle spans 6 to 100 and the arrow tip
        // sits at x = 0.
        val left = if (arrowPosition == Arrow.LEFT) arrowWidth.toFloat() else 0f
        val right = if (arrowPosition == Arrow.RIGHT) w - arrowWidth.toFloat() else w.toFloat()
        rect.set(left, 0f, right, h.toFloat())
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        // A zero or negative arrow size leaves just the rounded rectangle.
        if (arrowWidth > 0 && arrowHeight > 0) {
            val top = arrowMarginTop.toFloat()
            val arrow = Path()
            if (arrowPosition == Arrow.LEFT) {
                arrow.moveTo(left, top)
                // The tip lies halfway down the arrow; with arrowMarginTop 14 and arrowHeight 12
                // it is at y = 20, and the arrow spans y = 14 to 26.
                arrow.lineTo(0f, top + arrowHeight / 2f)
                arrow.lineTo(left, top + arrowHeight)
            } else {
                arrow.moveTo(right, top)
                arrow.lineTo(w.toFloat(), top + arrowHeight / 2f)
                arrow.lineTo(right, top + arrowHeight)
            }
            arrow.close()
            // UNION merges the triangle with the rounded rectangle into one outline.
            path.op(arrow, Path.Op.UNION)
        }
    }

    fun drawStroke(canvas: Canvas) {
        // A zero or negative border width draws nothing.
        if (borderWidth <= 0f) return
        paint.color = borderColor
        paint.strokeWidth = borderWidth
        canvas.drawPath(path, paint)
    }
}
