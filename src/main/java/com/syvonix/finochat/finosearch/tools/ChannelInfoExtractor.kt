/*
 * Turns a search response into an observable that emits its channelInfo list once; the !! on data
 * throws NullPointerException when the response carries no data.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchChannelInfo
import com.syvonix.finochat.finosearch.rest.model.SearchDataResp

import io.reactivex.Observable
import io.reactivex.functions.Function

object ChannelInfoExtractor : Function<SearchDataResp, Observable<ArrayList<SearchChannelInfo>>> {
    override fun apply(it: SearchDataResp): Observable<ArrayList<SearchChannelInfo>> {
        return Observable.just(it.data!!.channelInfo)
    }

}
