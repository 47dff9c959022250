package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.BaseSearchResult
import k.b.k0.n_2
import k.b.s
import k.b.x

/**
 * 获取共享网盘数据出错时返回空列表
 * in: Throwable
 * out: Observable<ArrayList<BaseSearchResult>>
 */
internal object SearchServiceGetShareDiskObservable5 : n_2<Throwable, x<out ArrayList<BaseSearchResult>>> {
    override fun apply(t: Throwable): s<ArrayList<BaseSearchResult>> {
        // Any error becomes an empty list, so shared disk failures show as no results.
        return s.just(arrayListOf())
    }
}
