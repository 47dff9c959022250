/*
 * Tracks, by event ID, which audio events have been read.
 */
package com.syvonix.finochatmessage.chat.tools

interface IAudioReadRepo {
    fun isEventRead(eventId: String): Boolean

    fun markEventRead(eventId: String)
}
