/*
 * A ViewPager whose height follows its content: each measure pass sizes it to the tallest of its
 * current child views rather than to the height its parent offers.
 */
package com.syvonix.finochatmessage.chat.ui.portraitview

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.viewpager.widget.ViewPager

class AutoHeightViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    // Sizes the pager to the tallest child, measured without a height constraint.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // The width spec is passed through unchanged, but an UNSPECIFIED height lets each
            // child report its natural height. For example, children of 120 and 200 px give a
            // height of 200.
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val childHeight = child.measuredHeight
            if (childHeight > height) {
                height = childHeight
            }
        }
        // The tallest height is forced as an EXACTLY spec. With no children, height stays 0 and
        // the pager measures 0 px tall.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    }
}
