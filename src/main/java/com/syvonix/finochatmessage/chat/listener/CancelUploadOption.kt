/*
 * Offers the shared cancel confirmation for uploads, shown only while mediaCache reports the
 * event's media as uploading.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class CancelUploadOption(
    event: Event,
    message: Message
) : CancelSendOption(event, message) {

    override val menuId = R.id.cancel_upload

    override fun isEnabled(): Boolean {
        return event.isUploadingMedias(mediaCache)
    }

}
