/*
 * Turns a search response into an observable that emits its knowledgeInfo list once; the !! on
 * data throws NullPointerException when the response carries no data.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchKnowledge

import io.reactivex.Observable
import io.reactivex.functions.Function

object KnowledgeBaseInfoExtractor : Function<SearchDataResp, Observable<ArrayList<SearchKnowledge>>> {
    override fun apply(it: SearchDataResp): Observable<ArrayList<SearchKnowledge>> {
        return Observable.just(it.data!!.knowledgeInfo)
    }

}
