/*
 * Paints a speech-bubble background as three filled pieces stacked top to bottom: a top strip with
 * rounded upper corners, a plain body rectangle, and a strip with rounded lower corners. onResize
 * builds the two corner paths for the current size, and draw fills them plus the body, so a resize
 * must happen before the first draw. A right-hand bubble reuses the same paths by mirroring the
 * canvas. clone copies the settings so a variant with a different fill can be made.
 */
package com.syvonix.finochat.modules.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.shapes.Shape
import org.jetbrains.anko.dip

class BubbleShape @JvmOverloads constructor(
    context: Context,
    var arrowPosition: ArrowDirection = ArrowDirection.LEFT,
    var solidColor: Int = Color.WHITE,
    var strokeColor: Int = 0xFFCFCFCF.toInt(),
    var strokeWidth: Int = context.dip(1),
    val isText: Boolean = false
) : Shape() {
    enum class ArrowDirection {
        LEFT, RIGHT
    }

    var arrowWidth: Float = context.dip(6).toFloat()
    var arrowHeight = context.dip(12).toFloat()
    var arrowMarginTop = context.dip(14).toFloat()
    var cornerRadius = context.dip(10).toFloat()

    /**
     * Only the top-left corner uses this radius, so text bubbles get a tighter 2dp corner there
     * while the other three corners keep cornerRadius.
     */
    var mainCornerRadius = if(isText) context.dip(2).toFloat() else cornerRadius

    private val mTop = Path()
    private val mBottom = Path()

    override fun draw(canvas: Canvas, paint: Paint) {
        paint.color = solidColor
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.isDither = true
        val left = arrowPosition == ArrowDirection.LEFT
        canvas.save()
        // Mirror horizontally so the same paths serve a right-hand bubble
        if (!left) {
            canvas.scale(-1f, 1f, width / 2f, height / 2f)
        }
        canvas.drawPath(mTop, paint)
        // The body spans from the bottom of the top strip to where the bottom strip begins; at
        // density 2 that is y = 24 + 28 = 52 down to height - 20.
        rect[0f, arrowHeight + arrowMarginTop, width] = height - cornerRadius
        canvas.drawRect(rect, paint)
        canvas.drawPath(mBottom, paint)
    }

    override fun onResize(width: Float, height: Float) {
        mTop.reset()
        rect[0f, 0f, mainCornerRadius] = mainCornerRadius
        // The oval passed to arcTo is mainCornerRadius wide, so the visible rounding has half that
        // radius.
        mTop.arcTo(rect, 180f, 90f)
        mTop.lineTo(width - cornerRadius, 0f)
        rect[width - cornerRadius, 0f, width] = cornerRadius
        mTop.arcTo(rect, 270f, 90f)
        mTop.lineTo(width, arrowHeight + arrowMarginTop)
        mTop.lineTo(0f, arrowHeight + arrowMarginTop)
        mTop.close()

        mBottom.reset()
        mBottom.moveTo(width, height - cornerRadius)
        rect.set(width - cornerRadius, height - cornerRadius, width, height)
        mBottom.arcTo(rect, 0f, 90f)
        mBottom.lineTo(cornerRadius, height)
        rect.set(0f, height - cornerRadius, cornerRadius, height)
        mBottom.arcTo(rect, 90f , 90f)
        mBottom.lineTo(0f, height - cornerRadius)
        mBottom.close()
    }

    public override fun clone(): BubbleShape {
        val shape = super.clone() as BubbleShape
        shape.arrowHeight = arrowHeight
        shape.arrowMarginTop = arrowMarginTop
        shape.arrowPosition = arrowPosition
        shape.arrowWidth = arrowWidth
        shape.strokeColor = strokeColor
        shape.strokeWidth = strokeWidth
        shape.cornerRadius = cornerRadius
        shape.solidColor = solidColor
        return shape
    }

    companion object {
        /**
         * One RectF is shared by every instance as scratch space, and each use sets it just before
         * reading it.
         */
        private val rect = RectF()
    }
}
