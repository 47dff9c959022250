/*
 * Declares the Retrofit calls the applet runtime makes to its server. Both GETs wrap their parsed
 * model in an ApiResponse envelope, and the report POST only signals completion.
 */
package com.syvonix.lib.applet.net.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The applet runtime's calls to the applet server.
 */
interface ApiService {

    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfo(@Query("sdkVersion") version: String): Single<ApiResponse<FrameworkInfo>>

    @GET("runtime/applet/{appId}")
    fun getAppletInfo(@Path("appId") appId: String): Single<ApiResponse<FinAppInfo>>

    /**
     * As a Completable, this call's response body is never read; the caller sees only success or
     * failure.
     */
    @POST("runtime/data-report/apm/private")
    fun reportPrivateData(@Body req: PrivateReportReq): Completable
}
