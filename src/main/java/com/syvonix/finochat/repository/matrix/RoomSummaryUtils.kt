package com.syvonix.finochat.repository.matrix

import android.content.Context
import android.text.TextUtils
import com.syvonix.finochat.components.text.summaryTsToString
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.utils.Log
import org.gallarel.androidsdk.MXDataHandler
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.util.EventDisplay

object RoomSummaryUtils {

    private const val TAG_FAVOURITE = "m.favourite"

    private const val TAG_DELETE = "delete"

    interface DisplayLatestMessageCallback {
        fun displayTime(time: String?)

        fun displaySendStatus(display: Boolean, resId: Int)

        fun displayMessage(content: CharSequence?)
    }

    /**
     * Splits the stored summaries into invites, favourites and the rest, each newest first.
     * Rooms tagged "delete" and rooms the store no longer holds are left out.
     */
    @JvmStatic
    fun loadRoomSummaries(session: MXSession): RoomSummaries {
        val store = session.dataHandler?.store ?: return RoomSummaries.getEmptyInstance()
        val invites = mutableListOf<RoomSummary>()
        val favourites = mutableListOf<RoomSummary>()
        val commons = mutableListOf<RoomSummary>()
        for (summary in store.summaries) {
            val room = store.getRoom(summary.roomId) ?: continue
            if (room.isLeaving || RoomUtils.isRoomDeleted(room)) {
                continue
            }
            when {
                room.isInvited -> invites.add(summary)
                room.accountData?.hasTag(TAG_FAVOURITE) == true -> favourites.add(summary)
                else -> commons.add(summary)
            }
        }
        val comparator = RoomSummaryComparator()
        return RoomSummaries(invites.sortedWith(comparator), favourites.sortedWith(comparator), commons.sortedWith(comparator))
    }

    @JvmStatic
    fun isDirectRoom(room: Room?, summary: RoomSummary?): Boolean {
        return room?.state?.is_direct ?: summary?.latestRoomState?.is_direct ?: false
    }

    @JvmStatic
    fun isDirectRoom(dataHandler: MXDataHandler?, roomId: String?): Boolean {
        if (dataHandler == null || roomId == null) {
            return false
        }
        return isDirectRoom(dataHandler.store?.getRoom(roomId), getRoomSummary(dataHandler, roomId))
    }

    @JvmStatic
    fun isDirectRoom(session: MXSession?, roomId: String?): Boolean {
        return isDirectRoom(session?.dataHandler, roomId)
    }

    /**
     * The other member of a direct room; null for groups.
     */
    @JvmStatic
    fun getOppositeFriendUserId(room: Room?, myUserId: String?): String? {
        if (room == null || !isDirectRoom(room, null)) {
            return null
        }
        return RoomUtils.getDirectChatUserId(room.state, myUserId)
    }

    /**
     * Reads the QQ fields of a topic; a plain-text or broken topic gives empty ones.
     */
    @JvmStatic
    fun getTopic(topic: String?): Topic {
        if (topic.isNullOrBlank()) {
            return Topic()
        }
        return try {
            gson.fromJson(topic, Topic::class.java) ?: Topic()
        } catch (e: Exception) {
            Log.e("RoomSummaryUtils", "getTopic", e)
            Topic()
        }
    }

    /**
     * Up to max joined members, for drawing a composite avatar.
     */
    @JvmStatic
    fun getRoomMembersForBuildAvatar(room: Room?, max: Int): List<RoomMember> {
        return room?.joinedMembers?.take(max) ?: emptyList()
    }

    @JvmStatic
    fun getRoomSummary(dataHandler: MXDataHandler?, roomId: String?): RoomSummary? {
        if (roomId == null) {
            return null
        }
        return dataHandler?.store?.getSummary(roomId)
    }

    @JvmStatic
    fun resetUnreadCount(context: Context?, summary: RoomSummary?) {
        summary ?: return
        summary.unreadEventsCount = 0
        summary.notificationCount = 0
        summary.highlightCount = 0
    }

    /**
     * The first summary after the visible ones with unread events, wrapping round to the top; -1
     * when no other summary has any.
     */
    @JvmStatic
    fun getPositionOfNextChatWithUnreadMessages(dataHandler: MXDataHandler?, summaries: List<RoomSummary>, firstVisiblePosition: Int, lastVisiblePosition: Int): Int {
        val size = summaries.size
        if (size == 0) {
            return -1
        }
        val start = lastVisiblePosition + 1
        for (i in 0 until size) {
            val position = (start + i) % size
            if (position in firstVisiblePosition..lastVisiblePosition) {
                continue
            }
            val summary = getRoomSummary(dataHandler, summaries[position].roomId) ?: summaries[position]
            if (summary.unreadEventsCount > 0) {
                return position
            }
        }
        return -1
    }

    /**
     * The member event that invited the user, or the latest event when the state holds none.
     */
    @JvmStatic
    fun getInvitedRoomInviteEvent(session: MXSession, room: Room?, summary: RoomSummary): Event {
        return room?.state?.getStateEvent(Event.EVENT_TYPE_STATE_ROOM_MEMBER, session.myUserId)
                ?: summary.latestReceivedEvent
    }

    @JvmStatic
    fun getFormattedTimestamp(context: Context?, event: Event?): String? {
        event ?: return null
        return summaryTsToString(context, event.originServerTs)
    }

    /**
     * Shows the time, send status and text of the summary's latest event. A draft replaces the
     * text, and a muted room with unread events shows their count first.
     */
    @JvmStatic
    fun displayLatestMessage(context: Context, session: MXSession, room: Room?, summary: RoomSummary?, isNoDisturbed: Boolean, callback: DisplayLatestMessageCallback) {
        val event = summary?.latestReceivedEvent
        callback.displayTime(getFormattedTimestamp(context, event))
        val undelivered = event != null && (event.isUndeliverable || event.isUnsent)
        callback.displaySendStatus(undelivered, R.drawable.fc_ic_upload_error)

        val roomId = summary?.roomId ?: room?.roomId
        val draft = roomId?.let { session.latestChatMessageCache?.getLatestText(context, it) }
        if (!draft.isNullOrEmpty()) {
            callback.displayMessage("[草稿]$draft")
            return
        }
        if (event == null) {
            callback.displayMessage("")
            return
        }
        val roomState = room?.state ?: summary.latestRoomState
        var text = EventDisplay(context, event, roomState).textualDisplay
        if (event.type == Event.EVENT_TYPE_MESSAGE && !isDirectRoom(room, summary)
                && !TextUtils.equals(event.sender, session.myUserId) && roomState != null) {
            text = "${roomState.getMemberName(event.sender)}: $text"
        }
        val unread = summary.unreadEventsCount
        if (isNoDisturbed && unread > 0) {
            text = "[${unread}条]$text"
        }
        callback.displayMessage(text)
    }
}
