package com.syvonix.finochatmessage.model

/**
 * status 1 means the user has not joined yet (the message says why); otherwise room_id is the
 * joined room.
 */
data class JoinChannelRsp(
    val status: Int,
    val message: String?,
    val room_id: String
)
