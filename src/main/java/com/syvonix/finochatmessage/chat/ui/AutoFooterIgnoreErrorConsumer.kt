package com.syvonix.finochatmessage.chat.ui

import k.b.k0.f_2

/**
 * Accepts and discards every error; nothing is logged or shown.
 */
internal object AutoFooterIgnoreErrorConsumer : f_2<Throwable> {
    override fun accept(e: Throwable) {
        //Don't show anything.
    }
}
