/*
 * Unwraps the message list from a search response and emits it as a one-item Observable.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchMessageInfo
import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * 获取消息数据返回
 * in: SearchDataResp
 * out: Observable<ArrayList<SearchMessageInfo>>
 */
internal object MessageInfoExtractor : Function<SearchDataResp, Observable<ArrayList<SearchMessageInfo>>> {
    override fun apply(it: SearchDataResp): Observable<ArrayList<SearchMessageInfo>> {
        // A response with null data throws here, and the stream receives that as an error.
        return Observable.just(it.data!!.messageInfo)
    }
}
