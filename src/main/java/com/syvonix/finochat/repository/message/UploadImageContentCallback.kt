package com.syvonix.finochat.repository.message

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.crypto.MXEncryptedAttachments
import org.gallarel.androidsdk.rest.model.message.ImageMessage

/**
 * The state of one image upload that the UploadImage*Task tasks read.
 */
internal interface UploadImageContentCallback {
    val service: MessageSendService
    val imageRow: MessageRow
    val imageMessage: ImageMessage
    val anImageUrl: String?
    val isOriginalEnable: Boolean
    val encryptionResult: MXEncryptedAttachments.EncryptionResult?
}
