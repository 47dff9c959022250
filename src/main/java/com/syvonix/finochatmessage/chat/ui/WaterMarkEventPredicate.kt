/*
 * An RxJava predicate over any object that passes only WaterMarkEvent instances and rejects
 * everything else.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.repository.eventbus.WaterMarkEvent

import io.reactivex.functions.Predicate

object WaterMarkEventPredicate : Predicate<Any> {

    override fun test(it: Any): Boolean {
        return it is WaterMarkEvent
    }

}
