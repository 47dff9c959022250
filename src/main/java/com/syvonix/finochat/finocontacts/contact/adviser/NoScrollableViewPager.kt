/*
 * A ViewPager whose swiping can be switched off at run time.
 */
package com.syvonix.finochat.finocontacts.contact.adviser

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * 禁止滑动的viewpager
 */
class NoScrollableViewPager : ViewPager {

    var isScrollable: Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * While isScrollable is false, touches are neither intercepted nor handled, so dragging cannot
     * change pages but setCurrentItem still can.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        if (isScrollable) super.onInterceptTouchEvent(ev) else false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        if (isScrollable) super.onTouchEvent(ev) else false
}
