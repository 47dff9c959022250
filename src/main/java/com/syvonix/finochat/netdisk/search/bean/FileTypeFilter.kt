package com.syvonix.finochat.netdisk.search.bean

import com.syvonix.finochat.netdisk.search.tools.SpaceFileSearchFilterType

/**
 * Item of file type filter.
 *
 * @property type self-defined file type of space file.
 * @property name name of file type.
 */
class FileTypeFilter(
    @SpaceFileSearchFilterType val type: String,
    val name: String
)
