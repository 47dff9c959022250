/*
 * Maps a SearchRequest to the search API's response Observable and passes both through unchanged.
 * The call is the same one the shared-disk fetcher makes, so only the request's type tells the
 * searches apart.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.getSearchApi
import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchRequest
import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * 获取企业标签数据
 * in: SearchRequest
 * out: Observable<SearchDataResp>
 */
internal object TagSearchFetcher : Function<SearchRequest, Observable<SearchDataResp>> {
    override fun apply(it: SearchRequest): Observable<SearchDataResp> {
        return getSearchApi().getSearchData(it)
    }
}
