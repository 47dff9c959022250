/*
 * Draws one breadcrumb in the organization navigation trail and handles taps on it. The last crumb
 * is the current level: it has a dimmed color, no trailing icon and ignores taps. Tapping the
 * first crumb finishes the activity. A crumb in between tells the activity, if it implements
 * NavigationCallback, which index was chosen and how many crumbs there are. Position and count are
 * captured at bind time, so the adapter must rebind all rows whenever the trail changes.
 */
package com.syvonix.finochat.finocontacts.contact.organization.holder

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.organization.listener.NavigationCallback
import com.syvonix.utility.utils.attrColor

class OrganizationNavigationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val nameView = itemView.findViewById<TextView>(R.id.name)
    private val icon = itemView.findViewById<ImageView>(R.id.icon)

    private val baseTextColor =
        attrColor(itemView.context, R.attr.TP_color_normal)
    /**
     * The last crumb uses this fixed color literal instead of the theme's normal text color.
     */
    private val lastTextColor =
        Color.parseColor("#66030d1e")

    fun onBind(activity: Activity, name: String, position: Int, itemCount: Int) {
        val isLast = position == itemCount - 1
        // An empty name is shown as the external-contacts label.
        nameView.text =
            if ("".equals(name)) itemView.context.getString(R.string.external_contacts) else name
        nameView.setTextColor(
            if (isLast) lastTextColor else baseTextColor
        )
        icon.visibility = if (isLast) View.GONE else View.VISIBLE

        itemView.setOnClickListener {
            // The root check comes first, so a trail of one crumb (position 0 and also last) still
            // finishes the activity.
            if (position == 0) {
                activity.finish()
                return@setOnClickListener
            }
            // Tapping the current level does nothing.
            if (position == itemCount - 1) {
                return@setOnClickListener
            }
            // With three crumbs, tapping position 1 calls onIndexChanged(1, 3). If the activity
            // does not implement NavigationCallback, the tap is ignored.
            if (activity is NavigationCallback) {
                activity.onIndexChanged(position, itemCount)
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(inflater: LayoutInflater, parent: ViewGroup): OrganizationNavigationHolder {
            return OrganizationNavigationHolder(
                inflater.inflate(
                    R.layout.finocontacts_item_organization_navigator,
                    parent,
                    false
                )
            )
        }
    }

}
