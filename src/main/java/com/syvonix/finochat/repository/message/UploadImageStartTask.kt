/*
 * Asks the sending callback to redraw the image row when its upload starts.
 */
package com.syvonix.finochat.repository.message

internal class UploadImageStartTask(private val callback: UploadImageContentCallback) : Runnable {

    override fun run() {
        callback.service.mSendingCallback.notifyItemChanged(callback.imageRow)
    }
}
