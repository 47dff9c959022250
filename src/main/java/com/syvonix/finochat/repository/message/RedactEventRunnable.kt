/*
 * Builds a redaction event in the given event's room, with its redacts field set to that event's
 * id.
 */
package com.syvonix.finochat.repository.message

import org.gallarel.androidsdk.rest.model.Event

internal class RedactEventRunnable(private val redactedEvent: Event) : Runnable {
    override fun run() {
        val redactEvent = Event()
        redactEvent.roomId = redactedEvent.roomId
        redactEvent.redacts = redactedEvent.eventId
        redactEvent.type = Event.EVENT_TYPE_REDACTION
    }
}
