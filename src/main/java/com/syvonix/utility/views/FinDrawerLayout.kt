/*
 * A DrawerLayout that stops intercepting moves whose touch began more than 30 px from its left
 * edge, so those drags reach the child views. It also catches IllegalArgumentException thrown from
 * the base touch handling.
 */
package com.syvonix.utility.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout
import kotlin.math.abs

class FinDrawerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DrawerLayout(context, attrs, defStyleAttr) {

    private var mLastX = 0f
    private var mLastY = 0f

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    mLastX = ev.x
                    mLastY = ev.y

                    super.onInterceptTouchEvent(ev)
                }

                MotionEvent.ACTION_MOVE -> {
                    // 30 is raw pixels, not dp. After such a down, any movement returns false, so
                    // the base class never sees those moves. Only a move at exactly the down point
                    // reaches it.
                    if (mLastX > 30) {
                        if (abs(ev.x - mLastX) > 0 || abs(ev.y - mLastY) > 0) {
                            false
                        } else {
                            super.onInterceptTouchEvent(ev)
                        }
                    } else {
                        super.onInterceptTouchEvent(ev)
                    }
                }

                else -> {
                    super.onInterceptTouchEvent(ev)
                }
            }
        } catch (e: IllegalArgumentException) {
            // The exception is printed and the event is treated as not intercepted.
            e.printStackTrace()
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // A throwing touch reports the event as not handled.
            false
        }
    }
}
