package com.syvonix.finochat.model.space

/**
 * A recorded operation: its name (an Operation), who made it, where, when (ms) and, for a
 * forward, the rooms it went to.
 */
data class TraceRecord(
    val operation: String,
    val operator: String?,
    val roomId: String?,
    val forwardSpaceId: List<String>?,
    val ts: Long
)
