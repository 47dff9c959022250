/*
 * Rx predicate on any event object that passes only ShowInvitePopWindowEvent instances and rejects
 * everything else.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochatmessage.chat.listener.ShowInvitePopWindowEvent

import io.reactivex.functions.Predicate

public object ShowInvitePopWindowFilter : Predicate<Any> {
    override fun test(it: Any): Boolean {
        return it is ShowInvitePopWindowEvent
    }
}
