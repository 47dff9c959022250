/*
 * Handles a successful send: it logs, notifies the listener and the optional callback, then starts
 * the next queued resend.
 */
package com.syvonix.finochat.repository.message

import com.syvonix.finochat.utils.Log

internal class SendSuccessRunnable(private val sendCallback: SendCallback) : Runnable {

    override fun run() {
        Log.d("MessageSendService",
                "send message success, " + "eventId:${sendCallback.event.eventId} error:${sendCallback.event.unsentException?.message}, ${sendCallback.event.unsentMatrixError?.message}")
        sendCallback.service.mSendingCallback.onEventSendSuccess(sendCallback.event)
        sendCallback.callback?.onSuccess(null)

        // This takes the head of the list, resends it and only then removes it, so at most one
        // queued event starts per success.
        if (sendCallback.service.mResendingEventsList.size > 0) {
            val event = sendCallback.service.mResendingEventsList[0]
            sendCallback.service.resend(event)
            sendCallback.service.mResendingEventsList.removeAt(0)
        }
    }
}
