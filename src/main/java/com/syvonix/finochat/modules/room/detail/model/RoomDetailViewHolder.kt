/*
 * Holds a single avatar view for a RecyclerView row, found once when the holder is built. The
 * avatar is loaded either for a Room, which needs the current session, or for a user id through
 * the user avatar loader.
 */
package com.syvonix.finochat.modules.room.detail.model

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.makeramen.roundedimageview.RoundedImageView

import org.gallarel.androidsdk.data.Room

class RoomDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val avatar: RoundedImageView = itemView.findViewById(R.id.room_member_avatar)

    /**
     * Throws a NullPointerException through !! when the session manager has no current session.
     */
    fun setAvatar(room: Room) {
        ImageLoaders.roomAvatarLoader().load(
                itemView.context,
                ServiceFactory.getInstance().sessionManager.currentSession!!,
                room,
                avatar
        )
    }

    /**
     * Loads by user id alone, so no session lookup happens on this path.
     */
    fun setAvatar(userId: String) {
        ImageLoaders.userAvatarLoader().loadByUserId(
                itemView.context,
                userId,
                avatar
        )
    }
}
