/*
 * Accepts any error and does nothing with it, so the failure passes silently.
 */
package com.syvonix.finochatmessage.chat.ui

import io.reactivex.functions.Consumer

internal object AutoFooterIgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        //Don't show anything.
    }
}
