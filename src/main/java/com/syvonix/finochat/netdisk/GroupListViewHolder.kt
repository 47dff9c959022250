/*
 * Holds the avatar image and title views of one group-list row, looked up once when the holder is
 * created.
 */
package com.syvonix.finochat.netdisk

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fc_item_group_file.view.*

class GroupListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val image: ImageView = itemView.ivImage!!
    val title: TextView = itemView.tvTitle!!
}
