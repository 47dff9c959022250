/*
 * Replaces any error from the message search with a single empty list. The stream then completes
 * with no results instead of ending in an error; the throwable is not inspected.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.BaseSearchResult
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.ObservableSource

/**
 * 获取消息数据出错时返回空列表
 * in: Throwable
 * out: Observable<ArrayList<BaseSearchResult>>
 */
internal object MessageSearchErrorHandler : Function<Throwable, ObservableSource<out ArrayList<BaseSearchResult>>> {
    override fun apply(e: Throwable): Observable<ArrayList<BaseSearchResult>> {
        return Observable.just(arrayListOf())
    }
}
