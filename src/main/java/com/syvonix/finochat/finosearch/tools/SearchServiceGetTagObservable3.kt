package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchContactInfo
import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import k.b.k0.n_2
import k.b.s

/**
 * 获取企业标签数据返回
 * in: SearchDataResp
 * out: Observable<ArrayList<SearchContactInfo>>
 */
internal object SearchServiceGetTagObservable3 : n_2<SearchDataResp, s<ArrayList<SearchContactInfo>>> {
    override fun apply(it: SearchDataResp): s<ArrayList<SearchContactInfo>> {
        // Throws when the response has no data; tag results arrive as contact info records.
        return s.just(it.data!!.tagInfo)
    }
}
