package com.syvonix.finoapplet.rest

import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.model.AccessTokenRsp
import com.syvonix.finoapplet.model.CollectReq
import com.syvonix.finoapplet.model.Page
import com.syvonix.finoapplet.model.Resp

import io.reactivex.Single as b0

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query

interface MopApi {

    /**
     * Collect and uncollect both PUT a CollectReq and differ only in path.
     */
    @PUT("mop-open-api/app/collect")
    fun collectApplet(@Body reqCollectApp: CollectReq): b0<Resp<Any>>

    @PUT("mop-open-api/app/cancelCollect")
    fun uncollectApplet(@Body reqCollectApp: CollectReq): b0<Resp<Any>>

    @GET("mop-open-api/app/selfCollect")
    fun getMyApplet(
        @Query("userId") userId: String
    ): b0<Resp<Page<Applet>>>

    /**
     * pageNo starts at 1 here, unlike AppletApi. A pageSize of Int.MAX_VALUE asks for everything
     * in one page.
     */
    @GET("mop-open-api/app/all")
    fun getAllApplet(
        @Query("userId") userId: String,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = Int.MAX_VALUE
    ): b0<Resp<Page<Applet>>>

    /**
     * Uses the same paging defaults as getAllApplet.
     */
    @GET("mop-open-api/app/search")
    fun searchApplet(
        @Query("searchTxt") searchTxt: String,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = Int.MAX_VALUE
    ): b0<Resp<Page<Applet>>>

    @GET("mop-open-api/accessToken")
    fun getToken(
        @Query("sdkKey") sdkKey: String,
        @Query("sdkSecret") sdkSecret: String,
        @Query("userId") userId: String
    ): b0<Resp<AccessTokenRsp>>
}
