/*
 * Asks the sending callback to redraw the video row when its upload starts.
 */
package com.syvonix.finochat.repository.message

internal class UploadVideoStartTask(private val callback: UploadVideoContentCallback) : Runnable {

    override fun run() {
        callback.service.mSendingCallback.notifyItemChanged(callback.videoRow)
    }
}
