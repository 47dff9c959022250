package com.syvonix.finochat.model.space

/**
 * A file being uploaded to the net disk. status: 1 uploading, 3 cancelled, 4 failed, 5 done;
 * progress in percent. netdiskID is the uploaded file's id and rspCode the server's answer to a
 * failed upload.
 */
data class UploadFile(
    val id: String,
    val name: String,
    val url: String,
    val mimeType: String,
    var isCanceled: Boolean,
    var progress: Int,
    var status: Int
) {
    var netdiskID: String? = null
    var rspCode: Int = 0
}
