/*
 * Reuses the cancel confirmation from CancelSendOption for downloads, offered only while
 * mediaCache reports the event's media as downloading.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class CancelDownloadOption(
    event: Event,
    message: Message
) : CancelSendOption(event, message) {
    override val menuId = R.id.cancel_download

    override fun isEnabled(): Boolean {
        return event.isDownloadingMedias(mediaCache)
    }
}
