/*
 * Retrofit endpoints for the staff workbench: unread summary, push-notice settings, staff records,
 * work-order lists, intention customers and the article feed with forwarding. Nearly all return
 * the raw ResponseBody, leaving JSON parsing to the caller; updateNotice alone returns a
 * Completable. The list endpoints share page and size defaults of 1 and 10, and articles also
 * defaults to the recommend category and 30 limit days.
 */
package com.syvonix.finochat.rest

import com.syvonix.finochat.model.swan.NoticeReq
import com.syvonix.finochat.services.ServiceFactory

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Default ids come from the current session: queryNotice throws through !! when none exists, while
 * intents falls back to an empty path segment. Optional query values left null, such as
 * orderTypeId or beginDay, are dropped from the URL, so getDeliverOrders("s1") requests
 * swan/workorder/staffs/s1/deliver?page=1&size=10, and orderRecord sends orderStatus=-2 unless
 * given another value.
 */
interface SwanApi {
    /**
     * 查询工作台未读消息统计信息
     */
    @GET("swan/gearing/work/summary")
    fun unReadSum(): Single<ResponseBody>

    /**
     * 查询推送通知设置
     */
    @GET("swan/manager/staff/{id}/notice")
    fun queryNotice(@Path("id") id: String = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId): Single<ResponseBody>

    /**
     * 修改推送通知设置
     */
    @PUT("swan/manager/staff/{id}/notice")
    fun updateNotice(@Path("id") id: String, @Body notice: NoticeReq): Completable

    /**
     * 根据userId获取staff信息
     */
    @GET("swan/manager/staff/{staffId}")
    fun worker(@Path("staffId") staffId: String): Single<ResponseBody>

    /**
     * 获取待转入单
     */
    @GET("swan/workorder/staffs/{staffId}/deliver")
    fun getDeliverOrders(@Path("staffId") staffId: String,
                         @Query("orderTypeId") orderTypeId: Int? = null,
                         @Query("page") page: Int = 1,
                         @Query("size") size: Int = 10): Single<ResponseBody>

    /**
     * 获取抢单
     */
    @GET("swan/workorder/staffs/{staffId}/rush")
    fun getGrabOrders(@Path("staffId") staffId: String,
                      @Query("orderTypeId") orderTypeId: Int? = null,
                      @Query("page") page: Int = 1,
                      @Query("size") size: Int = 10): Single<ResponseBody>

    /**
     * 意向客户（人）
     */
    @GET("adviserZone/intention/staffId/{staffId}/increment")
    fun intents(@Path("staffId") staffId: String = ServiceFactory.getInstance().sessionManager.getCurrentSession()?.myUserId ?: ""): Single<ResponseBody>

    /**
     * 工单记录
     */
    @GET("swan/workorder/orders")
    fun orderRecord(@Query("staffId") staffId: String,
                    @Query("orderTypeId") orderTypeId: Int? = null,
                    @Query("orderStatus") orderStatus: Int = -2,
                    @Query("page") page: Int = 1,
                    @Query("size") size: Int = 10,
                    @Query("beginDay") beginDay: String? = null,
                    @Query("endDay") endDay: String? = null): Single<ResponseBody>

    /**
     * Takes the staff id as a required path value with no session fallback, and returns the detail
     * record as raw JSON under the fzone path.
     */
    @GET("swan/manager/fzone/{staffId}/detail")
    fun getStaffDetails(@Path("staffId") staffId: String): Single<ResponseBody>

    /**
     * 文章分发记录
     */
    @GET("adviserZone/forward/articles/feed")
    fun articles(@Query("categoryId") categoryId:String = "recommend", @Query("page") page: Int = 1, @Query("size") size: Int = 10, @Query("limitDays") limitDays: Int = 30): Single<ResponseBody>

    /**
     * 转发文章
     */
    @POST("adviserZone/forward/articles/{id}/trans")
    fun forwardArticle(@Path("id") id: String): Single<ResponseBody>
}

/**
 * A proxy over the current RetrofitUtil.retrofit(), made anew on each read.
 */
val swanService: SwanApi
    get() = api()
