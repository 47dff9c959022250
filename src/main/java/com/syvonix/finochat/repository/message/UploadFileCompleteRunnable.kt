/*
 * Finishes a file upload. It caches the file, writes the uploaded content uri into a copy of the
 * file message, and stores that copy on the row's event. It then flushes the room's events and
 * sends the row.
 */
package com.syvonix.finochat.repository.message

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import org.gallarel.androidsdk.util.JsonUtils

internal class UploadFileCompleteRunnable(private val uploadCallback: UploadFileCallback,
                                          private val contentUri: String?) : Runnable {
    override fun run() {
        // Works on a copy so fileMessage keeps its original fields.
        val msgContent = uploadCallback.fileMessage.deepCopy()

        uploadCallback.service.mMediasCache.saveFileMediaForUrl(contentUri, uploadCallback.mediaUrl, uploadCallback.fileMessage.mimeType)

        val encryptionResult = uploadCallback.encryptionResult
        // Encrypted uploads put the uri inside the encrypted file info and clear the plain url;
        // unencrypted ones set url directly.
        if (encryptionResult != null) {
            msgContent.file = encryptionResult.mEncryptedFileInfo
            // the url is known
            msgContent.file.url = contentUri
            msgContent.url = null
        } else {
            msgContent.url = contentUri
            msgContent.o_url = "mxc://" + ServiceFactory.getInstance().sessionManager.currentSession?.myUserId?.substringBefore(":") + "/" + contentUri
        }

        uploadCallback.messageRow.event.updateContent(JsonUtils.toJson(msgContent))

        uploadCallback.service.mStore.flushRoomEvents(uploadCallback.service.mRoomId)

        Log.d("MessageSendService", "Uploaded to ${contentUri!!}")

        uploadCallback.service.send(uploadCallback.messageRow)
    }
}
