/*
 * Handles one finished upload of a video message, and isContentUpload picks the stage. Both stages
 * cache the local file under the returned URI, store that URI in the message (inside the encrypted
 * file info when encryption was used), rewrite the event and flush the room store. The content
 * stage then sends the row. The thumbnail stage instead calls uploadVideoContent again with the
 * same arguments.
 */
package com.syvonix.finochat.repository.message

import com.syvonix.finochat.utils.Log

import org.gallarel.androidsdk.util.JsonUtils

internal class UploadVideoCompleteTask(private val callback: UploadVideoContentCallback, private val contentUri: String?) : Runnable {

    override fun run() {
        if (callback.isContentUpload) {
            callback.service.mMediasCache.saveFileMediaForUrl(contentUri, callback.videoUrl, callback.videoMimeType)
            callback.encryptionResult?.let {
                it.mEncryptedFileInfo.url = contentUri
                callback.videoMessage.file = it.mEncryptedFileInfo
                callback.videoMessage.url = null
            } ?: run {
                callback.videoMessage.url = contentUri
            }
            callback.videoRow.getEvent().updateContent(JsonUtils.toJson(callback.videoMessage))
            // update the store
            callback.service.mStore.flushRoomEvents(callback.service.mRoomId)
            Log.d("MessageSendService", "Uploaded to ${contentUri!!}")
            callback.service.send(callback.videoRow)
        } else {
            callback.encryptionResult?.let {
                it.mEncryptedFileInfo.url = contentUri
                callback.videoMessage.info.thumbnail_file = it.mEncryptedFileInfo
                callback.videoMessage.info.thumbnail_url = null
                // Encrypted thumbnails are cached with -1 for width and height, while plain
                // thumbnails use the callback's maximum thumbnail size.
                callback.service.mMediasCache.saveFileMediaForUrl(contentUri, callback.thumbnailUrl, -1, -1,
                        callback.thumbnailMimeType, true)
            } ?: run {
                callback.videoMessage.info.thumbnail_url = contentUri
                callback.service.mMediasCache.saveFileMediaForUrl(contentUri, callback.thumbnailUrl,
                        callback.service.mSendingCallback.maxThumbnailWidth,
                        callback.service.mSendingCallback.maxThumbnailHeight, callback.thumbnailMimeType, true)
            }
            callback.videoRow.getEvent().updateContent(JsonUtils.toJson(callback.videoMessage))
            // update the store
            callback.service.mStore.flushRoomEvents(callback.service.mRoomId)
            // This is called only after the thumbnail URL has been written and flushed, so the
            // next upload works from the updated message.
            callback.service.uploadVideoContent(callback.videoMessage, callback.videoRow, callback.thumbnailUrl,
                    callback.thumbnailMimeType, callback.videoUrl, callback.videoMessage.body,
                    callback.videoMimeType)
        }
    }
}
