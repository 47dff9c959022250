package com.syvonix.finochat.repository.matrix

import android.content.Context
import android.text.TextUtils
import com.syvonix.finochat.sdkcommon.R
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember

object RoomUtils {

    private const val ADMIN_POWER_LEVEL = 100

    private const val TAG_DELETE = "delete"

    /**
     * Scene 1 names a direct room after the other member; scene 2 keeps a name set on the room.
     * Without a name, a group is named after its joined members.
     */
    @JvmStatic
    @JvmOverloads
    fun getRoomDisplayName(context: Context?, session: MXSession?, room: Room?, scene: Int = 1): String {
        if (room == null) {
            return ""
        }
        val state = room.state
        if (scene == 2 && !TextUtils.isEmpty(state.name)) {
            return state.name
        }
        val myUserId = session?.myUserId
        if (state.is_direct) {
            val userId = getDirectChatUserId(state, myUserId)
            if (userId != null) {
                return getUserDisplayName(userId, state) ?: userId
            }
        }
        if (!TextUtils.isEmpty(state.name)) {
            return state.name
        }
        val names = state.joinedMembers
            .filter { !TextUtils.equals(it.userId, myUserId) }
            .map { getUserDisplayName(it.userId, state) ?: it.userId }
        if (names.isNotEmpty()) {
            return names.joinToString("、")
        }
        return context?.getString(R.string.fc_group) ?: room.roomId
    }

    /**
     * The other member of a direct room, joined or not; null outside direct rooms.
     */
    @JvmStatic
    fun getDirectChatUserId(roomState: RoomState?, myUserId: String?): String? {
        if (roomState == null || !roomState.is_direct) {
            return null
        }
        var userId: String? = null
        for (member in roomState.members) {
            if (!TextUtils.equals(member.userId, myUserId)) {
                userId = member.userId
                if (member.membership == RoomMember.MEMBERSHIP_JOIN) {
                    break
                }
            }
        }
        return userId
    }

    @JvmStatic
    fun getUserDisplayName(userId: String?, roomState: RoomState): String? {
        if (userId == null) {
            return null
        }
        return roomState.getMemberName(userId)
    }

    @JvmStatic
    fun isAdmin(userId: String?, room: Room): Boolean {
        val powerLevels = room.state.powerLevels ?: return false
        return userId != null && powerLevels.getUserPowerLevel(userId) >= ADMIN_POWER_LEVEL
    }

    /**
     * Replaces the room's current tag by newTag; a null newTag only removes it.
     */
    @JvmStatic
    fun updateRoomTag(session: MXSession, room: Room, newTag: String?, callback: ApiCallback<Void>?) {
        val oldTag = room.accountData?.keys?.firstOrNull { it != TAG_DELETE }
        val newTagOrder = if (newTag != null) 0.0 else null
        room.replaceTag(oldTag, newTag, newTagOrder, callback)
    }

    @JvmStatic
    fun removeRoomTag(room: Room, tag: String) {
        room.replaceTag(tag, null, null, null)
    }

    @JvmStatic
    fun isRoomDeleted(room: Room): Boolean {
        return room.accountData?.hasTag(TAG_DELETE) == true
    }

    /**
     * True while the store holds no message of the room yet.
     */
    @JvmStatic
    fun isFirstLoadMessage(room: Room): Boolean {
        return room.store?.getRoomMessages(room.roomId).isNullOrEmpty()
    }

    @JvmStatic
    fun getLatestTopicEvent(room: Room): Event? {
        return room.state.getStateEvent(Event.EVENT_TYPE_STATE_ROOM_TOPIC, "")
    }

    /**
     * The notice text of the topic, without the room settings kept beside it.
     */
    @JvmStatic
    fun getRoomTopic(room: Room): String? {
        return room.roomTopicProperty.topic
    }

    @JvmStatic
    fun getRoomTopicToSet(room: Room, notice: String): String {
        return room.roomTopicProperty.apply { topic = notice }.toString()
    }

    @JvmStatic
    fun isWatermark(room: Room): Boolean {
        return room.roomTopicProperty.isWaterMark == true
    }

    @JvmStatic
    fun setTopicWaterMark(room: Room, checked: Boolean): String {
        return room.roomTopicProperty.apply { isWaterMark = checked }.toString()
    }

    @JvmStatic
    fun isSendEnterRoom(room: Room): Boolean {
        return room.roomTopicProperty.isSendEnterRoom == true
    }

    @JvmStatic
    fun <T> updateGroupPropertyInTopic(room: Room, property: T): String {
        return room.roomTopicProperty.apply { set(RoomTopic.JSON_KEY_GROUP_PROPERTY, property) }.toString()
    }
}
