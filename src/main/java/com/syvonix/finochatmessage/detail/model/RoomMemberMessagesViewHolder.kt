/*
 * Binds one message event into a row that shows the sender's avatar, the name, a summary timestamp
 * and the message body. Tapping the row opens the event's room at that event. The event content is
 * parsed into a Message once in onBind and passed to setAvatar and setName. When the message
 * carries proxy_for, the avatar and name come from that proxy instead of from the event sender.
 */
package com.syvonix.finochatmessage.detail.model

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.syvonix.finochat.components.text.summaryTsToString
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity

import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils

@SuppressLint("CheckResult")
class RoomMemberMessagesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val mAvatar: ImageView = view.findViewById(R.id.avatar)
    private val mName: TextView = view.findViewById(R.id.name)
    private val mDate: TextView = view.findViewById(R.id.date)
    private val mContent: TextView = view.findViewById(R.id.body)

    @SuppressLint("CheckResult")
    private fun setName(message: Message, event: Event) {
        val proxyFor = message.proxy_for
        if (proxyFor != null) {
            if (mName != null) {
                mName.text = proxyFor.display_name
            }
        } else {
            mName.text = RemarkManager.globalDisplayName(event.sender)
        }
    }

    private fun setAvatar(message: Message, senderId: String) {
        if (message.proxy_for == null) {
            ImageLoaders.userAvatarLoader().loadByUserId(mAvatar.context, senderId, mAvatar)
        } else {
            // A missing proxy avatar_url becomes an empty string before loading, and the user
            // avatar options are applied.
            Glide.with(mAvatar.context)
                .load(message.proxy_for.avatar_url ?: "")
                .apply(ImageOptions.userAvatarOptions)
                .into(mAvatar)
        }
    }

    fun onBind(event: Event) {
        val message = JsonUtils.toMessage(event.content)
        val senderId = event.sender

        setAvatar(message, senderId)
        setName(message, event)

        mDate.text = summaryTsToString(mDate.context, event.originServerTs)

        mContent.text = message.dsbody()

        // The room is looked up at tap time, in the current session's store, by the event's
        // roomId. RoomActivity then opens it with the event id, and false as its last argument.
        itemView.setOnClickListener {
            val currentSession = ServiceFactory.getInstance().sessionManager.currentSession!!
            val room = currentSession.dataHandler.store.getRoom(event.roomId)
            RoomActivity.start(itemView.context, room.state.roomId, event.eventId, false)
        }
    }
}
