/*
 * Offers resending only for events whose canBeResent returns true, passing the event back to the
 * send service when selected.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class ResendOption(
        event: Event,
        private val messageSendService: MessageSendService,
        message: Message
): MsgOption(event, message) {
    override val menuId = R.id.resend_message

    override fun isEnabled() = event.canBeResent()

    override fun process() {
        messageSendService.resend(event)
    }
}
