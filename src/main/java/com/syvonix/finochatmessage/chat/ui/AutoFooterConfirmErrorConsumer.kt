/*
 * Logs the message of any error passed to it under the RoomActivity tag and does nothing else.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

internal object AutoFooterConfirmErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("RoomActivity", "findStock:${e.message}")
    }
}
