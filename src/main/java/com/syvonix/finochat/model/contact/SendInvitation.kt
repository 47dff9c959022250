package com.syvonix.finochat.model.contact

/**
 * A friend invitation from userId to inviteeId, with the message shown to the invitee.
 */
class SendInvitation(
    val userId: String,
    val inviteeId: String,
    val accessToken: String?,
    val message: String?
)
