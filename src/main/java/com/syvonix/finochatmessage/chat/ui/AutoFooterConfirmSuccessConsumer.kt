/*
 * Handles a Retrofit response that has no body, and writes a debug log only when the status code
 * is exactly 200.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

import retrofit2.Response

internal object AutoFooterConfirmSuccessConsumer : Consumer<Response<Void>> {
    override fun accept(resp: Response<Void>) {
        // Other success codes such as 204 log nothing.
        if (resp.code() == 200) {
            Log.d("RoomActivity", "\u81ea\u52a8\u786e\u8ba4\u6210\u529f\u8ba4\u8bc1\u6210\u529f\u3002")
        }
    }
}
