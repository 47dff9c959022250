package com.syvonix.finochat.repository.eventbus

/**
 * An event posted on the app's buses (RxBus, LiveDataBus).
 */
interface Event {

    fun post() {
        RxBus.post(this)
    }
}
