/*
 * Declares the Retrofit endpoints for store apps, ownership, tags and favorites. Each returns an
 * RxJava Single or Completable that sends its request only when subscribed. Instances come from
 * the appletApi property, so the base URL and HTTP client are whatever RetrofitUtil supplies.
 * Kotlin default arguments fill in query values only for Kotlin callers; Java callers must pass
 * every parameter.
 */
package com.syvonix.finoapplet.rest

import com.syvonix.finoapplet.model.FavoriteAppletReq
import com.syvonix.finoapplet.model.FinStoreApp
import com.syvonix.finoapplet.model.FinStoreAppResp
import com.syvonix.finoapplet.model.InstallAppReq
import com.syvonix.finoapplet.model.InstallAppResp
import com.syvonix.finoapplet.model.InstallAppletReq
import com.syvonix.finoapplet.model.InstallAppletResp
import com.syvonix.finoapplet.model.UninstallAppReq
import com.syvonix.finoapplet.model.UninstallAppletReq
import com.syvonix.finochat.services.ServiceFactory

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface AppletApi {

    /**
     * userId defaults to the signed-in user's id, read on each call, and the !! throws if there is
     * no current session. Empty-string defaults are still sent as empty query values, because
     * Retrofit skips only null values.
     */
    @GET("finstore/apps")
    fun getFinStoreApps(
        @Query("userId") userId: String = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId,
        @Query("developerId") developerId: String = "",
        @Query("query") query: String = "",
        @Query("isOwner") isOwner: Boolean = false,
        @Query("pageSize") pageSize: Int = 1000,
        @Query("pageNo") pageNo: Int = 0,
        @QueryMap partialPath: Map<String, @JvmSuppressWildcards Any>? = emptyMap()
    ): Single<FinStoreAppResp>

    /**
     * Uses the same path as getFinStoreApps, but by default filters to the Mobile platform and to
     * appType Applet through the JSON query value, with userId left empty.
     */
    @GET("finstore/apps")
    fun searchApplets(
        @Query("userId") userId: String = "",
        @Query("developerId") developerId: String = "",
        @Query("platform") platform: String = "Mobile",
        @Query("query") query: String = "{\"appType\":\"Applet\"}",
        @Query("isOwner") isOwner: Boolean = false,
        @Query("pageSize") pageSize: Int = 1000,
        @Query("pageNo") pageNo: Int = 0,
        @QueryMap partialPath: Map<String, @JvmSuppressWildcards Any>? = emptyMap()
    ): Single<FinStoreAppResp>

    @GET("finstore/apps/{appId}")
    fun getFinStoreApp(
        @Path("appId") appId: String,
        @Query("userId") userId: String = ""
    ): Single<FinStoreApp>

    /**
     * installFinStoreApp is overloaded on the body type: both overloads post to the same path and
     * differ only in their request and response models.
     */
    @POST("finstore/ownership/install")
    fun installFinStoreApp(@Body req: InstallAppReq): Single<InstallAppResp>

    /**
     * Sends the same request as getFinStoreApp, and both decode the response into FinStoreApp.
     */
    @GET("finstore/apps/{appId}")
    fun getAppletInfo(
        @Path("appId") appId: String,
        @Query("userId") userId: String = ""
    ): Single<FinStoreApp>

    @POST("finstore/ownership/install")
    fun installFinStoreApp(@Body req: InstallAppletReq): Single<InstallAppletResp>

    /**
     * Completable discards any response body, completing on success and signalling an error on a
     * failed status.
     */
    @POST("finstore/ownership/uninstall")
    fun uninstallFinStoreApp(@Body req: UninstallAppReq): Completable

    @POST("finstore/ownership/uninstall")
    fun uninstallFinStoreApp(@Body req: UninstallAppletReq): Completable

    /**
     * Takes no parameters, and the result is the decoded JSON array of tag strings.
     */
    @GET("widget/client/widgets/all_tags")
    fun getTags(
    ): Single<List<String>>

    /**
     * appId has no default, so callers that keep the empty userId default must pass appId by name.
     */
    @DELETE("finstore/favorites")
    fun cancelFavoriteApplet(
        @Query("userId") userId: String = "",
        @Query("appId") appId: String
    ): Completable

    /**
     * The default query limits results to appType Applet, as in searchApplets.
     */
    @GET(" finstore/favorites")
    fun getFavoriteApplets(
        @Query("userId") userId: String = "",
        @Query("query") query: String = "{\"appType\":\"Applet\"}",
        @QueryMap partialPath: Map<String, @JvmSuppressWildcards Any>? = emptyMap()
    ): Single<FinStoreAppResp>

    /**
     * Adds a favorite described by the request body and is the counterpart of
     * cancelFavoriteApplet.
     */
    @POST("finstore/favorites")
    fun favoriteApplet(
        @Body req: FavoriteAppletReq
    ): Completable
}
