/*
 * Turns a search response into an observable that emits its contactInfo list once; the !! on data
 * throws NullPointerException when the response carries no data.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchContactInfo
import com.syvonix.finochat.finosearch.rest.model.SearchDataResp

import io.reactivex.Observable
import io.reactivex.functions.Function

object ContactInfoExtractor : Function<SearchDataResp, Observable<ArrayList<SearchContactInfo>>> {
    override fun apply(it: SearchDataResp): Observable<ArrayList<SearchContactInfo>> {
        return Observable.just(it.data!!.contactInfo)
    }

}
