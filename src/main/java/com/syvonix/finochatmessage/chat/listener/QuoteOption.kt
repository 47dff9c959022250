/*
 * Offers quoting for messages of type m.text or m.alert, passing the selected event and its
 * message to the listener supplied by the caller.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class QuoteOption(
    event: Event,
    message: Message,
    private val messageItemListener: MessageItemListener
): MsgOption(event, message) {
    override val menuId = R.id.quote

    override fun isTypeSupport(type: String) = listOf("m.text", "m.alert").contains(type)

    override fun process() {
        messageItemListener.onQuote(event, message)
    }
}
