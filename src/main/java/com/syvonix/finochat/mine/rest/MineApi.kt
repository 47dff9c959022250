/*
 * Declares Retrofit calls on the qr/code path: a GET keyed by an fcid query and a POST of a
 * ResetQRCodeRequest. Each yields only the raw Response, with a Void body, as a Single.
 */
package com.syvonix.finochat.mine.rest

import com.syvonix.finochat.mine.model.ResetQRCodeRequest

import io.reactivex.Single

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MineApi {
    @GET("qr/code")
    fun getMyQRCode(@Query("fcid") fcid: String): Single<Response<Void>>

    @POST("qr/code")
    fun resetMyQRCode(@Body request: ResetQRCodeRequest): Single<Response<Void>>
}
