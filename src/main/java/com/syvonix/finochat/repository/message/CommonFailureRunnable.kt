/*
 * Reports a failed send: it logs the event id and picks a path by what the event carries. An
 * undeliverable event with an exception, or an event with a server error, is passed to the
 * listener's onEventSendFail along with a message, and that message is shown in a long toast. The
 * message row is redrawn in every case.
 */
package com.syvonix.finochat.repository.message

import android.widget.Toast
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.utils.Log
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError

internal class CommonFailureRunnable(private val sendCallback: SendCallback,
                                     private val event: Event) : Runnable {
    override fun run() {
        Log.e("MessageSendService", "send message failed, eventId:${event.eventId}")
        // Toast error message from server
        if (event.unsentException != null && event.isUndeliverable) {
            val msg =
                    sendCallback.service.mContext!!.getString(R.string.unable_to_send_message) + " : " + event.unsentException.localizedMessage

            sendCallback.service.mSendingCallback.onEventSendFail(event, "", msg)

            val toast = Toast.makeText(sendCallback.service.mContext, msg, Toast.LENGTH_LONG)
            toast.show()
        } else if (event.unsentMatrixError != null) {
            val errorCode = event.unsentMatrixError.errcode
            Log.e("MessageSendService", "errorCode: $errorCode")
            // Only FORBIDDEN gets a text. Any other code, or a null code, leaves msg empty, so the
            // toast shows the base text followed by " : .".
            var msg = ""
            if (errorCode != null) {
                when (errorCode) {
                    MatrixError.FORBIDDEN ->
                        msg = sendCallback.service.mContext.getString(R.string.all_forbidden)
                }
            }

            sendCallback.service.mSendingCallback.onEventSendFail(event, errorCode, msg)

            val toast = Toast.makeText(sendCallback.service.mContext,
                    sendCallback.service.mContext!!.getString(R.string.unable_to_send_message) + " : " + msg + ".",
                    Toast.LENGTH_LONG)
            toast.show()
        }
        // This runs whichever branch was taken, or when neither was, so the row always refreshes.
        sendCallback.service.mSendingCallback.notifyItemChanged(sendCallback.messageRow)
    }

}
