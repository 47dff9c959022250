/*
 * Ends an error stream by reading the localized message and discarding it; nothing is logged or
 * rethrown.
 */
package com.syvonix.finoapplet.view

import io.reactivex.functions.Consumer

internal object RefreshDataFirstErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        error.localizedMessage
    }
}
