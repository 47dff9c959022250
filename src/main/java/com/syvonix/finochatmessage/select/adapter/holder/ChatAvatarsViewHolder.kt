/*
 * Shows a room's avatar in a list row by finding the room in the session's store and handing it to
 * the room avatar loader.
 */
package com.syvonix.finochatmessage.select.adapter.holder

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochatmessage.R

import org.gallarel.androidsdk.MXSession

class ChatAvatarsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var avatar: ImageView = itemView.findViewById(R.id.room_member_avatar)

    fun onBind(session: MXSession, roomId: String) {
        // If the data handler, store or room is missing, nothing loads and the view keeps its
        // previous image.
        session.dataHandler?.store?.getRoom(roomId)?.let { room ->
            ImageLoaders.roomAvatarLoader().load(itemView.context, session, room, avatar)
        }
    }
}
