/*
 * Stateless singleton function that wraps each SpaceFile in a NetdiskSearchResult without
 * filtering or changing anything.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.NetdiskSearchResult
import com.syvonix.finochat.model.space.SpaceFile

object NetdiskMapper : (SpaceFile) -> NetdiskSearchResult {
    override fun invoke(file: SpaceFile): NetdiskSearchResult {
        return NetdiskSearchResult(file)
    }

}
