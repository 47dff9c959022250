/*
 * Action that asks the room activity to send a text message.
 */
package com.syvonix.finochatmessage.chat.ui

internal class SendTextMessageAction(private val listener: SendClickListener) : () -> Unit {
    override fun invoke() {
        listener.activity.sendTextMessage()
    }
}
