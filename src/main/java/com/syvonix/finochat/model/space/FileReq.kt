package com.syvonix.finochat.model.space

/**
 * Saves a message to the user's net disk. srcNetdiskID is the file it comes from, when it is a
 * net-disk file, and roomId the room it was sent in; both are reported to the file's trace.
 */
data class FileReq(
    val type: String,
    val content: String,
    val srcNetdiskID: String?,
    val from: String?,
    val roomId: String? = null
) {
    val srcRoom: String?
        get() = roomId
}
