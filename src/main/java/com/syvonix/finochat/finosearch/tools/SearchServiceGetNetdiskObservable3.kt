package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.BaseSearchResult
import k.b.k0.n_2
import k.b.s
import k.b.x

internal object SearchServiceGetNetdiskObservable3 : n_2<Throwable, x<out ArrayList<BaseSearchResult>>> {
    /**
     * Swallows every error and returns an empty list of results instead.
     */
    override fun apply(e: Throwable): s<ArrayList<BaseSearchResult>> {
        return s.just(arrayListOf())
    }
}
