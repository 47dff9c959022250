/*
 * Holds the avatar, name and delete views of one result row, looked up once at inflation so each
 * later bind reuses them.
 */
package com.syvonix.finochat.finocontacts.contact.tags.search.result.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R

class UsersSearcherViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val avatar: ImageView = view.findViewById(R.id.iv_avatar)
    val name: TextView = view.findViewById(R.id.tv_name)
    val delete: ImageView = view.findViewById(R.id.delete)
}
