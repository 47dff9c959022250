/*
 * Retrofit declarations for room commands: fetching the commands available in a room and
 * dispatching one, with getCommandApi building the implementation.
 */
package com.syvonix.finochatmessage.rest

import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochatmessage.model.command.DispatchCommandReq
import com.syvonix.finochatmessage.model.command.DispatchCommandRsp
import com.syvonix.finochatmessage.model.command.GetCommandRsp
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CommandApi {

    @GET("appCenter/command/rooms/{roomId}")
    fun getCommand(@Path("roomId") roomId: String,
                   @Query("botid") botId: String? = null): Single<GetCommandRsp>

    @POST("appCenter/command/dispatch")
    fun dispatchCommand(@Query("roomId")roomId: String,
                        @Body body: DispatchCommandReq): Single<DispatchCommandRsp>
}

fun getCommandApi(): CommandApi {
    return RetrofitUtil.retrofit().create(CommandApi::class.java)
}
