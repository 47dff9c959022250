package com.syvonix.finochat.model.contact

/**
 * Accepts a friend invitation: userId is the invitee, inviterId who sent it, roomAlias the name of
 * the room it created.
 */
class AcceptInvitation(
    val userId: String,
    val inviterId: String?,
    val accessToken: String?,
    val roomId: String,
    val roomAlias: String?,
    val isDirect: Boolean?
)
