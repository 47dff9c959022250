/*
 * Fills one search-result row that groups a room's matching messages: it shows the room avatar,
 * the room name and a description. The match count decides both the highlighting and the tap
 * target. With exactly one match, the description is highlighted and a tap opens the room at that
 * event. With any other count, the description is shown plain and a tap opens
 * SearchMessagesActivity for that room with the raw search keys.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.MessageSearchResult
import com.syvonix.finochat.finosearch.ui.SearchMessagesActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory

class MessageResultHolder(itemView: View) : BaseResultHolder(itemView) {
    private val ivAvatar = itemView.findViewById<ImageView>(R.id.iv_avatar)
    private val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
    private val tvDescription = itemView.findViewById<TextView>(R.id.tv_description)
    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        val result = searchResult as MessageSearchResult
        val roomId = result.roomId
        // If there is no current session, or the room is not found, the avatar load is skipped and
        // the ImageView is left unchanged.
        ServiceFactory.getInstance().sessionManager.currentSession?.let {
            it.dataHandler?.getRoom(roomId)?.let {
                // Here the inner it is the room. The session is fetched again from ServiceFactory
                // instead of using the outer it.
                ImageLoaders.roomAvatarLoader().load(
                    ivAvatar.context,
                    ServiceFactory.getInstance().sessionManager.currentSession!!,
                    it, ivAvatar
                )
            }
        }
        tvTitle.text = result.roomName
        // For example, a count of 1 highlights matchedString in the description, while a count of
        // 3 shows the description as is.
        if (result.count == 1) {
            textHighlight(result.description, result.matchedString, tvDescription)
        } else {
            tvDescription.text = result.description
        }
        itemView.setOnClickListener {
            // The same count test picks the destination. A count of 1 opens the room with both
            // roomId and eventId, so the room can open at that message. A count of 0 or 2 or more
            // opens the per-room message search.
            if (result.count == 1) {
                ARouter.getInstance().build("/finoroom/roomActivity")
                    .apply {
                        withString("roomId", result.roomId)
                        withString("eventId", result.eventId)
                    }
                    .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigation(itemView.context)
            } else {
                // Passes roomName for display and rawKeyString so the search can be repeated
                // within that one room.
                SearchMessagesActivity.start(
                    itemView.context,
                    result.roomId,
                    result.roomName,
                    result.rawKeyString
                )
            }
        }
    }
}
