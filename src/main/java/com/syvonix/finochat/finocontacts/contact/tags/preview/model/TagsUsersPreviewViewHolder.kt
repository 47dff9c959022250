/*
 * Holds one member row's views and fills them on bind with the avatar, display name, an optional
 * letter header and a bottom divider; the adapter computes both visibility flags.
 */
package com.syvonix.finochat.finocontacts.contact.tags.preview.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders

class TagsUsersPreviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val avatar = view.findViewById<ImageView>(R.id.avatar)
    private val name = view.findViewById<TextView>(R.id.name)
    private val catalog = view.findViewById<TextView>(R.id.catalog)
    private val divider = view.findViewById<View>(R.id.divider_bottom)

    fun onBind(wrapper: TagUsersWrapper, catalogVisible: Boolean, bottomDividerVisible: Boolean) {
        // The avatar is looked up by toFcid, while the row text shows remark, or toFcid when remark is empty.
        ImageLoaders.userAvatarLoader().loadByUserId(itemView.context, wrapper.user.toFcid, avatar)
        name.text = if (wrapper.user.remark.isNullOrEmpty()) wrapper.user.toFcid else wrapper.user.remark
        if (catalogVisible) {
            catalog.visibility = View.VISIBLE
            catalog.text = wrapper.firstLetter
        } else {
            // GONE rather than INVISIBLE, so rows inside a letter group leave no empty space for a
            // header.
            catalog.visibility = View.GONE
        }
        // Set on every bind because a recycled holder keeps the visibility from the row it showed
        // before.
        divider.visibility = if (bottomDividerVisible) View.VISIBLE else View.GONE
    }
}
