/*
 * Retrofit endpoint declarations for bots: listing a user's bots, posting input to a bot, and
 * fetching a bot's navigation and command sets. Each returns an RxJava Single or Observable that
 * runs the request when subscribed. getBotApi builds an implementation from the Retrofit instance
 * that RetrofitUtil supplies.
 */
package com.syvonix.finochatmessage.rest

import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.model.convo.BodyParams
import com.syvonix.finochatmessage.model.convo.BotInputRsp
import com.syvonix.finochatmessage.model.convo.BotsRsp
import com.syvonix.finochatmessage.model.convo.CommandRsp
import com.syvonix.finochatmessage.model.convo.NavigationRsp
import io.reactivex.Single
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface BotApi {
    /**
     * When a Kotlin caller omits userId, the default is read from the current session at call
     * time, and the !! throws NullPointerException if there is no current session.
     */
    @GET("fc/bot/{userId}")
    fun getBots(@Path("userId") userId: String = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId): Single<BotsRsp>

    @POST("fc/bot/input/{fcid}")
    fun queryBotInput(@Path("fcid") fcid: String,
                      @Body body: BodyParams
    ): Observable<BotInputRsp>

    @GET("fc/bot/navigation/{botId}")
    fun getBotNavigation(@Path("botId") userId: String): Single<NavigationRsp>

    @GET("fc/bot/getCommand/{botId}")
    fun getCommand(@Path("botId") userId: String): Single<CommandRsp>
}

fun getBotApi(): BotApi {
    return RetrofitUtil.retrofit().create(BotApi::class.java)
}
