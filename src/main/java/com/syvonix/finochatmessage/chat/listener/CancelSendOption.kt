/*
 * Shares the cancel flow for upload and download options. The dialog text follows the subclass's
 * menuId, and confirming cancels the event's sending.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochatmessage.R
import org.jetbrains.anko.alert
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

abstract class CancelSendOption(
    event: Event,
    message: Message
) : MsgOption(event, message) {

    override fun process() {
        val cancel = context.alert(
            if (menuId == R.id.cancel_upload) {
                R.string.attachment_cancel_upload
            } else {
                R.string.attachment_cancel_download
            }
        ) {
            // Confirm cancels sending and redraws the row. Position must be set by then, or the !!
            // throws.
            positiveButton(R.string.confirm) { room.cancelEventSending(event); adapter.notifyItemChanged(position!!) }
            negativeButton(R.string.cancel) { }
        }
        cancel.show()
    }

}
