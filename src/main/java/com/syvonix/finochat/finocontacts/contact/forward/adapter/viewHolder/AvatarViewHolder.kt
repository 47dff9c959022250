/*
 * Shows a room's avatar and display name for a RoomSummary, looking the room up in the IMXStore
 * the caller passes in. The image loader and the name lookup still take the current session.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

class AvatarViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val avatar = view.findViewById<ImageView>(R.id.avatar)
    private val name = view.findViewById<TextView>(R.id.name)

    /**
     * The avatar and name are set when the store holds the room for summary.roomId, and cleared
     * otherwise. The current session is required, because !! throws without one.
     */
    fun onBind(summary: RoomSummary, store: IMXStore) {
        val room =store.getRoom(summary.roomId)
        if(room!=null) {

            ImageLoaders.roomAvatarLoader().load(itemView.context, ServiceFactory.getInstance().sessionManager.currentSession!!, room, null, avatar)
            name.text = RoomUtils.getRoomDisplayName(itemView.context, ServiceFactory.getInstance().sessionManager.currentSession!!, room )
        } else {
            // Both views are cleared so a reused holder keeps nothing from the room it showed
            // before.
            avatar.setImageDrawable(null)
            name.text = ""
        }
    }
}
