package com.syvonix.finochatmessage.model

/**
 * The compliance notice of a dispatch room (POST swan/bot/dispatch/alert): the customer's account
 * level and signing state, and the room's customer (uid) and staff (gid) ids as the app type
 * orders them.
 */
data class SendRoomSystemNoticeRequest(
    val type: Int,
    val accountType: Int,
    val isSigned: Boolean?,
    val roomId: String,
    val uid: String?,
    val gid: String?
)
