/*
 * Holds the views of one group row, so that MyGroupAdapter's bind callback can fill the avatar,
 * name, member count, room-type label and external marks without looking each view up again.
 */
package com.syvonix.finochat.finocontacts.contact.recent.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.finocontacts.R
import com.makeramen.roundedimageview.RoundedImageView

class GroupViewHolder(private val v: View, itemView: View) : BaseAdapter.ViewHolder(itemView) {
    val divider: View = v.findViewById(R.id.divider)
    val avatar: RoundedImageView = v.findViewById(R.id.avatar)
    val name: TextView = v.findViewById(R.id.name)
    val number: TextView = v.findViewById(R.id.number)
    val tagContainer: LinearLayout = v.findViewById(R.id.container)
    /**
     * These last three are looked up in itemView rather than v. MyGroupAdapter passes the same
     * inflated row for both arguments, so all eight views come from one layout.
     */
    val roomType: TextView = itemView.findViewById(R.id.tvRoomType)
    val externalName: TextView = itemView.findViewById(R.id.external)
    val externalMark: TextView = itemView.findViewById(R.id.externalDef)
}
