/*
 * Reports a failed image upload: the row's display is refreshed first, then the server's response
 * code and message go to the shared media upload error handler.
 */
package com.syvonix.finochat.repository.message

internal class UploadImageErrorTask(private val callback: UploadImageContentCallback, private val serverResponseCode: Int,
                                    private val serverErrorMessage: String) : Runnable {

    override fun run() {
        callback.service.mSendingCallback.notifyItemChanged(callback.imageRow)
        callback.service.commonMediaUploadError(serverResponseCode, serverErrorMessage, callback.imageRow)
    }
}
