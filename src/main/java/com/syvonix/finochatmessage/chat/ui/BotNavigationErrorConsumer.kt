package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import k.b.k0.f_2

internal object BotNavigationErrorConsumer : f_2<Throwable> {
    override fun accept(e: Throwable) {
        // The error is only logged with its stack trace; the user sees nothing.
        Log.e("RoomActivity", "get bot navigation", e)
    }
}
