package com.syvonix.finochat.model.space

/**
 * Posted on RxBus when a file upload has finished.
 */
class UploadSuccess
