/*
 * Binds one recent-contact row from a room summary. The room is looked up in the store and its
 * avatar and display name are loaded. A tap opens BaseInfoActivity for the direct-chat user with
 * that room's name. When the room is missing, the row is cleared instead.
 */
package com.syvonix.finochat.finocontacts.contact.recent.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BaseInfoActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

class RecentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val avatar: ImageView = itemView.findViewById(R.id.contacts_avatar)
    private val name: TextView = itemView.findViewById(R.id.contacts_name)


    fun bindRecent(summary: RoomSummary, store: IMXStore) {
        //设置 Room头像和名称
        store.getRoom(summary.roomId)?.let { room ->
            ImageLoaders.roomAvatarLoader().load(itemView.context, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!, room, avatar)
            // Needs a current session; the !! throws otherwise. A room missing from the store
            // leaves the row cleared.
            name.text = RoomUtils.getRoomDisplayName(itemView.context, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!, room)

            //点击 Item进入 个人资料信息页面
            itemView.setOnClickListener {
                // Room state, the user id and the name are read when the row is tapped, not when
                // it is bound, so they come from the room at tap time.
                val stateEvents = room.state
                // The session is fetched again at tap time, so the !! throws if no session is
                // current by then.
                val userId = RoomUtils.getDirectChatUserId(stateEvents, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId)
                BaseInfoActivity.start(itemView.context, userId, RoomUtils.getRoomDisplayName(itemView.context, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!, room))
            }
        } ?: run {
            // Holders are reused, so all three must be reset; otherwise a row for a missing room
            // would keep the previous room's avatar and name and still open its profile.
            avatar.setImageDrawable(null)
            name.text = ""
            itemView.setOnClickListener(null)
        }

    }
}
