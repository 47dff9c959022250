/*
 * Holds the views of a recent-room row, found once by id, which ForwardActivity's binder sets on
 * each reuse. It covers the avatar, the name, the channel or encryption mark, the room type label,
 * the bot label and the external label.
 */
package com.syvonix.finochat.finocontacts.contact.forward.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.finocontacts.R

class RecentRoomViewHolder(private val v: View, itemView: View)
    : BaseAdapter.ViewHolder(itemView) {

    val avatar = itemView.findViewById<ImageView>(R.id.contacts_avatar)
    val name = itemView.findViewById<TextView>(R.id.contacts_name)
    val roomType: TextView = itemView.findViewById(R.id.tvRoomType)
    val isBot: TextView = itemView.findViewById(R.id.contacts_is_bot)
    val external: TextView = itemView.findViewById(R.id.external)
    val roomTypeMark: ImageView = itemView.findViewById(R.id.ivRoomTypeMark)
}
