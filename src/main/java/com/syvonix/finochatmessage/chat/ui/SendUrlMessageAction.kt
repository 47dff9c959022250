/*
 * Action that asks the room activity to send a URL message.
 */
package com.syvonix.finochatmessage.chat.ui

internal class SendUrlMessageAction(private val listener: SendClickListener) : () -> Unit {
    override fun invoke() {
        listener.activity.sendUrlMessage()
    }
}
