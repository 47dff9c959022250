/*
 * Holds the avatar, name and delete views of one result row as public fields, so binding code can
 * set their content and listeners directly.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R

class TagsResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val avatar = view.findViewById<View>(R.id.iv_avatar) as ImageView
    val name = view.findViewById<TextView>(R.id.tv_name)
    val delete = view.findViewById<View>(R.id.delete) as ImageView
}
