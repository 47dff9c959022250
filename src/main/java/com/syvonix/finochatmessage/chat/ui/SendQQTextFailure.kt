/*
 * An RxJava error consumer that logs the Throwable under tag ttt and then drops it.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

internal object SendQQTextFailure : Consumer<Throwable> {

    override fun accept(e: Throwable?) {
        Log.i("ttt", "sendTextToQQ：$e")
    }

}
