/*
 * Redraws the image row held by the upload callback through the sending listener.
 */
package com.syvonix.finochat.repository.message

internal class UploadImageCancelRunnable(private val uploadCallback: UploadImageCallback) : Runnable {
    override fun run() {
        uploadCallback.service.mSendingCallback.notifyItemChanged(uploadCallback.imageRow)
    }
}
