/*
 * Clips an AppCompatImageView to a speech-bubble outline held by a Bubble, then draws that
 * bubble's stroke over the image. Size changes and bubble invalidations both pass the view's width
 * and height to the bubble's reset, and draw clips with the resulting path. The IBubble properties
 * forward to that one Bubble instance, which holds all the shape settings.
 */
package com.syvonix.finochat.modules.custom

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import org.jetbrains.anko.dip

class BubbleImageView @JvmOverloads constructor(context: Context,
                      attrs: AttributeSet? = null,
                      defStyleAttr: Int = 0,
                      private val bubble: Bubble = Bubble(context).apply {
                          /**
                           * The default bubble rounds its corners by 2dp, while a bubble passed in
                           * keeps its own radius.
                           */
                          cornerRadius = context.dip(2).toFloat()
                      }) : AppCompatImageView(context, attrs, defStyleAttr), IBubble {

    init {
        // On invalidation, reset with the view's current size, then request a redraw so the new
        // outline is used.
        bubble.onInvalidate = {
            reset(this@BubbleImageView.width, this@BubbleImageView.height)
            this@BubbleImageView.invalidate()
        }
    }

    override fun draw(canvas: Canvas) {
        val saveCount = canvas.save()
        // Clipping before super.draw cuts the image and background to the bubble outline. The
        // stroke is drawn afterwards so it sits on top, and restoreToCount then removes the clip.
        canvas.clipPath(bubble.path)
        super.draw(canvas)
        bubble.drawStroke(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        bubble.reset(w, h)
    }

    override var arrowHeight: Int
        get() = bubble.arrowHeight
        set(value) {
            bubble.arrowHeight = value
        }

    override var arrowMarginTop: Int
        get() = bubble.arrowMarginTop
        set(value) {
            bubble.arrowMarginTop = value
        }

    override var arrowPosition: Arrow
        get() = bubble.arrowPosition
        set(value) {
            bubble.arrowPosition = value
        }

    override var arrowWidth: Int
        get() = bubble.arrowWidth
        set(value) {
            bubble.arrowWidth = value
        }

    override var borderColor: Int
        get() = bubble.borderColor
        set(value) {
            bubble.borderColor = value
        }

    override var borderWidth: Float
        get() = bubble.borderWidth
        set(value) {
            bubble.borderWidth = value
        }

    override var cornerRadius: Float
        get() = bubble.cornerRadius
        set(value) {
            bubble.cornerRadius = value
        }
}
