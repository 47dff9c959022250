/*
 * Redraws the upload callback's message row through the sending listener when run.
 */
package com.syvonix.finochat.repository.message

internal class UploadFileCancelRunnable(private val uploadCallback: UploadFileCallback) : Runnable {
    override fun run() {
        uploadCallback.service.mSendingCallback.notifyItemChanged(uploadCallback.messageRow)
    }
}
