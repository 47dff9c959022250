/*
 * Toasts the archive result from the HTTP status of a reply that arrived without error.
 */
package com.syvonix.finochatmessage.detail.view

import android.widget.Toast

import io.reactivex.functions.Consumer

import retrofit2.Response

class ArchiveChannelSuccessConsumer(private val outer: ArchiveChannelCloseCallback): Consumer<Response<Void>> {

    override fun accept(response: Response<Void>) {
        // Integer division keeps the hundreds digit, so 204 gives 2 and counts as success, while
        // 403 gives 4 and toasts a failure with 403 appended.
        if (response.code() / 100 == 2) {
            Toast.makeText(outer.activity, "归档成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(outer.activity, "归档失败：${response.code()}", Toast.LENGTH_SHORT).show()
        }
    }
}
