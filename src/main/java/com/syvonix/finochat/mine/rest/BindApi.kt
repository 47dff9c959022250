/*
 * Declares Retrofit endpoints: bind posts a BindParam body and unbind posts with no body. Both
 * emit the server's BindResult as an Observable.
 */
package com.syvonix.finochat.mine.rest

import com.syvonix.finochat.mine.model.BindParam
import com.syvonix.finochat.mine.model.BindResult

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.POST

interface BindApi {
    @POST("finchat/contact/manager/staff/keycloak")
    fun bind(@Body param: BindParam): Observable<BindResult>

    @POST("finchat/contact/manager/staff/keycloak/unbind")
    fun unbind(): Observable<BindResult>
}
