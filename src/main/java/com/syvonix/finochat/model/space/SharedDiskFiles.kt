package com.syvonix.finochat.model.space

/**
 * One page of a shared disk's files.
 */
data class SharedDiskFiles(val page: Int, val content: List<SharedDiskFile>)
