package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import k.b.k0.f_2

internal object GetCommandErrorConsumer : f_2<Throwable> {
    override fun accept(e: Throwable) {
        // Logs with the throwable, so the stack trace is kept; nothing is shown.
        Log.e("RoomActivity", "get command ", e)
    }
}
