@file:JvmName("RoomExtKt")

package com.syvonix.finochat.repository.matrix

import android.text.TextUtils
import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.RoomMember

/**
 * A room can be entered once it is ready and the user has joined it; a missing room cannot.
 */
fun Room?.canEnter(): Boolean {
    if (this == null || !isReady || isLeaving) {
        return false
    }
    return getMember(dataHandler.userId)?.membership == RoomMember.MEMBERSHIP_JOIN
}

fun MXSession?.canEnterRoom(roomId: String?): Boolean {
    if (this == null || roomId.isNullOrEmpty()) {
        return false
    }
    return dataHandler?.store?.getRoom(roomId).canEnter()
}

/**
 * Runs block at once when the room can be entered, otherwise after the join or the next synced
 * chunk that makes it so; block runs once.
 */
fun Room.waitReady(block: (Room) -> Unit) {
    if (canEnter()) {
        block(this)
        return
    }
    val room = this
    addEventListener(object : MXEventListener() {
        private var done = false

        private fun check() {
            if (!done && room.canEnter()) {
                done = true
                room.removeEventListener(this)
                block(room)
            }
        }

        override fun onJoinRoom(roomId: String?) {
            check()
        }

        override fun onLiveEventsChunkProcessed(fromToken: String?, toToken: String?) {
            check()
        }
    })
}

/**
 * Kicking needs the kick level, and a member can only be kicked by someone above its own level.
 */
fun Room.canKickMember(myUserId: String, userId: String): Boolean {
    val powerLevels = state.powerLevels ?: return false
    val myLevel = powerLevels.getUserPowerLevel(myUserId)
    return myLevel >= powerLevels.kick && myLevel > powerLevels.getUserPowerLevel(userId)
}

/**
 * A customer-service room carries its service settings in the topic.
 */
fun Room.isServiceRoom(): Boolean {
    return roomTopicProperty.custService != null
}

fun Room.isWaterMark(): Boolean {
    return RoomUtils.isWatermark(this)
}

/**
 * The first active member who is not the user.
 */
val Room.anotherMember: RoomMember?
    get() = activeMembers.firstOrNull { !TextUtils.equals(it.userId, dataHandler.userId) }

fun isAdmin(room: Room): Boolean {
    return RoomUtils.isAdmin(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, room)
}

/**
 * All members are silenced when plain members may not send messages.
 */
fun isBanTalk(room: Room): Boolean {
    val powerLevels = room.state.powerLevels ?: return false
    return powerLevels.events_default > powerLevels.users_default
}

fun getRoomDisplayName(summary: RoomSummary, session: MXSession): String {
    val room = session.dataHandler.getRoom(summary.roomId)
    return RoomUtils.getRoomDisplayName(session.context, session, room)
}
