/*
 * Handles recalling a message: isEnabled decides whether the entry applies, and process checks it
 * again, asks for confirmation, then either redacts the event on the server or removes
 * undeliverable or unknown-device events locally.
 */
package com.syvonix.finochatmessage.chat.listener

import android.widget.Toast
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.repository.matrix.isTextMessage
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.repository.message.ReEditMsgCache
import com.syvonix.finochat.rest.baseNetDiskApi
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import org.jetbrains.anko.alert
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message

class RedactOption(
    event: Event,
    private val messageSendService: MessageSendService,
    message: Message
): MsgOption(event, message) {
    override val menuId = R.id.redact_message

    /**
     * Wallet red packet and transfer messages never qualify. Own, sent, non-encryption events
     * qualify within msgRedactLimit seconds of the server timestamp, with 0 meaning no limit;
     * undeliverable or unknown-device events qualify regardless.
     */
    override fun isEnabled(): Boolean {
        if (event.type == Event.EVENT_TYPE_MESSAGE){
            if (!(message.msgtype == "m.wallet.redpacket" ||  message.msgtype == "m.wallet.transfer")) {

            }else{
                return false
            }
        }
        if (event.type != "m.room.encryption" && event.sender == session.myUserId && !event.isSending
                && ServiceFactory.getInstance().options.appConfig.chat.redactMenu) {
            val interval = System.currentTimeMillis() - event.originServerTs
            if (interval <= ServiceFactory.getInstance().options.appConfig.chat.msgRedactLimit * 1000
                    || ServiceFactory.getInstance().options.appConfig.chat.msgRedactLimit == 0) {
                return true
            }
        }

        return event.isUndeliverable || event.isUnknownDevice
    }

    override fun process() {
        if (!isEnabled()) {
            // The limit is in seconds and is shown in whole minutes by integer division: 90
            // displays as 1, 300 as 5.
            Toast.makeText(context, "发送时间超过${ServiceFactory.getInstance().options.appConfig.chat.msgRedactLimit/60}分钟的消息，不能被撤回", Toast.LENGTH_SHORT).show()
            return
        }
        context.alert("${context.getString(R.string.redact)}?") {
            positiveButton(R.string.confirm) {
                // The time is checked again on confirm, since the dialog may stay open past the
                // limit.
                if (!event.isUndeliverable && !event.isUnknownDevice && ServiceFactory.getInstance().options.appConfig.chat.msgRedactLimit != 0) {
                    if (System.currentTimeMillis() - event.originServerTs > ServiceFactory.getInstance().options.appConfig.chat.msgRedactLimit * 1000) {
                        Toast.makeText(context, "发送时间超过${ServiceFactory.getInstance().options.appConfig.chat.msgRedactLimit/60}分钟的消息，不能被撤回", Toast.LENGTH_SHORT).show()
                        return@positiveButton
                    }
                }
                if (!event.isUndeliverable && !event.isUnknownDevice) {
                    if (this@RedactOption.message.isTextMessage()) {
                        // Only text messages have their body cached under the event id, before the
                        // redaction request is sent.
                        ReEditMsgCache.put(event.eventId, this@RedactOption.message.body)
                    }

                    messageSendService.redactEvent(event.eventId)

                    (message as? MediaMessage)?.let { message ->
                        baseNetDiskApi
                            .redactFile(message.url)
                            .asyncIO()
                            .subscribe({ Log.d("RedactOption", "delete file success") }, { Log.e("RedactOption", "delete file failed", it) })
                    }
                } else {
                    // Events that never reached the server are dropped from the local store and
                    // from the adapter instead of being redacted.
                    session.dataHandler.deleteRoomEvent(event)
                    adapter.removeEventById(event.eventId)
                }
            }
            negativeButton(R.string.cancel) {}
        }.show()
    }
}
