/*
 * Binds one search result row in the contact selector, with a highlighted name, tags, an avatar
 * and a checkbox. Selection state is kept outside the holder. `selectedUsers` holds users chosen
 * before this screen, and `listener` tracks the current picks and receives the add, remove and
 * single-click events. Each bind recomputes enabled and checked state from these sources and the
 * result's friend flag. It then installs a click handler that either reports a single pick or
 * toggles the checkbox and tells the listener.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder

import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.OnChangeListener
import com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity
import com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder.BaseResultHolder
import com.syvonix.finochat.finocontacts.contact.forward.model.ContactSearchResult
import com.syvonix.finochat.repository.image.loader.ImageLoaders

class ContactsSearchHolder(
    itemView: View,
    private val selectedUsers: ArrayList<String>,
    private val listener: OnChangeListener,
    private val isStrangerSelectable: Boolean,
    private val status: Int
) : RecyclerView.ViewHolder(itemView) {
    private val avatar = itemView.findViewById<ImageView>(R.id.iv_avatar)
    private val name = itemView.findViewById<TextView>(R.id.tv_title)
    private val tagsText = itemView.findViewById<TextView>(R.id.tv_description)
    val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
    /**
     * One span is built per holder and reused on every bind for highlighting the matched text.
     */
    private val colorSpan = ForegroundColorSpan(
        ContextCompat.getColor(
            itemView.context,
            R.color.color_4285f4
        )
    )

    /**
     * Views are read from the `holder` argument, but the selection sources, `colorSpan` and the
     * avatar context come from this instance.
     */
    fun onBind(holder: ContactsSearchHolder, result: ContactSearchResult) {
        val isSelected=selectedUsers.contains(result.userId)
        // The row is enabled only when the user may be picked (strangers allowed, or a friend) and
        // was not already chosen. For example, a non-friend with strangers blocked is disabled,
        // and so is a preselected friend.
        val isEnabled = (isStrangerSelectable || result.isFriends)&&(!isSelected)
        holder.itemView.isEnabled = isEnabled
        holder.checkBox.isEnabled = isEnabled
        BaseResultHolder.textHighlight(
            result.name, result.matchedString,
            holder.name, colorSpan
        )

        // Tags are joined with `"、"`; null tags set null text, which leaves the field empty.
        holder.tagsText.text = result.tags?.joinToString(separator = "、")

        ImageLoaders.userAvatarLoader()
            .loadByUserId(itemView.context, result.userId, holder.avatar)

        // A row is checked if it was preselected, if it is a blocked non-friend (shown checked but
        // disabled), or if the listener already holds it as a current pick.
        holder.checkBox.isChecked=isSelected|| (!isStrangerSelectable&&!result.isFriends)||listener.isSelected(result.userId)
        holder.itemView.setOnClickListener {
            // In single business-card mode a tap reports the pick immediately and leaves the
            // checkbox untouched.
            if (status==SelectorActivity.EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD){
                listener.onSingleClick(result.userId,result.name)
            }else{
                // The checkbox's current state decides the flip, so `onRemoved` or `onAdded`
                // always matches the new checked value.
                val checked = holder.checkBox.isChecked
                if (checked) {
                    holder.checkBox.isChecked = false
                    listener.onRemoved(result.userId)
                } else {
                    holder.checkBox.isChecked = true
                    listener.onAdded(result.userId, result.name)
                }
            }
        }


    }


}
