package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import k.b.k0.f_2

internal object SendQQImageFailure : f_2<Throwable> {

    /**
     * Only logs the error; it is neither rethrown nor reported.
     */
    override fun accept(e: Throwable?) {
        Log.i("ttt", "sendTextToQQ：$e")
    }

}
