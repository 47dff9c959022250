package com.syvonix.finochat.model.qrcode

/**
 * Invites to roomId, from senderId of server domain, until expireTs; federation is set for rooms
 * shared across servers, preset is "public_chat" or "private_chat".
 */
class RoomAddingPayload(
    val roomId: String?,
    val senderId: String?,
    val domain: String?,
    val expireTs: Long?,
    val federation: Boolean?,
    val preset: String?
)
