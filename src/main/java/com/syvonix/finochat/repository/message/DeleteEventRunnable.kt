/*
 * Removes a sent event locally: it deletes the event from the session's store, drops it from the
 * listener by id, and discards its pending relaunch timer.
 */
package com.syvonix.finochat.repository.message

internal class DeleteEventRunnable(private val subscribeCallback: SubscribeCallback) : Runnable {
    override fun run() {
        val dataHandler = subscribeCallback.service.mSession.dataHandler
        dataHandler.deleteRoomEvent(subscribeCallback.event)
        subscribeCallback.service.mSendingCallback.removeEventById(subscribeCallback.event.eventId)
        subscribeCallback.service.mPendingRelaunchTimersByEventId.remove(subscribeCallback.event.eventId)
    }
}
