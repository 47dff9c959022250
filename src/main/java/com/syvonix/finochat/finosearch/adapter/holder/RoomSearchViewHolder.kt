/*
 * Shows one message search hit: avatar, sender name, time text and highlighted body taken from an
 * EventLite. Clicking it opens the room at that event. If the message was sent on behalf of
 * someone else (proxy_for set), both the avatar and the name come from that proxy. Otherwise the
 * avatar is loaded by sender id and the name comes from RemarkManager.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.EventLite
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.ImageOptions

import org.gallarel.androidsdk.rest.model.message.Message

@SuppressLint("CheckResult")
class RoomSearchViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    private val mName = view.findViewById<TextView>(R.id.name)
    private val mAvatar = view.findViewById<ImageView>(R.id.avatar)
    private val mContent = view.findViewById<TextView>(R.id.body)
    private val mDate = view.findViewById<TextView>(R.id.date)

    private fun setAvatar(message: Message, sender: String) {
        if (message.proxy_for == null) {
            ImageLoaders.userAvatarLoader().loadByUserId(
                mAvatar.context,
                sender,
                mAvatar
            )
        } else {
            // The proxy's avatar url is loaded directly with the user avatar options; a null url
            // loads an empty string.
            Glide.with(mAvatar.context)
                .load(message.proxy_for.avatar_url ?: "")
                .apply(ImageOptions.userAvatarOptions)
                .into(mAvatar)
        }
    }

    fun onBind(event : EventLite) {
        val message = event.message
        val sender = event.sender
        val proxy = message.proxy_for

        setAvatar(message, sender)
        mName.text = proxy?.display_name ?: RemarkManager.globalDisplayName(event.sender)
        // ts is shown exactly as it is in EventLite; no date formatting happens here.
        mDate.text = event.ts
        mContent.text = event.highlight

        // roomId and eventId are passed so the room screen can open at this event.
        view.setOnClickListener {
            ARouter.getInstance()
                .build("/finoroom/roomActivity")
                .withString("roomId", event.roomId)
                .withString("eventId", event.eventId)
                .navigation(itemView.context)
        }
    }

}
