/*
 * Replaces any error with one empty result list, so the stream it is attached to finishes normally
 * with nothing found; the throwable is ignored.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.BaseSearchResult
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.ObservableSource

internal object NetdiskSearchErrorHandler : Function<Throwable, ObservableSource<out ArrayList<BaseSearchResult>>> {
    override fun apply(e: Throwable): Observable<ArrayList<BaseSearchResult>> {
        return Observable.just(arrayListOf())
    }
}
