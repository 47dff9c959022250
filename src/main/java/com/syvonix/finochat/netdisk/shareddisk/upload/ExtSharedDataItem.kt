package com.syvonix.finochat.netdisk.shareddisk.upload

import com.syvonix.finochat.model.space.NetDiskType
import com.syvonix.finochat.model.space.SharedDiskGroup
import com.syvonix.finochat.repository.upload.SharedDataItem

/**
 * An item to upload to the shared disk, with the file type and the disk (group) it goes to.
 */
class ExtSharedDataItem(val sharedDataItem: SharedDataItem, val netDiskType: NetDiskType, val group: SharedDiskGroup)
