package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchMessageInfo
import k.b.k0.n_2
import k.b.s

/**
 * 获取消息数据返回
 * in: SearchDataResp
 * out: Observable<ArrayList<SearchMessageInfo>>
 */
internal object SearchServiceGetMessageObservable3 : n_2<SearchDataResp, s<ArrayList<SearchMessageInfo>>> {
    override fun apply(it: SearchDataResp): s<ArrayList<SearchMessageInfo>> {
        // Throws a NullPointerException when the response has no data; otherwise the message list
        // is passed on as received.
        return s.just(it.data!!.messageInfo)
    }
}
