package com.syvonix.finochat.repository.message

/**
 * Time limits on a room's messages. RoomActivity asks, on opening a room, whether the room's messages are due to be
 * deleted; the tree configures no such limit (only the recall and re-edit windows, which MessageSendService keeps),
 * so no room's messages are due.
 */
object MessageLimitManager {

    fun checkDeleteRoomMessagesOvertime(roomId: String?) {
    }
}
