package com.syvonix.finochat.model.space

/**
 * One page of the shared disks the user can see.
 */
data class SharedDiskGroups(val page: Int, val content: List<SharedDiskGroup>)
