/*
 * Logs any error from the combined search under the "SearchService" tag, then replaces it with one
 * empty result list so the stream completes instead of failing.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.utils.Log

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

object AllSearchErrorHandler : Function<Throwable, ObservableSource<out ArrayList<BaseSearchResult>>> {
    override fun apply(it: Throwable): Observable<ArrayList<BaseSearchResult>> {
        Log.e("SearchService", "getAllObservable", it)
        return Observable.just(arrayListOf())
    }

}
