package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.repository.eventbus.WaterMarkEvent

import k.b.k0.p_2

/**
 * Lets only WaterMarkEvent instances through; every other event is dropped.
 */
object WaterMarkEventPredicate : p_2<Any> {

    override fun test(it: Any): Boolean {
        return it is WaterMarkEvent
    }

}
