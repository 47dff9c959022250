package com.syvonix.finochat.model.space

/**
 * Forwards a message to rooms through the net disk, which copies its file for each of them. The
 * JSON keys are the parameter names. event_id is the net-disk id of the forwarded file (null for a
 * message without file) and src_room the room it is forwarded from.
 */
data class ForwardMultiReq(
    val user: String,
    val event_type: String,
    val content: String,
    val event_id: String?,
    val src_user: String,
    val src_room: String?,
    val auth_code: String?,
    val is_public: Boolean,
    val permission_limit: Boolean,
    val room_list: List<String>,
    val user_list: List<String>,
    val securityWall: SecurityWall?
) {
    val srcNetdiskID: String?
        get() = event_id

    val srcRoom: String?
        get() = src_room
}
