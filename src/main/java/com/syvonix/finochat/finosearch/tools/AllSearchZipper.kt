/*
 * Combines a search response and an untyped list into one Pair during a zip, without reading or
 * changing either value.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchDataResp

import io.reactivex.functions.BiFunction

class AllSearchZipper : BiFunction<SearchDataResp, List<*>, Pair<SearchDataResp, List<*>>> {
    override fun apply(data: SearchDataResp, bfcidList: List<*>): Pair<SearchDataResp, List<*>> {
        return data to bfcidList
    }
}
