/*
 * Binds a channel search result into a row: a title with the matched text highlighted, an avatar,
 * a latest-message subtitle, a room-type label and a click action. Whether the current session can
 * enter the room decides where the avatar and subtitle come from and where a click leads. That
 * check runs once at bind time and again at each click. The label reads room state from the store
 * captured when the holder is built.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.ChannelSearchResult
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.canEnterRoom
import com.syvonix.finochat.repository.matrix.channelType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.SecurityWallReplace

class ChannelResultHolder(itemView: View) : BaseResultHolder(itemView) {
    private val avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val title: TextView = itemView.findViewById(R.id.tv_title)
    private val subtitle: TextView = itemView.findViewById(R.id.tv_subtitle)
    private val roomType: TextView = itemView.findViewById(R.id.room_type)
    /**
     * Read once at construction; null if there was no session then, which hides the room-type
     * label.
     */
    private val mStore = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store

    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        searchResult as ChannelSearchResult

        val name = searchResult.name.orEmpty()
        val matchedString = searchResult.matchedString ?: ""
        // An empty match shows the plain name; otherwise textHighlight handles both the name and
        // the match.
        if (matchedString.isEmpty()) title.text = name else textHighlight(name, matchedString, title)
        // Binding with no current session throws NullPointerException.
        val session = ServiceFactory.getInstance().sessionManager.currentSession ?: throw NullPointerException()
        // Enterable rooms take their avatar and subtitle from local room data; other rooms use
        // only fields of the result.
        if (session.canEnterRoom(searchResult.roomId)) {
            // The avatar is only loaded when the room is known locally
            val avatarRoom =
                ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(searchResult.roomId)
            // If the room is not found locally, the avatar view is left as it was.
            if (avatarRoom != null) {
                ImageLoaders.roomAvatarLoader()
                    .load(
                        avatar.context,
                        session,
                        avatarRoom,
                        avatar
                    )
            }

            val room =
                ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(searchResult.roomId)
            val summary =
                ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getSummary(searchResult.roomId)
            // Only displayMessage writes to the row, so the send status and time are never shown
            // here.
            RoomSummaryUtils.displayLatestMessage(
                itemView.context, session, room, summary,
                false,
                object : RoomSummaryUtils.DisplayLatestMessageCallback {
                    override fun displaySendStatus(sent: Boolean, statusId: Int) {

                    }

                    override fun displayMessage(text: CharSequence?) {
                        subtitle.text = text
                    }

                    override fun displayTime(name: String?) {

                    }
                }
            )
        } else {
            // A null avatarUrl is passed on as an empty string.
            ImageLoaders.roomAvatarLoader().loadByUrl(
                itemView.context,
                searchResult.avatarUrl ?: "",
                avatar
            )
            // Cleared so that a message set by an earlier bind of this view does not stay.
            subtitle.text = ""
        }

        itemView.setOnClickListener {
            val currentSession = ServiceFactory.getInstance().sessionManager.currentSession
                ?: throw NullPointerException()
            // Checked again at click time, so the target follows the session's state when tapped,
            // not when bound.
            if (currentSession.canEnterRoom(searchResult.roomId)) {
                ARouter.getInstance().build("/finoroom/roomActivity")
                    .withString("roomId", searchResult.roomId)
                    .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigation(itemView.context)
            } else {
                ARouter.getInstance().build("/finoroom/channelIntroductionActivity")
                    .withString("roomId", searchResult.roomId)
                    .navigation()
            }
        }

        val room = mStore?.getRoom(searchResult.roomId)
        // && binds tighter than ||, so this is secret, or non-public channel, or archived. Each
        // branch needs a non-null room, so a visible label always means the room exists.
        val isVisible = room?.state?.is_secret == true
                || room?.state?.isChannel == true && room.channelType != ChannelType.PUBLIC
                || room?.state?.archive == true
        roomType.visibility = if (isVisible) View.VISIBLE else View.GONE
        if (roomType.visibility == View.VISIBLE && room != null) {
            // The first match wins: an archived secret room shows the archived text. A non-public
            // channel that is neither PRIVATE nor SHARE gets null text while the label stays
            // visible.
            roomType.text = when {
                room.state.archive -> itemView.context!!.getString(R.string.fc_room_type_channel_archived)
                room.state.is_secret -> SecurityWallReplace.replace(itemView.context!!.getString(R.string.fc_room_type_channel_secrecy))
                room.channelType == ChannelType.PRIVATE -> itemView.context!!.getString(R.string.fc_room_type_channel_private)
                room.channelType == ChannelType.SHARE -> itemView.context!!.getString(R.string.fc_room_type_channel_share)
                else -> null
            }
        }
    }
}
