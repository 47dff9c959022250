/*
 * Handles a send that failed on unknown devices. It redraws the row, then shows the device dialog,
 * and the dialog's callback resends all unsent messages.
 */
package com.syvonix.finochat.repository.message

import com.syvonix.finochat.repository.matrix.displayUnKnowDeviceDialog
import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.crypto.MXCryptoError
import org.gallarel.androidsdk.rest.model.MatrixError

internal class MatrixErrorRunnable(private val sendCallback: SendCallback,
                                   private val e: MatrixError) : Runnable {
    override fun run() {
        sendCallback.service.mSendingCallback.notifyItemChanged(sendCallback.messageRow)

        val application = ServiceFactory.getInstance().sessionManager.applicationContext
        // The cast needs the error to be an MXCryptoError; SendCallback posts this only for events
        // in the FAILED_UNKNOWN_DEVICES state.
        application.displayUnKnowDeviceDialog(e as MXCryptoError) {
            sendCallback.service.resendUnsentMessages()
        }
    }
}
