/*
 * Declares the Retrofit endpoints for contacts, branch lists, staff search, friend deletion, bot
 * info and custom or system tags; each returns an RxJava Observable that does nothing until
 * subscribed, and instances come from getContactsApi. Several defaults read the current session's
 * user id through ServiceFactory on each call, so a session must exist whenever such a default is
 * used, or the !! throws. Endpoints typed Observable<Response<Void>> emit the raw response even
 * for non-2xx codes, so callers must check isSuccessful, while the others signal such codes as an
 * HttpException error.
 */
package com.syvonix.finochat.finocontacts.contact.rest

import com.syvonix.finochat.model.BotInfo
import com.syvonix.finochat.model.contact.FriendAdding
import com.syvonix.finochat.model.contact.FriendDeleting
import com.syvonix.finochat.model.contact.branch.BranchesList
import com.syvonix.finochat.model.tags.AllTags
import com.syvonix.finochat.model.tags.BaseTag
import com.syvonix.finochat.model.tags.FriendTags
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.services.ServiceFactory

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ContactsApi {
    /**
     * showMerchant defaults to true only when the configured business type equals "TAMP"; a null
     * getType is left out of the query string.
     */
    @GET("fsc/users/{fcid}/contacts/{contactType}")
    fun getFscContactType(@Path("fcid") fcid: String,
                        @Path("contactType") contactType: String,
                        @Query("getType") getType: String? = null,
                        @Query("showMerchant") showMerchant: Boolean =
                            ServiceFactory.getInstance().options.swan.businessType =="TAMP"
                        ): Observable<BranchesList>

    /**
     * fcid comes first yet has a default, so callers skip it by passing contactType and id as
     * named arguments.
     */
    @GET("fsc/users/{fcid}/contacts/{contactType}/{id}")
    fun getFscContactsDetail(@Path("fcid") fcid: String =
                                 ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId,
                             @Path("contactType") contactType: String,
                             @Path("id") id: String): Observable<BranchesList>
    //查询可添加的好友
    @GET("fsc/local/search")
    fun searchStaff(@Query("arg") arg: String,
                    @Query("contactType") contactType: String? = null,
                    @Query("contactId") contactId: String? = null,
                    @Query("myid") myid: String? =
                        ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId): Observable<List<FriendAdding>>
    //删除好友
    @POST("fed/friendship/delete")
    fun deleteFriend(@Body friendDeleting: FriendDeleting): Observable<Response<Void>>

    //获取机器人信息
    @GET("uac/bot/getBot/{botId}")
    fun getBotInfo(@Path("botId") botId: String): Observable<BotInfo>

    @GET("tag/{fcid}/all")
    fun getAllTags(@Path("fcid") fcid: String): Observable<AllTags>

    @GET("tag/{fcid}/sys")
    fun getAllSysTags(@Path("fcid") fcid: String): Observable<List<String>>

    /**
     * With no argument, fcid becomes the session user's id, so getAllCustTags() lists that user's
     * own custom tags.
     */
    @GET("tag/{fcid}/cust")
    fun getAllCustTags(@Path("fcid") fcid: String =
                           ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId): Observable<List<String>>

    @GET("tag/{fcid}/cust/{tag}")
    fun getByCustTag(@Path("fcid") fcid: String,
                     @Path("tag") tagName: String): Observable<List<TagResult>>

    @GET("tag/{fcid}/sys/{tag}")
    fun getBySysTag(@Path("fcid") fcid: String,
                    @Path("tag") tagName: String): Observable<List<TagResult>>

    /**
     * editTag and createTag both send the whole BaseTag as the request body and differ only in the
     * endpoint.
     */
    @POST("tag/cust/edit")
    fun editTag(@Body baseTag: BaseTag): Observable<Response<Void>>

    @POST("tag/cust/add")
    fun createTag(@Body baseTag: BaseTag): Observable<Response<Void>>

    /**
     * Uses the same path as getByCustTag but with DELETE.
     */
    @DELETE("tag/{fcid}/cust/{tag}")
    fun deleteTag(@Path("fcid") fcid: String,
                  @Path("tag") tag: String): Observable<Response<Void>>

    //获取指定好友的标签
    @GET("tag/cust/{fcid}/tag/{toFcid}")
    fun getTagsFromFriend(@Path("toFcid") toFcid: String,
                          @Path("fcid") fcid: String =
                              ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId): Observable<List<String>>

    //设置指定好友的标签
    @PUT("tag/cust/{fcid}/tag/{toFcid}")
    fun setTagsToFriend(@Body tags: FriendTags,
                        @Path("toFcid") toFcid: String,
                        @Path("fcid") fcid: String =
                            ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId): Observable<Response<Void>>
}
