package com.syvonix.finochatmessage.chat.ui

import k.b.k0.f_2

internal class SendMessageOnError(private val sendMessage: () -> Unit) : f_2<Throwable> {

    /**
     * Any error of any type runs sendMessage; the throwable itself is ignored.
     */
    override fun accept(e: Throwable?) {
        sendMessage()
    }

}
