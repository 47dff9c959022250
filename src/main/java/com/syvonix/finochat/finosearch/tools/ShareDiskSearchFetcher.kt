/*
 * Maps a SearchRequest to the search API's response Observable and passes both through unchanged.
 * The same endpoint call is made whatever type the request carries.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.getSearchApi
import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchRequest
import io.reactivex.functions.Function
import io.reactivex.Observable

internal object ShareDiskSearchFetcher : Function<SearchRequest, Observable<SearchDataResp>> {
    override fun apply(it: SearchRequest): Observable<SearchDataResp> {
        return getSearchApi().getSearchData(it)
    }
}
