package com.syvonix.finochat.model.statistics

/**
 * A single recorded event.
 */
class Event(
    val event_id: String?,
    val event_type: String?,
    val event_name: String?,
    val timestamp: Long,
    val session_id: String?,
    val params: Map<String, Any>?
)
