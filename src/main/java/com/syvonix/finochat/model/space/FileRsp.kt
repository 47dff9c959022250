package com.syvonix.finochat.model.space

/**
 * The id of the file a favorite created.
 */
data class FileRsp(val netDiskID: String)
