/*
 * Shows a room's avatar and display name in a forward-preview row. onBind looks up the summary's
 * room in the given store and, for the current session, has the room avatar loader fill the image
 * and RoomUtils give the name.
 */
package com.syvonix.finochat.netdisk.text

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

class AvatarViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {

    private val avatar: ImageView = view.findViewById(R.id.avatar)
    private val name: TextView = view.findViewById(R.id.name)

    fun onBind(summary: RoomSummary, store: IMXStore) {
        // If the store has no room for this summary, the avatar and name are cleared, so the
        // holder does not keep those of the row it last showed.
        store.getRoom(summary.roomId)?.let { room ->
            val loader = ImageLoaders.roomAvatarLoader()
            // A current session must exist here and below; the !! throws if it is null.
            loader.load(
                itemView.context,
                ServiceFactory.getInstance().sessionManager.currentSession!!,
                room,
                null,
                avatar,
                true
            )
            name.text =
                RoomUtils.getRoomDisplayName(
                    itemView.context,
                    ServiceFactory.getInstance().sessionManager.currentSession!!,
                    room
                )
        } ?: run {
            avatar.setImageDrawable(null)
            name.text = ""
        }
    }

}
