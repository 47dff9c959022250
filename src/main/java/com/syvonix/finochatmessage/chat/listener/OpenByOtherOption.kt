/*
 * Adds a menu option for file messages whose own process does nothing; opening goes through the
 * static helper instead, which looks up the locally cached copy of the media and hands its path,
 * MIME type and name to FileUtils.openMedia.
 */
package com.syvonix.finochatmessage.chat.listener

import android.content.Context
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class OpenByOtherOption(event: Event, message: Message): MsgOption(event, message) {
    override val menuId = R.id.open_by_other

    override fun isTypeSupport(type: String) = type == Message.MSGTYPE_FILE

    override fun process() {
    }

    companion object {
        fun process(context: Context, data: MediaViewerData) {
            val sessionManager = ServiceFactory.getInstance().sessionManager
            // Throws if no session is current.
            val currentSession = sessionManager.currentSession!!
            val mediaFile =  currentSession.mediasCache.mediaCacheFile(data.url, data.mimeType)
            // If no cached file is found, nothing is opened and nothing is shown to the user.
            mediaFile?.let { file ->
                FileUtils.openMedia(context, file.absolutePath, data.mimeType, data.name)
            }
        }
    }
}
