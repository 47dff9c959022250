/*
 * Declares the Retrofit endpoints for net-disk files: reading and reporting trace pages,
 * forwarding one or many files, reading public and security-wall attributes, adding favorites, and
 * deleting or redacting timeline entries. The baseNetDiskApi property below gets a new proxy
 * through api() on each read.
 */
package com.syvonix.finochat.rest

import com.syvonix.finochat.model.space.CombineForwardNetdiskReq
import com.syvonix.finochat.model.space.CombineForwardNetdiskSuccResp
import com.syvonix.finochat.model.space.FileReq
import com.syvonix.finochat.model.space.FileRsp
import com.syvonix.finochat.model.space.ForwardMultiReq
import com.syvonix.finochat.model.space.ForwardMultiRsp
import com.syvonix.finochat.model.space.PublicFile
import com.syvonix.finochat.model.space.ReportTraceReq
import com.syvonix.finochat.model.space.ReportTraceRes
import com.syvonix.finochat.model.space.SecurityWallBody

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface BaseNetDiskApi {

    /**
     * Pages come from the page and length query parameters; Kotlin callers that omit length send
     * 20.
     */
    @GET("netdisk/trace/{netdiskID}")
    fun getTrace(@Path("netdiskID") netdiskID: String, @Query("page") page: Int, @Query("length") length: Int = 20): Single<ReportTraceRes>

    /**
     * Completes once the trace is accepted; a non-2xx status becomes an error.
     */
    @POST("netdisk/trace")
    fun reportTrace(@Body trace: ReportTraceReq): Completable

    /**
     * 合并转发
     */
    @POST("netdisk/multi-forward-res")
    fun combineForward(@Body combineForwardNetdiskReq: CombineForwardNetdiskReq): Single<CombineForwardNetdiskSuccResp>

    @POST("netdisk/multi-forward")
    fun forwardMultiple(@Body file: ForwardMultiReq): Single<ForwardMultiRsp>

    @GET("netdisk/attributes/public/{netdiskID}")
    fun isPublic(@Path("netdiskID") netdiskID: String): Single<PublicFile>

    @GET("netdisk/attributes/securityWall/{netdiskID}")
    fun getSecurityWall(@Path("netdiskID") netdiskID: String): Single<SecurityWallBody>

    @POST("netdisk/favorite")
    fun favorite(@Body file: FileReq): Single<FileRsp>

    /**
     * Removes the timeline entry by ID, while redactFile targets the same path with a /redact
     * suffix.
     */
    @DELETE("netdisk/timeline/{netdiskID}")
    fun deleteFile(@Path("netdiskID") id: String): Completable

    /**
     * Like deleteFile, this sends no body and reports only success or failure.
     */
    @DELETE("netdisk/timeline/{netdiskID}/redact")
    fun redactFile(@Path("netdiskID") id: String): Completable
}

/**
 * A proxy over the current RetrofitUtil.retrofit(), made anew on each read.
 */
val baseNetDiskApi: BaseNetDiskApi
    get() = api()
