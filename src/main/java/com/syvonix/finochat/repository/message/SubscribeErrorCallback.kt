/*
 * Handles an Rx request's error by logging it and doing nothing else, so the local event is left
 * in place.
 */
package com.syvonix.finochat.repository.message

import com.syvonix.finochat.utils.Log
import io.reactivex.functions.Consumer

internal object SubscribeErrorCallback : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        Log.i("ttt", "sendTextToQQ：$t")

    }
}
