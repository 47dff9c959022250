/*
 * Passes a message SearchRequest to searchApi.getSearchData and returns that observable as is,
 * with no retry, mapping or error recovery added here.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.searchApi
import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchRequest

import io.reactivex.Observable
import io.reactivex.functions.Function

object MessageSearchFetcher : Function<SearchRequest, Observable<SearchDataResp>> {
    override fun apply(it: SearchRequest): Observable<SearchDataResp> {
        return searchApi.getSearchData(it)
    }

}
