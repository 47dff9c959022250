package com.syvonix.finochat.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

class NoDoubleClickEdieText @JvmOverloads constructor(context: Context,
                                                      attrs: AttributeSet? = null,
                                                      defStyleAttr: Int = 0) : AppCompatEditText(context,attrs, defStyleAttr) {
    private var lastTime: Long = 0

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Pins the caret to the end after every selection change, so the caret cannot be placed or
        // text selected mid-string.
        setSelection(text?.length ?: 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val currentTime = System.currentTimeMillis()
            // The timer restarts even on a swallowed touch, so steady quick taps are all dropped.
            // With downs at 0, 300 and 700 ms, both later taps are swallowed (300 and 400 ms
            // apart).
            if (currentTime - lastTime < 500) {
                lastTime = currentTime
                return true
            }
            lastTime = currentTime
        }
        return super.onTouchEvent(event)
    }
}
