package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.BaseSearchResult
import k.b.k0.n_2
import k.b.s
import k.b.x

/**
 * 获取企业标签数据出错时返回空列表
 * in: Throwable
 * out: Observable<ArrayList<BaseSearchResult>>
 */
internal object SearchServiceGetTagObservable5 : n_2<Throwable, x<out ArrayList<BaseSearchResult>>> {
    override fun apply(e: Throwable): s<ArrayList<BaseSearchResult>> {
        // Any error becomes an empty list, so a failed tag search shows no results.
        return s.just(arrayListOf())
    }
}
