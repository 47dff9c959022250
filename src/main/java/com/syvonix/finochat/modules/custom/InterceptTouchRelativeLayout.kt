/*
 * A RelativeLayout that takes every touch gesture from its children while interceptTouchEvent is
 * true, and otherwise intercepts as usual.
 */
package com.syvonix.finochat.modules.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

class InterceptTouchRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    var interceptTouchEvent: Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true cancels the children's gesture and sends later events to this layout's
        // onTouchEvent.
        return interceptTouchEvent || super.onInterceptTouchEvent(ev)
    }
}
