package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.getSearchApi
import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchRequest
import k.b.k0.n_2
import k.b.s

internal object SearchServiceGetShareDiskObservable2 : n_2<SearchRequest, s<SearchDataResp>> {
    override fun apply(it: SearchRequest): s<SearchDataResp> {
        // Same call as the tag search; only the type inside the request differs.
        return getSearchApi().getSearchData(it)
    }
}
