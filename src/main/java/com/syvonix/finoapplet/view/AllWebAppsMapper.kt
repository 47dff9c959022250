/*
 * Maps a store response to its app list for an RxJava map step, returning resp.list unchanged.
 */
package com.syvonix.finoapplet.view

import com.syvonix.finoapplet.model.FinStoreApp
import com.syvonix.finoapplet.model.FinStoreAppResp
import io.reactivex.functions.Function

object AllWebAppsMapper : Function<FinStoreAppResp, List<FinStoreApp>> {
    override fun apply(resp: FinStoreAppResp): List<FinStoreApp> {
        return resp.list
    }
}
