/*
 * Runs after an image upload finishes. It caches the local file under the returned content URI and
 * records that URI in the message: inside the encrypted file info when encryption was used,
 * otherwise as the plain url plus an mxc address. It then rewrites the event, flushes the room
 * store and sends the row.
 */
package com.syvonix.finochat.repository.message

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

import org.gallarel.androidsdk.util.JsonUtils

internal class UploadImageCompleteTask(private val callback: UploadImageContentCallback, private val contentUri: String?) : Runnable {

    override fun run() {
        // When the original image is sent, the cache entry is saved under the "origin" compression
        // type instead of the default one.
        if (callback.isOriginalEnable) {
            callback.service.mMediasCache.saveFileMediaForUrlByCompressionType(contentUri, callback.anImageUrl,
                    "origin", callback.imageMessage.mimeType, false)
        } else {
            callback.service.mMediasCache.saveFileMediaForUrl(contentUri, callback.anImageUrl, callback.imageMessage.mimeType)
        }
        callback.encryptionResult?.let {
            callback.imageMessage.file = it.mEncryptedFileInfo
            callback.imageMessage.file.url = contentUri
            callback.imageMessage.url = null
        } ?: run {
            callback.imageMessage.url = contentUri
            callback.imageMessage.o_url = "mxc://" + ServiceFactory.getInstance().sessionManager.currentSession?.myUserId?.let { it.substringAfter(":") } + "/" + contentUri
        }
        callback.imageRow.getEvent().updateContent(JsonUtils.toJson(callback.imageMessage))
        // update the store
        callback.service.mStore.flushRoomEvents(callback.service.mRoomId)
        Log.d("MessageSendService", "Uploaded to ${contentUri!!}")
        callback.service.send(callback.imageRow)
    }
}
