package com.syvonix.finochat.finocontacts.contact.recent.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

/**
 * Binds one room row. If the store has no room for the summary's id, the avatar, name and click
 * listener are cleared so a reused view does not keep those it had before.
 */
class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val avatar: ImageView = itemView.findViewById(R.id.contacts_avatar)
    private val name: TextView = itemView.findViewById(R.id.contacts_name)


    fun onBind(summary: RoomSummary, store: IMXStore) {
        //设置 Room头像和名称
        store.getRoom(summary.roomId)?.let { room ->
            ImageLoaders.roomAvatarLoader().load(itemView.context, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!, room, avatar)
            // Needs a current session; the !! throws if there is none.
            name.text = RoomUtils.getRoomDisplayName(itemView.context, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!, room)

            //点击 Item进入 群聊页面
            itemView.setOnClickListener {
                // roomId is taken from the summary captured at bind time, and callId is passed as
                // an explicit null String.
                ARouter.getInstance().build("/finoroom/roomActivity")
                        .withString("roomId", summary.roomId)
                        .withString("callId", null as String?)
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .navigation(itemView.context)
            }
        } ?: run {
            avatar.setImageDrawable(null)
            name.text = ""
            itemView.setOnClickListener(null)
        }

    }
}
