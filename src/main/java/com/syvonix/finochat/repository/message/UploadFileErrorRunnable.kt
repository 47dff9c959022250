/*
 * Handles a failed file upload by redrawing its message row and passing the server's response code
 * and message, together with the row, to the service's commonMediaUploadError.
 */
package com.syvonix.finochat.repository.message

internal class UploadFileErrorRunnable(private val uploadCallback: UploadFileCallback,
                                       private val serverResponseCode: Int,
                                       private val serverErrorMessage: String) : Runnable {
    override fun run() {
        uploadCallback.service.mSendingCallback.notifyItemChanged(uploadCallback.messageRow)
        uploadCallback.service.commonMediaUploadError(serverResponseCode,
                serverErrorMessage, uploadCallback.messageRow)
    }
}
