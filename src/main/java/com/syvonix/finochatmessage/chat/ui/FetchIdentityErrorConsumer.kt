/*
 * Logs a fixed debug message when an error arrives, and discards the throwable and its message.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

internal object FetchIdentityErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.d("RoomActivity", "\u83b7\u53d6\u9a8c\u8bc1\u4fe1\u606f\u5931\u8d25")
    }
}
