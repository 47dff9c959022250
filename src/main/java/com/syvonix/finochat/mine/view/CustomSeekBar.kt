/*
 * Draws a tick-mark drawable, read from the tickMarkFixed attribute, on top of the standard seek
 * bar at every step from 0 to max except the current progress. The ticks are spread evenly along
 * the track, allowing for padding, thumb offset and half the thumb width, and are centred
 * vertically.
 */
package com.syvonix.finochat.mine.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.syvonix.finochat.mine.R

/**
 * 小刻度
 */
open class CustomSeekBar : AppCompatSeekBar {

    private var mTickMark: Drawable? = null

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
    ) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomSeekBar, defStyleAttr, 0)
        try {
            // The attribute is read before recycle, and the finally block recycles it even if
            // reading throws.
            mTickMark = a.getDrawable(R.styleable.CustomSeekBar_tickMarkFixed)
        } finally {
            a.recycle()
        }
    }

    private fun drawTickMarks(canvas: Canvas, tickMark: Drawable?) {
        if (tickMark == null) {
            return
        }
        val max = max
        // With max of 0 or 1, no ticks are drawn.
        if (max > 1) {
            val w = tickMark.intrinsicWidth
            val h = tickMark.intrinsicHeight
            val thumbWidth = thumb.intrinsicWidth / 2
            // A drawable with no intrinsic size (negative width or height) is given a half-extent
            // of 1.
            val halfW = if (w >= 0) w / 2 else 1
            val halfH = if (h >= 0) h / 2 else 1
            tickMark.setBounds(-halfW, -halfH, halfW, halfH)
            // For example, width 300, paddings 20, thumbOffset 10, a 40px thumb (thumbWidth 20)
            // and max 4 give (300-40+20-40)/4 = 60px between ticks.
            val spacing = (width - paddingLeft - paddingRight + thumbOffset * 2 - thumbWidth * 2).toFloat() / max
            val saveCount = canvas.save()
            // Moves the origin to the first tick at mid-height, and the bounds centred on zero
            // draw each tick around it.
            canvas.translate((paddingLeft - thumbOffset + thumbWidth).toFloat(), (height / 2).toFloat())
            var i = 0
            while (i <= max) {
                // 进度条的刻度部分开始
                if (i != progress) {
                    tickMark.draw(canvas)
                }
                canvas.translate(spacing, 0f)
                i++
            }
            // Restores the canvas so the translations do not leak into later drawing.
            canvas.restoreToCount(saveCount)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawTickMarks(canvas, mTickMark)
    }
}
