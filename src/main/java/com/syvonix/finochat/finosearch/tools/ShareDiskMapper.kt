/*
 * Stateless singleton function that wraps each ShareNetdiskInfo in a ShareDiskSearchResult by
 * passing the info object straight to its constructor.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.ShareDiskSearchResult
import com.syvonix.finochat.finosearch.rest.model.ShareNetdiskInfo

object ShareDiskMapper: (ShareNetdiskInfo) -> ShareDiskSearchResult{
    override fun invoke(info: ShareNetdiskInfo): ShareDiskSearchResult {
        return ShareDiskSearchResult(info)
    }

}
