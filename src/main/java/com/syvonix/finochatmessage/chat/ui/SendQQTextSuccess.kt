/*
 * An RxJava success consumer that logs the Retrofit response under tag ttt; the response has no
 * body type.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

import retrofit2.Response

internal object SendQQTextSuccess : Consumer<Response<Void>> {

    override fun accept(response: Response<Void>?) {
        Log.i("ttt", "sendTextToQQ：${response}")
    }

}
