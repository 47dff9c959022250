package com.syvonix.finochat.conversation.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import org.jetbrains.anko.dip

/**
 * The unread count on a conversation's avatar: a red pill, grey for a conversation whose
 * notifications are muted.
 */
class ConversationBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val badgeBackground = GradientDrawable()

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        minWidth = context.dip(16)
        minHeight = context.dip(16)
        setPadding(context.dip(4), 0, context.dip(4), 0)
        // Half the minimum height rounds a single digit into a circle and longer text into a pill.
        badgeBackground.cornerRadius = context.dip(8).toFloat()
        background = badgeBackground
    }

    /**
     * Numbers below 1 hide the badge, 1..99 are shown as they are, and anything larger shows
     * "99+".
     */
    fun setNumber(number: Int, isNoDisturbed: Boolean) {
        if (number < 1) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        text = if (number > 99) "99+" else "$number"
        badgeBackground.setColor(Color.parseColor(if (isNoDisturbed) "#B5B5B8" else "#FF3B30"))
    }
}
