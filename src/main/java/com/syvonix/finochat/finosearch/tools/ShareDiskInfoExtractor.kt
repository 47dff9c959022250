/*
 * Unwraps the shared-disk list from a search response and emits it as a one-item Observable.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.ShareNetdiskInfo
import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * 获取共享网盘数据返回
 * in: SearchDataResp
 * out: Observable<ArrayList<ShareNetdiskInfo>>
 */
internal object ShareDiskInfoExtractor : Function<SearchDataResp, Observable<ArrayList<ShareNetdiskInfo>>> {
    override fun apply(it: SearchDataResp): Observable<ArrayList<ShareNetdiskInfo>> {
        // A response with null data throws here, and the stream receives that as an error.
        return Observable.just(it.data!!.shareNetdiskInfo)
    }
}
