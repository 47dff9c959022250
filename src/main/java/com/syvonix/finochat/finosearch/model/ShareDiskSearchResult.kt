/*
 * Wraps one shared network-disk entry as a search result, passing "shareDisk" to BaseSearchResult.
 */
package com.syvonix.finochat.finosearch.model

import com.syvonix.finochat.finosearch.rest.model.ShareNetdiskInfo

class ShareDiskSearchResult(val info: ShareNetdiskInfo)
    : BaseSearchResult("shareDisk")
