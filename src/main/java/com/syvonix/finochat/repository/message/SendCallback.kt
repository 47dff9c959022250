/*
 * Receives the outcome of one message send and routes it. Each failure posts a runnable to the
 * service's UI handler, forwards the error to the optional callback and reports 1 through
 * onMsgSend. Success posts SendSuccessRunnable, records statistics, reports 0, and then logs an
 * event chosen by the message's msgtype.
 */
package com.syvonix.finochat.repository.message

import com.syvonix.finochat.components.utils.gson.asString
import com.syvonix.finochat.repository.matrix.anotherMember
import com.syvonix.finochat.repository.matrix.isServiceRoom
import com.syvonix.finochat.repository.statistics.StatisticsManager
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.message.Message

internal class SendCallback(
        val service: MessageSendService,
        val event: Event,
        val callback: ApiCallback<Void>?,
        val onMsgSend: ((Int) -> Unit),
        val messageRow: MessageRow
) : ApiCallback<Void> {

    private fun commonFailure(event: Event) {
        service.mUiHandler.post(CommonFailureRunnable(this, event))
    }

    override fun onMatrixError(e: MatrixError) {
        // An event stuck on unknown devices gets the device dialog, which casts the error to
        // MXCryptoError; every other server error takes the common failure path.
        if (event.mSentState == Event.SentState.FAILED_UNKNOWN_DEVICES) {
            service.mUiHandler.post(MatrixErrorRunnable(this, e))
        } else {
            commonFailure(event)
        }
        callback?.onMatrixError(e)
        // 1 marks failure here and in both other error handlers; onSuccess passes 0.
        onMsgSend(1)
    }

    override fun onNetworkError(e: Exception) {
        commonFailure(event)
        callback?.onNetworkError(e)
        onMsgSend(1)
    }

    override fun onUnexpectedError(e: Exception) {
        commonFailure(event)
        callback?.onUnexpectedError(e)
        onMsgSend(1)
    }

    override fun onSuccess(v: Void?) {
        service.mUiHandler.post(SendSuccessRunnable(this))
        StatisticsManager.onSendMsg()
        onMsgSend(0)
        // A content with no msgtype becomes an empty string, which matches no branch, and any
        // unlisted msgtype also logs nothing.
        when (event.content.asJsonObject?.get("msgtype")?.asString ?: "") {
            Message.MSGTYPE_TEXT -> {
                // Only a two-member room counts. The status is Y when the other member's user id
                // contains "@retail", and a missing member gives N.
                if (service.mRoom.activeMembers.size == 2) {
                    val someone = service.mRoom.anotherMember
                    val isQQServiceRoom = someone?.userId?.contains("@retail") ?: false
                    StatisticsManager.onEvent("done", "msg_room_text", "id" to service.mRoomId, "status" to (if (isQQServiceRoom) "Y" else "N"))
                }
            }
            Message.MSGTYPE_IMAGE -> {
                if (service.mRoom.isServiceRoom()) {
                    StatisticsManager.onEvent("done", "msg_room_pic", "id" to service.mRoomId)
                }
            }
            Message.MSGTYPE_FILE -> {
                StatisticsManager.onEvent("done", "msg_room_file", "id" to service.mRoomId)
            }
            Message.MSGTYPE_LOCATION -> {
                StatisticsManager.onEvent("done", "msg_room_location", "id" to service.mRoomId)
            }
        }
    }
}
