/*
 * Declares the Retrofit search endpoints, each returning an RxJava Observable. One POSTs a
 * SearchRequest body to a path relative to the base URL; the other GETs a contact search.
 */
package com.syvonix.finochat.finosearch.rest

import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchQQDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchRequest

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SearchApi {

    @POST("platform/search")
    fun getSearchData(@Body req: SearchRequest) : Observable<SearchDataResp>

    @GET("http://203.0.113.10:30002/_matrix/client/r0/globalSearch/searchContact")
    fun getSearchQQData(@Query("keyword") keyword: String,
                        @Query("access_token") accessToken: String? = null,
                        @Query("bfcid_access_token") bfcidAccessToken: String? = null,
                        @Query("contact_type") contactType: String? = null,
                        @Query("w_qq") wQq: Boolean = true): Observable<SearchQQDataResp>
}
