package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochatmessage.chat.listener.ShowInvitePopWindowEvent

import k.b.k0.p_2

/**
 * Lets only ShowInvitePopWindowEvent through from a stream of Any.
 */
public object ShowInvitePopWindowFilter : p_2<Any> {
    override fun test(it: Any): Boolean {
        return it is ShowInvitePopWindowEvent
    }
}
