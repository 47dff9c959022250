package com.syvonix.finochat.repository.eventbus

/**
 * An event posted on the app's buses (RxBus, LiveDataBus).
 */
interface Event {
    /**
     * Posts this event on RxBus.
     */
    fun post() = RxBus.post(this)
}
