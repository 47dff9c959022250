/*
 * Wraps a space file as a result row of netdisk type.
 */
package com.syvonix.finochat.finosearch.model

import com.syvonix.finochat.finosearch.annotation.FILTER_TYPE_NETDISK
import com.syvonix.finochat.model.space.SpaceFile

class NetdiskSearchResult(val spaceFile: SpaceFile): BaseSearchResult(FILTER_TYPE_NETDISK)
