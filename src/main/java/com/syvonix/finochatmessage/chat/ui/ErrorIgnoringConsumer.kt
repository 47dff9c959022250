/*
 * Throwable consumer that drops every error passed to it, doing nothing.
 */
package com.syvonix.finochatmessage.chat.ui

import io.reactivex.functions.Consumer

internal object ErrorIgnoringConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Errors are ignored.
    }
}
