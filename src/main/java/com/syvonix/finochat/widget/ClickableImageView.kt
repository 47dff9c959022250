/*
 * An ImageView that is always clickable and draws a colour overlay over itself while pressed; the
 * colour comes from the pressedColor attribute and defaults to semi-transparent black.
 */
package com.syvonix.finochat.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import com.syvonix.finochat.sdkcommon.R

/**
 * ImageView 需要可点击时不要直接用ImageView#setOnClickListener, 用这个
 * clickable设成true，按下时出现default浅黑色遮罩（可自定义）
 */
class ClickableImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    var color = 0

    init {
        isClickable = true
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ClickableImageView)
        color = typedArray.getColor(R.styleable.ClickableImageView_pressedColor, Color.parseColor("#4d000000"))
        typedArray.recycle()
    }


    override fun dispatchSetPressed(pressed: Boolean) {
        super.dispatchSetPressed(pressed)
        // Redraws on every pressed-state change so that onDraw adds or removes the overlay.
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if(isPressed)
            // drawColor fills the whole canvas after the image is drawn, so it covers the padding
            // too.
            canvas?.drawColor(color)
    }
}
