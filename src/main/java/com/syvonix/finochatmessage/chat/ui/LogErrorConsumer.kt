/*
 * Throwable consumer that logs the error's localized message under the "RoomActivity" tag, using
 * an empty string when there is none.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

internal object LogErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        Log.e("RoomActivity", it.localizedMessage ?: "")
    }
}
