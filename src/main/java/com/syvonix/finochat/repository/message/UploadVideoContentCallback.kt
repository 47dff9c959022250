package com.syvonix.finochat.repository.message

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.crypto.MXEncryptedAttachments
import org.gallarel.androidsdk.rest.model.message.VideoMessage

/**
 * The state of one video upload (thumbnail first, then the video) that the UploadVideo*Task
 * tasks read.
 */
internal interface UploadVideoContentCallback {
    val service: MessageSendService
    val videoRow: MessageRow
    val videoMessage: VideoMessage
    /** true while the video itself is uploaded, false for its thumbnail */
    val isContentUpload: Boolean
    val videoUrl: String
    val videoMimeType: String
    val thumbnailUrl: String?
    val thumbnailMimeType: String?
    val encryptionResult: MXEncryptedAttachments.EncryptionResult?
}
