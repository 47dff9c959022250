package com.syvonix.finochatmessage.chat.ui

import k.b.k0.f_2

/**
 * If the quick-send image lookup fails, the error is dropped and simply no popup appears.
 */
internal object ErrorIgnoringConsumer : f_2<Throwable> {
    override fun accept(it: Throwable) {
        // Errors are ignored.
    }
}
