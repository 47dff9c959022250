package com.syvonix.finochat.model.space

/**
 * One operation on a protected file: the room it happened in, the operation's name, the file and
 * the ids of the copies it made (forward, favorite).
 */
data class ReportTraceReq(
    val roomId: String?,
    val operation: String,
    val netdiskID: String,
    val netdiskIDs: List<String>?,
    val device: TraceDevice
)
