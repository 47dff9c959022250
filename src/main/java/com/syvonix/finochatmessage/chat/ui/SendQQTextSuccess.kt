package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import k.b.k0.f_2

import retrofit2.Response

internal object SendQQTextSuccess : f_2<Response<Void>> {

    /**
     * Logs the response whatever its status; nothing else happens.
     */
    override fun accept(response: Response<Void>?) {
        Log.i("ttt", "sendTextToQQ：${response}")
    }

}
