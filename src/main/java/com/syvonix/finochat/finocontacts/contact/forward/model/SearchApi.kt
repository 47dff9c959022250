/*
 * Retrofit endpoint that POSTs a SearchRequest body and emits the decoded SearchDataResp through
 * an Observable.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface SearchApi {
    @POST("platform/search")
    fun getSearchData(@Body request: SearchRequest): Observable<SearchDataResp>
}
