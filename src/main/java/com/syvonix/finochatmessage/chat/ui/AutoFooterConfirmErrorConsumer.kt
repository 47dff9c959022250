package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import k.b.k0.f_2

internal object AutoFooterConfirmErrorConsumer : f_2<Throwable> {
    override fun accept(e: Throwable) {
        // Logs only the message, so the stack trace is lost.
        Log.e("RoomActivity", "findStock:${e.message}")
    }
}
