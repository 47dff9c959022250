/*
 * Gives a LinearLayout a speech-bubble outline, clipping its background and children to a Bubble's
 * path and drawing that bubble's stroke over them. The path follows the view's size: both
 * onSizeChanged and the onInvalidate callback hand the width and height to the bubble's reset. The
 * IBubble properties forward to that single Bubble, so it holds all the shape settings.
 */
package com.syvonix.finochat.modules.custom

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.LinearLayout

class BubbleLinearLayout @JvmOverloads constructor(context: Context,
                         attrs: AttributeSet? = null,
                         defStyleAttr: Int = 0,
                         private val bubble: Bubble = Bubble(context)) : LinearLayout(context, attrs, defStyleAttr), IBubble {

    init {
        // Reset with the current size before invalidating, so the redraw clips to an updated path.
        bubble.onInvalidate = {
            reset(this@BubbleLinearLayout.width, this@BubbleLinearLayout.height)
            this@BubbleLinearLayout.invalidate()
        }
    }

    override fun draw(canvas: Canvas) {
        val saveCount = canvas.save()
        // The order is clip, then content, then stroke, so the border lies on top of the children;
        // restoreToCount removes the clip afterwards.
        canvas.clipPath(bubble.path)
        super.draw(canvas)
        bubble.drawStroke(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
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
