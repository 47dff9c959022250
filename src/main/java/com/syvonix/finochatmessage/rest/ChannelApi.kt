/*
 * Retrofit declarations for channel management: creating a room and checking a name, reading
 * channel info, public and private joining, inviting a verification bot, reading or resetting a
 * channel QR code, and archiving or unarchiving. The create, check, info and join calls return
 * parsed bodies as a Single. The rest return a Retrofit Response so callers can inspect the
 * status, typed Void where no body is read. getChannelApi builds the implementation.
 */
package com.syvonix.finochatmessage.rest

import com.syvonix.finochat.model.qrcode.QRCodeChannelResp
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochatmessage.model.AddVerifyBotReq
import com.syvonix.finochatmessage.model.ChannelQRCodeRequest
import com.syvonix.finochatmessage.model.CheckChannelRsp
import com.syvonix.finochatmessage.model.CreateChannelReq
import com.syvonix.finochatmessage.model.CreateChannelRsp
import com.syvonix.finochatmessage.model.JoinChannelReq
import com.syvonix.finochatmessage.model.JoinChannelRsp
import io.reactivex.Single
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChannelApi {

    @POST("channel/createRoom")
    fun createChannel(@Body createRoomRequest: CreateChannelReq): Single<CreateChannelRsp>

    @GET("channel/checkname/{name}")
    fun checkChannelName(@Path("name") name: String): Single<CheckChannelRsp>

    @GET("channel/channels/{roomId}")
    fun getChannelInfo(@Path("roomId") roomId: String): Single<QRCodeChannelResp>

    @POST("channel/rooms/{roomId}/join")
    fun joinChannel(@Path("roomId") roomId: String): Single<JoinChannelRsp>

    /**
     * Unlike joinChannel, this call sends a JoinChannelReq body along with the room id.
     */
    @POST("channel/rooms/{roomId}/privateJoin")
    fun joinPrivateChannel(@Path("roomId") roomId: String, @Body body: JoinChannelReq): Single<JoinChannelRsp>

    /**
     * 新增校验机器人
     */
    @POST("channel/verify/invite")
    fun addVerifyBot(@Body body: AddVerifyBotReq): Single<Response<Void>>

    @GET("qr/channel")
    fun getChannelQRCode(@Query("roomId") roomId: String): Single<Response<String>>

    @POST("qr/channel")
    fun resetChannelQRCode(@Body body: ChannelQRCodeRequest): Single<Response<Void>>

    /**
     * Archive and unarchive share one path and differ only in HTTP method: POST archives and
     * DELETE undoes it.
     */
    @POST("channel/rooms/{roomId}/archive")
    fun archivedChannel(@Path("roomId") roomId: String): Observable<Response<Void>>

    @DELETE("channel/rooms/{roomId}/archive")
    fun unarchivedChannel(@Path("roomId") roomId: String): Observable<Response<Void>>

}

fun getChannelApi(): ChannelApi {
    return RetrofitUtil.retrofit().create(ChannelApi::class.java)
}
