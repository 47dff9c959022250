package com.syvonix.finochat.repository.upload

import org.gallarel.androidsdk.rest.model.Event

/**
 * Follows the uploads of a [FileUploader]. Status: 1 uploading, 3 cancelled, 4 failed, 5 done.
 */
interface FileUploadListener {
    /** The room event of an uploaded file is ready (sent into these rooms). */
    fun onEventAvailable(event: Event, roomIds: ArrayList<String>)

    fun onProgressChanged(fileId: String, progress: Int)

    fun onStatusChanged(fileId: String, status: Int)
}
