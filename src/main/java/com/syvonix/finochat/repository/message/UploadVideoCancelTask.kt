/*
 * Asks the sending callback to redraw the video row after its upload is cancelled.
 */
package com.syvonix.finochat.repository.message

internal class UploadVideoCancelTask(private val callback: UploadVideoContentCallback) : Runnable {

    override fun run() {
        callback.service.mSendingCallback.notifyItemChanged(callback.videoRow)
    }
}
