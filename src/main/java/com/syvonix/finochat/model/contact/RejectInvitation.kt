/*
 * Request body for rejecting a friend invitation in a given room.
 */
package com.syvonix.finochat.model.contact

class RejectInvitation(
    val userId: String,
    val inviterId: String?,
    val roomId: String,
    val accessToken: String?,
    val isDirect: Boolean
)
