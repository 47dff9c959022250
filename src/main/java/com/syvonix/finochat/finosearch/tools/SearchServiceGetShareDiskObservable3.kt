package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.ShareNetdiskInfo
import k.b.k0.n_2
import k.b.s

/**
 * 获取共享网盘数据返回
 * in: SearchDataResp
 * out: Observable<ArrayList<ShareNetdiskInfo>>
 */
internal object SearchServiceGetShareDiskObservable3 : n_2<SearchDataResp, s<ArrayList<ShareNetdiskInfo>>> {
    override fun apply(it: SearchDataResp): s<ArrayList<ShareNetdiskInfo>> {
        // Throws when the response carries no data; otherwise the shared disk list passes on as
        // received.
        return s.just(it.data!!.shareNetdiskInfo)
    }
}
