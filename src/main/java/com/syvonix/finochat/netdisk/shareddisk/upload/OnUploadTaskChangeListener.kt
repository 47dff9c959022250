package com.syvonix.finochat.netdisk.shareddisk.upload

interface OnUploadTaskChangeListener {
    /** count: the shared-disk uploads not yet done. */
    fun onUploadChangeListener(count: Int)
}
