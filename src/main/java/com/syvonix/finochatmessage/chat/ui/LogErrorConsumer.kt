package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import k.b.k0.f_2

internal object LogErrorConsumer : f_2<Throwable> {
    override fun accept(it: Throwable) {
        // A null message is logged as an empty string.
        Log.e("RoomActivity", it.localizedMessage ?: "")
    }
}
