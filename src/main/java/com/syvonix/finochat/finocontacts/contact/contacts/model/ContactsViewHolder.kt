/*
 * Caches one contact row's child views at construction and stores itself in the view's tag.
 * avatar, name, checkBox and lineBottom must exist in the layout, or construction throws; the
 * other lookups are unchecked and may be null. The two mark methods toggle the external and bot
 * labels for a user id.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.model

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.utils.externalMark

class ContactsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val divider = view.findViewById<View>(R.id.divider_line)
    val avatar = view.findViewById<View>(R.id.contacts_avatar) as ImageView
    val name = view.findViewById<View>(R.id.contacts_name) as TextView
    val checkBox = view.findViewById<View>(R.id.contacts_check_box) as CheckBox
    val submenu = view.findViewById<TextView>(R.id.submenu)
    val lineBottom: View = view.findViewById(R.id.contacts_line)
    val headerCapital = view.findViewById<TextView>(R.id.headerCapital)
    val externalMark = view.findViewById<TextView>(R.id.external)
    val isBot = view.findViewById<TextView>(R.id.contacts_is_bot)
    val botInviteMark = view.findViewById<TextView>(R.id.contacts_bot_invite)

    init {
        view.tag = this
    }

    fun externalMark(userId: String?) {
        externalMark(externalMark, userId)
    }

    fun botMark(userId: String?) {
        // If the bot label view is missing, the safe call skips it.
        isBot?.visibility = if (isBot(userId)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}
