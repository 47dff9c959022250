package com.syvonix.finochatmessage.model

/**
 * The snake_case name is the JSON key, as in CreateChannelReq.
 */
data class CreateChannelRsp(val room_id: String)
