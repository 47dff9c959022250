/*
 * Retrofit declarations for chat features: two customer-info lookups keyed by a pair of path ids,
 * posting a room system notice, inviting members to a room, and a paged knowledge search within a
 * group. getChatApi builds the implementation from RetrofitUtil's Retrofit instance.
 */
package com.syvonix.finochatmessage.rest

import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.model.AdvisorSeeCustomerResp
import com.syvonix.finochatmessage.model.CustomerSeeAdvisorResp
import com.syvonix.finochatmessage.model.SendRoomSystemNoticeRequest
import com.syvonix.finochatmessage.model.groupInvitation.GroupInvitationReq
import com.syvonix.finochatmessage.model.knowledge.KnowledgeWithGroupModels
import io.reactivex.Single
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatApi {

    /**
     * Both lookups take the same two path ids in the same order; custInfoMore parses the reply as
     * AdvisorSeeCustomerResp and custSeeCrm as CustomerSeeAdvisorResp.
     */
    @GET("cczqCustomer/customer/{bfcid}/cust_info_more/{cfcid}")
    fun custInfoMore(@Path("bfcid") bfcid: String, @Path("cfcid") cfcid: String): Single<AdvisorSeeCustomerResp>

    @GET("cczqCustomer/customer/{bfcid}/cust_see_crm/{cfcid}")
    fun custSeeCrm(@Path("bfcid") bfcid: String, @Path("cfcid") cfcid: String): Single<CustomerSeeAdvisorResp>

    @POST("swan/bot/dispatch/alert?")
    fun sendRoomSystemNotice(@Body body: SendRoomSystemNoticeRequest): Observable<String>

    /**
     * appType comes last so that callers can omit it. When it is left out, it is read from
     * ServiceFactory options at each call and fills the first path segment.
     */
    @POST("platform/{appType}/rooms/{roomId}/add/members")
    fun sendGroupsInvitation(
            @Path("roomId") roomId: String,
            @Body req: GroupInvitationReq,
            @Path("appType") appType: String = ServiceFactory.getInstance().options.appType
    ): Observable<Response<Void>>

    @GET("swan/knowledge/search/{group}/{key}")
    fun knowledgeSearchWithGroup(@Path("group") group: String, @Path("key") key: String,
                                 @Query("size") size: Int,
                                 @Query("page") page: Int): Observable<KnowledgeWithGroupModels>
}

fun getChatApi(): ChatApi {
    return RetrofitUtil.retrofit().create(ChatApi::class.java)
}
