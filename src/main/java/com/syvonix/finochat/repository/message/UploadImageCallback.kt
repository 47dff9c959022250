package com.syvonix.finochat.repository.message

import org.gallarel.androidsdk.adapters.MessageRow

/**
 * The state of one image upload that UploadImageCancelRunnable reads.
 */
internal interface UploadImageCallback {
    val service: MessageSendService
    val imageRow: MessageRow
}
