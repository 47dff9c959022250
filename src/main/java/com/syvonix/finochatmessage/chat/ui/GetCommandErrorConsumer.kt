/*
 * Logs an error and its stack trace under the RoomActivity tag with a fixed message.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

internal object GetCommandErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("RoomActivity", "get command ", e)
    }
}
