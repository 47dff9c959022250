/*
 * An RxJava error consumer that ignores the Throwable and still runs the given send action.
 */
package com.syvonix.finochatmessage.chat.ui

import io.reactivex.functions.Consumer

internal class SendMessageOnError(private val sendMessage: () -> Unit) : Consumer<Throwable> {

    override fun accept(e: Throwable?) {
        sendMessage()
    }

}
