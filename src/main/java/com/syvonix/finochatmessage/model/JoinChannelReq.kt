package com.syvonix.finochatmessage.model

/**
 * Joins a private channel: who invited the user, and whether the invitation came by QR code.
 */
data class JoinChannelReq(
    val inviteUserId: String?,
    val isQrCode: Boolean
)
