/*
 * Shows a count badge that switches its text, width and background together on each setNumber
 * call. It is hidden below 1, drawn as a circle for one digit, as a stretched rectangle for two
 * digits, and shows "99+" beyond 99.
 */
package com.syvonix.utility.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import com.syvonix.utility.R

class BadgeView : AppCompatTextView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setNumber(number: Int) {
        if (number < 1) {
            if (visibility != View.GONE) {
                visibility = View.GONE
            }
        } else {
            if (visibility == View.GONE) {
                visibility = View.VISIBLE
            }

            // Numbers reaching here are at least 1, so 1 to 99 show as they are. For example, 150
            // shows "99+".
            text = when (number) {
                in 0..99 -> "$number"
                else -> "99+"
            }

            @DrawableRes
            val background: Int
            if (number < 10) {
                // Needs layout params already set, as when inflated in a parent. Copying the
                // height makes a square for the oval: 20 px high gives 20 px wide. A WRAP_CONTENT
                // height would be copied as that constant.
                layoutParams.width = layoutParams.height
                background = R.drawable.fc_util_shape_badge_oval
            } else {
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                background = R.drawable.fc_util_shape_badge_rectangle
            }
            setBackgroundResource(background)
            // The width was changed inside the existing params object, so a layout pass is
            // requested to apply it.
            requestLayout()
        }
    }
}
