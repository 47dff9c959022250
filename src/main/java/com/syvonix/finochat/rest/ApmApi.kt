package com.syvonix.finochat.rest

import com.syvonix.finochat.model.statistics.StatisticsReq

import io.reactivex.Completable

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * APM
 */
interface ApmApi {

    /**
     * 统计上报
     */
    @POST("data-static/report/mobile")
    fun report(@Body req: StatisticsReq): Completable
}
