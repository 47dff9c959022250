/*
 * Replaces any error from the channel search with one empty result list, so the stream completes
 * normally and logs nothing.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.BaseSearchResult

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

object ChannelSearchErrorHandler : Function<Throwable, ObservableSource<out ArrayList<BaseSearchResult>>> {
    override fun apply(it: Throwable): Observable<ArrayList<BaseSearchResult>> {
        return Observable.just(arrayListOf())
    }

}
