/*
 * Logs an error with its stack trace under the RoomActivity tag and takes no other action.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

internal object BotNavigationErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("RoomActivity", "get bot navigation", e)
    }
}
