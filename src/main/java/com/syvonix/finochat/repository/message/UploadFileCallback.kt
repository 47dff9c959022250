package com.syvonix.finochat.repository.message

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.crypto.MXEncryptedAttachments
import org.gallarel.androidsdk.rest.model.message.FileMessage

/**
 * The state of one file upload that the UploadFile*Runnable tasks read.
 */
internal interface UploadFileCallback {
    val service: MessageSendService
    val messageRow: MessageRow
    val fileMessage: FileMessage
    val mediaUrl: String?
    val encryptionResult: MXEncryptedAttachments.EncryptionResult?
}
