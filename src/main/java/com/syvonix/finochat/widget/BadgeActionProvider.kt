/*
 * Supplies a menu action view made of an icon and a numeric badge, inflated from a layout and
 * sized as a square whose side is the action bar size. The icon and badge references exist only
 * after onCreateActionView runs, so setIcon and setBadge called earlier do nothing, and taps are
 * forwarded to the onClick callback.
 */
package com.syvonix.finochat.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ActionProvider
import com.syvonix.finochat.components.content.actionBarSize
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.utility.views.BadgeView

class BadgeActionProvider(ctx: Context) : ActionProvider(ctx) {
    private var icon: ImageView? = null
    private var badge: BadgeView? = null

    var onClick: (() -> Unit)? = null

    override fun onCreateActionView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.menu_badge_provider, null, false)
        val size = context.actionBarSize
        view.layoutParams = ViewGroup.LayoutParams(size, size)
        this.icon = view.findViewById(R.id.iv_menu)
        this.badge = view.findViewById(R.id.badge)

        view.setOnClickListener { onClick?.invoke() }
        return view
    }

    fun setBadge(number: Int) {
        badge?.setNumber(number)
    }

    fun setIcon(resId: Int) {
        icon?.setImageResource(resId)
    }
}
