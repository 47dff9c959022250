/*
 * Shows one user's avatar in a RecyclerView row: the image view is found once when the holder is
 * built, and each bind loads the avatar for the given user id into it.
 */
package com.syvonix.finochat.netdisk.tagselector.holder

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders

class FileAvatarHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var avatar: ImageView = itemView.findViewById(R.id.room_member_avatar)

    fun onBind(userId: String) {
        val loader = ImageLoaders.userAvatarLoader()
        loader.loadByUserId(itemView.context, userId, avatar)
    }

}
