/*
 * Refreshes the row of a message once its event has been decrypted.
 */
package com.syvonix.finochatmessage.chat.ui

import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.Event

internal class MessageEventsListener(private val fragment: MessageListFragment) : MXEventListener() {

    override fun onEventDecrypted(event: Event?) {
        // The row is found by event id and redrawn on the fragment's UI handler.
        fragment.mUiHandler.post {
            val messageAdapter = fragment.messageAdapter
            val row = messageAdapter.getMessageRow(event?.eventId)
            messageAdapter.notifyItemChanged(row)
        }
    }
}
