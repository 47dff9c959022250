/*
 * Renders a pending room invitation with avatar, name, invite notice and accept and reject
 * buttons. onBind finds the room in the session's store and passes it with the summary to
 * bindRoomSummary, which fills the views and wires the buttons to the EventCallback set through
 * setEventCallback. The callback is read only when a button is pressed, so it may be set after
 * binding, and without one the buttons do nothing.
 */
package com.syvonix.finochat.conversation.adapter.holder

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.model.SummaryModel
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.externalMark

import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomSummary

class InviteSummaryViewHolder(itemView: View,
                              context: Context,
                              session: MXSession
) : BaseViewHolder(itemView, context, session) {

    private val avatar: ImageView = itemView.findViewById(R.id.ivAvatar)
    private val name: TextView = itemView.findViewById(R.id.tvName)
    private val message: TextView = itemView.findViewById(R.id.tvMessage)
    private val accept: Button = itemView.findViewById(R.id.btnAccept)
    private val reject: Button = itemView.findViewById(R.id.btnReject)
    private val roomTypeMark: ImageView = itemView.findViewById(R.id.ivEncryptionMark)
    private val external: TextView = itemView.findViewById(R.id.external)

    private var mEventCallback: EventCallback? = null


    private fun bindRoomSummary(room: Room, summary: RoomSummary) {
        avatar.setBackgroundResource(android.R.color.white)
        ImageLoaders.roomAvatarLoader()
                .load(mContext, mSession, room, summary, avatar)

        // Direct invites show the room's display name, and group invites show the inviter's
        // display name.
        if (RoomSummaryUtils.isDirectRoom(room, summary)) {
            name.text = RoomUtils.getRoomDisplayName(mContext, ServiceFactory.getInstance()
                    .sessionManager.currentSession, room)
            message.text = mContext.getString(R.string.notice_room_invite_you, "")
        } else {
            name.text = RoomUtils.getUserDisplayName(summary.inviterUserId, room.state)
            message.text = mContext.getString(R.string.notice_room_invite_you_group, "")
        }
        roomTypeMark.visibility = View.GONE
        val hideInviteRoom = ServiceFactory.getInstance().options.appConfig.conversation.hideInviteRoom
        val isDirectRoom = RoomSummaryUtils.isDirectRoom(room, summary)
        val is_dispatch_room = room.state.is_dispatch_room
        // Buttons show for group invites unless the room is a dispatch room, and for direct
        // invites only when hideInviteRoom is set. For example, a direct invite with
        // hideInviteRoom false hides them, a group dispatch room hides them, and a group
        // non-dispatch room shows them.
        if ((hideInviteRoom || !isDirectRoom) && !(is_dispatch_room && !isDirectRoom)) {
            accept.visibility = View.VISIBLE
            reject.visibility = View.VISIBLE
        } else {
            accept.visibility = View.GONE
            reject.visibility = View.GONE
        }
        accept.setOnClickListener {
            mEventCallback?.onAcceptInvitation(mSession, summary.roomId, summary.inviterUserId, isDirectRoom)
        }
        reject.setOnClickListener {
            mEventCallback?.onRejectInvitation(mSession, summary.roomId, summary.inviterUserId, isDirectRoom)
        }
        // A no-op click listener and a long-click listener returning true make the row consume
        // both gestures itself.
        itemView.setOnClickListener { }
        itemView.setOnLongClickListener { true }

        // For direct rooms the other member's user id decides the external mark, and group rows
        // clear that text.
        if (isDirectRoom) {
            val userId = RoomUtils.getDirectChatUserId(room.state, mSession.myUserId)
            externalMark(external, userId)
        } else {
            external.text = ""
        }
    }

    override fun onBind(model: BaseModel) {
        if (model !is SummaryModel) {
            return
        }

        // If the store or the room is missing, nothing is bound.
        val store = mSession.dataHandler.store ?: return
        val summary = model.summary
        val room = store.getRoom(summary.roomId) ?: return
        bindRoomSummary(room, summary)
    }

    fun setEventCallback(callback: EventCallback) {
        this.mEventCallback = callback
    }

    interface EventCallback {

        fun onAcceptInvitation(session: MXSession, roomId: String?, inviterUserId: String?, isDirectRoom: Boolean?)

        fun onRejectInvitation(session: MXSession, roomId: String?, inviterUserId: String?, isDirectRoom: Boolean?)
    }
}
