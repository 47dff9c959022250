/*
 * Action that asks the room activity to send a stock message.
 */
package com.syvonix.finochatmessage.chat.ui

internal class SendStockMessageAction(private val listener: SendClickListener) : () -> Unit {
    override fun invoke() {
        listener.activity.sendStockMessage()
    }
}
