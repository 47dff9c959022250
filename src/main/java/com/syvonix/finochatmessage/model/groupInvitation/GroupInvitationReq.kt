package com.syvonix.finochatmessage.model.groupInvitation

/**
 * The users to add to a room (POST platform/{appType}/rooms/{roomId}/add/members).
 */
data class GroupInvitationReq(val userIds: List<String>)
