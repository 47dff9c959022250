/*
 * Ends a failed open-chat-room stream by closing the caller's LoadingDialog instance; unlike its
 * siblings, it takes a non-null throwable.
 */
package com.syvonix.finoapplet.view

import android.util.Log
import com.syvonix.utility.views.LoadingDialog
import io.reactivex.functions.Consumer

internal class OpenChatRoomErrorConsumer(private val loadingDialog: LoadingDialog) :
    Consumer<Throwable> {
    /**
     * Dismisses the loading dialog and logs the error.
     */
    override fun accept(it: Throwable) {
        loadingDialog.dismiss()
        Log.e("OpenChatRoomErrorConsumer", "Open chat room request failed", it)
    }
}
