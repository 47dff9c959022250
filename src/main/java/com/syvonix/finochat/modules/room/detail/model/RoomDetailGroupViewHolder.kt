/*
 * Shows one list row with an avatar image and a name text for a RecyclerView adapter. Both views
 * are looked up once, when the holder is built. The avatar is filled either from a Room, through
 * the room avatar loader, or from a user id, through the user avatar loader.
 */
package com.syvonix.finochat.modules.room.detail.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory

import org.gallarel.androidsdk.data.Room

class RoomDetailGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var avatar: ImageView = itemView.findViewById(R.id.room_member_avatar)
    var nameView: TextView = itemView.findViewById(R.id.room_member_name)

    fun setName(name: String) {
        nameView.text = name
    }

    /**
     * Needs a current session: the !! throws a NullPointerException when the session manager has
     * none.
     */
    fun setAvatar(room: Room) {
        ImageLoaders.roomAvatarLoader().load(
                itemView.context,
                ServiceFactory.getInstance().sessionManager.currentSession!!,
                room,
                avatar
        )
    }

    fun setAvatar(userId: String) {
        ImageLoaders.userAvatarLoader().loadByUserId(
                itemView.context,
                userId,
                avatar
        )
    }
}
