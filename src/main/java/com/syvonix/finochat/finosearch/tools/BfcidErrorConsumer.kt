/*
 * Accepts every Throwable and does nothing with it, so errors are dropped silently.
 */
package com.syvonix.finochat.finosearch.tools

import io.reactivex.functions.Consumer

object BfcidErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        //do nothing
    }
}
