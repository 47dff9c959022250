/*
 * Unwraps the tag contact list from a search response and emits it as a one-item Observable.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchContactInfo
import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * 获取企业标签数据返回
 * in: SearchDataResp
 * out: Observable<ArrayList<SearchContactInfo>>
 */
internal object TagInfoExtractor : Function<SearchDataResp, Observable<ArrayList<SearchContactInfo>>> {
    override fun apply(it: SearchDataResp): Observable<ArrayList<SearchContactInfo>> {
        // A response with null data throws here, and the stream receives that as an error.
        return Observable.just(it.data!!.tagInfo)
    }
}
